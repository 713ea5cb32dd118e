/*
 * Handles an uncaught throwable by building a stack summary, logging it with the thread name
 * through LogEvents, and then killing the current process.
 */
package com.garnenor.v11.webPages;

import android.content.Context;

/**
 * Our own exception handler that logs the unhandled exception and kills the process
 */
public class ZSUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private Context mContext;

	public static boolean sCatchException = false;

	public ZSUncaughtExceptionHandler(Context context) {
		mContext = context;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		String stackTrace = "";

		StackTraceElement[] frames = exception.getStackTrace();
		try{
			// Each frame adds one newline-prefixed "class#method" entry; file names and line
			// numbers are left out.
			for (int n = 0; n < frames.length; n++) {
				StackTraceElement frame = frames[n];
				stackTrace += '\n' + (frame.getClassName() + "#"
						+ frame.getMethodName());
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stackTrace = "Error in creating Stack Trace!";
		}
		LogEvents.logAppExecution(mContext, "Thread Name: "
				+ thread.getName() + " Exception : " + exception
				+ "\nException details: " + stackTrace);

		// Must stay after the log call, since killing the process ends all further work.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
