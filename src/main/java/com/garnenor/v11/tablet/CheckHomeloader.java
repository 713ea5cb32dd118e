/*
 * On every broadcast it receives, whatever the action, opens the configuration activity of the
 * home loader package in a new task with HomePress set to true. A missing activity is printed and
 * ignored.
 */
package com.garnenor.v11.tablet;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckHomeloader extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent aIntent) {
		try{
			Log.e("ACTION RECEIVED", " "+aIntent.getAction());
			Intent lIntent = new Intent();
			lIntent.setClassName("com.garnenor.v11.homeloader", "com.garnenor.v11.homeloader.app.ZSConfigurationActivity");
			lIntent.putExtra("HomePress", true);
			// A receiver's Context is not an Activity, so starting an activity from it needs a new
			// task.
			lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(lIntent);
		}catch (NullPointerException | ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
