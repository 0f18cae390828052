package com.eltarel.hnSdk.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.IoCommands;
import com.eltarel.hnSdk.io.MainServerRunnable.MetaInfo;
import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.IP;
import com.eltarel.hnSdk.p2p.P2pAndIoCommunication;
import com.eltarel.hnSdk.p2p.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**************************************************************************************
 * HnManager provides interface methods and names
 */


public class HnManager implements IoCommands, P2pAndIoCommunication {
	
	/** Cached thread pool settings*/
	public static final int MIN_POOL_SIZE = 4;
	private static final int DEFAULT_STATE = 1;
	/**
	 * Both executors queue into an unbounded LinkedBlockingQueue, so a ThreadPoolExecutor never
	 * starts threads beyond its core size; this maximum only bounds the core size, which starts at
	 * 8 for the main pool and at min(processors, 8) for the secondary one, e.g. 2 on a two-core
	 * device.
	 */
	private static final int EXECUTOR_MAX_POOL_SIZE = 8;
	
	/** Constants for handling state in Handler*/
	private final static int WHAT_TRANSFER_FAILED = 201;
	/**
	 * Handler codes start at 201 to stay apart from the STATE_ and other codes below, which the
	 * callback methods also post to the same handler as message codes; handleMessage treats only
	 * META_PEER_DEVICE_INFO specially and sends every other code through the transfer switch, so
	 * the two groups must never share a value.
	 */
	private final static int WHAT_TRANSFER_STARTED = 202;
	private final static int WHAT_TRANSFER_CANCELLED = 203;
	private final static int WHAT_FILE_TRANSFER_STARTED = 204;
	private final static int WHAT_BUNDLE_TRANSFER_STARTED = 205;
	private final static int WHAT_TRANSFER_COMPLETED = 206;
	private final static int WHAT_PROGRESS_UPDATE = 207;
	private final static int WHAT_BUNDLE_TRANSFER_COMPLETED = 208;
	/**
	 * True when posted from handleDownloadCallback and false from handleMetaCallback;
	 * handleMessage picks the server or the client connection listener by it.
	 */
	private final static String IS_DOWNLOAD_META_KEY = "isDownloadMeta";
	
	/** Commands defined between main server and main hnManager*/
	static final int STATE_DOWNLOAD_FAILED = 1;
	static final int STATE_UPLOAD_FAILED = 2;
	static final int STATE_TRANSFER_CANCELLED = 3;
	static final int STATE_UPLOAD_STARTED = 4;
	static final int STATE_DOWNLOAD_COMPLETE = 5;
	static final int STATE_UPLOAD_COMPLETE = 6;
	static final int STATE_DOWNLOAD_STARTED = 7;
	static final int STATE_UPLOAD_CANCELLED = 8;
	public final static int DOWNLOAD_PROGRESS = 9;
	public final static int META_PEER_DEVICE_INFO = 10;
	public final static int SOCKET_CLOSED_UNDESIRABLY = 11;
	public final static int SPAWN_DOWNLOAD_THREAD = 12;
	public final static int STREAM_CONTINUOUS_DOWNLOAD = 13;
	
    /** Various task pools*/
	private final BlockingQueue<Runnable> mainTaskQueue;
	private final BlockingQueue<Runnable> secondaryTaskQueue;
	private final Queue<HnTask> taskPool;
	private final ThreadPoolExecutor mainExecutor;
	private final ThreadPoolExecutor secondaryExecutor;
	
	//main variables
	private static HnManager instance = null;
	
	//callbacks storage
	private static HnService.OnConnectionInfoAvailable serverConnectionInfoListener = null;
	private static HnService.OnConnectionInfoAvailable clientConnectionInfoListener = null;
	private static HnManagerStreamingMethods streamingMethods = null;
	//added for File Transfer API
	private static FileTransferListener fileTransferListener = null;
	
	//Holds instances of FileTransferListener keyed by an interfaceId
	private static HashMap<Long, FileTransferListener> listenersByInterfaceId = new HashMap<Long, FileTransferListener>();
	
	//service variables
	private static int availableProcessorCount = Runtime.getRuntime().availableProcessors();
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
	
	private static final String TAG = "HnManager";
	
	//callbacks - communication between threads
	private static TransferListenerHolder fileTransferCallback = null;

	//variables to keep track of the file downloads
	static String fileSavingLocation = null;
	private static SocketListenerTask socketListener = null;
	
	//registered only the local (SDK) side
	private static TransferListener localFileTransferMethods = new TransferListener() {
		
		// Every message from this listener carries isDownloadMethod true, which makes
		// handleMessage deliver it to the single listener registered through
		// applyFileDownloadSettings, with isUpload false, instead of looking it up by interfaceId.
		@Override
		public void onBundleStarted(Long interfaceId, String transferId) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			
			message.setData(messageBundle);
			message.what = WHAT_TRANSFER_STARTED;
			message.sendToTarget();
		}
		
		@Override
		public void onFileAdded(Long interfaceId, String transferId, String bundlePath, String filePath, FileTransferInfo fileTransferInfo) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			messageBundle.putString("bundlePath", bundlePath);
			messageBundle.putString("filePath", filePath);
			messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
			
