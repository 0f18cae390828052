/*
 * Hands out one process-wide SDK object: the static field is filled from Sdk.getInstance() when
 * the class loads, and getInstance calls it again if that result was null. Callers use the
 * returned HnSdkInterface to init with an API key and OnReady listener, fetch P2pCommands and
 * stop.
 */
package com.eltarel.hnSdk;

import android.content.Context;

import com.eltarel.hnSdk.p2p.Sdk;

public class HnSdk {

    private static HnSdkInterface sdkInstance = Sdk.getInstance();

    public static HnSdkInterface getInstance() {
        if (sdkInstance == null) {
            sdkInstance = Sdk.getInstance();
        }
        return sdkInstance;
    }

    private void initSdk(Context context, String apikey, OnReady onReadyListener) {
        sdkInstance.init(context, apikey, onReadyListener);
    }
    private P2pCommands fetchP2pCommands() {
        return sdkInstance.getP2pCommands();
    }

    private void stopSdk() {
        sdkInstance.stop();
    }

    public interface HnSdkInterface {
        void init(Context context, String apikey, OnReady onReady);
        P2pCommands getP2pCommands();
        void stop();
    }
}
