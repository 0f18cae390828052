/*
 * File and streaming transfer commands. startFileTransferMethod sends local file paths to a peer
 * given by MAC and IP address, and the register methods set up receiving, saving downloads under
 * savingLocation and reporting to the listener.
 */
package com.eltarel.hnSdk;

import android.content.Context;

import com.eltarel.hnSdk.io.HnManager;

import java.util.List;

public interface IoCommands {
	 void startFileTransferMethod(Context context, List<String> filePaths, String targetDeviceMac, String targetIpAddress, FileTransferListener listener);
	 void registerFilesDownloadListener(String savingLocation, FileTransferListener listener);

     void registerStreamingDownloadListener(HnManager.HnManagerStreamingMethods streamingMethods);
     void registerStreamingUploadListener(Context context, String hostAddress, HnManager.HnManagerStreamingMethods streamingMethods);

}
