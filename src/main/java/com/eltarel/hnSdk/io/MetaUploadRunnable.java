package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side
 * the sender knows what it is sending (file or stream)
 * tells the reciever via metainfo
 *
 */
class MetaUploadRunnable implements Runnable {
    final MetaUploadCallback callbacks;

    // state codes passed to handleMetaUploadState
    static final int STATE_STARTED = 2;

    public static final int STATE_IN_PROGRESS = 3;

    public static final int STATE_COMPLETED = 4;

    public static final int STATE_FAILED = 5;

    public static final int STATE_SUCCESS = 6;

    private static final String TAG = "UploadMetaRunnable";

    /**
     * The callback receives every state change and keeps the running thread, so a parent can
     * interrupt it.
     */
    MetaUploadRunnable(MetaUploadCallback callbacks) {
        this.callbacks = callbacks;
    }

    public static final String KEY_IP_ADDRESS = "IP ADDRESS";

    public static final String KEY_MAC_ADDRESS = "MAC ADDRESS";

    public static final String KEY_CORE_POOL_SIZE = "core pool size";

    public static final String KEY_SDK_VERSION = "HN SDK Version";

    public static final String KEY_IS_COMPATIBLE = "isCompatible";

    public static final String KEY_THIS_SDK_VERSION = "this sdk version";

    public static final String KEY_THAT_SDK_VERSION = "that sdk version";

    // The Runnable interface requires that you override the run() method with the
    // code you want to run on a separate thread.
    @Override
    public void run() {
        // This is reported before the thread is registered, so the callback cannot interrupt this
        // thread while handling the started state.
        callbacks.handleMetaUploadState(STATE_STARTED, null);
        //pass calling thread so it can be interrupted by parent
        callbacks.setClientThread(Thread.currentThread());
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        /*
         * Stores the state of the task after it runs. The result indicates
         * whether or not the meta information was sent.
         */
        boolean uploadSucceeded = false;
        // Only Thread.sleep and the explicit check below throw InterruptedException. A blocked
        // connect or read is not ended by an interrupt, only by its own timeout or failure.
        try {
            // check that this thread hasn't been interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Log.v(TAG, "client meta : in background");
            // This is reset only when the loop ends normally. On interruption the finally block
            // leaves the flag as it is.
            GlobalVars.isMetaThreadRunning = true;
            // This retries forever, every 3 seconds, until one exchange completes. Any connect,
            // I/O or JSON failure counts as a failed attempt. The bundle is fetched again on each
            // attempt, so a bundle replaced through setBundle is picked up by the next try.
            while (!(uploadSucceeded = sendMetaInfo(callbacks.getBundle()))) {
                Thread.sleep(3000);
                Log.v(TAG, "Failed to send Meta, Sending again");
            }
            GlobalVars.isMetaThreadRunning = false;
            Log.v(TAG, "Sent infomation to server");
        } catch (InterruptedException e) {
            //thread was interrupted, the state is reported below
        } finally {
            // notify either failure or completion
            callbacks.handleMetaUploadState(uploadSucceeded ?
                    STATE_COMPLETED : STATE_FAILED, callbacks.getBundle());
            //no more use for this thread
            callbacks.setClientThread(null);
            //clear thread's interrupt status
            Thread.interrupted();
        }
    }

    /**
     * Performs one meta exchange on Cons.PORT. It sends this device's addresses and core count,
     * reads the peer's reply and reports it as STATE_SUCCESS. It returns false on any IOException
     * or JSONException.
     */
    private boolean sendMetaInfo(final Bundle bundle) {
        Socket socket = new Socket();
        boolean uploadSucceeded;
        Log.v(TAG, "Client is running");
        final String macAddress = bundle.getString("mac_address");
        Log.v(TAG, "mac address=" + macAddress);
        final String ipAddress = bundle.getString("ip_address");
        String host = bundle.getString("go_host");
        try {
            Log.d(TAG,
                    "Opening meta client socket - ");
            if (HnTask.USE_TCP_BUFFER) {
                socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
            }
            // Binding to null picks an ephemeral local port on any local address.
            socket.bind(null);
            // The 5 second connect timeout keeps each retry short. The file and stream uploads
            // wait up to 100 seconds instead.
            socket.connect(new InetSocketAddress(host, Cons.PORT), HnTask.SOCKET_TIMEOUT_FOR_META);

            Log.d(TAG,
                    "Client socket - " + socket.isConnected());
            OutputStream stream = socket.getOutputStream();
            // The first byte tells the receiver which exchange follows.
            stream.write(Cons.META);
            Log.v(TAG, "meta should have been written");
            JSONObject jsonMeta = new JSONObject();
            jsonMeta.put(KEY_SDK_VERSION, Cons.SDK_VERSION);
            // We have to send the ipaddress and mac address to the other device
            jsonMeta.put(KEY_IP_ADDRESS, ipAddress);
            jsonMeta.put(KEY_MAC_ADDRESS, macAddress);
            jsonMeta.put(KEY_CORE_POOL_SIZE, Runtime.getRuntime().availableProcessors());
            IoUtils.writeMetaInfo(stream, jsonMeta.toString());
            // the other device replies with its own meta information
            JSONObject jsonReply = new JSONObject(IoUtils.readMetaInfo(socket.getInputStream()));
            String remoteIpAddress = jsonReply.getString(KEY_IP_ADDRESS);
            String remoteMacAddress = jsonReply.getString(KEY_MAC_ADDRESS);
            int remoteCorePoolSize = jsonReply.getInt(KEY_CORE_POOL_SIZE);
            boolean isCompatible = jsonReply.getBoolean(KEY_IS_COMPATIBLE);
            Log.v(TAG, "reading meta information");
            Log.v(TAG, "ipAddress" + remoteIpAddress);
            Log.v(TAG, "mac = " + remoteMacAddress);
            // The reply is re-keyed with the same KEY_ constants used on the wire, so readers of
            // the bundle use those names.
            Bundle remoteMeta = new Bundle();
            remoteMeta.putString(KEY_MAC_ADDRESS, remoteMacAddress);
            remoteMeta.putString(KEY_IP_ADDRESS, remoteIpAddress);
            remoteMeta.putInt(KEY_CORE_POOL_SIZE, remoteCorePoolSize);
            remoteMeta.putBoolean(KEY_IS_COMPATIBLE, isCompatible);
            remoteMeta.putInt(KEY_THIS_SDK_VERSION, jsonReply.getInt(KEY_THIS_SDK_VERSION));
            remoteMeta.putInt(KEY_THAT_SDK_VERSION, jsonReply.getInt(KEY_THAT_SDK_VERSION));
            // Success is reported here, inside the exchange, before the socket closes. The outer
            // run still reports its own final state afterwards.
            callbacks.handleMetaUploadState(STATE_SUCCESS, remoteMeta);
            Log.d(TAG,
                    "meta Client: Data written");
            uploadSucceeded = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            uploadSucceeded = false;
        } catch (JSONException e) {
            e.printStackTrace();
            uploadSucceeded = false;
        } finally {
            if (socket != null) {
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // Give up
                        e.printStackTrace();

                    }
                }
            }

        }
        return uploadSucceeded;
    }

    /**
     * Receives the thread handle, supplies the input bundle and collects the states produced by
     * this runnable.
     */
    interface MetaUploadCallback {
        void setClientThread(Thread client);
        Bundle getBundle();
        void handleMetaUploadState(int state, Bundle bundle);
        void setBundle(Bundle bundle);
        long getUniqueIdentifier();
        void setUniqueIdentifier(long uniqueIdentifier);
    }
}
