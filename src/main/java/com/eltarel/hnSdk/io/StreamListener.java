package com.eltarel.hnSdk.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the streams once a socket connects, and a notice when it closes.
 */
public interface StreamListener {

	public void onSocketConnected(InputStream inputStream, OutputStream outputStream);
	/**
	 * Called when the socket has been closed.
	 */
	public void onSocketClosed();
}
