/*
 * Sends one progress, auto-submission or reset notice to the server off the calling thread by
 * passing the stored context, progress text and selector to ServerConnection.notifyProgress;
 * failures are only printed and the result is dropped.
 */
package com.garnenor.v11.progress;

import android.content.Context;

import com.garnenor.v11.webPages.ServerException;

public class NotifyProgress extends Thread{

	private static final String TAG = NotifyProgress.class.getSimpleName();

	private Context mContext;
	/**
	 * Holds a selector such as ServerConnection.PAGE_INDEX, not an Intent.
	 */
	private int mIntent;
	private ServerConnection mServerConnection;
	private String mProgress;

	public NotifyProgress(Context context, String progress, int intent){
		mContext = context;
		mIntent = intent;
		mServerConnection = new ServerConnection();
		mProgress = progress;
	}
	
	@Override
	public void run(){
		try {
			mServerConnection.notifyProgress(mContext, mProgress, mIntent);
		} catch (ServerException e) {
			e.printStackTrace();
		}
		super.run();
	}
	public interface ProgressListener{
		public void notifyProgress();
	}
}
