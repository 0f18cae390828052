/*
 * Callbacks through which a download reports errors, bundle start and addition, each file's
 * addition, progress and completion, and bundle completion. The shown receiver calls them on its
 * own download thread, each when its condition holds, in the order onBundleStarted, onFileAdded,
 * onBundleAdded, repeated onFileProgress, onFileCompleted, then onBundleCompleted.
 */
package com.eltarel.hnSdk.io;

import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;

interface TransferListener {

    void onTransferNotice(Long interfaceId, String notice, String transferId);

    void onBundleStarted(Long interfaceId, String transferId);

    void onBundleClosed(Long interfaceId, String transferId);


    void onFileAdded(Long interfaceId, String transferId, String rootFileOrFolder, String pathName,
                         FileTransferInfo transferInfo);

    void onBundleAdded(Long interfaceId, String transferId, String rootFileOrFolder, long bundleExpectedSizeInBytes,
                       BundleTransferInfo totalBundleTransferInfo);

    void onFileProgress(Long interfaceId, String transferId, FileTransferInfo transferInfo, BundleTransferInfo totalBundleTransferInfo);

    void onFileCompleted(Long interfaceId, String transferId, FileTransferInfo transferInfo, BundleTransferInfo totalBundleTransferInfo);

    void onBundleCompleted(long interfaceId, String transferId, BundleTransferInfo totalBundleTransferInfo);
}
