/*
 * Each level forwards the tag and message to the matching android.util.Log method. The error
 * overload also passes the Throwable, so its stack trace is logged with the message.
 */
package com.velmelia.android;

import android.util.Log;

/**
 * Logging over android.util.Log. A null message is logged as "null".
 */
public final class Trace {

	private Trace() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
