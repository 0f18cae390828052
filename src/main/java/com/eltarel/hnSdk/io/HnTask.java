/*
 * Carries one transfer's settings and state and serves as the callback host for five runnables,
 * all built with this task as their target when it is constructed. A caller sets the manager,
 * bundle, local flag and context through initialize, then runs one of the runnables from the
 * getters; the runnable hands back its thread, streams and ids through the setters and reports
 * progress through the handle...State methods. Those methods translate each runnable's state codes
 * into HnManager codes and forward them, with this task and the reported bundle, to the manager.
 * The static tuning fields are mutable settings that other classes, such as the server runnable,
 * read.
 */
package com.eltarel.hnSdk.io;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class HnTask implements DownloadRunnable.DownloadHost, DownloadMetaRunnable.DownloadMetaHost, MetaUploadRunnable.MetaUploadCallback, StreamUploadRunnable.StreamUploadCallback, FileUploadRunnable.FileUploadCallback{
	
	////////////////////////////////////////////////
	////////////////////tcp settings/////////////////
	/////////////////////////////////////////////////
	 public static final int SOCKET_TIMEOUT = 100000;
	 public static final int SOCKET_TIMEOUT_FOR_META = 5000;
     /**
      * 10 * 1,048,576 = 10,485,760 bytes; the server runnable applies it as its receive buffer
      * size only while USE_TCP_BUFFER is true.
      */
     public static int TCP_BUFFER_SIZE = (1024 * 1024) * 10; // 10MB
     /**
      * False leaves the server socket's receive buffer at the system default, because the size
      * call is skipped.
      */
     public static boolean USE_TCP_BUFFER = false;
     /**
      * 512 KB, that is 524,288 bytes.
      */
     public static int SIZE = 1024 * 512;
     /**
      * 1 MB, that is 1,048,576 bytes.
      */
     public static int BUFFER_INPUT_OUTPUT_STREAM_SIZE = 1024 * 1024 * 1;
	 //////////////////////////////////////////////////////////////////////////
	 /////////////////// INFORMATION ABOUT THE FILE//////////////////////////
	 //////////////////////////////////////////////////////////////////////////
	 public static final String EXTRAS_FILE_PATH = "file_url";
     public static final String FILE_MIME_TYPE = "image/jpeg";
     public static final String RELATIVE_FILE_PATH = "HitcherNet";
     public static final String EXTRAS_THIS_DEVICE_MAC = "MAC_ADDRESS";
     public static final String FILE_SIZE = "filesize";
   
     
     /////////////////////////////////////////////////////////////////////
 	 //////////////////////// META DATA HANDLING///////////////////
 	 ///////////////////////////////////////////////////////////////////
 	 public static final String EXTRAS_TARGET_DEVICE_MAC = "target Device address";
 	 public static final String EXTRAS__IP_ADDRESS = "go_host";
 	 public static final String BUNDLE_SIZE_BYTES = "bundleSizeBits";
 	 public static final String TRANSFER_ID = "transferId";
 	//////////////////////// META DATA REQUEST HANDLING ////////////////////
 	 public static final String INTENT_EXTRAS_MAC_ADDRESS = "mac_address";
 	 public static final String INTENT_EXTRAS_IP_ADDRESS = "ip_address";
 	 public static final String IS_EMPTY_FOLDER = "EMPTY FOLDER";
 	 public static final String IS_IN_ROOT_FOLDER = "isInRootFolder";
 	 public static final String ROOT_FILE_OR_FOLDER = "ROOT FOLDER";
 	
	
     
     //////////////////////// Dependency Injection
     private static HnManager manager;
     private long uniqueIdentifier;
     private Bundle bundle;
     private boolean localTransfer;
     private Thread currentThread;
     /**
      * Boxed, so getInterfaceId throws NullPointerException when it unboxes a value never set
      * through setInterfaceId.
      */
     private Long interfaceId;
     private TransferListener localFileTransferMethods;
     private String fileSavingLocation;
     private InputStream inputStream;
     private OutputStream outputStream;
     private HnManager.HnManagerStreamingMethods hnManagerMethods;
     Thread thread;
     Context context;
     
     
     //////////////////////////////// runnables
     
     private Runnable downloadRunnable;
     private Runnable uploadRunnable;
     private Runnable statusRunnable;
     private Runnable metaUploadRunnable;
     private Runnable metaDownloadRunnable;
     private Runnable metaRunnable;
     
     
     /**
      * Package-private; the runnables exist before initialize, but their state reports go through
      * manager, which is null until some task has been initialized.
      */
     HnTask(){
    	 initRunnables();
     }

     /**
      * metaRunnable holds a StreamUploadRunnable, while metaUploadRunnable and
      * metaDownloadRunnable hold the meta upload and meta download runnables.
      */
     void initRunnables(){
    	 downloadRunnable = new DownloadRunnable(this);
    	 uploadRunnable = new FileUploadRunnable(this);
    	 metaUploadRunnable = new MetaUploadRunnable(this);
    	 metaDownloadRunnable = new DownloadMetaRunnable(this);
    	 metaRunnable = new StreamUploadRunnable(this);
     }
     
	 void initialize(HnManager hnManager, Bundle bundle, boolean isLocalTransfer, Context context){
		 this.manager = hnManager;
		 this.bundle = bundle;
		 this.localTransfer = isLocalTransfer;
		 this.context = context;
	 }
	 
	 
	 boolean isLocalTransfer(){
		 return localTransfer;
	 }
	 
	 Runnable getDownloadRunnable(){
		 return downloadRunnable;
	 }
	 
	
	 Runnable getUploadRunnable(){
		 return uploadRunnable;
	 }
	 
	 Runnable getMetaUploadRunnable(){
		 return metaUploadRunnable;
	 }
	 
	 Runnable getMetaDownloadRunnable(){
		 return metaDownloadRunnable;
	 }
	 
	 Runnable getStatusRunnable(){
		 return statusRunnable;
	 }
	 
	 Runnable getMetaRunnable(){
		 return metaRunnable;
	 }

		    /**
		     * Locks on the shared manager so a thread set by a runnable is seen by callers on
		     * other threads.
		     */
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


	//////////////////////////////////////////////////////////////
	/////////////////////// state listener methods////////////////////////
	///////////////////////////////////////////////////////////////////
	@Override
	public void setClientThread(Thread thread) {
		// A runnable reports the thread it runs on through here, and the value is stored under the
		// manager lock.
		setCurrentThread(thread);
		
	}

	// maps the runnable's download state to the manager's state
	@Override
	public void handleDownloadState(int state, Bundle bundle) {
		// Any other state reports STATE_TRANSFER_CANCELLED.
		int status = HnManager.STATE_TRANSFER_CANCELLED;
		switch(state){
		case DownloadRunnable.STATE_PEER_INFO:
			Log.v("Tag", "meta info should be handled");
			status = HnManager.META_PEER_DEVICE_INFO;
			break;
		case DownloadRunnable.STATE_PROGRESS: 
			status = HnManager.DOWNLOAD_PROGRESS;
			break;
		case DownloadRunnable.STATE_FAILED:
			status = HnManager.STATE_DOWNLOAD_FAILED;
			break;
		}
			
		// Forwards the mapped status with this task, the runnable's bundle argument rather than
		// the stored field, and the context from initialize.
		manager.handleDownloadCallback(this, status, bundle, context);
		
	}
	 

	// maps the runnable's upload state to the manager's state
	@Override
	public void handleUploadState(int state, Bundle bundle) {
		// Any other state reports STATE_UPLOAD_STARTED.
		int status = HnManager.STATE_UPLOAD_STARTED;
		switch(state){
		case FileUploadRunnable.STATE_IN_PROGRESS:
			status = HnManager.STATE_UPLOAD_CANCELLED;
			break;
		case FileUploadRunnable.STATE_COMPLETED:
			status = HnManager.STATE_UPLOAD_COMPLETE;
			break;
		case FileUploadRunnable.STATE_FAILED:
			status = HnManager.STATE_UPLOAD_FAILED;
			break;
		}
		
		manager.handleUploadCallback(this, status, bundle, context);
	}

	// maps the runnable's meta upload state to the manager's state
	@Override
	public void handleMetaUploadState(int state, Bundle bundle) {
		// Any other state reports STATE_UPLOAD_STARTED.
		int status = HnManager.STATE_UPLOAD_STARTED;
		// Example: STATE_SUCCESS reaches the manager as META_PEER_DEVICE_INFO, the same code a
		// download's STATE_PEER_INFO yields, but through handleMetaCallback instead of
		// handleDownloadCallback.
		switch(state){
		case MetaUploadRunnable.STATE_COMPLETED:
			status = HnManager.STATE_UPLOAD_COMPLETE;
			break;
		case MetaUploadRunnable.STATE_FAILED:
			status = HnManager.STATE_UPLOAD_FAILED;
			break;
		case MetaUploadRunnable.STATE_SUCCESS:
			status = HnManager.META_PEER_DEVICE_INFO;
			break;
		}
		
		manager.handleMetaCallback(this, status, bundle, context);
		
	}

	//////////////////////// getter and setters ////////////////////
	@Override
	public Bundle getBundle() {
		// Holds the bundle from initialize until a runnable replaces it through setBundle.
		return bundle;
	}

	@Override
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		
	}

	@Override
	public TransferListener getLocalFileTransferMethods() {
		return localFileTransferMethods;
	}

	@Override
	public void setLocalFileTransferMethods(TransferListener transferListener) {
		this.localFileTransferMethods = transferListener;
	}

	@Override
	public long getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	@Override
	public void setUniqueIdentifier(long id) {
		this.uniqueIdentifier = id;
	}

	@Override
	public long getInterfaceId() {
		return interfaceId;
	}

	@Override
	public void setInterfaceId(long id) {
		this.interfaceId = id;
	}

	@Override
	public String getFileSavingLocation() {
		return fileSavingLocation;
	}

	@Override
	public void setFileSavingLocation(String location) {
		this.fileSavingLocation = location;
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
	public void setStreams(InputStream in, OutputStream out) {
		Log.v("tag", "streams set");
		this.inputStream = in;
		this.outputStream = out;
		
	}

	@Override
	public HnManager.HnManagerStreamingMethods getHnManagerMethods() {
		return hnManagerMethods;
	}
	@Override
	public void setHnManagerMethods(HnManager.HnManagerStreamingMethods hnManagerStreamingMethods) {
	this.hnManagerMethods = hnManagerStreamingMethods;
		
	}
	
	
	


}
