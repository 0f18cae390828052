/*
 * Sends one file or empty-folder entry of a transfer bundle to a peer over TCP on a background
 * thread. run reports STATE_STARTED, hands its thread to the callback so the parent can interrupt
 * it, and calls uploadFile; its finally reports STATE_COMPLETED or STATE_FAILED from
 * uploadSucceeded. uploadFile reads its parameters from the callback's Bundle and registers a
 * FileTransferInfo in the shared FileTransferSummary singleton. It then connects and writes the
 * type byte Cons.REGULAR, a JSON meta block and, unless the entry is an empty folder, the file
 * bytes. Progress and completion go both to FileTransferSummary and to the optional
 * TransferListener, so transferInfo must exist before any progress is sent.
 */
package com.eltarel.hnSdk.io;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;
import com.eltarel.hnSdk.p2p.Globals;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side
 * the sender knows what it is sending (file or stream)
 * tells the reciever via metainfo
 */
class FileUploadRunnable implements Runnable {
    /**
     * Supplies the input Bundle, the optional TransferListener and the interface id, and receives
     * every state report from run and sendProgress.
     */
    final FileUploadCallback callbacks;
    /**
     * sendProgress copies these fields into the extras of its STATE_IN_PROGRESS report.
     */
    boolean completed;
    float speedKBps;
    boolean downloading;
    double percent;
    String fileName;
    String timeRemaining;
    String targetDeviceAddress;
    /**
     * Set from getUniqueIdentifier only after the first sendProgress call, so that first report
     * carries the value rowId held before.
     */
    long rowId;
    private static final String TAG = "UploadRunnable";
    // state codes passed to handleUploadState
    static final int STATE_STARTED = 2;
    public static final int STATE_IN_PROGRESS = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_FAILED = 5;
    public static final String KEY_DEVICE_MAC = "deviceMac";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_TRANSFER_ID = "transferId";
    public static final String KEY_IS_IN_ROOT_FOLDER = "isInRootFolder";
    public static final String KEY_ROOT_FILE_OR_FOLDER = "rootFileOrFolder";
    public static final String KEY_IS_EMPTY_FOLDER = "isEmptyFolder";
    public static final String KEY_FILE_MIME = "fileMime";
    public static final String KEY_FILE_SIZE_IN_BYTES = "fileSizeInBytes";
    public static final String KEY_FILE_MIME_ALT = "FileMime";
    public static final String KEY_BUNDLE_SIZE = "bundle size in bytes";

    FileUploadRunnable(FileUploadCallback callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Becomes true only at the end of uploadFile's try block, after all steps have finished; run's
     * finally reads it to choose between STATE_COMPLETED and STATE_FAILED.
     */
    boolean uploadSucceeded = false;

    private long fileSize;
    String transferId, rootFolder, relativePath;
    FileTransferInfo transferInfo;

    // The Runnable interface requires that you override the run() method with the
    // code you want to run on a separate thread.
    @Override
    public void run() {
        callbacks.handleUploadState(STATE_STARTED, null);
        //pass calling thread so it can be interrupted by parent
        callbacks.setClientThread(Thread.currentThread());
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // check that this thread hasn't been interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // uploadFile catches its own IOExceptions, so the InterruptedException handler can
            // only be reached from the check above.
            uploadFile(callbacks.getBundle());
        } catch (InterruptedException e) {
            // interrupted; the state is reported below
        } finally {
            // Reports from finally so that a failure or an interrupt still produces exactly one
            // final state.
            callbacks.handleUploadState(uploadSucceeded ? STATE_COMPLETED : STATE_FAILED, callbacks.getBundle());
            //no more use for this thread
            callbacks.setClientThread(null);
            //clear thread's interrupt
            Thread.interrupted();
        }
    }

    String macAddress;

