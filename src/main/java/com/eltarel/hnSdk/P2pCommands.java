/*
 * Commands for Wi-Fi Direct peer work: start the module, discover devices, connect to or
 * disconnect from a WifiP2pDevice, and read back the available peers and this device's name.
 * Outcomes go to the P2pResultListener set through setP2pResultListener. renameThisDevice instead
 * reports to the Android WifiP2pManager.ActionListener passed to it.
 */
package com.eltarel.hnSdk;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.eltarel.hnSdk.p2p.Peer;

import java.util.List;

public interface P2pCommands {

	void initHNModule();

	void discoverDevices();
	
	void initHNModuleAndDiscoverDevices();

	boolean isDiscoveryGoingOn();
	
	void setDisconnected(Peer peer, boolean isDisconnected);

	void connectToDevice(WifiP2pDevice device);

    void disconnect();

    void cancelDisconnect();

    void cancelConnect();

	void setP2pResultListener(P2pResultListener listener);

	List<Peer> getAvailablePeers();

	boolean isWiFiDirectEnabled();

	void refresh();

	void startInForeGround(String title, String text, String ticker, int iconResID, Intent activityIntent, int notificationId);

	void renameThisDevice(String name, WifiP2pManager.ActionListener listener);

	String getThisDeviceName();
}
