package com.eltarel.hnSdk.io;

import android.os.Bundle;
import android.util.Log;

import com.eltarel.hnSdk.io.HnManager.HnManagerStreamingMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This Runnable is responsible for setting up a main Server which handles all the regular activity of
 * sending and receiving file via socket connection. It also handles the "is it meta info?" request via socket
 * connection
 *
 */
class MainServerRunnable implements Runnable{

    /////////////////////////////////////////////////////////////////////////
    //////////////////////  STATES /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    public static final int STATE_CONNECTED = 3;
    /**
     * Of these states, this class sends only STATE_CLOSED_UNDESIRABLY. SocketListenerTask maps
     * SOCKET_READY, CLOSING and CLOSED_UNDESIRABLY.
     */
    public static final int STATE_SOCKET_READY = 4;
    public static final int STATE_CLOSING = 5;
    static final int STATE_REGULAR = 2;
    public static final int STATE_ERROR = 6;
    public static final int STATE_CLOSED_UNDESIRABLY = 7;

    /**
     * Interface that enables callbacks from this runnable to the object that created it.
     */
    interface MainServerCallbacks {
        public void setClientThread(Thread thread);
        public void handleMainServerState(int state, Bundle bundle, MetaInfo metaInfo);
        public ServerSocket getServerSocket();
        public void receiveDataVia(InputStream inputStream, OutputStream outputStream, MetaInfo metaInfo);
        public InputStream getInputStream();
        public OutputStream getOutputStream();
        public void setHnManagerMethod(HnManagerStreamingMethods method);
        public HnManagerStreamingMethods getHnManagerStreamingMethods();
        public void setFileDownloadRegistered(boolean isRegistered);
        public boolean isFileDownloadRegistered();

    }

    // Tag for logging
    private static final String LOG_TAG = "MainServerRunnable";

    //////////////////////////////////////////////////////
    /// creation of socket
    ////////////////////////////////////////////////////////
    ServerSocket serverSocket;
    /**
     * Kept across connections. It holds the last recognised type until a new one is read.
     */
    private MetaInfo metaInfo;
    public enum MetaInfo {META, STREAMING, REGULAR};
    ////////////////////////////////////////////////////////////////
    /////////////connection socket handler//////////////////////////
    //////////////////////////////////////////////////////////////
    
    final MainServerCallbacks callbacks;

    // Sets the callbacks to the method argument
    public MainServerRunnable(MainServerCallbacks callback) {
        callbacks = callback;
    }

