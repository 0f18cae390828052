package com.eltarel.hnSdk;

import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;

public interface FileTransferListener {


    void onProgressUpdate(String filePath, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean isUpload);

    void onCompleted(String filePath, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean success);

    void onBundleTransferStarted(String address, String perrName, boolean isUpload, long size, BundleTransferInfo bundleInfo);
    void onBundleTransferCompleted(String address, BundleTransferInfo bundleInfo, boolean success);
    void onFileTransferStarted(String filePath, String address, String perrName, boolean isUpload, FileTransferInfo fileInfo);
    void onTransferStarted(String address, boolean isUpload);
    void transferFailed(String address, boolean isUpload, String e);

}
