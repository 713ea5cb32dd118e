/*
 * Starts both detection services and returns true only when startService resolved each one, since
 * a null ComponentName means that service could not be found.
 */
package com.garnenor.v11.pcdetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DeviceRecognitionManager {

	public static boolean initiateDeviceRecognition(Context context) {
		Intent deviceDetector = new Intent(context, DeviceDetector.class);
		ComponentName componentName = context.startService(deviceDetector);

		Intent deviceAvailability = new Intent(context, DeviceAvailability.class);
		ComponentName componentNameAvailability = context.startService(deviceAvailability);
		
		return componentName != null && componentNameAvailability != null;
	}
}
