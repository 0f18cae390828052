/*
 * Receives the outcomes of P2P commands: peer lists, connection info and IP addresses for both
 * ends, Wi-Fi state changes, discovery progress, and initialisation or connection failures given
 * as int reasons. onIncompatibleSdksFound passes both the local and remote SDK version numbers.
 * The two constants are failure codes defined for callers.
 */
package com.eltarel.hnSdk;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import com.eltarel.hnSdk.p2p.Peer;

import java.util.List;

public interface P2pResultListener {
    int FAILURE_ERROR_MSG_RESTART_WIFI = 1;
    int FAILURE_ERROR_MSG_RE_INIT_HN_MODULE=2;

    void onIncompatibleSdksFound(int localSdkVersion, int remoteSdkVersion);

    void onConnectionInfoAvailable(WifiP2pInfo info);

    void onPeerIpAddressAvailable(String ip, String deviceAddress);

    void onDataCleared();

	void onDeviceUpdated(WifiP2pDevice device);

	void onPeersAvailable(List<Peer> peers);
	
	void onThisDeviceIpAvailable(String ip, String deviceAddress);
	
	void onP2pInitializationOrDiscoveryFailure(int reason);

	void onWiFiStatusChanged(boolean isDisabled);

	void onConnectionTryFailure(int failureReason);

	void searchingPeers(boolean searching);


}
