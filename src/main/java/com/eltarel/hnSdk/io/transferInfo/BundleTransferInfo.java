/*
 * Serializable progress record for one root file or folder of a transfer. The constructor sets its
 * identity, size and byte counts, while percent, time remaining and speed keep their defaults
 * until Info.updateFromBundle refreshes them.
 */
package com.eltarel.hnSdk.io.transferInfo;

import java.io.Serializable;

public class BundleTransferInfo implements Serializable {
	public boolean isDownloading;
	public String parentFileOrFolder;
	public String transferId;
	public long totalSizeInBytes;
	public long totalTransferredBytes;
	public float percent = 0;
	public String timeRemaining = "";
	public float speedKBps = 0;

	public BundleTransferInfo() {

	}

	public BundleTransferInfo(boolean isDownloading, String transferId, long totalSizeInBytes, long totalTransferredBytes, String parentFileOrFolder) {
		this.isDownloading = isDownloading;
		this.totalSizeInBytes = totalSizeInBytes;
		this.totalTransferredBytes = totalTransferredBytes;
		this.transferId = transferId;
		this.parentFileOrFolder = parentFileOrFolder;
	}
}
