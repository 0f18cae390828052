/*
 * Keeps discovered devices in one static list keyed by MAC address. addDevices inserts a new entry
 * or replaces the device of a known one, and updateDevices only edits entries already present.
 * setIpAddress attaches an address to a known MAC. All three locate entries through the same
 * case-insensitive lookup.
 */
package com.eltarel.hnSdk.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The process-wide peer list. Devices enter it only through addDevices, that is by answering
 * DNS-SD with SERVICE_INSTANCE_NAME; the framework's peer list only refreshes known peers.
 */
public class Peers {
    /**
     * Static, so entries stay for the life of the process until clear runs.
     */
    private static final List<Peer> peers = new ArrayList<Peer>();

    /**
     * Returns the live list, not a copy.
     */
    public static List<Peer> getPeers() {
        return peers;
    }

    public static void clear() {
        peers.clear();
    }

    /**
     * A new address is added; a known one gets the newer device object, keeping its IP address.
     */
    public static void addDevices(Collection<WifiP2pDevice> devices) {
        for (WifiP2pDevice device : devices) {
            Peer peer = find(device.deviceAddress);
            if (peer == null) {
                peers.add(new Peer(device));
            } else {
                peer.setWifiP2pDevice(device);
            }
        }
    }

    /**
     * Known peers take the framework's status and name. Devices not known are left out.
     */
    public static void updateDevices(Collection<WifiP2pDevice> devices) {
        for (WifiP2pDevice device : devices) {
            Peer peer = find(device.deviceAddress);
            if (peer != null) {
                // The stored device object is edited in place, so its other fields and the Peer's
                // IP address stay as they were.
                peer.getWifiP2pDevice().status = device.status;
                peer.getWifiP2pDevice().deviceName = device.deviceName;
            }
        }
    }

    public static void setIpAddress(String mac, String ip) {
        Peer peer = find(mac);
        // An unknown MAC is ignored, so an address that arrives before discovery is not stored.
        if (peer != null) {
            peer.setIpAddress(ip);
        }
    }

    private static Peer find(String address) {
        for (Peer peer : peers) {
            // A linear scan that ignores case, so "AA:BB" finds a peer stored as "aa:bb"; the
            // first match wins.
            if (peer.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(address)) {
                return peer;
            }
        }
        return null;
    }
}
