/*
 * Reads and writes single values in one private preferences file. Reads go through getAll, so the
 * stored object comes back with the type it was stored with and the caller casts it.
 */
package com.garnenor.v11.homeloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the home loader's settings (Boolean and String values) in its shared preferences.
 */
public class PreferenceStorage {

	private static final String PREFERENCES_NAME = "HomeLoaderPreferences";

	/**
	 * @return the value stored under key, as it was stored, or defaultValue when none is.
	 */
	public static Object retrieveData(Context context, String key, Object defaultValue) {
		Object value = preferences(context).getAll().get(key);
		return value != null ? value : defaultValue;
	}

	public static void persistData(Context context, String key, Object value) {
		SharedPreferences.Editor editor = preferences(context).edit();
		// Only Boolean and String are supported; any other type fails the String cast with a
		// ClassCastException.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously, so the value is on disk when this method returns.
		editor.commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
