/*
 * Callback contract a host activity implements so HomeLoaderBroadcastReceivers can turn broadcasts
 * into UI work: download, upload, loading, error and server-status events arrive through these
 * methods, while getHostActivity and getActivityHandler supply the Activity used to register
 * receivers and the Handler passed to wifi status checks.
 */
package com.garnenor.v11.broadcastReceivers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Abstraction for HomeLoader Broadcast Intents. 
 * Provide implementation for the abstract methods
 * listed in this class.
 *
 */

public interface HomeLoaderBroadcastListener
{
	/**
	 * Update the Host activity of downloading page state.
	 */
	public void onDownloadComplete(Bundle bundle);
	
	/**
	 * Notify the Host activity that the entire chapter upload is completed.
	 */
	public void onUploadComplete(Bundle bundle);
	
	/**
	 * Display loading dialog pop-up in Host activity.
	 */
	public void showLoading();
	
	/**
	 * Dismiss loading dialog pop-up in Host activity.
	 */
	public void stopShowingLoad();
	
	/**
	 * Update the error alert dialog in Host activity on error events.
	 * @param showReSetOption, whether or not to display 'Reset' option the alert.
	 * @param message, text to display in alert dialog.
	 */
	public void alertError(boolean showReSetOption, String message);
	
	/**
	 * Update the alert dialog in Host activity on generic error events.
	 * @param alertState, error state.
	 */
	public void alertAppState(int alertState, int[] pageNumberProgress);
	
	/**
	 * Update the the device connected to remote server status
	 * in Host activity.
	 * @param serverStatus, remote server status
	 */
	public void updateServerstatus(String serverStatus);
	
	/**
	 * Notify the Host activity that the application should be relaunched.
	 */
	public void notifyrelaunch();
	
	/**
	 * Called by the network-change receiver when the wifi NetworkInfo reports neither available
	 * nor connected.
	 */
	public void notifyNetworkLoss();
	
	/**
	 * Every receiver is registered and unregistered on this Activity, so it must be the same one
	 * across those calls.
	 */
	public Activity getHostActivity();
	
	/**
	 * Clean up the alert dialog.
	 */
	public void cleanUpAlertDialog();
	
	/**
	 * Return the host activity Handler.
	 * @return androidHandler
	 */
	public Handler getActivityHandler();
	
}
