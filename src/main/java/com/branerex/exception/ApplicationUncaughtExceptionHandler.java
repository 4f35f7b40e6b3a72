/*
 * Records a crash in two independently guarded steps, the log file and then the persisted flag, so
 * a failure in one skips neither the other nor the hand-over to the earlier handler.
 */
package com.branerex.exception;

import android.content.Context;

import com.velmelia.android.Trace;
import com.branerex.manager.ApplicationManager;
import com.branerex.utils.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Leaves the stack trace of an uncaught exception in error.log and sets the ERROR_CAUGHT flag,
 * so the next start sends the report (BraneRexApplication). The exception then goes on to the
 * handler that was in place before, which ends the process as usual.
 */
public class ApplicationUncaughtExceptionHandler implements UncaughtExceptionHandler {

	private static final String TAG = ApplicationUncaughtExceptionHandler.class.getName();

	private final UncaughtExceptionHandler previousHandler;

	public ApplicationUncaughtExceptionHandler(Context context) {
		// The previous default is captured here, so this object must be built before it is
		// installed as the default; built after, it would hand exceptions to itself.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Trace.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
		try {
			File directory = new File(Constants.APPLICATION_DIRECTORY_PATH);
			directory.mkdirs();
			// FileWriter without append replaces the log, so only the latest crash trace is kept.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(directory, "error.log")));
			throwable.printStackTrace(writer);
			writer.close();
		} catch (Throwable t) {
			Trace.e(TAG, "Could not write error.log", t);
		}
		try {
			ApplicationManager.persistErrorCaughtStatus("true");
		} catch (Throwable t) {
			Trace.e(TAG, "Could not persist the error caught status", t);
		}
		// With no previous handler the method returns after logging.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
