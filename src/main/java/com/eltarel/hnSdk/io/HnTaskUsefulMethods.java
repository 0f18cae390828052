/*
 * Declares accessors for a client thread, an interface id and a transfer listener.
 */
package com.eltarel.hnSdk.io;

public interface HnTaskUsefulMethods {
	public void setClientThread(Thread thread);
	public long getInterfaceId();
	public void setInterfaceId(long ms);
	public TransferListener getLocalFileTransferMethods();
	public void setLocalFileTransferMethods(TransferListener transferListener);
	
}
