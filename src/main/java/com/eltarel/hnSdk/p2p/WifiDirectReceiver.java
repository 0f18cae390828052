/*
 * Translates Wi-Fi Direct system broadcasts into calls on HnService. A state change sets whether
 * peer-to-peer is enabled, and a discovery change sets the service's discovering flag. Peer
 * changes and new connections ask the framework for peers or connection info, with the service as
 * the callback. A this-device change updates Globals, the stored device name and the service
 * together. The manager and channel come from the service that registered this receiver.
 */
package com.eltarel.hnSdk.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

/**
 * Receives the five Wi-Fi Direct actions that HnService registers and drives the service with
 * them.
 */
public class WifiDirectReceiver extends BroadcastReceiver {
    private final WifiP2pManager manager;
    private final Channel channel;
    private final HnService service;

    public WifiDirectReceiver(WifiP2pManager manager, Channel channel, HnService service) {
        this.manager = manager;
        this.channel = channel;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which counts as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            service.setP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // requestPeers answers asynchronously on the service's peer listener; this receiver
            // only triggers the request.
            manager.requestPeers(channel, service);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Only a connected network asks for connection info; a disconnect is not handled here.
            if (networkInfo != null && networkInfo.isConnected()) {
                manager.requestConnectionInfo(channel, service);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // The Globals.thisDeviceAddress set here is what SendFilesRunnable sends as
            // MAC_ADDRESS.
            Globals.thisDeviceName = device.deviceName;
            Globals.thisDeviceAddress = device.deviceAddress;
            new Preferences(context).setThisDeviceName(device.deviceName);
            service.setThisDevice(device);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            service.discovering = state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
        }
    }
}