    /**
     * Binds Cons.PORT and serves clients one at a time on this thread. Each client is handled
     * fully before the next accept.
     */
    @Override
    public void run() {
        callbacks.setClientThread(Thread.currentThread());

        // Moves the current Thread into the background
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try{ 
			  //Check if Thread has been interrupted
	            if (Thread.interrupted()) {
	                throw new InterruptedException();
	            }   
	            Socket socket;
	            try {
	            	GlobalVars.serverSocketRunning = true;
	            	 serverSocket = new ServerSocket();
	                 // Lets the port be bound again right after a previous server socket on it has
	                 // closed.
	                 serverSocket.setReuseAddress(true);
	                 if (HnTask.USE_TCP_BUFFER)
	                     serverSocket.setReceiveBufferSize(HnTask.TCP_BUFFER_SIZE);

	                 InetSocketAddress sockaddr = new InetSocketAddress(Cons.PORT);
	                 Log.v(LOG_TAG, "if \"bind successful\" msg is not printed, exception occurs with below line");
	                 serverSocket.bind(sockaddr);
	                 Log.v(LOG_TAG, "bind successful");
					 Log.d(LOG_TAG, "Server: Socket opened");
		             Log.d(LOG_TAG, "Waiting to receive file");
		             
		             while(true){
		            	 Log.v(LOG_TAG, "waiting for connection from client");
		            	 socket = serverSocket.accept();
		            	 Log.v(LOG_TAG, "client is now connected");
		            	 if(socket != null){
		            		 // A failing client is closed and the listener goes on to the next one;
		            		 // an interrupt closes the client and ends the listener below.
		            		 try {
		            			 handleClientSocket(socket);
		            		 } catch (InterruptedException e) {
		            			 socket.close();
		            			 throw e;
		            		 } catch (IOException e) {
		            			 Log.v(LOG_TAG, "client failed: " + e);
		            			 socket.close();
		            		 }
		            	 }else{
		            		 Log.v(LOG_TAG, "socket is null");
		            		 break;
		            	 }
		             }

				} catch (SocketException e) {
					GlobalVars.serverSocketRunning = false;
					e.printStackTrace();
					//closing server socket results to SocketException: Socket closed exception.
					  try {
		                    //Ensure server socket is closed
		                    serverSocket.close();

		                } catch (IOException ioEx) {
		                }
					handleClientSocket(null);
		        	
				} 
				catch(IOException e){
					Log.v(LOG_TAG, "IO exception occurred");
					e.printStackTrace();

					GlobalVars.serverSocketRunning = false;
					 try {
			                    //Ensure server socket is closed
			                    serverSocket.close();

			                } catch (IOException ioEx) {
			                }
			        handleClientSocket(null);
				}

	            
		}catch(InterruptedException e){
			// Interrupted while waiting for a handler: the server socket is released, so a new
			// listener can start.
			GlobalVars.serverSocketRunning = false;
			GlobalVars.serverSocketClosedIntentionally = false;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException ioEx) {
				}
			}
		}catch (IOException e) {
		}finally{
			// Runs on every exit path, so the callbacks never keep a finished thread as the client
			// thread.
			callbacks.setClientThread(null);

            // Clears the current Thread's interrupt flag
            Thread.interrupted();
}
	}
	
	/**
	 * The first byte of the connection selects META, REGULAR or STREAMING from Cons. The rest of
	 * the stream is passed to receiveDataVia along with the chosen type.
	 */
	protected void handleClientSocket(Socket socket)
			throws IOException, InterruptedException {
		 if(GlobalVars.serverSocketRunning == false){
			// An intentional stop ends the listener quietly; an unwanted close restarts it.
			if(! GlobalVars.serverSocketClosedIntentionally){
				Log.v(LOG_TAG, "socket was closed undesirably");
				callbacks.handleMainServerState(STATE_CLOSED_UNDESIRABLY, null, metaInfo);
			}
			GlobalVars.serverSocketClosedIntentionally = false;
			
	}else{
					InputStream inputStream = socket.getInputStream();
					OutputStream outputStream = socket.getOutputStream();

					// An unknown value leaves metaInfo as the previous connection's type, or null
					// on the first connection. A client that closes before its type byte fails.
					int downloadType = inputStream.read();
					if (downloadType == -1) {
						throw new IOException("connection closed before its type");
					}
					
					     switch(downloadType){
				         case Cons.META: 
				        	 Log.v(LOG_TAG, "download type: meta");
				        	metaInfo = MetaInfo.META;
				        			        	 
				        	 break;
				         case Cons.REGULAR:
				        	 Log.v(LOG_TAG, "download type: regular");
				        	 metaInfo = MetaInfo.REGULAR;
				 				 				          	
						        	// Polls once a second with no timeout until a download handler
						        	// is registered. This blocks the accept thread, so later
						        	// clients wait.
						        	while(! callbacks.isFileDownloadRegistered()){
						        			Thread.sleep(1000);
						        			Log.v("tag", "k kam bhayo ra. na aunjel sutam");
						        		}
						        			Log.v("tag", "download method is registered");
						        			
				        			
				        		break;
					      case Cons.STREAMING:
					    	  Log.v(LOG_TAG, "download type: streaming");
					    	  metaInfo = MetaInfo.STREAMING;

					    	  // Waits the same way until streaming methods have been set.
					    	  while(callbacks.getHnManagerStreamingMethods() == null){
					        			Thread.sleep(1000);
					        			Log.v("tag", "k kam bhayo ra. na aunjel sutam");
					        		}
					        			Log.v("tag", "download method is registered");		
		        				
		        		break;
				      
				      
				     }
					 


					Log.v(LOG_TAG, "download should start");
					callbacks.receiveDataVia(inputStream, outputStream, metaInfo);
					Log.v(LOG_TAG, "Download  will now be started");
	
				}
		 
		
}
	
}
