/*
 * Sets up and tears down the process-wide state that the chat app's screen tests share.
 * connectedSdk starts the SDK, connects over loopback and writes this device's name and MAC into
 * Preferences. reset stops the SDK and clears the static database helper and the GlobalObjects
 * streams, so the next test builds them anew.
 */
package com.zalrelia.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: the app's process-wide state, started anew for each test. */
final class AppHost {
    static final String PEER = "Peer";

    /** The SDK started behind the key check, connected over loopback; this device's own prefs set. */
    static SdkHost.Events connectedSdk(Context context) {
        SdkHost.Events events = new SdkHost.Events();
        SdkHost.start(events);
        events.p2pCommands.setP2pResultListener(events);
        SdkHost.connectOverLoopback(events.p2pCommands, PEER);
        // Preferences get the same name and MAC that connectOverLoopback gave this device, so the
        // screens see one identity for it.
        Preferences prefs = new Preferences(context);
        prefs.setDeviceName("This phone");
        prefs.setDeviceAddress(SdkHost.MAC);
        return events;
    }

    static void reset() {
        SdkHost.stop();
        // Clears DbHelper's static dbHelper field through reflection, so no helper from this test
        // carries over into the next one.
        ReflectionHelpers.setStaticField(DbHelper.class, "dbHelper", null);
        GlobalObjects.in = null;
        GlobalObjects.out = null;
    }

    /**
     * Builds the extras the chat screens read: the peer's IP, its MAC and its device name.
     */
    static Intent chatIntent(String ipAddress, String macAddress, String peerDeviceName) {
        return new Intent().putExtra("ipAddress", ipAddress).putExtra("macAddress", macAddress)
                .putExtra("peerDeviceName", peerDeviceName);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