			message.setData(messageBundle);
			message.what = WHAT_FILE_TRANSFER_STARTED;
			message.sendToTarget();
			
		}
		
		@Override
		public void onBundleAdded(Long interfaceId,String transferId, String bundlePath, long bundleSizeInBytes, BundleTransferInfo bundleTransferInfo) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			messageBundle.putString("bundlePath", bundlePath);
			messageBundle.putLong("bundleSizeInBytes", bundleSizeInBytes);
			messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			
			message.setData(messageBundle);
			message.what = WHAT_BUNDLE_TRANSFER_STARTED;
			message.sendToTarget();
		}
		
		@Override
		public void onBundleClosed(Long interfaceId, String transferId) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			
			message.setData(messageBundle);
			message.what = WHAT_TRANSFER_CANCELLED;
			message.sendToTarget();
		}
		
		@Override
		public void onFileProgress(Long interfaceId, String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
			messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			
			message.setData(messageBundle);
			message.what = WHAT_PROGRESS_UPDATE;
			message.sendToTarget();
		}
		
		@Override
		public void onFileCompleted(Long interfaceId, String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
			messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			
			message.setData(messageBundle);
			message.what = WHAT_TRANSFER_COMPLETED;
			message.sendToTarget();
		}
		
		@Override
		public void onTransferNotice(Long interfaceId, String noticeMessage, String transferId) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putString("transferId", transferId);
			messageBundle.putString("errorMessage", noticeMessage);
			
			message.setData(messageBundle);
			message.what = WHAT_TRANSFER_FAILED;
			message.sendToTarget();
		}

		@Override
		public void onBundleCompleted(long interfaceId, String transferId, BundleTransferInfo bundleTransferInfo) {
			Message message = getInstance().handler.obtainMessage();
			Bundle messageBundle = new Bundle();
			//Add the sdk-specific boolean to whether to pass it to a registered or unregistered receiver
			//if the file download has been registered, pass it to the application using the SDK
			
			messageBundle.putBoolean("isDownloadMethod", true);
			messageBundle.putString("transferId", transferId);
			messageBundle.putLong("interfaceId", interfaceId);
			messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
			
			message.setData(messageBundle);
			message.what = WHAT_BUNDLE_TRANSFER_COMPLETED;
			message.sendToTarget();
			
		}	
	};
	
	private static final Long FILE_INTERFACE_ID_PREFIX = 1L;
	private static final Long STREAM_INTERFACE_ID_PREFIX = 2L;
	
	//create the singleton once the pool settings above are initialized
	static {
		// The constructor reads availableProcessorCount and KEEP_ALIVE_UNIT, which are not
		// compile-time constants, and static initializers run in textual order; this block must
		// stay below those fields, otherwise they would still hold 0 and null when the pools are
		// built.
		instance = new HnManager();
	}
	
	public static HnManager getInstance() {
		return instance;
	}

	/**************************************************************
	 * Interrupts all queued downloads. 
	 *
	 * Useful when a user exits the app while download is in progress.
	 */
	static void interruptQueuedTasks() {
		// Only tasks still waiting in the main queue are visited; a task the executor has already
		// taken is no longer in the queue.
		// One snapshot of the queue, which holds runnables; only HnTask entries have a thread.
		Object[] taskArray = getInstance().mainTaskQueue.toArray();

        // Stores the array length in order to iterate over the array
        int taskArraylen = taskArray.length;
        
        // Locks on the singleton to ensure that other processes aren't mutating Threads, then
        // iterates over the array of tasks and interrupts the task's current Thread.
        synchronized (getInstance()) {
        	
        	// Iterates over the array of downloads
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                
            	// Gets the task's current thread
            	Thread thread = taskArray[taskArrayIndex] instanceof HnTask ? ((HnTask) taskArray[taskArrayIndex]).thread : null;
                
            	// if the Thread exists, post an interrupt to it
                if (null != thread) {
                    thread.interrupt();
                }
            }
        }		
	}


	//starts the service for file downloads
	static void applyFileDownloadSettings(FileTransferListener downloadFileTransferListener, String fileSavingLocation){
		//first make sure that file listener is not null
		if(downloadFileTransferListener == null) {
			//TODO: Consider consequences of throwing a RuntimeException here
			throw new RuntimeException("Listener should not be null");
		}
		
		// Both checks come before any assignment, so a rejected call leaves the previous listener
		// and location in place.
		if(fileSavingLocation == null) {
			throw new RuntimeException("File saving location is null. ");
		}
		//register the callback, so that we can send response back to the SDK user
		HnManager.fileTransferListener = downloadFileTransferListener;
		
		// The flag goes to a listener that already exists; one started later gets it when it starts.
		if (socketListener != null) {
			socketListener.setFileDownloadRegistered(true);
		}
		HnManager.fileSavingLocation = fileSavingLocation;
	
	}
	
	//Constructor for Singleton class
	private HnManager(){
		
		//create the task pool
		taskPool = new LinkedBlockingQueue<HnTask>();
		
		//init thread pool
		
		// Instantiates a work queue for the pool of Thread objects, and
        // uses a linked queue (which uses an internal FIFO mechanism)
        mainTaskQueue = new LinkedBlockingQueue<Runnable>();
        
        // Instantiates a work queue for the pool of Thread objects, and
        // uses a linked queue (which uses an internal FIFO mechanism)
        secondaryTaskQueue = new LinkedBlockingQueue<Runnable>();

        /*
         * Sets the amount of time an idle thread waits before terminating
         */
        final int KEEP_ALIVE_TIME = 1;

        // Creates a thread pool manager
        mainExecutor = new ThreadPoolExecutor(
        	EXECUTOR_MAX_POOL_SIZE, // Initial pool size
        	EXECUTOR_MAX_POOL_SIZE,            // Max pool size
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_UNIT,
            mainTaskQueue);
        
        // Creates a thread pool manager
        secondaryExecutor = new ThreadPoolExecutor(
        	Math.min(availableProcessorCount, EXECUTOR_MAX_POOL_SIZE), // Initial pool size, never above the max
        	EXECUTOR_MAX_POOL_SIZE,            // Max pool size
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_UNIT,
            secondaryTaskQueue);
        
	}
	
	
	/******************************************************************************
	 * Sends meta information from a client to the server about the client device
	 */
	static HnTask sendClientMeta(Context context, HnService.OnConnectionInfoAvailable connectionInfoListener) {
		
		//register the callback
		clientConnectionInfoListener = connectionInfoListener;
		
		//get a download task from pool

		HnTask taskMethods = instance.taskPool.poll();
		if (taskMethods == null) {
			taskMethods = new HnTask();
		}
		Bundle bundle = new Bundle();
		Log.v(TAG, "ip is changed, so send to server");
		//add the ip address of the this device
		Globals.thisDeviceIP = IP.getIpAddress();
		Log.v(TAG, "my ip address just determined is " + Globals.thisDeviceIP);
		bundle.putString("ip_address", Globals.thisDeviceIP);	
		//add group owner's ip address to the bundle
		bundle.putString("go_host", Cons.SERVER_IP);
		//add device's mac address
		bundle.putString("mac_address", Globals.thisDeviceAddress);
		
		if (!GlobalVars.isMetaThreadRunning) {
				
			//execute the task
			taskMethods.initialize(instance, bundle, false, context);
			instance.secondaryExecutor.execute(taskMethods.getMetaUploadRunnable());
			Log.v(TAG, "trying to send meta info, starting the thread");
		} else {
			Log.v(TAG, "meta thread seems to be already running");
			// While a meta thread is already running this only logs and posts nothing to the
			// handler; the returned task is neither initialized nor executed.
			instance.handleMetaCallback(taskMethods, STATE_UPLOAD_FAILED, bundle, context);
			Log.v(TAG, "client meta is running, so need to send");
		}
		return taskMethods;
	}

	/*************************************************************************************
	 * Initiates a File Transfer from this device to another 
	 * 
	 * @param inputFileList is a list of files to be sent
	 * @param targetDeviceMac is the Mac Address of the target Device
	 * @param targetIpAddress is the Ip Address of the target device
	 * @param context is a Context (Activity or Service)
	 * @param fileTransferListener is an instance of a FileTransferListener to listen for events during the Transfer 
	 * 
	 ************************************************************************************/
	static void startFileTransfer(List<String> inputFileList, String targetDeviceMac, String targetIpAddress, Context context,
			final FileTransferListener fileTransferListener) {
		
		// A null address throws NullPointerException here; only the empty string is reported
		// through the listener, which must then be non-null.
		if(targetIpAddress.equals("")){
			fileTransferListener.transferFailed("IP Address couldn't be determined.Please re-connect to send the file", false, null);
		} else {
			//get a unique interface id
			Time now = new Time();
			now.setToNow();
			
			// The prefix is added to the millisecond timestamp, not placed in front of it: a
			// toMillis result of 5000 gives 5002 here and 5001 for an incoming transfer. Two
			// transfers started in the same millisecond get the same id, and the second put
			// replaces the first listener.
			final Long interfaceId = STREAM_INTERFACE_ID_PREFIX + now.toMillis(true);
			
			//Put the File Transfer Listener in a Map keyed by the interfaceId
			listenersByInterfaceId.put(interfaceId, fileTransferListener);
			
			SendFilesRunnable runnable = new SendFilesRunnable(inputFileList, targetDeviceMac, targetIpAddress,
					context, interfaceId, new TransferListener() {
						
						// These messages leave out isDownloadMethod, which reads as false in
						// handleMessage, so they are reported with isUpload true to the listener
						// stored under this interfaceId.
						@Override
						public void onBundleStarted(Long interfaceId, String transferId) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							
							message.setData(messageBundle);
							message.what = WHAT_TRANSFER_STARTED;
							message.sendToTarget();
						}
						
						@Override
						public void onFileAdded(Long interfaceId, String transferId, String bundlePath, String filePath, FileTransferInfo fileTransferInfo) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							messageBundle.putString("bundlePath", bundlePath);
							messageBundle.putString("filePath", filePath);
							messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
							
							message.setData(messageBundle);
							message.what = WHAT_FILE_TRANSFER_STARTED;
							message.sendToTarget();
							
						}
						
						@Override
						public void onBundleAdded(Long interfaceId, String transferId, String bundlePath, long bundleSizeInBytes, BundleTransferInfo bundleTransferInfo) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							messageBundle.putString("bundlePath", bundlePath);
							messageBundle.putLong("bundleSizeInBytes", bundleSizeInBytes);
							messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
							
							message.setData(messageBundle);
							message.what = WHAT_BUNDLE_TRANSFER_STARTED;
							message.sendToTarget();
						}
						
						@Override
						public void onBundleClosed(Long interfaceId, String transferId) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							
							message.setData(messageBundle);
							message.what = WHAT_TRANSFER_CANCELLED;
							message.sendToTarget();
						}
						
						@Override
						public void onFileProgress(Long interfaceId, String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
							messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
							
							message.setData(messageBundle);
							message.what = WHAT_PROGRESS_UPDATE;
							message.sendToTarget();
						}
						
						@Override
						public void onFileCompleted(Long interfaceId, String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							messageBundle.putSerializable("fileTransferInfo", fileTransferInfo);
							messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
							
							message.setData(messageBundle);
							message.what = WHAT_TRANSFER_COMPLETED;
							message.sendToTarget();
						}
						
						@Override
						public void onTransferNotice(Long interfaceId, String noticeMessage, String transferId) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("errorMessage", noticeMessage);
							messageBundle.putString("transferId", transferId);
							
							message.setData(messageBundle);
							message.what = WHAT_TRANSFER_FAILED;
							message.sendToTarget();
						}

						@Override
						public void onBundleCompleted(long interfaceId, String transferId, BundleTransferInfo bundleTransferInfo) {
							Message message = getInstance().handler.obtainMessage();
							Bundle messageBundle = new Bundle();
							
							messageBundle.putLong("interfaceId", interfaceId);
							messageBundle.putString("transferId", transferId);
							messageBundle.putSerializable("bundleTransferInfo", bundleTransferInfo);
							
							message.setData(messageBundle);
							message.what = WHAT_BUNDLE_TRANSFER_COMPLETED;
							message.sendToTarget();
							
						}
					});
			
			// The transfer runs on its own thread outside both executors, so interruptQueuedTasks
			// and cancelTask do not reach it.
			new Thread(runnable).start();
		}
	}
	
	//Cancels a task or all related tasks
	//NOTE: Should be called in Fragments of apps being developed with the SDK
	void cancelTask(HnTask taskMethods) {
		
		// If the task is not null
        if (null != taskMethods) {
				
            // Ensures that the loop in interruptQueuedTasks is paused
			synchronized (instance) {

                // Gets the Thread that the task is running on
                Thread thread = taskMethods.getCurrentThread();
				
                // If the Thread exists, posts an interrupt to it
                if (null != thread) {
                    // The interrupt covers a task that is already running; the removal below only
                    // succeeds while the download runnable is still waiting in the main queue.
                    thread.interrupt();
                }				
			}
			
			//Remove
			instance.mainExecutor.remove(taskMethods.getDownloadRunnable());
		}
	}
	
	
	//this method is called only by SDK, not the app side
	void stopSocketListener ()
	{
		Log.v(TAG, "stop socket listener");
		// Set before the close, so the listener thread sees the stop when accept() throws. Set only
		// while a listener runs, as its thread clears it again.
		if (GlobalVars.serverSocketRunning)
			GlobalVars.serverSocketClosedIntentionally = true;
		try
		{
		if (socketListener != null)
		{
			// Closing the server socket makes a thread blocked in accept() throw, which the
			// interrupt below alone does not do for a plain socket.
			socketListener.getServerSocket().close();
		}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
		if (socketListener != null)
		{
			socketListener.getCurrentThread().interrupt();
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	//this method is called only by SDK, not the app side
	void restartSocketListener (Context context)
	{
		Log.v(TAG, "restart socket listener");
		try
		{
			// A null socketListener throws NullPointerException here and in the interrupt below;
			// the generic catches absorb it, so a fresh listener is still created.
			socketListener.getServerSocket().close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			socketListener.getCurrentThread().interrupt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		socketListener = new SocketListenerTask();
		socketListener.initialize(instance, context);
		socketListener.setHnManagerMethod(streamingMethods);
		socketListener.setFileDownloadRegistered(fileTransferListener != null);
		Thread runnableThread = new Thread(socketListener.getServerRunnable());
		// The new listener runs on its own thread, as in startSocketListener, so the calling
		// listener thread can end.
		runnableThread.start();
		
	}
	
	
	
	
	/**************************************************************************************
	 * Starts a socket listener. Listener listens for incoming connections and processes each
	 * connection according to the SDK's Protocol
	 ***************************************************************************************/
	//called when a device connects to a group as a client or group owner
	//this method is called only by SDK, not the app side
	void startSocketListener (Context context, HnService.OnConnectionInfoAvailable connectionInfoListener)
	{
		
		//register the callback, so that we can send the received IP address back to SDK user
		//each time we start the meta thread, it'll resolve to server using the last callback that was passed 
		serverConnectionInfoListener = connectionInfoListener;
		
		if (GlobalVars.serverSocketRunning == false)
		{
			socketListener = new SocketListenerTask();
			socketListener.initialize(instance, context);
			socketListener.setHnManagerMethod(streamingMethods);
			socketListener.setFileDownloadRegistered(fileTransferListener != null);
			Thread runnableThread = new Thread(socketListener.getServerRunnable());
			runnableThread.start();
		}
		else
		{
			Log.v(TAG,"Server is already running");
		}
	}
	
	
	
	/**
	 * Registering null clears the callback, after which continuous stream downloads are only
	 * logged.
	 */
	private void registerStreamingMethods(final HnManagerStreamingMethods hnManagerStreamingMethods) {
		streamingMethods = hnManagerStreamingMethods;
		if (socketListener != null)
		{
			socketListener.setHnManagerMethod(hnManagerStreamingMethods);
		}
		
		Log.v("tag", "--------registering download method " + ((streamingMethods == null)? "null" : "not null"));
	}

	/**************************************************************************************************************
	 * Starts a task that handles data arriving on the server's socket streams. The kind of
	 * task depends on the MetaInfo of the connection.
	 */
	HnTask startTransferTask(InputStream inputStream, OutputStream outputStream, Context context, MetaInfo metaInfo) {
		
		//Try to retrieve a free HnTask
		HnTask hnTask = instance.taskPool.poll();
		
		//If retrieving from the pool returned null, create a new instance of HnTask
		if (hnTask == null) {
			hnTask = new HnTask();
			Log.v(TAG, "new task created");
		} else {
			Log.v(TAG, "retrieved task from thread pool");
		}
		
		hnTask.initialize(instance, null, true, context);
		
		//Differentiate between the type of Runnable based on the MetaInfo
		Runnable runnable = hnTask.getStatusRunnable();
		
		// A null metaInfo throws NullPointerException at the switch; a constant with no case keeps
		// the status runnable chosen above.
		switch (metaInfo) {
			case META:
				runnable = hnTask.getMetaDownloadRunnable(); 
				break;
			case REGULAR:
				// fileSavingLocation stays null until registerFilesDownloadListener has been
				// called with a non-null location.
				hnTask.setFileSavingLocation(fileSavingLocation);
				runnable = hnTask.getDownloadRunnable();
				
				//Just being safe - create an interface id for interfaces that don't send it initially
				//protected from collisions by the local prefix
				Time now = new Time();
				now.setToNow();
				Long uniqueIdentifier = now.toMillis(true);
				// Adds 1 to the millisecond timestamp, so 5000 gives 5001; downloads started in
				// the same millisecond share an id.
				hnTask.setInterfaceId(FILE_INTERFACE_ID_PREFIX + uniqueIdentifier);
				
				hnTask.setLocalFileTransferMethods(localFileTransferMethods);
				break;
			case STREAMING:
				runnable = hnTask.getStatusRunnable(); 
				hnTask.setHnManagerMethods(streamingMethods);
				break;
		}
		
		// Streams are set after the runnable is chosen and before it is handed to the executor, so
		// the runnable never starts without them.
		hnTask.setStreams(inputStream, outputStream);
		
		//Put the HnTask in the main executor
		instance.mainExecutor.execute(runnable);
		
		return hnTask;
	}
	
	HnTask startStreamingUpload(Context context, String hostAddress, HnManagerStreamingMethods hnManagerStreamingMethods) {
		
		//Build the Meta Bundle
		Bundle bundle = new Bundle();
		bundle.putString("go_host", hostAddress);
		
		// Only the regular-upload branch of dispatchTask uses interfaceId, so streaming passes
		// null.
		//Delegate the work to the dispatchTask method
		return dispatchTask(bundle, context, MetaInfo.STREAMING, hnManagerStreamingMethods, null, null);
		
	}
	
	HnTask dispatchTask(Bundle bundle, Context context, MetaInfo metaInfo, HnManagerStreamingMethods hnManagerStreamingMethods, Long interfaceId, TransferListener localFileTransferListener) {
		//single task can either send meta or regular
		
		HnTask hnTask = instance.taskPool.poll();
		if (hnTask == null) {
			hnTask = new HnTask();
		} 
			hnTask.initialize(instance, bundle, false, context);
	
			if (hnTask.getBundle() != null) {
				//meta or regular
				if (metaInfo == MetaInfo.META) {
					//send meta info to server
					instance.secondaryExecutor.execute(hnTask.getMetaUploadRunnable());
				} else if (metaInfo == MetaInfo.STREAMING) {
					//streaming
					Log.v("tag", "streaming type");
					hnTask.setHnManagerMethods(hnManagerStreamingMethods);
					instance.secondaryExecutor.execute(hnTask.getMetaRunnable());
				} else {
					//regular upload
					hnTask.setUniqueIdentifier(122323L);
					hnTask.setBundle(bundle);
					hnTask.setInterfaceId(interfaceId);
					hnTask.setLocalFileTransferMethods(localFileTransferListener);
					
					instance.secondaryExecutor.execute(hnTask.getUploadRunnable());
	
				}
			} else {
				//error
				if (metaInfo == MetaInfo.META) {
					// For meta this state is only logged; the other types post state 2 to the
					// handler, whose transfer switch has no case for it.
					instance.handleMetaCallback(hnTask, STATE_UPLOAD_FAILED, bundle, context);
				} else if(metaInfo == MetaInfo.REGULAR) {
					instance.handleUploadCallback(hnTask, STATE_UPLOAD_FAILED, bundle, context);
				} else {
					instance.handleUploadCallback(hnTask, STATE_UPLOAD_FAILED, bundle, context);
				}
			}
		
		return hnTask;
	}
	
	
	
	//this method is called only by SDK, not the app side
	//handles callback from Main server task, which uploads and downloads data
	//in different states
	void handleMainServerCallback(SocketListenerTask taskMethods, final int state, Context context, MetaInfo metaInfo) {
		
		switch (state){
			case SOCKET_CLOSED_UNDESIRABLY:
				log("restart socket listener");
				restartSocketListener(context);
				break;
			case SPAWN_DOWNLOAD_THREAD:
				log("spawn new thread to receive data");
				
				InputStream inputStream = taskMethods.getInputStream();
				OutputStream outputStream = taskMethods.getOutputStream();
				
				//a new thread is spawned with the input stream and output stream and started here
				
				startTransferTask(inputStream, outputStream, context, metaInfo);
				break;
			case STREAM_CONTINUOUS_DOWNLOAD:
				InputStream tempInputStream = taskMethods.getInputStream();
				OutputStream tempOutputStream = taskMethods.getOutputStream();
				Log.v(TAG, "continuous stream download should be handled here");
				//call call back
				if (streamingMethods == null) {
					Log.v(TAG, "no streaming methods registered");
				} else {
					// Called on the thread that reported the state, not through the main-looper
					// handler, unlike the file transfer callbacks.
					streamingMethods.onStreamsAvailable(tempInputStream, tempOutputStream);
				}
				break;
				
			default:
				break;
		}
		
		log("handle main server callback states");
	}
	
	
	/****************************************************************************************
	 * A Callback method for Handling States Related to Meta-Transfer
	 * 
	 * @param hnTask
	 * @param state
	 * @param bundle
	 * @param context
	 ***************************************************************************************/
	@SuppressLint("HandlerLeak")
	void handleMetaCallback(HnTask hnTask, final int state, Bundle bundle, Context context) {
		
		switch(state) {
		
			case META_PEER_DEVICE_INFO:
				log("meta peer device info received");
				//add mac address of peer and local ip address of the peer to the shared preference file
				String macAddress = bundle.getString("MAC ADDRESS");
				String ipAddress = bundle.getString("IP ADDRESS");
				new Preferences(context).setIPForMac(macAddress, ipAddress);
				
				Log.v("mac address", macAddress);
				Log.v("ipAddress", ipAddress);
				
				
				//post the result to the handler and it will handle it
				Message peerInfoMessage = handler.obtainMessage(state, hnTask);
				// false routes the result to clientConnectionInfoListener in handleMessage.
				peerInfoMessage.getData().putBoolean(IS_DOWNLOAD_META_KEY, false);
				peerInfoMessage.getData().putString("MAC ADDRESS", bundle.getString("MAC ADDRESS"));
				peerInfoMessage.getData().putString("IP ADDRESS", bundle.getString("IP ADDRESS"));
				peerInfoMessage.getData().putInt("core pool size", bundle.getInt("core pool size"));
				peerInfoMessage.getData().putBoolean("isCompatible", bundle.getBoolean("isCompatible"));
				peerInfoMessage.getData().putInt("this sdk version", bundle.getInt("this sdk version"));
				peerInfoMessage.getData().putInt("that sdk version", bundle.getInt("that sdk version"));
				peerInfoMessage.sendToTarget();
				break;
			case STATE_UPLOAD_STARTED:
				log("meta upload started");
				break;
			case STATE_UPLOAD_COMPLETE:
				log("meta upload complete");
				break;
			case STATE_UPLOAD_FAILED:
				log("meta upload failed");
				break;
				
				default:
					log("meta default");
					// post the result to the handler
					Message completedMessage = handler.obtainMessage(state, hnTask);
					completedMessage.sendToTarget();
		}
	}

    /****************************************************************************************
	 * A Callback method for Handling States Related to Upload
	 *
	 * @param hnTask
	 * @param state
	 * @param bundle
	 * @param context
	 ***************************************************************************************/

	@SuppressLint("HandlerLeak")
	void handleUploadCallback(HnTask hnTask, final int state, Bundle bundle, Context context) {
		
		switch(state) {		
				
			case STATE_UPLOAD_STARTED:
				log("upload started");
				break;
				
			case STATE_UPLOAD_COMPLETE:
				log("upload complete");
				break;
				
			case STATE_UPLOAD_CANCELLED:
				break;
				
			case STATE_UPLOAD_FAILED:
				Log.v("tag", "upload failed");
				//falls through to post the state to the handler

			default:
				log("upload default" + state);
				//post the result to the handler
				Message completedMessage = handler.obtainMessage(state, hnTask);
				completedMessage.sendToTarget();


		}
	}
	
	/***************************************************************************************
	 * A Callback method for Handling States Related to Download
	 * 
	 * @param hnTask
	 * @param state
	 * @param bundle
	 * @param context
	 **************************************************************************************/
	@SuppressLint("HandlerLeak")
	void handleDownloadCallback(HnTask hnTask, final int state, Bundle bundle, Context context) {
		
		{
			switch (state) {
			case STATE_DOWNLOAD_FAILED:
				log("download failed");
				// Local transfer methods are set only on tasks started as REGULAR in
				// startTransferTask, so this state must come from such a task. The notice goes
				// through localFileTransferMethods and reaches the registered download listener as
				// transferFailed with isUpload false.
				hnTask.getLocalFileTransferMethods().onTransferNotice(hnTask.getInterfaceId(), "IO exception", bundle.getString("transferId"));
				break;
			case STATE_DOWNLOAD_COMPLETE:
				log("download complete");
				break;
			case META_PEER_DEVICE_INFO:
				log("meta peer info received");
				
				//add mac address of peer and local ip address of the peer to the shared preference file
				String macAddress = bundle.getString("MAC ADDRESS");
				String ipAddress = bundle.getString("IP ADDRESS");
				new Preferences(context).setIPForMac(macAddress, ipAddress);
				
				Log.v("mac address", macAddress);
				Log.v("ipAddress", ipAddress);
				
				
				//post the result to the handler and it will handle it
				Message peerInfoMessage = handler.obtainMessage(state, hnTask);
				// true routes the result to serverConnectionInfoListener in handleMessage.
				peerInfoMessage.getData().putBoolean(IS_DOWNLOAD_META_KEY, true);
				peerInfoMessage.getData().putInt("core pool size", bundle.getInt("core pool size"));
				peerInfoMessage.getData().putString("IP ADDRESS", bundle.getString("IP ADDRESS"));
				peerInfoMessage.getData().putString("MAC ADDRESS", bundle.getString("MAC ADDRESS"));
				peerInfoMessage.getData().putBoolean("isCompatible", bundle.getBoolean("isCompatible"));
				peerInfoMessage.getData().putInt("this sdk version", bundle.getInt("this sdk version"));
				peerInfoMessage.getData().putInt("that sdk version", bundle.getInt("that sdk version"));
				peerInfoMessage.sendToTarget();
				break;
			case DOWNLOAD_PROGRESS:
				log("download in progress");
				
				break;

            default:
                log("download default " + state);
                //post the result to the handler
                Message completedMessage = handler.obtainMessage(state, hnTask);
                completedMessage.sendToTarget();
			}
		}
	}
	
	//try to save the task to pool
	void releaseTask(HnTask task) {
		// The pool is an unbounded LinkedBlockingQueue, so offer always accepts a non-null task,
		// and a null task throws NullPointerException. Pooled tasks are initialized again when
		// taken back out.
		taskPool.offer(task);
	}
	
	/*******************************************************************************************************************
	 * This method handles states from the TaskExecuter and performs actions accordingly. 
	 * Handler communicates with the controller Thread the terminal states of the TaskExecuter
	 ******************************************************************************************************************/

	private Handler handler = new Handler(Looper.getMainLooper()) {

		/*
		 * handleMessage in the Handler class handles each incoming
		 * bundle every time a completed job is posted.
		 */
		@Override
		public void handleMessage(Message inputMessage) {
            
			// Gets the data sent with the message
            Bundle readDataBundle = inputMessage.getData();
            
            // The handler runs on the main looper, so every listener callback below executes on
            // the main thread, whichever worker posted the message.
            if (META_PEER_DEVICE_INFO == inputMessage.what ){
            	boolean isDownloadMeta  = readDataBundle.getBoolean(IS_DOWNLOAD_META_KEY);
            	
            	//The passed data came from within the SDK
            	//TODO: Pull out the String. "isCompatible","this sdk version", and "that sdk version"
            	boolean isCompatible = readDataBundle.getBoolean("isCompatible");
            	int thisSdkVersion = readDataBundle.getInt("this sdk version");
            	int thatSdkVersion = readDataBundle.getInt("that sdk version");
            	
            	
            	String ipAddress = readDataBundle.getString("IP ADDRESS");
            	String macAddress = readDataBundle.getString("MAC ADDRESS");
            	// Clamps the peer-supplied core size to 0..EXECUTOR_MAX_POOL_SIZE so both pools
            	// get a value their maximum allows: 12 becomes 8, -3 becomes 0, and a missing key
            	// reads as 0.
            	int corePoolSize = Math.max(0, Math.min(readDataBundle.getInt("core pool size"), EXECUTOR_MAX_POOL_SIZE));
				Log.v("core size", corePoolSize + "");
				// The pools are resized before the compatibility check, so an incompatible peer
				// still changes them.
				secondaryExecutor.setCorePoolSize(corePoolSize);
				mainExecutor.setCorePoolSize(corePoolSize);
            	if (isDownloadMeta) {
            	
					if (serverConnectionInfoListener != null) {
						
						if (!isCompatible){
							//If the SDK roles and responsibilities don't match, inform developer and disable SDK functionality
							
							//Pass along the this device sdk version and the incompatible sdk version
							serverConnectionInfoListener.onIncompatiblityDiscovered(thisSdkVersion, thatSdkVersion);
						} else {
							//pass ip address of this device
							serverConnectionInfoListener.onIpAddressAvailable(IP.getIpAddress(), Globals.thisDeviceAddress);
								
							serverConnectionInfoListener.onPeerIpAddressAvailable(ipAddress, macAddress);
						}
					}
					
            	} else {
            	
					if (clientConnectionInfoListener != null) {
						
						if(!isCompatible){
							//If the SDK roles and responsibilities don't match, inform developer and disable SDK functionality
							//Pass along the this device sdk version and the incompatible sdk version
							clientConnectionInfoListener.onIncompatiblityDiscovered(thisSdkVersion, thatSdkVersion);
						} else {
							//pass ip address of this device
							clientConnectionInfoListener.onIpAddressAvailable(IP.getIpAddress(), Globals.thisDeviceAddress);
							
							clientConnectionInfoListener.onPeerIpAddressAvailable(ipAddress, macAddress);
						}
					}
            	}
            }else{
            	
            	// getLong returns 0 for an absent key, so interfaceId is never null here; a
            	// message without the key is looked up under 0.
            	Long interfaceId = readDataBundle.getLong("interfaceId");
            	
            	boolean isDownloadMethod = readDataBundle.getBoolean("isDownloadMethod");
            	// An absent isDownloadMethod reads as false, so any message without it counts as
            	// an upload.
            	boolean isUpload = !isDownloadMethod;
            	
            	//File File Transfer Register Listener if this is a download method
            	//TODO: Enforce non-null fileTransferListener when interfaceId is null
            	FileTransferListener fileTransferListener = (isDownloadMethod)? HnManager.fileTransferListener : listenersByInterfaceId.get(interfaceId); 
            	  
            	//TODO: Throw a runtime error if the interfaceId is unexpectedly null
            	if (fileTransferListener != null) {
            		//The FileTransferListener is invoked by the TransferExecutor in methods named below
            		switch(inputMessage.what) {
	        			case WHAT_TRANSFER_FAILED:
	        				fileTransferListener.transferFailed(readDataBundle.getString("errorMessage"), isUpload, readDataBundle.getString("transferId"));
	        				break;
	            		case WHAT_TRANSFER_STARTED:
	            			fileTransferListener.onTransferStarted(readDataBundle.getString("transferId"), isUpload);
	            			break;
                        case WHAT_FILE_TRANSFER_STARTED:
	            			fileTransferListener.onFileTransferStarted(readDataBundle.getString("transferId"), readDataBundle.getString("bundlePath"), readDataBundle.getString("filePath"), isUpload,
	            					(FileTransferInfo)readDataBundle.getSerializable("fileTransferInfo"));
	            			
	            			break;
	                	case WHAT_PROGRESS_UPDATE:
	                		fileTransferListener.onProgressUpdate(readDataBundle.getString("transferId"), (FileTransferInfo)readDataBundle.getSerializable("fileTransferInfo"), 
	                                (BundleTransferInfo)readDataBundle.getSerializable("bundleTransferInfo"), isUpload);
	            			break;
	            		case WHAT_TRANSFER_COMPLETED:
	            			fileTransferListener.onCompleted(readDataBundle.getString("transferId"), (FileTransferInfo)readDataBundle.getSerializable("fileTransferInfo"), 
	            					(BundleTransferInfo)readDataBundle.getSerializable("bundleTransferInfo"), isUpload);
	            			break;
                        case WHAT_BUNDLE_TRANSFER_COMPLETED:
	            			fileTransferListener.onBundleTransferCompleted(readDataBundle.getString("transferId"), (BundleTransferInfo)readDataBundle.getSerializable("bundleTransferInfo"), isUpload);
	            			break;
	            		case WHAT_BUNDLE_TRANSFER_STARTED:
	            			//added for bundle
	            			Log.v("tag", "bundle started");
	            			fileTransferListener.onBundleTransferStarted(readDataBundle.getString("transferId"), readDataBundle.getString("bundlePath"), isUpload,
	    		            		readDataBundle.getLong("bundleSizeInBytes"), (BundleTransferInfo)readDataBundle.getSerializable("bundleTransferInfo"));
	            			break;
            			}
            	}
            } 
		}
	};
	
	private void log(String message) {
		Log.v("HnManager", message);
	}


	//this method is called only from app side
	@Override
	public void registerFilesDownloadListener(String savingLocationForFiles, FileTransferListener downloadFileTransferListener) {
		applyFileDownloadSettings(downloadFileTransferListener, savingLocationForFiles);
	}

	//this method is called only from app side
	@Override
	public void startFileTransferMethod(Context context, List<String> sdkFileList, String justSelectedDeviceAddress, String targetDeviceIP, FileTransferListener fileTransferListener) {
		startFileTransfer(sdkFileList, justSelectedDeviceAddress, targetDeviceIP, context, fileTransferListener); 
	}

	//App-side
	@Override
	public void registerStreamingDownloadListener(HnManagerStreamingMethods hnManagerStreamingMethods) {
		registerStreamingMethods(hnManagerStreamingMethods);
	}

	//App-side
	@Override
	public void registerStreamingUploadListener(Context context, String hostAddress, HnManagerStreamingMethods hnManagerStreamingMethods) {
		startStreamingUpload(context, hostAddress, hnManagerStreamingMethods);
	}
	
	//App-side
	@Override
	public void startSocketListenerMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable) {
		HnManager.getInstance().startSocketListener(hnService, onConnectionInfoAvailable);
	}
	
	//app-side
	@Override
	public void stopSocketListenerMethod() {
		HnManager.getInstance().stopSocketListener();
	}



	@Override
	public void startClientMetaMethod(HnService hnService, HnService.OnConnectionInfoAvailable onConnectionInfoAvailable) {
		HnManager.getInstance().sendClientMeta(hnService, onConnectionInfoAvailable);
		
		
	}

	//app-side
	public interface HnManagerStreamingMethods {
		/**
		 * Receives the raw connection streams directly; nothing in this class closes them
		 * afterwards.
		 */
		public void onStreamsAvailable(InputStream inputStream, OutputStream outputStream);
	}
	
	
	public interface HnManagerFileDownloadMethods {
		public void onDownloadRegistered(HnManagerStreamingMethods hnManagerStreamingMethods);
	}


	
}
