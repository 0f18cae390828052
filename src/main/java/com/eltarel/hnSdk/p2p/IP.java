/*
 * Finds this device's IPv4 address by walking the network interfaces and taking the first IPv4
 * address of the first interface whose name starts with INTERFACE_PREFIX.
 */
package com.eltarel.hnSdk.p2p;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * This device's IPv4 address on its Wi-Fi Direct interface.
 */
public class IP {
    /**
     * The interface name prefix to read, "p2p" (p2p0, p2p-wlan0-0) unless the setting
     * hnsdk.p2p.interface names another, such as lo for runs on loopback.
     */
    static final String INTERFACE_PREFIX = System.getProperty("hnsdk.p2p.interface", "p2p");

    /**
     * Returns null when no such interface has an IPv4 address.
     */
    public static String getIpAddress() {
        try {
            // Interfaces are visited in the order the system lists them. IPv6 addresses are
            // skipped, so an interface that has only IPv6 addresses is passed over.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().startsWith(INTERFACE_PREFIX)) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("IP", e.toString());
        }
        return null;
    }
}
