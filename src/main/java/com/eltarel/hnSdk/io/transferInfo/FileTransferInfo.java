/*
 * Plain serializable progress record for one file. FileTransferSummary files it under transfer id,
 * root and path, and reads lastTransferredBytes from it to advance the bundle totals.
 */
package com.eltarel.hnSdk.io.transferInfo;

import java.io.Serializable;

public class FileTransferInfo implements Serializable {
    public boolean isInRootFolder;
    public long totalSizeInBytes;
    public float percentTransferred;
    public long totalTransferredBytes;
    public float speedKBps;
    public String timeRemaining;
    public String fileName;
    public boolean isDownloading;
    public String transferId;
    public long lastTransferredBytes;
    public boolean isCompleted;
}
