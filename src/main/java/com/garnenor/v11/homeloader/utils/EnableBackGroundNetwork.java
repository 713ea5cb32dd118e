/*
 * Background Wi-Fi connection in three steps. onPreExecute on the UI thread sends message 10.
 * doInBackground configures and enables the named network through WifiHelper, then polls the
 * connection until it matches or 20 s pass. onPostExecute on the UI thread sends 11, notifies the
 * listener dialog, then sends 6 with the result text as arg1. mWifiAdmin must hold a recent scan
 * that contains the SSID, or the attempt fails at once.
 */
package com.garnenor.v11.homeloader.utils;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garnenor.v11.homeloader.R;

/**
 * Connects to a network in range in the background: execute(ssid, password). The screen's
 * handler gets message 10 before, 11 after, then 6 with R.string.status_connected or
 * R.string.failed_to_connect; the dialog shown with tag "dialog" hears the result when it is a
 * NetworkCreateListener.
 */
public class EnableBackGroundNetwork extends AsyncTask<String, Void, Boolean> {

	/** A screen that waits for the network it created to connect. */
	public interface NetworkCreateListener {
		void notifyNetworkCreation(boolean isNetworkConnectionSuccessful);
	}

	private static final long CONNECT_TIMEOUT_MILLIS = 20000;
	private static final long POLL_MILLIS = 500;

	private final Context mContext;
	private final ZSWifiAdmin mWifiAdmin;
	private final Handler mHandler;

	public EnableBackGroundNetwork(Context context, ZSWifiAdmin wifiAdmin, Handler handler) {
		mContext = context;
		mWifiAdmin = wifiAdmin;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		mHandler.sendEmptyMessage(10);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String ssid = params[0];
		try {
			// A network missing from the scan throws, and a failed configure or enable returns
			// false; both cases end before any polling.
			if (!WifiHelper.validateConnection(mWifiAdmin.getScanInfo(ssid), params[1], mContext)) {
				return false;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MILLIS;
		// Polls every 500 ms, so about 40 checks fit in the 20 s window.
		while (System.currentTimeMillis() < deadline) {
			WifiInfo info = wifiManager.getConnectionInfo();
			// getSSID reports a UTF-8 name in double quotes, so the name is quoted before
			// comparing; COMPLETED means association and authentication have finished.
			if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED
					&& ("\"" + ssid + "\"").equals(info.getSSID())) {
				return true;
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		mHandler.sendEmptyMessage(11);
		if (mContext instanceof FragmentActivity) {
			Fragment dialog = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("dialog");
			if (dialog instanceof NetworkCreateListener) {
				((NetworkCreateListener) dialog).notifyNetworkCreation(connected);
			}
		}
		mHandler.sendMessage(mHandler.obtainMessage(6,
				connected ? R.string.status_connected : R.string.failed_to_connect, 0));
	}
}
