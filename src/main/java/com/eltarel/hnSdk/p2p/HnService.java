/*
 * Runs Wi-Fi P2P for the SDK as an Android service: it opens a channel, advertises a DNS-SD local
 * service and asks the framework for service discovery, keeps found devices in Peers, connects
 * with push-button WPS, and after a connection starts socket work through HnManager. Discovery is
 * a chain of asynchronous calls: addLocalService, then on success registerDnsSdListeners,
 * addServiceRequest and discoverServices, where each failure clears discovering and reports a
 * collapsed reason. The fields channel, localService, serviceRequest and discovering are shared
 * across these callbacks. Every event is forwarded to resultListener only once one is set, and a
 * device update that arrives earlier is cached and replayed.
 */
package com.eltarel.hnSdk.p2p;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.io.HnManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service handling Wi-Fi P2P initialization, discovery and connection establishment.
 * <p/>
 * Clients communicate with it through the P2pCommands interface.
 */
public class HnService extends Service implements ChannelListener, ConnectionInfoListener, PeerListListener,
        P2pCommands {

    private static final String LOG_TAG = "FileTransferService";
    /**
     * Discovered services are kept only when their instance name equals this one, ignoring case.
     */
    static final String SERVICE_INSTANCE_NAME = "hitchernet";
    static final String SERVICE_TYPE = "_presence._tcp";
    /**
     * TXT record key: advertised with the value "visible" and read back from peers' records for
     * logging.
     */
    static final String AVAILABLE_KEY = "available";

    /**
     * Replaced by every resetChannel call; all manager calls in this class go through whichever
     * channel is current.
     */
    private WifiP2pManager.Channel channel;
    /**
     * Set by registerDnsSdListeners and removed from the framework at the next startDiscovery and
     * in onDestroy.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    WifiDirectReceiver receiver;
    private final IntentFilter receiverFilter = new IntentFilter();
    /**
     * Rebuilt by each startDiscovery after the previous instance has been asked to be removed.
     */
    WifiP2pDnsSdServiceInfo localService;
    private final IBinder binder = new LocalBinder();
    private WifiP2pManager wifiP2pManager;
    /**
     * Starts false and changes only through setP2pEnabled, so onCreate discovers at once only if
     * it was already set to true.
     */
    boolean p2pEnabled = false;
    /**
     * True from the addLocalService request until the first DNS-SD response or any failure in the
     * discovery chain.
     */
    boolean discovering = false;
    int statusCode = 0;
    /**
     * Set on the first channel loss; nothing in this class clears it, so every later loss takes
     * the toast branch of onChannelDisconnected.
     */
    private boolean channelReinitInProgress = false;
    private HashMap<Integer, Boolean> pendingByReason = new HashMap<Integer, Boolean>();
    HnManager hnManager;
    private P2pResultListener resultListener;
    /**
     * Last device reported through setThisDevice, kept so a listener set later can still receive
     * it.
     */
    private WifiP2pDevice thisDevice;
    /**
     * Starts true and becomes false only when a device update arrives with no listener set;
     * setP2pResultListener checks it to decide whether to replay thisDevice.
     */
    private boolean deviceDelivered = true;

    /**
     * Only rebuilds the channel; discovery is not restarted.
     */
    @Override
    public void initHNModule() {
        resetChannel();
    }

    @Override
    public void discoverDevices() {
        startDiscovery();
    }

    @Override
    public void initHNModuleAndDiscoverDevices() {
        // The channel is reset first so discovery runs on the fresh channel.
        resetChannel();
        startDiscovery();
    }

    /**
     * Tells whether Wi-Fi P2P is currently enabled.
     *
     * @return Boolean whether WIFI is enabled or not
     */
    @Override
    public boolean isWiFiDirectEnabled() {
        return isP2pEnabled();
    }

    @Override
    public boolean isDiscoveryGoingOn() {
        return discovering;
    }

    @Override
    public void renameThisDevice(String newName, ActionListener actionListener) {
        setDeviceNameReflectively(newName, actionListener);
    }

    @Override
    public void setP2pResultListener(P2pResultListener p2pResultListener) {
        // A null listener throws, so resultListener is never reset to null through this method.
        if (p2pResultListener == null) {
            throw new RuntimeException("Activity Notifier is null. Please initialize it in com.eltarel.hnSdk.HnSdk first");

        }
        this.resultListener = p2pResultListener;
        logStatus("activity notifier is set");

        // Replays the current state to the new listener; the true passed here stands for
        // "disabled", the same mapping setP2pEnabled uses.
        if (!isP2pEnabled()) {
            p2pResultListener.onWiFiStatusChanged(true);
            p2pResultListener.searchingPeers(false);
        }
        // Delivers a device update that arrived before any listener was set.
        if (thisDevice != null && !deviceDelivered) {
            p2pResultListener.onDeviceUpdated(thisDevice);
        }
    }

    /**
     * gets this device name from the stored preferences.
     *
     * @return name of this device.
     */
    @Override
    public String getThisDeviceName() {
        // Reads the stored preference, not the name in the framework's last device update.
        return new Preferences(this).getThisDeviceName();
    }

    @Override
    public List<Peer> getAvailablePeers() {
        return Peers.getPeers();
    }

    @Override
    public void setDisconnected(Peer peer, boolean isDisconnected) {
        // Always clears the connected flag, whatever isDisconnected is.
        peer.setDisconnected(isDisconnected);
        peer.setConnected(false);
    }

    @Override
    public void refresh() {
        // Clears peers, and resetChannel clears them again before discovery restarts.
        Peers.clear();
        initHNModuleAndDiscoverDevices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG, "on bind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(LOG_TAG, "service created");
        // The channel must exist before the receiver is built, because the receiver is given the
        // manager and channel.
        resetChannel();
        // Actions go into the filter before registration so that the receiver gets all five P2P
        // broadcasts.
        addP2pActions(receiverFilter);
        hnManager = HnManager.getInstance();
        receiver = new WifiDirectReceiver(wifiP2pManager, channel, this);
        registerReceiver(receiver, receiverFilter);

        if (isP2pEnabled()) {
            Log.v(LOG_TAG, "p2p is enabled");

            startDiscovery();
        }
    }

    @Override
    public void startInForeGround(String notificationTickerText, String title,  String message, int notificationDrawable, Intent notificationIntentActivity, int uniqueNotificationId) {
        // Tapping the notification opens notificationIntentActivity; the id lets the caller update
        // or cancel this notification later.
        Notification notification = new Notification(notificationDrawable, notificationTickerText,
                System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntentActivity, 0);
        notification.setLatestEventInfo(this, title,message, pendingIntent);
        startForeground(uniqueNotificationId, notification);
    }

    /**
     * Clears the peers, stops the socket listener and reinitializes the P2P channel.
     */
    private void resetChannel() {
        // Stops socket work and removes any group on the old channel before the manager and
        // channel are replaced.
        Peers.clear();
        HnManager.getInstance().stopSocketListenerMethod();
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.removeGroup(channel, null);
        }
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing this service as ChannelListener routes a channel loss to onChannelDisconnected.
        channel = wifiP2pManager.initialize(this, getMainLooper(), this);
    }


    private boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Called with the framework's enabled state; enabling also restarts discovery, and disabling
     * tells the listener that searching has stopped.
     */
    void setP2pEnabled(boolean p2pEnabled) {
        this.p2pEnabled = p2pEnabled;
        if (!p2pEnabled) {
            if (resultListener != null) {
                resultListener.onWiFiStatusChanged(true);
                resultListener.searchingPeers(false);
            }
        } else {
            if (resultListener != null) {
                resultListener.onWiFiStatusChanged(false);
            }
            Log.v(LOG_TAG, "enabled. now initiate connection");
            // Runs even when no listener is set yet, so peers can be found before a client binds.
            startDiscovery();
        }
    }


    @Override
    public void onDestroy() {
        HnManager.getInstance().stopSocketListenerMethod();
        // What discovery registered with the framework goes with the service.
        if (serviceRequest != null)
            wifiP2pManager.removeServiceRequest(channel, serviceRequest, null);
        if (localService != null)
            wifiP2pManager.removeLocalService(channel, localService, null);
        // Group removal and receiver unregistration come before super.onDestroy, while the manager
        // and channel are still held.
        wifiP2pManager.removeGroup(channel, null);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Tears down any group, socket listener and previous DNS-SD registration, then advertises this
     * device and starts the discovery chain.
     */
    private void startDiscovery() {
        // Clean up before discovery
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.removeGroup(channel, null);
        }
        HnManager.getInstance().stopSocketListenerMethod();

        if (resultListener != null) {
            resultListener.searchingPeers(true);

            // Peers are cleared here only when a listener is set, so without one stale peers stay
            // until the next clear.
            Peers.clear();

            resultListener.onDataCleared();
        }


        // These removals are asynchronous; the new local service is added below without waiting
        // for their callbacks.
        if (serviceRequest != null)
            wifiP2pManager.removeServiceRequest(channel, serviceRequest, new ActionListener() {
                @Override
                public void onSuccess() {
                    logStatus("successfully removed");
                }

                @Override
                public void onFailure(int reason) {
                    logStatus("failed to remove");
                }
            });
        if (localService != null) {
            wifiP2pManager.removeLocalService(channel, localService, new ActionListener() {

                @Override
                public void onSuccess() {
                    logStatus("local service removed");

                }

                @Override
                public void onFailure(int reason) {
                    logStatus("failed to remove local service");

                }
            });
        }



        Log.v(LOG_TAG, "start registration and discovery");
        /*
		 * We need to create a local service and register it so that it can be
		 * discovered by others
		 */
        Map<String, String> record = new HashMap<String, String>();
        record.put(AVAILABLE_KEY, "visible");
        // The same instance name, type and record are advertised on every run, and a peer matches
        // on this name.
        localService = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE_NAME, SERVICE_TYPE, record);
        /*
         Add local service, then add a service request and listen to service response
        */
        Log.v(LOG_TAG, " add Local Service ");
        if (resultListener != null) {
            resultListener.searchingPeers(true);
        }
        // Set before the asynchronous add, so isDiscoveryGoingOn reports true while the request is
        // still pending.
        discovering = true;
        wifiP2pManager.addLocalService(channel, localService, new ActionListener() {
            @Override
            public void onSuccess() {
                logStatus("Local Service Successfully added. Now discover service");
                // The service request and discovery are started only after the local service is
                // accepted.
                registerDnsSdListeners();
            }

            @Override
            public void onFailure(int errorCode) {
                Log.v(LOG_TAG, "Failed to add local service");
                logStatus("Failed to add a service");
                discovering = false;
                if (resultListener != null) {
                    // A framework code such as BUSY reaches the listener as
                    // FAILURE_ERROR_MSG_RESTART_WIFI through toFailureReason.
                    resultListener.onP2pInitializationOrDiscoveryFailure(toFailureReason(errorCode));
                    resultListener.searchingPeers(false);
                }

            }
        });
    }

    /**
     * Installs the DNS-SD callbacks, then adds a new service request and, once it is accepted,
     * starts service discovery; serviceRequest is replaced on each call.
     */
    private void registerDnsSdListeners() {
        wifiP2pManager.setDnsSdResponseListeners(channel, new DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                        //we must always know that this method is the one which is going to find peers. so put this to stop discovering
                        Log.v(LOG_TAG, "on dnssd service available");
                        // Cleared on any response, even one whose instance name does not match.
                        discovering = false;
                        if (instanceName.equalsIgnoreCase(SERVICE_INSTANCE_NAME)) {
                            Log.v(LOG_TAG, "instance available");
                            logStatus("peer found" + srcDevice.deviceName);
                            // add the discovered device to the peers
                            Log.d(LOG_TAG, "onBonjourServiceAvailable " + instanceName);
                            logStatus("peer available");
                            // Peers.addDevices takes a collection, so the single source device is
                            // wrapped in one.
                            Collection<WifiP2pDevice> devices = new ArrayList<>();
                            devices.add(srcDevice);
                            Log.v(LOG_TAG, "before size=" + Peers.getPeers().size());
                            Peers.addDevices(devices);
                            Log.v(LOG_TAG, "after size = " + Peers.getPeers().size());
                            if (resultListener != null) {
                                resultListener.onPeersAvailable(Peers.getPeers());
                                // Searching is reported as finished after the first matching peer,
                                // though the framework discovery is not stopped here.
                                resultListener.searchingPeers(false);
                            }

                        }
                    }
                },

                /*
                 * Logs the availability record of a discovered peer
                 */
                new DnsSdTxtRecordListener() {

                    @Override
                    public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> record,
                                                          WifiP2pDevice device) {
                        logStatus("record available");
                        // If the peer's record lacks the key, get returns null and the log shows
                        // "null".
                        Log.d(LOG_TAG, device.deviceName + " is "
                                + record.get(AVAILABLE_KEY));
                    }
                });

        // A service request is needed to discover services.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        /*
         * We need to add this request to WifiP2PManager to let it listen to
		 * respones
		 */
        Log.v(LOG_TAG, "add service request");
        // discoverServices needs at least one service request; without it the framework fails with
        // NO_SERVICE_REQUESTS.
        wifiP2pManager.addServiceRequest(channel, serviceRequest,
                new ActionListener() {
                    @Override
                    public void onSuccess() {
                        // Discovery is started from inside this callback so that it runs only
                        // after the request is registered.
                        Log.v(LOG_TAG, "service request added successfully. Now request for service discovery");

						/*
                         * after service request is set successfully we need to request
						 * service discovery
						 */
                        wifiP2pManager.discoverServices(channel,
                                new ActionListener() {

                                    @Override
                                    public void onSuccess() {
                                        logStatus("successfully added");
                                        logStatus("Service discovery initiated");
                                    }

                                    @Override
                                    public void onFailure(int reason) {
                                        logStatus("Service discovery failed");
                                        // Clears the flag first, so listener callbacks made below
                                        // already see discovery as stopped.
                                        discovering = false;
                                        logStatus(describeError(reason));
                                        if (resultListener != null) {
                                            resultListener.searchingPeers(false);
                                            resultListener.onP2pInitializationOrDiscoveryFailure(toFailureReason(reason));
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int reason) {

                        Log.v(LOG_TAG, "service request");
                        logStatus("Failed adding service discovery request");
                        // Same reporting as a discovery failure, with the listener told of the
                        // failure before searching stops.
                        discovering = false;
                        logStatus(describeError(reason));
                        if (resultListener != null) {
                            resultListener.onP2pInitializationOrDiscoveryFailure(toFailureReason(reason));
                            resultListener.searchingPeers(false);
                        }
                    }
                });

    }

    /**
     * Collapses platform codes into two values: ERROR, BUSY and NO_SERVICE_REQUESTS ask for a
     * Wi-Fi restart, while P2P_UNSUPPORTED and any unknown code ask for a new initialization.
     */
    private int toFailureReason(int reason) {
        // For example, BUSY (2) gives FAILURE_ERROR_MSG_RESTART_WIFI, while an unlisted code falls
        // through to FAILURE_ERROR_MSG_RE_INIT_HN_MODULE.
        switch (reason) {
            case WifiP2pManager.ERROR:
                return P2pResultListener.FAILURE_ERROR_MSG_RESTART_WIFI;
            case WifiP2pManager.BUSY:
                return P2pResultListener.FAILURE_ERROR_MSG_RESTART_WIFI;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                return P2pResultListener.FAILURE_ERROR_MSG_RESTART_WIFI;

            case WifiP2pManager.P2P_UNSUPPORTED:
                return P2pResultListener.FAILURE_ERROR_MSG_RE_INIT_HN_MODULE;
        }
        return P2pResultListener.FAILURE_ERROR_MSG_RE_INIT_HN_MODULE;
    }


    /**
     * Requests a connection to the device's address using push-button WPS; onSuccess only means
     * the framework accepted the request, and group details arrive later through
     * onConnectionInfoAvailable.
     */
    @Override
    public void connectToDevice(WifiP2pDevice device) {
        logStatus("connect p2p");

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        wifiP2pManager.connect(channel, config, new ActionListener() {


            @Override
            public void onSuccess() {
                Log.v(LOG_TAG, "connecting to service");
            }

            @Override
            public void onFailure(int errorCode) {
                Log.v(LOG_TAG, "failed connecting to service");
                // The raw framework code goes to the listener here, not the value from
                // toFailureReason.
                Toast.makeText(HnService.this, "Failed to connect with device", Toast.LENGTH_LONG).show();
                if (resultListener != null) {
                    resultListener.onConnectionTryFailure(errorCode);
                }
                Log.v(LOG_TAG, describeError(errorCode));


            }
        });

    }

    /**
     * Appends a text for the code to a fixed prefix; for BUSY the result is "Error Message:  the
     * framework is busy and unable to service the request".
     */
    private String describeError(int reason) {
        String msg = "Error Message: ";
        switch (reason) {
            // framework busy
            case WifiP2pManager.BUSY:
                msg += " the framework is busy and unable to service the request";
                break;
            case WifiP2pManager.ERROR:
                msg += "Passed with onP2pInitializationOrDiscoveryFailure(int). Indicates that the operation failed due to an internal error.";
                break;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                msg += "Passed with onP2pInitializationOrDiscoveryFailure(int). Indicates that the discoverServices(WifiP2pManager.Channel, WifiP2pManager.ActionListener)" +
                        " failed because no service requests are added. " +
                        "Use addServiceRequest(WifiP2pManager.Channel, WifiP2pServiceRequest, WifiP2pManager.ActionListener) to add a service request.";
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                msg += "not supported";
                break;
            default:
                msg += "not known";
                break;
        }
        return msg;

    }

    /**
     * Prints Android tag with simple class name
     */
    private void logStatus(String statusMessage) {
        // The tag is the runtime simple class name, not LOG_TAG, so these lines log under a
        // separate tag.
        Log.v(this.getClass().getSimpleName(), statusMessage);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

		/*
		 * At this point we definitely know that connection is successfully
		 * established. This means Group is formed and group owner is well
		 * known. Lets write procedure after connection is established/
		 */


        if (resultListener != null) {
            // The listener is told first, before socket setup starts in handleConnectionInfo.
            resultListener.onConnectionInfoAvailable(info);
        }

        handleConnectionInfo(info);
    }

    /**
     * Covers state, peers, connection, this-device and discovery changes; the receiver gets only
     * these actions.
     */
    private void addP2pActions(IntentFilter intentFilter) {
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
    }


    @Override
    public void cancelDisconnect() {
        logStatus("cancel disconnect. No actions set for now");
    }

    /**
     * On the first loss, peers are cleared and the framework is initialized again; a later loss,
     * or one with no manager, only shows a toast.
     */
    @Override
    public void onChannelDisconnected() {
        logStatus("Channed disconnected");
        if (wifiP2pManager != null && !channelReinitInProgress) {
            Peers.clear();
            if (resultListener != null) {
                resultListener.onDataCleared();
            }
            channelReinitInProgress = true;
            // This passes this service as ChannelListener so a further loss comes back here, as
            // resetChannel does for the channel it creates.
            wifiP2pManager.initialize(this, getMainLooper(), this);

        } else {
            Toast.makeText(this, "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.",
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void disconnect() {
        Log.v(LOG_TAG, "inside disconnect");
        if (wifiP2pManager != null && channel != null) {

            // Leaving the group ends the connection; a failure is only logged and the listener is
            // not told.
            wifiP2pManager.removeGroup(channel, new ActionListener() {
                @Override
                public void onFailure(int reasonCode) {
                    Log.d(LOG_TAG, "Disconnect failed. Reason :" + reasonCode);
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }


    @Override
    public void cancelConnect() {
        if (wifiP2pManager != null && channel != null) {
            // The outcome is shown to the user as a toast only, not sent to the listener.
            wifiP2pManager.cancelConnect(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(HnService.this, "Connection Cancelled", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int reason) {
                    Toast.makeText(HnService.this, "Connection Cancellation Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Connects with a caller-built config; a failure shows a toast and is not forwarded to the
     * listener.
     */
    private void connectWithConfig(WifiP2pConfig config) {
        logStatus("connect");
        wifiP2pManager.connect(channel, config, new ActionListener() {

            @Override
            public void onSuccess() {

                Log.v(LOG_TAG, "connection successful");


            }

            @Override
            public void onFailure(int reason) {
                Log.v(LOG_TAG, "failed connection");
                Toast.makeText(HnService.this, "Connection failed. Retry.", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList dl) {
        // The framework's current device list is handed to Peers, and the listener gets Peers'
        // resulting list, not the raw one.
        Peers.updateDevices(dl.getDeviceList());
        if (resultListener != null) {
            resultListener.onPeersAvailable(Peers.getPeers());
        }

    }

    /**
     * Caches the device and delivers it at once if possible; otherwise it marks it for replay in
     * setP2pResultListener.
     */
    void setThisDevice(WifiP2pDevice device) {
        this.thisDevice = device;
        if (resultListener != null) {
            resultListener.onDeviceUpdated(device);
        } else {
            deviceDelivered = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it; the start intent is not used.
        return START_STICKY;
    }


    /**
     * Lets clients in the same process get the service instance from the binder returned by
     * onBind.
     */
    public class LocalBinder extends Binder {
        public HnService getService() {
            return HnService.this;
        }
    }

    /**
     * Clears all peers and notifies the listener
     */
    void clearPeers() {
        Peers.clear();
        if (resultListener != null) {
            resultListener.onDataCleared();
        }
    }

    /**
     * Starts the socket listener on every connected device and, on a client, also sends meta
     * information to the group owner; each callback stores the IP by MAC in Peers and pushes the
     * updated list.
     */
    private void handleConnectionInfo(WifiP2pInfo ipInfo) {
        // A group that is not formed is only logged; processing goes on.
        if (!ipInfo.groupFormed) {
            Log.v(LOG_TAG, "group not formed");
        }
        String deviceIp = IP.getIpAddress();
        // Without a non-blank local IP no socket work starts, so peer IPs are not learned for this
        // connection.
        if (deviceIp == null || deviceIp.trim().equalsIgnoreCase("")) {
            Log.v(LOG_TAG, "ip address is not available, ignore the ");
            return;
        }
        HnManager.getInstance().startSocketListenerMethod(this,new OnConnectionInfoAvailable() {
            @Override
            public void onPeerIpAddressAvailable(String ip, String mac) {
                Peers.setIpAddress(mac, ip);
                if (resultListener != null) {
                    resultListener.onPeersAvailable(Peers.getPeers());
                    resultListener.onPeerIpAddressAvailable(ip, mac);
                }
            }

            @Override
            public void onIpAddressAvailable(String ip, String mac) {
                Peers.setIpAddress(mac, ip);
                if (resultListener != null) {
                    resultListener.onPeersAvailable(Peers.getPeers());
                    resultListener.onThisDeviceIpAvailable(ip,mac);
                }
            }

            @Override
            public void onIncompatiblityDiscovered(int thisDeviceVer, int thatDeviceVer) {
                if (resultListener != null)
                    resultListener.onIncompatibleSdksFound(thisDeviceVer,thatDeviceVer);
            }
        });
        // Only the client starts the meta exchange; the group owner relies on its listener started
        // above.
        if (!ipInfo.isGroupOwner) {
				/*
				 * This device is a client (not group owner), so it sends
				 * meta information about itself to the group owner.
				 */

            Log.v(LOG_TAG, "is not group owner, so send meta information to group owner device");

            HnManager.getInstance().startClientMetaMethod(this, new OnConnectionInfoAvailable() {
                @Override
                public void onPeerIpAddressAvailable(String ip, String mac) {
                    Peers.setIpAddress(mac, ip);
                    if (resultListener != null) {
                        resultListener.onPeersAvailable(Peers.getPeers());
                        resultListener.onPeerIpAddressAvailable(ip, mac);
                    }
                }

                @Override
                public void onIpAddressAvailable(String ip, String mac) {
                    Peers.setIpAddress(mac,ip);
                    if (resultListener != null) {
                        resultListener.onPeersAvailable(Peers.getPeers());
                        resultListener.onThisDeviceIpAvailable(ip,mac);
                    }
                }

                @Override
                public void onIncompatiblityDiscovered(int thisDeviceVer, int thatDeviceVer) {
                    if (resultListener != null)
                        resultListener.onIncompatibleSdksFound(thisDeviceVer,thatDeviceVer);
                }
            });
        }
    }


    /**
     * Callbacks passed to HnManager: peer IP with its MAC, this device's IP with its MAC, and
     * mismatched SDK versions.
     */
    public interface OnConnectionInfoAvailable{
        void onPeerIpAddressAvailable(String ip, String mac);
        void onIpAddressAvailable(String ip, String mac);
        void onIncompatiblityDiscovered(int thisDeviceVer, int thatDeviceVer);
    }


    /**
     * setDeviceName is looked up by its exact parameter list (Channel, String, ActionListener) and
     * made accessible. If lookup or invocation fails, the stack trace is printed and the listener
     * gets onFailure(ERROR).
     */
    private void setDeviceNameReflectively(String newName, ActionListener listener) {
        try {
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Channel.class;
            paramTypes[1] = String.class;
            paramTypes[2] = WifiP2pManager.ActionListener.class;
            // getDeclaredMethod looks only at methods declared by the manager's runtime class, not
            // inherited ones.
            Method setDeviceName = wifiP2pManager.getClass().getDeclaredMethod("setDeviceName", paramTypes);
            setDeviceName.setAccessible(true);
            // On success, the framework reports the result to the same listener.
            setDeviceName.invoke(wifiP2pManager, channel, newName, listener);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            listener.onFailure(WifiP2pManager.ERROR);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            listener.onFailure(WifiP2pManager.ERROR);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            listener.onFailure(WifiP2pManager.ERROR);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            listener.onFailure(WifiP2pManager.ERROR);
        }
    }

    /**
     * An inner, non-static class, so each instance needs an HnService; it adds a free string to
     * the standard config.
     */
    public class WifiP2PConfig extends WifiP2pConfig {
        public String extra;
    }

}
