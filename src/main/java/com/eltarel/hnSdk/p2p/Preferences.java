/*
 * Wraps one private SharedPreferences file in which each MAC address is itself a key holding an IP
 * address, next to one fixed key for this device's name.
 */
package com.eltarel.hnSdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own shared preferences: the IP address last given for each MAC address, and this
 * device's name as last reported by the framework.
 */
public class Preferences {
    private static final String SDK_SHARED_PREFS = "com.eltarel.hnSdk_preferences";
    private static final String KEY_THIS_DEVICE_NAME = "THIS_DEVICE_NAME";
    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(SDK_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public void setIPForMac(String mac, String ip) {
        // commit blocks until the write finishes; a second call for the same MAC overwrites the
        // first value.
        sharedPreferences.edit().putString(mac, ip).commit();
    }

    public String getThisDeviceName() {
        // Gives an empty string until setThisDeviceName has stored a name.
        return sharedPreferences.getString(KEY_THIS_DEVICE_NAME, "");
    }

    void setThisDeviceName(String name) {
        sharedPreferences.edit().putString(KEY_THIS_DEVICE_NAME, name).commit();
    }
}
