/*
 * Deletes every document file through WebDocument.deleteAllFiles each time a broadcast reaches
 * this receiver; the intent's action is not checked.
 */
package com.garnenor.v11.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnenor.v11.webPages.WebDocument;

/**
 * BroadcastReceiver to check for device 
 * reboot.
 */
public class RebootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		// Cleanup all documents on reboot.
		WebDocument.deleteAllFiles(context);
	}
}
