/*
 * Holds Wi-Fi scan state for a network list screen. startScan registers the scan-results receiver
 * once and asks for a scan. Each refresh replaces the raw results, rebuilds the de-duplicated name
 * list in place and then notifies the adapter. Lookups by SSID search the latest raw results, so
 * they see only what the last refresh read. stopScan must be called to unregister the receiver
 * before the context goes away.
 */
package com.garnenor.v11.homeloader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks and keeps the list of names in range, refreshing the adapter that
 * shows them whenever new scan results arrive.
 */
public class ZSWifiAdmin {

	private final Context mContext;
	private final WifiManager mWifiManager;
	/**
	 * Kept as one list object and refilled in place, so an adapter built over getScannedNetworks
	 * sees each refresh.
	 */
	private final List<String> mScannedNetworks = new ArrayList<String>();
	private List<ScanResult> mScanResults = new ArrayList<ScanResult>();
	private ArrayAdapter<String> mNetworksAdapter;
	private boolean mScanSuccessfullyStarted;
	private boolean mReceiverRegistered;

	private final BroadcastReceiver mScanResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshScanResults();
		}
	};

	public ZSWifiAdmin(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		if (!mReceiverRegistered) {
			mContext.registerReceiver(mScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mReceiverRegistered = true;
		}
		mScanSuccessfullyStarted = mWifiManager.startScan();
		// Reads the results the system already holds right away, before the new scan's broadcast
		// arrives.
		refreshScanResults();
	}

	public void stopScan() {
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mScanResultsReceiver);
			mReceiverRegistered = false;
		}
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public List<String> getScannedNetworks() {
		return mScannedNetworks;
	}

	public void setNetworksAdapter(ArrayAdapter<String> networksAdapter) {
		mNetworksAdapter = networksAdapter;
	}

	public boolean getScanSuccessfullyStarted() {
		return mScanSuccessfullyStarted;
	}

	public void setScanSuccessfullyStarted(boolean scanSuccessfullyStarted) {
		mScanSuccessfullyStarted = scanSuccessfullyStarted;
	}

	/**
	 * @return the scan result of the network named ssid, or null when it is not in range.
	 */
	public ScanResult getScanInfo(String ssid) {
		for (ScanResult result : mScanResults) {
			// The first result with exactly this SSID wins; the match is case-sensitive.
			if (result.SSID != null && result.SSID.equals(ssid)) {
				return result;
			}
		}
		return null;
	}

	public boolean isSsidInRange(String ssid) {
		return getScanInfo(ssid) != null;
	}

	private void refreshScanResults() {
		List<ScanResult> results = mWifiManager.getScanResults();
		// A null list from the system becomes an empty list, so later lookups never fail on it.
		mScanResults = results != null ? results : new ArrayList<ScanResult>();
		mScannedNetworks.clear();
		for (ScanResult result : mScanResults) {
			// Hidden networks with an empty SSID are skipped, and a name seen from several access
			// points is listed once.
			if (!TextUtils.isEmpty(result.SSID) && !mScannedNetworks.contains(result.SSID)) {
				mScannedNetworks.add(result.SSID);
			}
		}
		if (mNetworksAdapter != null) {
			mNetworksAdapter.notifyDataSetChanged();
		}
	}
}
