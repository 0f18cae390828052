/*
 * Callbacks for file transfers, each tagged with a transferId and an isUpload flag so one listener
 * can tell concurrent transfers apart. Events come at three levels (whole transfer, bundle, single
 * file), with progress and completion carrying the file and bundle info. transferFailed takes
 * transferId as its last argument, not its first.
 */
package com.eltarel.hnSdk;

import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;

public interface FileTransferListener {


    void onProgressUpdate(String transferId, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean isUpload);

    void onCompleted(String transferId, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean isUpload);

    void onBundleTransferStarted(String transferId, String bundlePath, boolean isUpload, long size, BundleTransferInfo bundleInfo);
    void onBundleTransferCompleted(String transferId, BundleTransferInfo bundleInfo, boolean isUpload);
    void onFileTransferStarted(String transferId, String bundlePath, String filePath, boolean isUpload, FileTransferInfo fileInfo);
    void onTransferStarted(String transferId, boolean isUpload);
    void transferFailed(String errorMessage, boolean isUpload, String transferId);

}
