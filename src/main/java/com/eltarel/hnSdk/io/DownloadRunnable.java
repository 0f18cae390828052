/*
 * Receives one file, or creates one empty folder, sent by a connected peer, and reports it to the
 * host and its TransferListener. run records the thread, calls handleServerTask and reports
 * STATE_COMPLETED or STATE_FAILED; handleServerTask turns IO and JSON errors into listener
 * notices. receiveMetaAndFile reads JSON metadata, checks the target stays under the saving
 * location, registers the file in the FileTransferSummary singleton, then copies the stream to
 * disk while a progress callback updates the per-file FileTransferInfo. Bundle totals are kept in
 * FileTransferSummary under the transfer id and root file or folder.
 */
package com.eltarel.hnSdk.io;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadRunnable implements Runnable {

	private static final String TAG = "DownloadRunnable";

    public static final int STATE_PEER_INFO = 3;
    public static final int STATE_PROGRESS = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED = 6;
    public static final int STATE_STARTED = 7;

    /**
     * Target on disk; replaced by the path from FileName.newFileName before any bytes are written.
     */
    File file;
	String fileName;

	/**
	 * These progress fields are only read by sendProgress.
	 */
	double percent;
	String deviceMac;
	boolean completed = false;
	boolean downloading = true;
	String fileMime;
	String fileSizeInBytes;
	float speedKBps;
	String timeRemaining;
    /**
     * Read from the metadata and used with rootFileOrFolder as the key into FileTransferSummary.
     */
    private String transferId;

    /**
     * Expected byte count parsed from fileSizeInBytes; it must be set before registerTransfer,
     * which copies it into transferInfo.
     */
    private long totalSizeInBytes;

	final DownloadHost host;
    private String rootFileOrFolder;
    /**
     * Created by registerTransfer, stored in FileTransferSummary and then mutated in place by the
     * progress callback.
     */
    private FileTransferInfo transferInfo;



    /**
     * getLocalFileTransferMethods, getInterfaceId and setClientThread, used below, come from
     * HnTaskUsefulMethods.
     */
    interface DownloadHost extends HnTaskUsefulMethods {

		OutputStream getOutputStream();

		InputStream getInputStream();


		void handleDownloadState(int state, Bundle progressInfo);

		String getFileSavingLocation();

		long getUniqueIdentifier();

		void setFileSavingLocation(String fileSavingLocation);

		void setUniqueIdentifier(long uniqueIdentifier);

        void setStreams(InputStream inputStream, OutputStream outputStream);
	}


	DownloadRunnable(DownloadHost host) {
		this.host = host;
	}
		
	
	/*
	 * Receives one file (or empty folder) from the connected peer.
	 */

	public void run() {

        Log.v("tag", "inside download regular runnable");
        // Sent before the interrupt check, so a task cancelled in the queue still reports a start
        // but never a completion or failure.
        host.handleDownloadState(STATE_STARTED, null);


		/*
		 * Stores the current Thread in the the result holding object so other
		 * threads can interrupt it.
		 */

		host.setClientThread(Thread.currentThread());

		/*
		 * Runs the transfer at background priority
		 */
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		try {
			/*
			 * Check if the current Thread was interrupted while waiting in the
			 * queue.
			 */
			if (Thread.interrupted()) {
				Log.v(TAG, "thread was interrupted");
				throw new InterruptedException();
			}

			Bundle resultsBundle = new Bundle();
			boolean completed = handleServerTask(resultsBundle);

			Log.v(TAG, "not meta connection. send information");
			host.handleDownloadState(completed?STATE_COMPLETED:STATE_FAILED, resultsBundle);

		} catch (InterruptedException e) {
			// Does nothing

		} finally {
			/*
			 * Clears the Thread that was downloading or serving the request and
			 * clears the Thread's interrupt flag.
			 */
			host.setClientThread(null);

			Thread.interrupted();
		}

	}

	/**
	 * Returns true whenever receiveMetaAndFile returns normally, including the empty-folder case,
	 * which makes run send STATE_COMPLETED.
	 */
	private boolean handleServerTask(Bundle resultsBundle) {

		Log.v(TAG, "server task");
		boolean completed = false;
		try {

			receiveMetaAndFile(host.getInputStream(), resultsBundle);// read
			completed = true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (host.getLocalFileTransferMethods() != null) {
				// If the failure came before transferId was read, the id passed is whatever the
				// field already held, null on a new instance.
				host.getLocalFileTransferMethods().onTransferNotice(host.getInterfaceId(), e.getMessage(), transferId);
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			if (host.getLocalFileTransferMethods() != null) {
				host.getLocalFileTransferMethods().onTransferNotice(host.getInterfaceId(), e.getMessage(),transferId);
			}
		}
		return completed;
	}

	/**
	 * Reads one JSON header, then either creates a folder or streams the file body that follows it
	 * on the same input stream.
	 */
	private void receiveMetaAndFile(InputStream inputStream, Bundle resultsBundle) throws IOException, JSONException {


		String jsonString = IoUtils.readMetaInfo(inputStream);
		JSONObject metaInfo;

		metaInfo = new JSONObject(jsonString);
		Log.v("meta Info", metaInfo.toString());

		/* - Values Received From Sender - */
		deviceMac = metaInfo.getString("deviceMac");
		String deviceName = metaInfo.getString("deviceName");

        transferId = metaInfo.getString("transferId");
        // Only the exact string "IS AT ROOT" marks the file as being at the root; any other value
        // counts as inside a folder.
        boolean isInRootFolder = metaInfo.getString("isInRootFolder").equals("IS AT ROOT");

        rootFileOrFolder = metaInfo.getString("rootFileOrFolder");

		String isEmptyFolder = metaInfo.getString("isEmptyFolder");
		// The relative path is read from the key "fileMime"; the MIME type below uses "FileMime",
		// and JSON keys are case-sensitive.
		fileName = metaInfo.getString("fileMime");
        // Expected size of the whole bundle, passed on to FileTransferSummary and to
        // onBundleAdded.
        long bundleSizeInBytes = metaInfo.getLong("bundle size in bytes");


		String fileSavingLocation = host.getFileSavingLocation();
		// Plain string concatenation, so the separator must come from one side, e.g. "/sdcard/dl/"
		// + "a/b.txt".
		file = new File(fileSavingLocation + fileName);
		// With base "/sdcard/dl", a name of "../x" resolves to "/sdcard/x" and is rejected before
		// anything is created.
		if (!isInsideFolder(fileSavingLocation, file)) {
			throw new IOException("invalid file name: " + fileName);
		}

		// An empty folder is only created; it is not registered in FileTransferSummary and
		// triggers no listener callbacks.
		if (isEmptyFolder.equals("empty folder")) {
			Log.v(TAG, "empty folder created");
			if (!file.exists()) {

				file.mkdirs();
			}
		} else {
			Log.v(TAG, "not a (empty) folder");

			fileSizeInBytes = metaInfo.getString("fileSizeInBytes");
			fileMime = metaInfo.getString("FileMime");

			// Create directory (Folder/subfolder) if missing
			File fileDir = new File(file.getParent());
			// Creates the missing folder and subfolders from the sent relative path before the
			// file itself.
			if (!fileDir.exists()) {

				fileDir.mkdirs();
			}
			// The returned value is used as a full path on its own, not joined to the saving
			// location again.
			String newFileName = FileName.newFileName(fileSavingLocation, fileName);

			Log.v(TAG, "new file name = " + newFileName);
			
			file = new File(newFileName);
			// Checked again because newFileName may differ from the path validated above.
			if (!isInsideFolder(fileSavingLocation, file)) {
				throw new IOException("invalid file name: " + newFileName);
			}
			file.createNewFile();
			// From here fileName holds the full new path, which is the per-file key in
			// FileTransferSummary and in callbacks.
			fileName = newFileName;
			
			Log.d(TAG, "server: copying files " + file.toString());
			Log.v(TAG, "size of file =" + fileSizeInBytes);
			totalSizeInBytes = Long.parseLong(fileSizeInBytes);
			Log.d(TAG, "size in long" + totalSizeInBytes);
			Log.d(TAG, "file mime = " + fileMime);

			// Must run before the copy, because the progress callback writes into the transferInfo
			// that this creates.
			this.registerTransfer(newFileName, isInRootFolder, bundleSizeInBytes);
			OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(file),
					HnTask.BUFFER_INPUT_OUTPUT_STREAM_SIZE);
			try {
				// A size of -1 makes copyStream read until the input stream ends, so the peer has
				// to close its side after the file.
				Util.copyStream( inputStream, fileStream,
						HnTask.SIZE, -1, new HnCopyStreamListener(totalSizeInBytes, new HnCopyStreamListener.CountInterface() {



					@Override
					public void onTransferred(
							long numBytesTransferred,
							long totalSizeInBytes,
							float percentTransferred,
							String timeRemaining,
							float speedKBps,
							long lastTransferredBytes) {
						// The counters are stored and pushed into FileTransferSummary before
						// notifying, so the bundle totals passed to onFileProgress include this
						// file's latest bytes.
						DownloadRunnable.this.transferInfo.totalTransferredBytes =  numBytesTransferred;
						DownloadRunnable.this.transferInfo.speedKBps = speedKBps;
						DownloadRunnable.this.transferInfo.percentTransferred = percentTransferred;
						DownloadRunnable.this.transferInfo.timeRemaining = timeRemaining;
						DownloadRunnable.this.transferInfo.lastTransferredBytes = lastTransferredBytes;
						FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFileOrFolder, DownloadRunnable.this
								.fileName, transferInfo);
						if (host.getLocalFileTransferMethods() != null) {
							host.getLocalFileTransferMethods().onFileProgress(host.getInterfaceId(), transferId, transferInfo,
									FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId,rootFileOrFolder));
						}

					}




				}));
			} finally {
				// Closed even when the copy throws, so the length check below sees the flushed
				// size.
				fileStream.close();
			}

			Log.v(TAG, "expected file size=" +totalSizeInBytes );
			Log.v(TAG,"received file size=" + file.length());
			// A sender that closes before the announced size leaves a truncated file, which fails.
			if (file.length() != totalSizeInBytes) {
				// Any mismatch fails, short or long; e.g. 900 bytes received of 1000 expected
				// gives "received 900 of 1000 bytes".
				throw new IOException("received " + file.length() + " of " + totalSizeInBytes + " bytes");
			}
            // Set only after the length check passes, so a failed file is never marked completed.
            transferInfo.isCompleted = true;
			if (host.getLocalFileTransferMethods() != null) {
				host.getLocalFileTransferMethods().onFileCompleted(host.getInterfaceId(), transferId, transferInfo,
						FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId,rootFileOrFolder));


				// This local BundleTransferInfo shadows the field of the same name within this
				// block.
				BundleTransferInfo transferInfo = FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder);
				// The bundle counts as complete when its summed transferred bytes equal its total
				// size, e.g. 3000 of 3000.
				if (transferInfo.totalTransferredBytes == transferInfo.totalSizeInBytes){
					host.getLocalFileTransferMethods().onBundleCompleted(host.getInterfaceId(), transferId, transferInfo);
				}
			}
		}







	}



	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first; a null or
	 * empty folder means the working directory. Appending the separator stops "/sdcard/dl2/x" from
	 * matching base "/sdcard/dl".
	 */
	private static boolean isInsideFolder(String folderLocation, File target) throws IOException {
		String base = new File(folderLocation == null || folderLocation.isEmpty() ? "." : folderLocation)
				.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Builds a progress bundle from the progress fields, updates the summary and listener, then
	 * sends STATE_PROGRESS to the host.
	 */
	private void sendProgress() {
		Intent progressIntent = new Intent();
		progressIntent.putExtra("percent", percent);
		progressIntent.putExtra("fileName", fileName);
		progressIntent.putExtra("isCompleted", completed);
		progressIntent.putExtra("isDownloading", downloading);
		progressIntent.putExtra("speedKBps", speedKBps);
		progressIntent.putExtra("timeRemaining", timeRemaining);

        // The cast applies to percent alone, so the fraction is dropped before multiplying: 42.7
        // percent of 1000 bytes gives 42 * 1000 / 100 = 420.
        transferInfo.totalTransferredBytes = (long) percent *totalSizeInBytes /100;
        FileTransferSummary.getInstance().updateTransferInfo(transferId, rootFileOrFolder, fileName, transferInfo);
        if (host.getLocalFileTransferMethods() != null) {
            host.getLocalFileTransferMethods().onFileProgress(host.getInterfaceId(), transferId, transferInfo,
                    FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder));
        }
		host.handleDownloadState(STATE_PROGRESS, progressIntent.getExtras());

	}

    /**
     * Creates the per-file FileTransferInfo, adds it to FileTransferSummary and fires the start
     * and addition callbacks in order.
     */
    private void registerTransfer(String fileName, boolean isInRootFolder, long bundleSizeInBytes) {
        Log.v(TAG,"setting interfaces and file transfers");
        TransferListener localFileTransferMethods = host.getLocalFileTransferMethods();

        Long interfaceId = host.getInterfaceId();
        transferInfo = new FileTransferInfo();
        transferInfo.isDownloading = true;
        transferInfo.isInRootFolder = isInRootFolder;
        transferInfo.totalSizeInBytes = totalSizeInBytes;
        transferInfo.transferId = transferId;
        transferInfo.fileName = fileName;
        // Starts at zero; the progress callback replaces it with each report's value.
        transferInfo.lastTransferredBytes = 0;
        boolean bundleStarted = FileTransferSummary.getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder) == null;
        boolean firstFileOfTransfer = FileTransferSummary.getInstance().addTransferInfo(transferId, rootFileOrFolder, fileName,
                transferInfo, bundleSizeInBytes);
        if (localFileTransferMethods != null) {

            // Looked up before the add, so onBundleStarted fires for the first file of this id and
            // root.
            if (bundleStarted){
                localFileTransferMethods.onBundleStarted(interfaceId, transferId);
            }
            localFileTransferMethods.onFileAdded(interfaceId, transferId, rootFileOrFolder,fileName, transferInfo);

            // onBundleAdded fires only for the first file of a new transfer id.
            if (firstFileOfTransfer)
            {

                BundleTransferInfo initialInfoAfterAddition = FileTransferSummary
                        .getInstance().getTotalBundleTransferInfo(transferId, rootFileOrFolder);

                localFileTransferMethods.onBundleAdded(interfaceId, transferId, rootFileOrFolder, bundleSizeInBytes,
                        initialInfoAfterAddition);
            }
        }

    }


}
