package com.zalrelia.chatapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * This class is responsible for app specific shared preferences 
 *
 */

public class Preferences {

	/**
	 * Define the shared preferences file for the app
	 */
	private static final String APP_SHARED_PREFS = "com.eltarel.hitchernet.chatApp_preferences";

	private SharedPreferences appSharedPrefs;
	/**
	 * One editor is reused for all writes. Each setter commits synchronously.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Context context;

	/**
	 * Opens the shared preferences file for this app.
	 * @param context
	 */

	public Preferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
				Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
		this.context=context;
	}

	/**
	 * Defining preference keys
	 */
		
	private final String key_device_name="DEVICE_NAME";
	private final String key_device_address="DEVICE_ADDRESS";
	
	public String getDeviceName() {
		// Returns "" until onDeviceUpdated has stored a value.
		return appSharedPrefs.getString(key_device_name, "");
	}
	public void setDeviceName(String deviceName) {
		prefsEditor.putString(key_device_name, deviceName);
		prefsEditor.commit();
	}
	public String getDeviceAddress() {
		return appSharedPrefs.getString(key_device_address, "");
	}
	public void setDeviceAddress(String deviceAddress) {
		prefsEditor.putString(key_device_address, deviceAddress);
		prefsEditor.commit();
	}
}
