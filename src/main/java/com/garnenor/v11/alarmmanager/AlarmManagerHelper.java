/*
 * Schedules ZSHomeLoaderActivity to start in a new task about one second from now, then kills the
 * current process, so the app comes back fresh once the alarm fires.
 */
package com.garnenor.v11.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.garnenor.v11.homeloader.app.ZSHomeLoaderActivity;

public class AlarmManagerHelper {
	public static void setSingleTimeAlarm(Context context) {
		Intent intent = new Intent(context, ZSHomeLoaderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Must be set before the kill below; RTC_WAKEUP fires even while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
		Process.killProcess(Process.myPid());
	}
}
