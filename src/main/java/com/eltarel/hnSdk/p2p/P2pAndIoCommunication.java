/*
 * Connects the P2P service to the I/O layer: starts and stops the socket listener, and starts the
 * client meta exchange, with callbacks.
 */
package com.eltarel.hnSdk.p2p;

public interface P2pAndIoCommunication {
    public void startSocketListenerMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable);
    public void stopSocketListenerMethod();
    public void startClientMetaMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable);
}
