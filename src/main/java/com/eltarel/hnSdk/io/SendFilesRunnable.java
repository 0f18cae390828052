/*
 * Runs on a background thread and turns a list of chosen paths into transfer tasks. run takes the
 * parent of the first path as the shared root and reports one bundle start with a time-based id.
 * It then calls sendPath once per top-level path, passing that id plus a running number. sendPath
 * walks down through folders. For every plain file or empty folder it fills an android Bundle with
 * the transfer keys, a path relative to the root, and either a mime type or the empty-folder flag,
 * then hands the Bundle to HnManager.dispatchTask. All tasks share the listener, interface id and
 * context set in the constructor.
 */
package com.eltarel.hnSdk.io;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.format.Time;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.IP;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Sends each selected path as its own numbered transfer, dispatching one REGULAR task per file or
 * empty folder through HnManager.
 */
class SendFilesRunnable implements Runnable{

    private static final String TAG = "SendFilesAndFolders";
    String targetDeviceAddress;
    String goHost;
    List<String> filePaths;
    Context context;
    /**
     * Passed unchanged to onBundleStarted and to every dispatchTask call, so all tasks of one run
     * report under the same interface id.
     */
    Long interfaceId;
    TransferListener listener;

    /**
     * Constructor
     * @param goHost IP address
     * @param context context
     * @param interfaceId id passed on to the transfer listener
     * @param listener transfer listener
     */
    public  SendFilesRunnable(List<String> filePaths, String targetDeviceAddress, String goHost, Context context, Long interfaceId, TransferListener listener){

        this.filePaths = filePaths;
        this.goHost = goHost;
        this.targetDeviceAddress = targetDeviceAddress;
        this.context = context;
        this.interfaceId = interfaceId;
        this.listener = listener;
    }


    /**
     * The initial run method
     */
    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Thread.interrupted both tests and clears the flag, so an interrupt set before the run
        // starts is used up here.
        if (Thread.interrupted())
        {
            try {
                throw new InterruptedException();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // A transfer cancelled before it starts sends nothing.
                return;
            }
        }

        // folder from which we are sending files:
        String rootFileOrFolder = new File(filePaths.get(0)).getParent() + File.separator;

        // The root keeps a trailing separator, so a first path "/sdcard/out/a.txt" gives
        // "/sdcard/out/". An empty filePaths list throws at get(0) before onBundleStarted is
        // reached.
        Log.v(TAG, "root folder =" + rootFileOrFolder);
        Time now = new Time();
        now.setToNow();
        // The id is the current time in milliseconds. Each top-level path gets the loop number
        // appended as text, so "12345" becomes "123451", "123452" and so on. onBundleStarted
        // receives the id without a suffix.
        String transferId = String.valueOf(now.toMillis(true));
        listener.onBundleStarted(interfaceId, transferId );
        // Read once and passed to every sendPath call of this run, so all its tasks compare the
        // same local address.
        String ip = IP.getIpAddress();
        int i = 1;
        for(String filePath: filePaths)
        {
            File curFile = new File(filePath);
            long size;
            // This size covers the whole top-level file or folder. It is passed as the bundle size
            // for every file under that path.
            if (curFile.isDirectory())
            {
                // sizeOfDirectory adds up the lengths of all files below the folder, at any depth.
                size  = FileUtils.sizeOfDirectory(curFile);
            }
            else {
                size = FileUtils.sizeOf(curFile);
            }
            Log.v("tag", "size of " + filePath + ":" + size);
            // Each top-level path is one call with isInRootFolder true. Every file found under a
            // folder inherits that path's numbered id and size, so two paths give ids ending in 1
            // and 2.
            sendPath(ip, this.targetDeviceAddress, new File(filePath).getAbsolutePath(), rootFileOrFolder, goHost, context,
                    true, transferId + i, new File(filePath).getName(), size );
            i++;
        }

        Log.v(TAG, "send transfer id");