    /**
     * Sends the meta block and the file for one entry. All failures are caught here and turned
     * into uploadSucceeded = false plus an onTransferNotice to the listener.
     */
    private void uploadFile(final Bundle bundle) {
        Socket socket = new Socket();
        FileInputStream fileStream = null;
        Log.v(TAG, "Client is running");
        macAddress = bundle.getString("MAC_ADDRESS");
        targetDeviceAddress = bundle.getString("target Device address");
        // When true, no file stream is opened, and the size and MIME keys are left out of the
        // meta.
        final boolean isEmpty = bundle.getBoolean("EMPTY FOLDER");

        final String location = bundle.getString("file_url");
        // This value is used as relativePath and as the file name keyed in FileTransferSummary,
        // while location is the path actually read.
        final String fileLocation = bundle.getString("HitcherNet");
        final String fileMimeType = bundle.getString("image/jpeg");
        fileSize = bundle.getLong("filesize");
        transferId = bundle.getString("transferId");
        final boolean isInRootFolder = bundle.getBoolean("isInRootFolder");
        rootFolder = bundle.getString("ROOT FOLDER");
        final long bundleSize = bundle.getLong("bundleSizeBits");
        relativePath = fileLocation;

        // Must run before connecting, because sendProgress and the copy listener write into
        // transferInfo and would fail on null.
        registerTransfer(fileLocation, isInRootFolder, bundleSize);

        String host = bundle.getString("go_host");
        try {
            Log.d(TAG,
                    "Opening client socket - host= " + host + " and port = " + Cons.PORT);

            if (HnTask.USE_TCP_BUFFER) {
                socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
            }
            // Binding to null picks an ephemeral local port and a local address before connect.
            socket.bind(null);
            // A timeout or refused connection throws an IOException, which is handled by the catch
            // below.
            socket.connect(new InetSocketAddress(host, Cons.PORT), HnTask.SOCKET_TIMEOUT);
            sendProgress();
            this.rowId = callbacks.getUniqueIdentifier();

            OutputStream stream = socket.getOutputStream();
            // The first byte tells the receiver which exchange follows; the stream and meta
            // runnables write Cons.STREAMING and Cons.META here instead.
            stream.write(Cons.REGULAR);
            Log.d(TAG,
                    "Client socket - " + socket.isConnected());
            JSONObject jsonMeta = new JSONObject();
            try {
                jsonMeta.put(KEY_DEVICE_MAC, macAddress);
                jsonMeta.put(KEY_DEVICE_NAME, Globals.thisDeviceName);
                jsonMeta.put(KEY_TRANSFER_ID, transferId);
                // Both flags are sent as fixed text strings rather than JSON booleans.
                jsonMeta.put(KEY_IS_IN_ROOT_FOLDER, isInRootFolder ? "IS AT ROOT" : "IS NOT AT ROOT");
                jsonMeta.put(KEY_ROOT_FILE_OR_FOLDER, rootFolder);
                jsonMeta.put(KEY_IS_EMPTY_FOLDER, isEmpty ? "empty folder" : "not empty folder");
                // KEY_FILE_MIME carries the relative path; the MIME type itself goes under
                // KEY_FILE_MIME_ALT.
                jsonMeta.put(KEY_FILE_MIME, relativePath);
                jsonMeta.put(KEY_BUNDLE_SIZE, bundleSize);
                if (!isEmpty)
                    jsonMeta.put(KEY_FILE_SIZE_IN_BYTES, String.valueOf(fileSize));
                if (!isEmpty)
                    jsonMeta.put(KEY_FILE_MIME_ALT, fileMimeType);
            } catch (JSONException e) {
                // The exception is only printed, so the meta is still written with whichever keys
                // were put before it.
                e.printStackTrace();
            }
            IoUtils.writeMetaInfo(stream, jsonMeta.toString());

            if (!isEmpty) {
                BufferedOutputStream bos = new BufferedOutputStream(stream, HnTask.BUFFER_INPUT_OUTPUT_STREAM_SIZE);
                fileStream = new FileInputStream(location);
                // A stream size of -1 tells copyStream the length is unknown; HnCopyStreamListener
                // receives fileSize directly and computes percentage, speed and time left.
                Util.copyStream(fileStream, bos, HnTask.SIZE, -1, new HnCopyStreamListener(fileSize, new HnCopyStreamListener.CountInterface() {
                    @Override
                    public void onTransferred(long totalBytesTransferred, long totalSize, float percentage, String estimatedTimeRemaining, float speed, long lastTransferredBytes) {
                        // Each callback overwrites the shared transferInfo and stores it again in
                        // the summary, so the summary and the listener see the same object.
                        transferInfo.totalTransferredBytes = totalBytesTransferred;
                        transferInfo.speedKBps = speed;
                        transferInfo.percentTransferred = percentage;
                        transferInfo.timeRemaining = estimatedTimeRemaining;
                        transferInfo.lastTransferredBytes = lastTransferredBytes;
                        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFolder, relativePath, transferInfo);

                        if (callbacks.getLocalFileTransferMethods() != null) {
                            callbacks.getLocalFileTransferMethods().onFileProgress(callbacks.getInterfaceId(),
                                    transferId, transferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder));
                        }
                    }
                }));
            }

            Log.d(TAG,
                    "Socket write----------- file");

