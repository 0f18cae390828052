package com.eltarel.hnSdk;

import android.content.Context;

import com.eltarel.hnSdk.io.HnManager;

import java.util.List;

public interface IoCommands {
	 void startFileTransferMethod(Context context, List<String> filePaths, String address, String peerName, FileTransferListener listener);
	 void registerFilesDownloadListener(String id, FileTransferListener listener);

     void registerStreamingDownloadListener(HnManager.HnManagerStreamingMethods streamedFile);
     void registerStreamingUploadListener(Context context, String address, HnManager.HnManagerStreamingMethods streamedFile);

}
