/*
 * Answers device-recognition requests with the device name or version number by looping
 * runSocketOp on the IntentService worker thread until the EndDetectionService broadcast arrives.
 * The receiver registered in onCreate clears the loop flag and closes the server channel of the
 * round in progress.
 */
package com.garnenor.v11.pcdetect;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;

public class DeviceDetector extends IntentService  {
	private SocketOperations 	socketOperations;
	private volatile boolean continueRunning = true;
    
	public DeviceDetector() {
        super("DeviceDetector");
    }

	@Override
	public void onCreate() {
		 
		IntentFilter filter = new IntentFilter(
				"com.garnenor.v11.homeloader.app.EndDetectionService");
		registerReceiver(finishReceiver, filter);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			continueRunning = false;
			// socketOperations stays null until onHandleIntent starts, so a stop broadcast before
			// then only clears the flag.
			if(socketOperations != null){
				try {
					socketOperations.returnServerSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	socketOperations = new SocketOperations();
		while(continueRunning) {
			socketOperations.runSocketOp(SocketOperations.PURPOSE_DEVICE_RECOGNITION, this);
		}
    }
}
