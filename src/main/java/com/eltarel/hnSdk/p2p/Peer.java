/*
 * Wraps a WifiP2pDevice together with an IP address and two status flags; the package-private
 * setters leave device and address changes to code in the p2p package, such as Peers.
 */
package com.eltarel.hnSdk.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * One discovered device that answered with HnService.SERVICE_INSTANCE_NAME. Its IP address stays
 * null until the meta exchange after connecting gives it.
 */
public class Peer {
    /**
     * Replaced by Peers.addDevices when the same address is discovered again, while ipAddress is
     * kept.
     */
    private WifiP2pDevice wifiP2pDevice;
    private String ipAddress;
    private boolean connected;
    private boolean disconnected;

    Peer(WifiP2pDevice wifiP2pDevice) {
        this.wifiP2pDevice = wifiP2pDevice;
    }

    public WifiP2pDevice getWifiP2pDevice() {
        return wifiP2pDevice;
    }

    void setWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
        this.wifiP2pDevice = wifiP2pDevice;
    }

    public String getIpAddresss() {
        return ipAddress;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }
}
