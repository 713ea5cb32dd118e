/*
 * Keeps the newest location fix. The constructor seeds it with the most recent last-known fix
 * across all providers, then subscribes this object to every provider, each reporting at most
 * every 10 s or 10 m of movement.
 */
package com.garnenor.v11.homeloader.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device's location from the moment it is created, for the signatures' GPS data.
 */
public class ZSLocationHelper implements LocationListener {

	private static final long MIN_TIME_MILLIS = 10000;
	private static final float MIN_DISTANCE_METERS = 10;

	private Location mLastLocation;

	public ZSLocationHelper(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			Location known = locationManager.getLastKnownLocation(provider);
			// Compares fix times so a stale fix from one provider never replaces a newer fix from
			// another.
			if (known != null && (mLastLocation == null || known.getTime() > mLastLocation.getTime())) {
				mLastLocation = known;
			}
			locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
		}
	}

	/**
	 * @return the last fix as "latitude,longitude", or an empty string before the first fix.
	 */
	public String getLocationString() {
		// The field is read once, so the null check and both coordinates use the same fix.
		Location location = mLastLocation;
		return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any provider's update replaces the stored fix, whatever its time.
		mLastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
