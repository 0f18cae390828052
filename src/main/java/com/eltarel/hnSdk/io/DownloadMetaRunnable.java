/*
 * Runs one metadata handshake with a connected peer on a background thread. It reads the peer's
 * JSON metadata from the host's input stream, derives a shared core pool size, passes the peer's
 * details to the host as STATE_PEER_INFO, and writes its own JSON reply to the host's output
 * stream. The host owns the streams, receives the state callbacks and holds the running thread so
 * other threads can interrupt it. The peer's metadata is read before anything is written, so the
 * peer must send first.
 */
package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.IP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadMetaRunnable implements Runnable {

	private static final String TAG = "DownloadMetaRunnable";
    /**
     * Codes passed to host.handleDownloadState; this class sends STATE_STARTED from run and
     * STATE_PEER_INFO once the peer's metadata is parsed.
     */
    public static final int STATE_PEER_INFO = 3;
    public static final int STATE_PROGRESS = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED = 6;
    public static final int STATE_STARTED = 7;

    static final int PROTOCOL_VERSION = 2;


	final DownloadMetaHost host;



    /**
     * Implemented by the object that owns the connection; the runnable only reads the streams
     * through it and reports states back to it.
     */
    interface DownloadMetaHost {

		OutputStream getOutputStream();
		InputStream getInputStream();

		void handleDownloadState(int state, Bundle progressInfo);

        void setStreams(InputStream inputStream, OutputStream outputStream);

	    void setClientThread(Thread clientThread);
	}


	DownloadMetaRunnable(DownloadMetaHost host) {
		this.host = host;

	}
		
	
	/*
	 * Exchanges meta information (sdk version, addresses, pool size) with the peer.
	 */

	public void run() {
        Log.v(TAG, "download runnable run method");
        // Sent before the interrupt check, so the host sees a start even for a task cancelled
        // while it waited in the queue.
        host.handleDownloadState(STATE_STARTED, null);


		/*
		 * Stores the current Thread in the the result holding object so other
		 * threads can interrupt it.
		 */

		host.setClientThread(Thread.currentThread());

		/*
		 * Runs the exchange at background priority
		 */
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		try {
			/*
			 * Check if the current Thread was interrupted while waiting in the
			 * queue.
			 */
			if (Thread.interrupted()) {
				Log.v(TAG, "thread was interrupted");
				// Jumps to the catch below and skips the exchange, while the finally block still
				// clears the host's thread reference.
				throw new InterruptedException();
			}

			Bundle resultsBundle = new Bundle();
			// IO and JSON failures are caught inside performMetaExchange, so only the interrupt
			// path reaches the catch below.
			performMetaExchange(resultsBundle);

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
	 * Returns true only after the reply has been written; any IOException or JSONException before
	 * that leaves it false and may leave no reply sent.
	 */
	private boolean performMetaExchange(Bundle resultsBundle) {

		Log.v(TAG, "server task");
        boolean completed = false;

		try {
			InputStream inputStream = host.getInputStream();
			OutputStream outputStream = host.getOutputStream();

			JSONObject metaInfoFromSender = new JSONObject(IoUtils.readMetaInfo(inputStream));

            // getInt and getString throw JSONException when a key is missing or has the wrong
            // type, which ends the exchange before STATE_PEER_INFO or any reply.
            int senderSdkVersion = metaInfoFromSender.getInt("HN SDK Version");
            String senderIp = metaInfoFromSender.getString("IP ADDRESS");
			String senderMac = metaInfoFromSender.getString("MAC ADDRESS");
			int senderCpuCount = metaInfoFromSender.getInt("core pool size");

			Log.v(TAG, "reading meta information");
			Log.v(TAG, "ipAddress" + senderIp);
			Log.v(TAG, "mac = " + senderMac);


            // The pool size is the smaller of the local and peer processor counts, raised to
            // HnManager.MIN_POOL_SIZE if not above it; e.g. 8 local and 4 remote give 4 unless 4
            // is at or below that minimum.
            int corePoolSize =  Runtime.getRuntime().availableProcessors();
            corePoolSize = (corePoolSize < senderCpuCount ? corePoolSize : senderCpuCount);
            corePoolSize = (corePoolSize <= HnManager.MIN_POOL_SIZE ? HnManager.MIN_POOL_SIZE : corePoolSize);



            boolean compatible = isCompatible(Cons.SDK_VERSION, senderSdkVersion);
            {
                // Echoes the peer's addresses together with the locally derived pool size and
                // compatibility, so the host can set up its side from one bundle.
                Bundle outgoingBundle = new Bundle();
                outgoingBundle.putString("MAC ADDRESS",senderMac);
                outgoingBundle.putString("IP ADDRESS", senderIp);
                outgoingBundle.putInt("core pool size", corePoolSize);
                outgoingBundle.putBoolean("isCompatible",compatible);
                outgoingBundle.putInt("this sdk version", Cons.SDK_VERSION);
                outgoingBundle.putInt("that sdk version", senderSdkVersion);
                Log.v(TAG, "handle send meta peer device info");
                host.handleDownloadState(STATE_PEER_INFO, outgoingBundle);
            }

            // Keys are named from the peer's point of view: "this sdk version" carries the peer's
            // own version and "that sdk version" this device's.
            JSONObject replyMetaInfo = new JSONObject();
            replyMetaInfo.put("IP ADDRESS", IP.getIpAddress());
            replyMetaInfo.put("MAC ADDRESS",Globals.thisDeviceAddress);
            replyMetaInfo.put("isCompatible",compatible);
            replyMetaInfo.put("this sdk version", senderSdkVersion);
            replyMetaInfo.put("that sdk version", Cons.SDK_VERSION);
            replyMetaInfo.put("core pool size", corePoolSize);
            IoUtils.writeMetaInfo(outputStream, replyMetaInfo.toString());

            completed = true;



		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
            e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return completed;
	}

    private boolean isCompatible(int localSdkVersion, int remoteSdkVersion) {

        return true;
    }




}
