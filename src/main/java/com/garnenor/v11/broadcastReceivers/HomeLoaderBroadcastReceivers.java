/*
 * Owns the host's broadcast receivers and maps each integer id to one of them: registerToReceive
 * builds an IntentFilter for the id, registers the receiver on the listener's host Activity and
 * records it in a SparseArray, and unregisterReceivers looks it up by the same id. Received
 * broadcasts become calls on the HomeLoaderBroadcastListener, which therefore must be non-null and
 * have a host Activity before any registration. The network receiver serves ids 6 and 7, and the
 * download-progress receiver serves ids 1 and 8.
 */
package com.garnenor.v11.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.ZSWifiState;
import com.garnenor.v11.webPages.ZSUncaughtExceptionHandler;

/***
 * HomeLoaderBroadcastReceivers is a class to register and manage all broadcast 
 * receivers required by the HomeLoader Activities. To ensure proper use of 
 * these BroadcastReceivers 'registerToReceive(int registerKey)' and 
 * 'unregisterReceivers(int registerKey) should be called during the activity's 
 * lifecycle 'onResume()' and 'onPause()' of the Host Activity.
 * 
 * @see android.app.Activity#onPause()
 * @see android.app.Activity#onResume()
 */

public class HomeLoaderBroadcastReceivers implements ZSConstants
{
	/** The mNetworkChangeReceiver is a broadcast receiver for Network changes. */
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {

		/**
		 * Overriding the onReceive method of BroadcastReceiver.<br>
		 * 
		 * @param context
		 *            - Context of the activity
		 * 
		 * @param intent
		 *            - Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PCNetworkAvailable broadcasts (id 7) are ignored here; only wifi network-state
			// changes reach the checks below.
			if (!intent.getAction().equalsIgnoreCase("com.garnenor.v11.homeloader.app.PCNetworkAvailable") )
			{
				// NETWORK_STATE_CHANGED_ACTION carries its NetworkInfo under EXTRA_NETWORK_INFO.
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	
				// Loss is reported only when the info is present and is both unavailable and
				// disconnected.
				if ((info != null && !info.isAvailable()) && !info.isConnected())
					mBroadcastListener.notifyNetworkLoss();
	
				// The detailed connection state goes to ZSWifiState with the host Activity and
				// Handler on every wifi change, not only on loss.
				ZSWifiState.checkStatus(mBroadcastListener.getHostActivity(), mBroadcastListener.getActivityHandler(), info.getDetailedState());
			}

		}
	};

	/** The mRestartAppReceiver is a generic re-start application broadcast receiver. */
	private BroadcastReceiver mRestartAppReceiver = new BroadcastReceiver() {

		/**
		 * Overriding the onReceive method of BroadcastReceiver.<br>
		 * 
		 * @param context
		 *            - Context of the activity
		 * 
		 * @param intent
		 *            - Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// An IllegalArgumentException from the relaunch is printed and swallowed; other
			// exceptions propagate.
			try
			{
				mBroadcastListener.notifyrelaunch();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	};

	/** The mDownloadProgressReceiver is a broadcast receiver for receiving document download statuses. */
	private BroadcastReceiver mDownloadProgressReceiver = new BroadcastReceiver() {

		/**
		 * Overriding the onReceive method of BroadcastReceiver.<br>
		 * 
		 * @param context
		 *            - Context of the activity
		 * 
		 * @param intent
		 *            - Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When the static flag is set, the default uncaught-exception handler is replaced on
			// every broadcast with one built from this context.
			if(ZSUncaughtExceptionHandler.sCatchException)
				Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(context));

			// Any open alert is cleared first, so every broadcast, server status included, removes
			// the previous dialog.
			mBroadcastListener.cleanUpAlertDialog();
			
			String intentString = intent.getAction();
			// Server-status broadcasts (id 8) share this receiver and are told apart by action;
			// they return early and never reach the download_state switch.
			if (intentString != null && intentString.equalsIgnoreCase("com.garnenor.v11.NotifyServerStatus"))
			{
				mBroadcastListener.updateServerstatus(intent.getStringExtra("chap_status"));
				return;
			}

			// download_state defaults to 0 when absent, and 0 or any value without a case is
			// ignored; e.g. state 4 forwards the page_progress array, null if the extra is
			// missing, to alertAppState.
			switch (intent.getIntExtra("download_state", 0))
			{
				case 1:
				{
					Bundle bundle = intent.getBundleExtra("DownloadedData");
					mBroadcastListener.onDownloadComplete(bundle);
					break;
				}
				case 3:
				{
					mBroadcastListener.showLoading();
					break;
				}
				case 4:
				{
					int[] progressPageNumbers = intent.getIntArrayExtra("page_progress");
					mBroadcastListener.alertAppState(4, progressPageNumbers);
					break;
				}
				case 2:
				{
					// This error shows no reset option, while state 12, the slow-download case,
					// passes true to offer one.
					mBroadcastListener.alertError(false, "Cannot download documents from nForm Connect.  This is likely due to poor wifi connectivity.  Please check your wifi connection on this tablet as well as the nForm Connect computer.");
					break;
				}
				case 12:
				{
					mBroadcastListener.alertError(true, "It is taking too long to download the page!");
					break;
				}
			}
		}
	};

	/** The mRegisteredReceivers SparseArray instance variable to hold Ids of registered receivers. */
	private SparseArray<BroadcastReceiver> mRegisteredReceivers;
	
	/**
	 * Receives every event and supplies the host Activity; set once in the constructor.
	 */
	private HomeLoaderBroadcastListener mBroadcastListener;

	/**
	 * Constructor for HomeLoaderBroadcastReceivers
	 * 
	 * @param broadCastListener
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public HomeLoaderBroadcastReceivers(HomeLoaderBroadcastListener broadCastListener) {

		mRegisteredReceivers = new SparseArray<BroadcastReceiver>();
		mBroadcastListener = broadCastListener;
	}

	/**
	 * Unregister the receiver registered under the given id.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	public void unregisterReceivers(int receiverId) {
		try
		{
			// Looks the receiver up by the id used in registerToReceive; an
			// IllegalArgumentException, such as for a receiver not currently registered, is
			// printed and swallowed, and the SparseArray entry is kept.
			mBroadcastListener.getHostActivity().unregisterReceiver(mRegisteredReceivers.get(receiverId));
		} catch (IllegalArgumentException iae)
		{
			iae.printStackTrace();
		}
	}

	/**
	 * Register the broadcast receiver to listen for Intents
	 * 
	 * @param receiverId
	 *            - Id of the receiver being registered.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	public void registerToReceive(int receiverId) {
		// A fresh filter per call; an id with no case, e.g. 3, registers nothing.
		IntentFilter intentFilter = new IntentFilter();
		switch (receiverId)
		{
			case 2:
			{
				intentFilter.addAction("com.garnenor.v11.homeloader.app.restartGarnenorHomeloader");
				mBroadcastListener.getHostActivity().registerReceiver(mRestartAppReceiver, intentFilter);
				// Recording under the id lets unregisterReceivers find the same instance later.
				mRegisteredReceivers.put(receiverId, mRestartAppReceiver);
				break;
			}
			case 1:
			{
				intentFilter.addAction("com.garnenor.v11.homeloader.app.notifyDownloadProgress");
				mBroadcastListener.getHostActivity().registerReceiver(mDownloadProgressReceiver, intentFilter);
				mRegisteredReceivers.put(receiverId, mDownloadProgressReceiver);
				break;
			}
			case 6:
			{
				intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				mBroadcastListener.getHostActivity().registerReceiver(mNetworkChangeReceiver, intentFilter);
				mRegisteredReceivers.put(receiverId, mNetworkChangeReceiver);
				break;
			}
			case 7:
			{
				intentFilter.addAction("com.garnenor.v11.homeloader.app.PCNetworkAvailable");
				mBroadcastListener.getHostActivity().registerReceiver(mNetworkChangeReceiver, intentFilter);
				mRegisteredReceivers.put(receiverId, mNetworkChangeReceiver);
				break;
			}
			
			case 8 : 
			{
				intentFilter.addAction("com.garnenor.v11.NotifyServerStatus");
				// Reuses the download-progress receiver; its action check routes these broadcasts
				// to updateServerstatus.
				mBroadcastListener.getHostActivity().registerReceiver(mDownloadProgressReceiver, intentFilter);
				mRegisteredReceivers.put(receiverId, mDownloadProgressReceiver);
				break;
			}
		}
	}
}