            // Reached only after copyStream returns without exception, or directly for an empty
            // folder.
            transferInfo.isCompleted = true;
            if (callbacks.getLocalFileTransferMethods() != null) {
               callbacks.getLocalFileTransferMethods().onFileCompleted(callbacks.getInterfaceId(), transferId, transferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder));
                BundleTransferInfo totalBundleTransferInfo;
                // The bundle counts as complete when its totalTransferredBytes equals its
                // totalSizeInBytes; this check runs only when a listener is present.
                if ((totalBundleTransferInfo = FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder)).totalTransferredBytes == totalBundleTransferInfo.totalSizeInBytes) {
                    callbacks.getLocalFileTransferMethods().onBundleCompleted(callbacks.getInterfaceId(), transferId, totalBundleTransferInfo);
                }
            }

            Log.d(TAG,
                    "Client: Data written");
            uploadSucceeded = true;


        } catch (FileNotFoundException e) {
            // Thrown by new FileInputStream(location) when the path cannot be opened; it is caught
            // before the broader IOException handler because it is a subclass of it.
            Log.d(TAG, e.toString());
            uploadSucceeded = false;
            if (callbacks.getLocalFileTransferMethods() != null) {
                callbacks.getLocalFileTransferMethods().onTransferNotice(callbacks.getInterfaceId(),e.getMessage(),transferId);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            uploadSucceeded = false;
            if (callbacks.getLocalFileTransferMethods() != null)
            {
                callbacks.getLocalFileTransferMethods().onTransferNotice(callbacks.getInterfaceId(),e.getMessage(),transferId);
            }

        } finally {
            // closeQuietly does nothing for a null fileStream, which covers failures before the
            // file was opened and the empty-folder case.
            IOUtils.closeQuietly(fileStream);
            if (socket != null) {
                log("close the socket ");
                try {
                    // Closing the socket also closes its output stream and the
                    // BufferedOutputStream's underlying stream.
                    socket.close();
                } catch (IOException e) {
                    log("failed to close socket");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a fresh FileTransferInfo for this entry from fileSize and transferId, so it must be
     * called after those fields are read from the Bundle.
     */
    private void registerTransfer(String fileName, boolean isInRootFolder, long bundleSize) {
        TransferListener localFileTransferMethods = callbacks.getLocalFileTransferMethods();
        Long id = callbacks.getInterfaceId();
        transferInfo = new FileTransferInfo();
        transferInfo.fileName = fileName;
        transferInfo.isDownloading = false;
        transferInfo.isInRootFolder = isInRootFolder;
        transferInfo.totalSizeInBytes = fileSize;
        transferInfo.transferId = transferId;
        transferInfo.lastTransferredBytes = 0;
        // Evaluated before addTransferInfo creates the bundle entry; a null result means this is
        // the first file seen for this transferId and rootFolder.
        boolean bundleStarted = FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder) == null;
        boolean bundleAdded = FileTransferSummary.getInstance().addTransferInfo(transferId, rootFolder, fileName, transferInfo, bundleSize);
        if (localFileTransferMethods != null) {
            // onBundleStarted fires for the first file of this transferId and rootFolder, which
            // found no bundle entry before addTransferInfo made one.
            if (bundleStarted)
                localFileTransferMethods.onBundleStarted(id, transferId);
            // Fires for every file, unlike the bundle events, which depend on bundleStarted and on
            // addTransferInfo's return value.
            localFileTransferMethods.onFileAdded(id, transferId, rootFolder, fileName, transferInfo);

            if (bundleAdded) {
                localFileTransferMethods.onBundleAdded(id, transferId, rootFolder, bundleSize, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder));
            }
        }
    }

    /**
     * Logs under the class's simple name rather than TAG.
     */
    public void log(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    /**
     * Implemented by the owner of this runnable; it provides the input Bundle and the unique id,
     * and receives every state code reported by run and sendProgress.
     */
    interface FileUploadCallback extends HnTaskUsefulMethods{

        Bundle getBundle();

        void handleUploadState(int state, Bundle bundle);

        void setBundle(Bundle bundle);

        long getUniqueIdentifier();

        void setUniqueIdentifier(long identifier);

    }

    /**
     * Reports progress through both channels: an extras Bundle passed to handleUploadState, and
     * transferInfo passed to the summary and the listener.
     */
    private void sendProgress() {
        Intent intent = new Intent();
        intent.putExtra("percent", percent);
        intent.putExtra("fileName", fileName);
        // also we need to send active task information
        intent.putExtra("isCompleted", completed);
        intent.putExtra("isDownloading", downloading);
        intent.putExtra("speedKBps", speedKBps);
        intent.putExtra("timeRemaining", timeRemaining);
        intent.putExtra("targetDeviceMac", targetDeviceAddress);
        intent.putExtra("rowId", rowId);
        // The cast applies to percent before the multiplication, so any fraction is dropped; for
        // example, percent 42.7 with fileSize 1000 gives 42 * 1000 / 100 = 420 bytes.
        transferInfo.totalTransferredBytes = (long) percent * fileSize / 100;
        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFolder, relativePath, transferInfo);
        if (callbacks.getLocalFileTransferMethods() != null)
            callbacks.getLocalFileTransferMethods().onFileProgress(callbacks.getInterfaceId(), transferId, transferInfo, FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFolder));

        // The Intent is only a container here; getExtras returns the Bundle holding the values put
        // above.
        callbacks.handleUploadState(STATE_IN_PROGRESS, intent.getExtras());

    }



}
