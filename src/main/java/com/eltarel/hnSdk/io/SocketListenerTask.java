/*
 * Acts as the callback target for a single MainServerRunnable built in its constructor, relaying
 * the runnable's events to HnManager. The runnable reports its thread, its state changes and each
 * accepted connection; this class maps states to manager codes, stores the connection's streams
 * for the manager to fetch, and forwards everything through handleMainServerCallback. Values set
 * through setFileDownloadRegistered and setHnManagerMethod gate the runnable, which polls them
 * each second before passing on a regular or streaming connection. initialize must run first,
 * since the thread accessors lock on the static manager.
 */
package com.eltarel.hnSdk.io;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.io.HnManager.HnManagerStreamingMethods;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

/**
 * Listens for incoming socket connections through MainServerRunnable and passes them on to HnManager.
 *
 */

public class SocketListenerTask implements MainServerRunnable.MainServerCallbacks {
	//////////////////////////////////////////////////////
	/// creation of socket
	////////////////////////////////////////////////////////
	ServerSocket serverSocket;
	private static final String TAG = "SocketListenerTask";
	InputStream inputStream;
	OutputStream outputStream;
	Context context;
	//////////////////////// Dependency Injection/////////////////////////
	private static HnManager manager;
	private Thread currentThread;
	private Runnable serverRunnable;
	HnManagerStreamingMethods hnManagerMethods;
	//used to handle socket if the next read returns a regular info
	boolean fileDownloadRegistered = false;
	
	       Thread thread;
	       
	SocketListenerTask(){
		 serverRunnable = new MainServerRunnable(this);
	 }


	 void initialize(HnManager hnManager, Context context){
		    this.manager = hnManager;
		    this.context = context;
		 }

		 
		 Runnable getServerRunnable(){
			 return serverRunnable;
		 }
		 
		
		 public Thread getCurrentThread() {
			 synchronized(manager) {
		            return currentThread;
		        }
		 }
		 
		 public void setCurrentThread(Thread thread) {
			 synchronized(manager) {
				 currentThread = thread;
	        }
		 }
    @Override
	public void setClientThread(Thread thread) {
		
		setCurrentThread(thread);
		
	}

	// maps the server runnable's state to the manager's state
	@Override
	public void handleMainServerState(int state, Bundle bundle, MainServerRunnable.MetaInfo metaInfo) {
		// SOCKET_READY and CLOSING become 6 and 2, which the manager passes over. Any other state
		// reports 4.
		int status = 4;
		switch(state){
		case MainServerRunnable.STATE_SOCKET_READY:
			status = 6;
			break;
		
		case MainServerRunnable.STATE_CLOSING:
			status = 2;
			break;
			
	    case MainServerRunnable.STATE_CLOSED_UNDESIRABLY:
	    	status = HnManager.SOCKET_CLOSED_UNDESIRABLY;
	    	break;
		}
		manager.handleMainServerCallback(this, status,context,metaInfo);
		
	}


	@Override
	public ServerSocket getServerSocket() {
		// Reads the runnable's field directly, so it is null until run has created the socket, and
		// it still refers to the closed socket after a failure.
		return ((MainServerRunnable) serverRunnable).serverSocket;
	}


	@Override
	public void receiveDataVia(InputStream inputStream, OutputStream outputStream, MainServerRunnable.MetaInfo metaInfo) {
		// Streams are stored before the callback so the manager can fetch them through the
		// getters.
		int status = HnManager.SPAWN_DOWNLOAD_THREAD;
		this.inputStream = inputStream;
	 	this.outputStream = outputStream;
	 	
	 	Log.v(TAG, "setting input out put streams");
	 	
	 	// Only STREAMING changes the status; META and REGULAR connections both reach the manager
	 	// as SPAWN_DOWNLOAD_THREAD. A null metaInfo throws NullPointerException at this switch.
	 	switch(metaInfo){
	 	
		    case STREAMING: 
		    	status = HnManager.STREAM_CONTINUOUS_DOWNLOAD;
		    	break;
	 	     }
	 	     
		manager.handleMainServerCallback(this,status,context, metaInfo);
	}


	@Override
	public InputStream getInputStream() {
		return inputStream;
	}


	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}


	@Override
	public void setHnManagerMethod(HnManagerStreamingMethods hnManagerStreamingMethods) {
		this.hnManagerMethods = hnManagerStreamingMethods;
		
	}


	@Override
	public HnManagerStreamingMethods getHnManagerStreamingMethods() {
		return hnManagerMethods;
	}



	@Override
	public void setFileDownloadRegistered(boolean isRegistered) {
		this.fileDownloadRegistered = isRegistered;
		
	}


	@Override
	public boolean isFileDownloadRegistered() {
		return fileDownloadRegistered;
	}
         
}
