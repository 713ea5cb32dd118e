/*
 * Debug, info and error logging that passes each message to Log only when ZSUtils.canDbg() returns
 * true, and drops it otherwise.
 */
package com.garnenor.v11.homeloader.utils;

import android.util.Log;

/**
 * Debug logging that follows ZSUtils.canDbg().
 */
public class ZSLog {

	public static void d(String tag, String msg) {
		if (ZSUtils.canDbg()) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (ZSUtils.canDbg()) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (ZSUtils.canDbg()) {
			Log.e(tag, msg);
		}
	}
}
