/*
 * Two append-only logs, one for execution and one for screen flow, written through
 * StorageHelper.logAppNavigation; each entry also goes to logcat under one tag. e writes to logcat
 * only.
 */
package com.garnenor.v11.webPages;

import android.content.Context;
import android.util.Log;

import com.garnenor.v11.tablet.utils.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app-execution log: each entry is time-stamped and appended to a file in the
 * app's external files directory, and echoed to logcat.
 */
public class LogEvents {

	private static final String TAG = "LogEvents";
	private static final String EXECUTION_LOG = "AppExecutionLog.txt";
	private static final String FLOW_LOG = "AppFlowLog.txt";

	/** Logs a step of the app's execution (downloads, services, relaunches). */
	public static void logAppExecution(Context context, String message) {
		append(context, EXECUTION_LOG, message);
	}

	/** Logs a step of the screen flow (intents, screens shown). */
	public static void checkFlow(Context context, String message) {
		append(context, FLOW_LOG, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	private static void append(Context context, String fileName, String message) {
		Log.i(TAG, message);
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe;
		// Locale.US keeps the digits ASCII whatever the device's language.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// Each entry is one line: the time, a space, the message and a newline.
		StorageHelper.logAppNavigation(context, fileName, time + " " + message + "\n");
	}
}
