package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 *
 * the sender knows what it is sending (file or stream)
 * tells the reciever via the first byte written
 *
 */
class StreamUploadRunnable implements Runnable {
    final StreamUploadCallback callbacks;

    private static final String TAG = "UploadRunnable";

    StreamUploadRunnable(StreamUploadCallback callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * This is an instance field, so run() can read the outcome in its finally block after
     * uploadStream returns or throws.
     */
    boolean uploadSucceeded = false;

    // The Runnable interface requires that you override the run() method with the
    // code you want to run on a separate thread.
    @Override
    public void run() {

        Log.v("tag", "stream upload runnable run");
        callbacks.handleUploadState(FileUploadRunnable.STATE_STARTED, null);
        //pass calling thread so it can be interrupted by parent
        callbacks.setClientThread(Thread.currentThread());
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // check that this thread hasn't been interrupted
            if (Thread.interrupted()) {
                // Only this check raises InterruptedException; uploadStream itself never throws
                // it.
                throw new InterruptedException();
            }
            uploadStream(callbacks.getBundle());
        } catch (InterruptedException e) {

            e.printStackTrace();
        } finally {
            callbacks.handleUploadState(uploadSucceeded ? FileUploadRunnable.STATE_COMPLETED : FileUploadRunnable.STATE_FAILED, callbacks.getBundle());
            //no more use for this thread
            callbacks.setClientThread(null);
            //clear thread's interrupt
            Thread.interrupted();
        }
    }

    /**
     * Opens a socket to go_host on Cons.PORT and writes type byte Cons.STREAMING. It then hands both socket
     * streams to the listener.
     */
    private void uploadStream(final Bundle bundle) {
        Socket socket = new Socket();
        Log.v(TAG, "Client is running");
        String host = bundle.getString("go_host");
        try {
            Log.d(TAG,
                    "Opening client socket - host= " + host + " and port = " + Cons.PORT);

            if (HnTask.USE_TCP_BUFFER) {
                socket.setSendBufferSize(HnTask.TCP_BUFFER_SIZE);
            }
            socket.bind(null);
            socket.connect(new InetSocketAddress(host, Cons.PORT), HnTask.SOCKET_TIMEOUT);
            OutputStream stream = socket.getOutputStream();
            stream.write(Cons.STREAMING);

            Log.d(TAG,
                    "Client socket - " + socket.isConnected());
            Log.d(TAG, "Socket write------stream of data");
            // A socket handed on stays open for whoever receives onStreamsAvailable; with no one
            // to receive it, it is closed.
            if (callbacks.getHnManagerMethods() != null) {
                callbacks.getHnManagerMethods().onStreamsAvailable(socket.getInputStream(), socket.getOutputStream());
            } else {
                socket.close();
            }
            // Success means the connection was made and the streams were handed off. It says
            // nothing about any data exchanged afterwards.
            uploadSucceeded = true;

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            uploadSucceeded = false;
            IOUtils.closeQuietly(socket);
        }
    }

    public void log(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    interface StreamUploadCallback {

        void setClientThread(Thread client);

        Bundle getBundle();

        void handleUploadState(int state, Bundle bundle);

        HnManager.HnManagerStreamingMethods getHnManagerMethods();

        void setHnManagerMethods(HnManager.HnManagerStreamingMethods methods);

        void setBundle(Bundle bundle);
    }
}
