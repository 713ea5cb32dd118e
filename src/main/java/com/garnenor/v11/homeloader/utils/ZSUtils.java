/*
 * Groups static and instance helpers for an Android app: Base64 text conversion, saving or
 * encoding a bitmap as PNG, mapping an SSL error to a message string, and reading device facts
 * such as version name, device name, Android ID and battery level. Other methods change window
 * behaviour: the fullscreen and secure flags, and a warning dialog shown when the developer option
 * that finishes activities is on. The methods share no state except a debug flag, and none has to
 * be called before another. findDeviceName relies on getDeviceID and the stored "DeviceName"
 * preference.
 */
package com.garnenor.v11.homeloader.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.garnenor.v11.homeloader.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZSUtils {

	/**
	 * Returned by canDbg; starts as true.
	 */
	private static boolean			mDbg	= true;

	public static boolean canDbg() {
		return mDbg;
	}

	public static String decode(String value) {
		if (value == null) {
			return null;
		}

		// Byte conversion on both sides uses the platform default charset, matching encode.
		return new String(Base64.decode(value.getBytes(), Base64.DEFAULT));

	}

	/**
	 * Writes the bitmap as PNG to the external storage root under bitName, overwriting any
	 * existing file of that name; if the stream cannot be opened, it prints the trace and returns
	 * without writing.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		String filePath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + bitName;
		File f = new File(filePath);
		try {
			f.createNewFile();
		} catch (IOException e) {
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return;
		}
		// Quality 100 has no effect on PNG, which is lossless.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		try {
			fOut.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] byteArray = baos.toByteArray();

		// Base64.DEFAULT inserts line breaks into the output.
		String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
		return encodedImage;
	}

	/**
	 * The checks run in a fixed order and each match overwrites cause, so the last matching flag
	 * wins: an error with both SSL_UNTRUSTED and SSL_EXPIRED yields the ssl_expired string.
	 * Returns null when none of the listed flags is set.
	 */
	public String getSslErrStr(SslError error, Context context) {
		String cause = null;
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			cause = context.getString(R.string.ssl_untrusted);
		}
		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			cause = context.getString(R.string.ssl_mismatch);
		}
		if (error.hasError(SslError.SSL_EXPIRED)) {
			cause = context.getString(R.string.ssl_expired);
		}
		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			cause = context.getString(R.string.ssl_not_yet_valid);
		}
		if (error.hasError(SslError.SSL_DATE_INVALID)) {
			cause = context.getString(R.string.ssl_date_invalid);
		}
		if (error.hasError(SslError.SSL_INVALID)) {
			cause = context.getString(R.string.ssl_date_invalid);
		}
		return cause;
	}

	public static String encode(String value) {
		if (value == null) {
			return null;
		}

		// DEFAULT flags wrap the output and append a newline, which decode accepts.
		return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
	}

	public static String findVersionName(Context context) {
		String versionName = null;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// The result is the package's version name with "/Android" appended; if the package
			// lookup fails, it becomes "0/Android".
			versionName = pInfo.versionName + "/Android";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "0" + "/Android";
		}
		return versionName;
	}

	/**
	 * Returns a display name followed by the Android ID wrapped in "<UID>" markers on both sides,
	 * so name "Tablet" and ID "abc" give "Tablet<UID>abc<UID>".
	 */
	public static String findDeviceName(Context context) {

		String deviceName = null;
		String uidSuffix = "<UID>" + getDeviceID(context) + "<UID>";
		String storedDeviceName = (String) PreferenceStorage.retrieveData(
				context, "DeviceName",
				"");

		// A stored name that is null or empty triggers the settings lookup; any other stored value
		// is used as it is.
		if (storedDeviceName == null
				|| storedDeviceName
						.equalsIgnoreCase("")) {

			Cursor cursor = context.getContentResolver().query(
					Settings.Secure.CONTENT_URI, new String[] { "value" },
					"name = ?", new String[] { "bluetooth_name" }, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// The loop keeps the value of the last matching row.
					while (cursor.moveToNext()) {
						deviceName = cursor.getString(cursor
								.getColumnIndex("value"));
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			// Falls back to the hardware model when the settings query gives no cursor or no row.
			if (deviceName == null) {
				deviceName = android.os.Build.MODEL;
			}
			return deviceName + uidSuffix;
		} else {
			return storedDeviceName + uidSuffix;
		}

	}

	@SuppressLint("NewApi")
	public static void hideStatusBar(Activity activity) {
		// Below API 16 the window is made fullscreen through the layout flag; on newer versions
		// the branch only obtains the decor view and sets no flag.
		if (Build.VERSION.SDK_INT < 16) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().getDecorView();
		}
	}

	public static String getDeviceID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return androidId;
	}

	public static String getBatteryLife(Context context) {

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the sticky battery intent without registering anything;
		// a missing "level" extra yields "-1%". The raw level is not divided by the scale extra.
		int batteryLevel = context.registerReceiver(null, ifilter).getIntExtra(
				"level", -1);
		return String.valueOf(batteryLevel) + "%";
	}

	public static void secureWindowContents(Activity activity) {
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static void handleDontKeepActivities(final Activity activity) {
		// A nonzero value means the system destroys activities as soon as they leave the
		// foreground, and only then is the dialog shown.
		int isEnabled = Settings.System.getInt(activity.getContentResolver(),
				Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		if (isEnabled != 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					activity);
			alertDialogBuilder.setTitle("Warning ! ");
			// The dialog cannot be dismissed with back or an outside touch; the user must pick
			// Exit, which finishes the activity, or Settings, which opens the developer options
			// screen.
			alertDialogBuilder
					.setMessage(
							"The [ Don't Keep Activities ] is enabled .To keep the application alive in background \nPlease o to Setting and turn it off ?")
					.setCancelable(false)
					.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.finish();
						}
					})
					.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
							activity.startActivity(intent);
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

	}
}
