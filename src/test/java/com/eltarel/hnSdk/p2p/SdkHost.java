/*
 * Drives the SDK in Robolectric tests the way the Android host would. start binds a real HnService
 * through the shadow application and calls Sdk.startService. connectOverLoopback walks discovery,
 * the peer report, connect and group formation through the WifiDirectDevice stub, and stop shuts
 * down the SDK and then the socket listener. Work that crosses threads or loopback sockets is
 * awaited with idleUntil, which keeps draining the main looper while polling a condition. start
 * must run before connectOverLoopback, because callers pass in the P2pCommands that
 * onConnectionReady hands to Events.
 */
package com.eltarel.hnSdk.p2p;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Looper;

import com.eltarel.hnSdk.OnReady;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.io.GlobalVars;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.io.SocketListenerTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.wifidirect.WifiDirectDevice;

/**
 * Test helper: the Android host's part in starting the SDK behind the API-key check, and waiting
 * for work that crosses threads and loopback sockets.
 */
public final class SdkHost {
    /** On loopback this device is its own peer, so both share one MAC address. */
    public static final String MAC = "02:00:00:00:00:0a";

    /** Creates HnService as Android does for bindService, then runs what Sdk starts behind the check. */
    public static HnService start(OnReady onReady) {
        Application app = RuntimeEnvironment.getApplication();
        HnService service = Robolectric.setupService(HnService.class);
        // Registers the service's binder for HnService's component, so a bindService call for that
        // component is answered with this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HnService.class),
                service.onBind(null));
        Sdk.getInstance().startService(app, onReady);
        // Draining the main looper lets the posted connection callbacks run, so onReady has
        // already fired when start returns; SdkJobsTest checks for "ready" right afterwards.
        idle();
        return service;
    }

    /** This device, found as a peer under SERVICE_INSTANCE_NAME, connected as a client on loopback. */
    public static void connectOverLoopback(P2pCommands p2pCommands, String peerName) {
        // Gives this device the same name and MAC that the peer reported below carries, since on
        // loopback the device is its own peer.
        WifiDirectDevice.setThisDevice("This phone", MAC);
        idle();
        p2pCommands.initHNModuleAndDiscoverDevices();
        idle();
        // Reports the peer under the service instance name, the only name discovery accepts as a
        // peer; SdkJobsTest checks this.
        WifiDirectDevice.reportPeer(HnService.SERVICE_INSTANCE_NAME, peerName, MAC);
        idle();
        // Takes peer 0, so the peer list must hold only the peer just reported.
        p2pCommands.connectToDevice(Peers.getPeers().get(0).getWifiP2pDevice());
        idle();
        WifiDirectDevice.formGroup(false);
        // The IP is stored only after the handshake has run over the loopback socket on other
        // threads, so one idle is not enough; this waits up to 30 seconds.
        idleUntil(() -> "127.0.0.1".equals(Peers.getPeers().get(0).getIpAddresss()));
    }

    public static void stop() {
        // Stops the SDK first, then stops the socket listener explicitly, then waits on
        // listenerEnded.
        Sdk.getInstance().stop();
        HnManager.getInstance().stopSocketListenerMethod();
        idleUntil(SdkHost::listenerEnded);
    }

    /** The listener's thread has handled its stop and ended, so the next listener starts clean. */
    public static boolean listenerEnded() {
        SocketListenerTask listener = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
        // Two things must both hold: the global running flag is down, and the listener is either
        // absent or has no thread. A null listener counts as ended, so stop also works in tests
        // that never connected.
        return !GlobalVars.serverSocketRunning && (listener == null || listener.getCurrentThread() == null);
    }

    public static void idle() {
        // Runs every task queued on the main looper, including tasks that background threads
        // posted before this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the awaited work runs on real threads and
        // sockets, not on the looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once 30 seconds pass and the condition still does
            // not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // The short sleep gives background threads time to post work before the next
                // drain.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so the wait can never
                // end silently.
                throw new AssertionError(e);
            }
        }
    }

    /** Records what the SDK reports, one line an event. */
    public static class Events implements OnReady, P2pResultListener {
        /**
         * Events in arrival order as plain strings. Tests clear the list between phases and match
         * exact text, so the formats below are part of what the tests assert.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Null until onConnectionReady runs, so tests must call start before they read it.
         */
        public P2pCommands p2pCommands;

        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onConnectionReady(P2pCommands p2pCommands) {
            this.p2pCommands = p2pCommands;
            events.add("ready");
        }

        @Override
        public void onInvalidApiKeyEntered(String apikey) {
            events.add("invalid " + apikey);
        }

        @Override
        public void onIncompatibleSdksFound(int localSdkVersion, int incompatible) {
            events.add("incompatible");
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            events.add("connection " + info.groupFormed);
        }

        @Override
        public void onPeerIpAddressAvailable(String ip, String deviceAddress) {
            events.add("peer ip " + ip + " " + deviceAddress);
        }

        @Override
        public void onDataCleared() {
            events.add("cleared");
        }

        @Override
        public void onDeviceUpdated(WifiP2pDevice device) {
            events.add("device " + device.deviceName);
        }

        @Override
        public void onPeersAvailable(List<Peer> peers) {
            events.add("peers " + peers.size());
        }

        @Override
        public void onThisDeviceIpAvailable(String ip, String deviceName) {
            events.add("this ip " + ip);
        }

        @Override
        public void onP2pInitializationOrDiscoveryFailure(int reason) {
            events.add("failure " + reason);
        }

        @Override
        public void onWiFiStatusChanged(boolean isBroadcasting) {
            // Recorded as "wifi off" plus the flag; SdkJobsTest expects "wifi off true" after
            // Wi-Fi Direct is disabled.
            events.add("wifi off " + isBroadcasting);
        }

        @Override
        public void onConnectionTryFailure(int failureReason) {
            events.add("connect failure " + failureReason);
        }

        @Override
        public void searchingPeers(boolean yes) {
            events.add("searching " + yes);
        }
    }
}