        // Clears the interrupt flag before the thread returns; the result is not used.
        Thread.interrupted();

    }

    /**
     * The sending method
     * @param userLocalIp local ip
     * @param targetDeviceAddress MAC address
     * @param filePath file URI
     * @param rootFileOrFolder folder parent directory
     * @param groupOwnerAddress IP address
     * @param context context
     * @param isInRootFolder whether the path is one of the top-level selected paths
     * @param transferId will be used for file/hitcher transfer progress status
     * @param rootName name of the top-level file or folder
     * @param sizeInBytes size of the top-level file or folder
     */
    private void  sendPath(String userLocalIp, String targetDeviceAddress, String filePath, String rootFileOrFolder,
                        String groupOwnerAddress, Context context, boolean isInRootFolder, String transferId, String rootName, long sizeInBytes)
    {
        //  userLocalIp check
        Log.d(TAG, "LOCAL IP -> "+ userLocalIp);
        Log.d(TAG, "IP SERVER -> "+ Cons.SERVER_IP);

        // Nested folder checks
        File file = new File(filePath);
        // A folder that cannot be listed is passed over, so the other paths are still sent.
        if (file.isDirectory() && file.list() == null) {
            Log.v(TAG, "cannot list " + filePath);
            return;
        }
        // Non-empty folders are never dispatched themselves; only their files and empty subfolders
        // are. Children get isInRootFolder false, so only the top-level paths are marked as in the root
        // folder.
        if(file.isDirectory() && file.list().length != 0) {
            // listFiles gives no defined order, so the files of one folder may be dispatched in
            // any order; the recursion goes as deep as the folders nest.
            for (File child : file.listFiles()) {
                sendPath(userLocalIp, targetDeviceAddress, child.getAbsolutePath(), rootFileOrFolder, groupOwnerAddress, context, false, transferId, rootName, sizeInBytes);
            }
            return;
        }


        // From here on the path is either a plain file or a folder with no entries, and the Bundle
        // collects every key the dispatched task receives.
        Bundle extras = new Bundle();
        extras.putBoolean("isInRootFolder", isInRootFolder);
        extras.putLong("bundleSizeBits", sizeInBytes);

        /** Passing Transfer-ID & RootFilePath to the service */
        extras.putString("transferId", transferId); // Transfer ID (define a file or a group of files with this one id)
        extras.putString("ROOT FOLDER", rootName);

        /** Passing device Mac address and receiver mac address */
        extras.putString("MAC_ADDRESS", Globals.thisDeviceAddress);
        extras.putString("target Device address", targetDeviceAddress);

        extras.putString("file_url", filePath); //Path name of file/folder
        Log.v(TAG, "absolute path="+file.getAbsolutePath());
        // Pattern.quote keeps characters in the root path from acting as regex syntax.
        // replaceFirst removes the first occurrence anywhere in the path, not only at its start.
        String relativePath = file.getAbsolutePath().replaceFirst(Pattern.quote(rootFileOrFolder), ""); //Path relative to the root folder

        // With root "/sdcard/out/" and path "/sdcard/out/dir/b.bin" the relative path is
        // "dir/b.bin". A path outside the first path's parent has no match and keeps its full
        // absolute path.
        Log.d(TAG, "File name----------- " + relativePath);
        extras.putString("HitcherNet", relativePath);

        // A folder that reaches this point has no entries, because non-empty folders returned
        // earlier; it goes out with no file size or mime type.
        if(file.isDirectory() && file.list().length == 0){
            // If empty folder, send path but no mime type
            Log.v(TAG,"empty directory " + file.getAbsolutePath());
            extras.putBoolean("EMPTY FOLDER", true);
        }
        else{
            extras.putBoolean("EMPTY FOLDER", false);

            // Get Mime Type
            // Read from the file's encoded address, so a name with spaces keeps its extension.
            String fileType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            // This is the length of this one file, unlike the bundle size, which covers the whole
            // top-level path.
            long size = file.length();

            // Fall back to a generic mime type
            if(mimeType == null)
                mimeType = "*/*";

            Log.d(TAG, "File type ------ " + fileType);
            Log.d(TAG, "File mime ------ " + mimeType);

            //Sending file length and mime type
            extras.putLong("filesize", size);
            // The mime type travels under the "image/jpeg" key.
            extras.putString("image/jpeg", mimeType);
        }

        // When this device has the address the code treats as the server IP, the task goes to the
        // given group owner address. Otherwise it goes to that server address.
        if(userLocalIp.equals(Cons.SERVER_IP)){
            Log.v(TAG,"local ip is equal to server ip");
            Log.v(TAG,"just selected device mac=" + targetDeviceAddress);
            Log.v(TAG,"its ip = " + groupOwnerAddress);
            extras.putString("go_host", groupOwnerAddress); // first host
            Log.v(TAG, "will try to send to " + groupOwnerAddress);

        }
		else {
            extras.putString("go_host", Cons.SERVER_IP);
            Log.d(TAG, "Case 2: Sending to IP -> " + Cons.SERVER_IP);

        }
        Log.v(TAG, "send broadcast");
        /* Start Send Service and Pass FileTransferInfo Info */
        Log.v(TAG, "client is started" + IP.getIpAddress());


        // Every file and empty folder becomes its own REGULAR task, dispatched in the order the
        // recursion reaches it, with the same listener and interface id.
        HnManager.getInstance().dispatchTask(extras, context, MainServerRunnable.MetaInfo.REGULAR, null, interfaceId, listener);
    }

}
