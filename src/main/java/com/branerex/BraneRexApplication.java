/*
 * Keeps the application context in a static field for getContext and installs a process-wide
 * uncaught-exception handler. If the stored "ERROR_CAUGHT" preference reads "true", it resets that
 * flag and sends an error report asynchronously.
 */
package com.branerex;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.branerex.exception.ApplicationUncaughtExceptionHandler;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.ErrorManager;

public class BraneRexApplication extends Application {

	private static Context context;

	public void onCreate() {
		super.onCreate();
		// Set first, because the handler below and getContext on the next lines both read it.
		BraneRexApplication.context = getApplicationContext();

		Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler(context));
		if("true".equals(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ERROR_CAUGHT", ""))) {
			// The flag is reset before the send, so a later start does not report the same error
			// again.
			ApplicationManager.persistErrorCaughtStatus("");
			ErrorManager.sendAsynEmail("", null, true);
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public static Context getContext() {
		return BraneRexApplication.context;
	}
}
