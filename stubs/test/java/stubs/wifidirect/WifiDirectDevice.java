package stubs.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi Direct hardware, for tests and tries under Robolectric (a device is not
 * rebuilt). It answers the WifiP2pManager calls that Robolectric's own shadow leaves
 * unimplemented, on the main looper: success, or once the failure code given to failNextAction
 * for that call.
 * The static methods make the device report what hardware would: a peer answering DNS-SD, a formed
 * group, this device, the P2P state, a lost channel.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectDevice extends ShadowWifiP2pManager {
    private static final Map<String, Integer> failures = new HashMap<>();
    private static WifiP2pManager.DnsSdServiceResponseListener dnsSdListener;
    private static final ArrayList<WifiP2pDevice> devices = new ArrayList<>();
    private static WifiP2pDevice thisDevice = new WifiP2pDevice();
    private static WifiP2pInfo connectionInfo = new WifiP2pInfo();
    private static String connectingTo;
    private static WifiP2pManager.ChannelListener channelListener;

    /** The next call of the named WifiP2pManager method fails with reason. */
    public static void failNextAction(String method, int reason) {
        failures.put(method, reason);
    }

    /** A device near by answers the service discovery under instanceName. */
    public static void reportPeer(final String instanceName, String name, String address) {
        final WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        devices.add(device);
        post(new Runnable() {
            @Override
            public void run() {
                if (dnsSdListener != null) {
                    dnsSdListener.onDnsSdServiceAvailable(instanceName, "_presence._tcp.local.", device);
                }
            }
        });
    }

    /** The group with the device last connected to forms: peers and connection change. */
    public static void formGroup(boolean isGroupOwner) {
        for (WifiP2pDevice device : devices) {
            if (device.deviceAddress.equalsIgnoreCase(connectingTo)) {
                device.status = WifiP2pDevice.CONNECTED;
            }
        }
        connectionInfo = new WifiP2pInfo();
        connectionInfo.groupFormed = true;
        connectionInfo.isGroupOwner = isGroupOwner;
        connectionInfo.groupOwnerAddress = InetAddress.getLoopbackAddress();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, connectionInfo);
        broadcast(intent);
    }

    /** The framework loses the channel last initialized: its ChannelListener hears of it. */
    public static void loseChannel() {
        final WifiP2pManager.ChannelListener listener = channelListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onChannelDisconnected();
                }
            }
        });
    }

    public static void setThisDevice(String name, String address) {
        thisDevice = new WifiP2pDevice();
        thisDevice.deviceName = name;
        thisDevice.deviceAddress = address;
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice);
        broadcast(intent);
    }

    public static void setP2pEnabled(boolean enabled) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        broadcast(intent);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        failures.clear();
        dnsSdListener = null;
        devices.clear();
        thisDevice = new WifiP2pDevice();
        connectionInfo = new WifiP2pInfo();
        connectingTo = null;
        channelListener = null;
    }

    @Implementation
    @Override
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        channelListener = listener;
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        answer("addLocalService", listener);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        answer("removeLocalService", listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer("addServiceRequest", listener);
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer("removeServiceRequest", listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        dnsSdListener = servListener;
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        answer("discoverServices", listener);
    }

    @Implementation
    @Override
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        if (!failures.containsKey("connect")) {
            connectingTo = config.deviceAddress;
        }
        answer("connect", listener);
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        connectingTo = null;
        answer("cancelConnect", listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(devices));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = connectionInfo;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    protected void setDeviceName(Channel channel, String name, ActionListener listener) {
        if (!failures.containsKey("setDeviceName")) {
            setThisDevice(name, thisDevice.deviceAddress);
        }
        answer("setDeviceName", listener);
    }

    private static void answer(String method, final ActionListener listener) {
        final Integer failure = failures.remove(method);
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(failure);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
