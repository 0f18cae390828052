/*
 * Reports SDK start-up: either ready P2P commands or the rejected API key.
 */
package com.eltarel.hnSdk;

public interface OnReady {
	void onConnectionReady(P2pCommands p2pCommands);

	void onInvalidApiKeyEntered(String apikey);
}
