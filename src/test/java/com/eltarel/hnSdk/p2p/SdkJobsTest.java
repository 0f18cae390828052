/*
 * Exercises the SDK's service-side jobs under Robolectric: the API-key gate, which service answers
 * become peers, how discovery failures reach the listener, Wi-Fi Direct state events, connect
 * failures, channel loss, renaming and foreground start. Most tests begin with startDiscovering,
 * which starts HnService through SdkHost, registers the Events recorder and starts discovery. The
 * WifiDirectDevice stub then injects peers, failures and state changes, and each idle delivers
 * them. tearDown stops the SDK after every test, so each test starts with no listener left
 * running.
 */
package com.eltarel.hnSdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.p2p.WifiP2pManager;

import com.eltarel.hnSdk.HnSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.wifidirect.WifiDirectDevice;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private final SdkHost.Events events = new SdkHost.Events();

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    /**
     * The listener is set before discovery starts, so the first peer and failure callbacks are
     * recorded.
     */
    private HnService startDiscovering() {
        HnService service = SdkHost.start(events);
        events.p2pCommands.setP2pResultListener(events);
        events.p2pCommands.initHNModuleAndDiscoverDevices();
        SdkHost.idle();
        return service;
    }

    @Test
    public void refusedKeyStartsNothingAndTheStartBehindTheCheckHandsOverP2pCommands() {
        // A key left as "YOUR_API_KEY" is refused. The only event is the invalid callback, no
        // service is started, and HnSdk holds no P2pCommands.
        HnSdk.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_API_KEY", events);
        assertEquals("[invalid YOUR_API_KEY]", events.events.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(HnSdk.getInstance().getP2pCommands());

        // Starting behind the check hands over the service itself as the P2pCommands. HnSdk
        // returns that same object until stop clears it.
        SdkHost.start(events);
        assertTrue(events.has("ready"));
        assertTrue(events.p2pCommands instanceof HnService);
        assertEquals(events.p2pCommands, HnSdk.getInstance().getP2pCommands());
        HnSdk.getInstance().stop();
        assertNull(HnSdk.getInstance().getP2pCommands());
    }

    @Test
    public void onlyAnswersUnderTheServiceInstanceNameBecomePeers() {
        startDiscovering();
        assertTrue(events.p2pCommands.isDiscoveryGoingOn());
        // An answer under any other instance name is dropped: it adds no peer and fires no "peers
        // 1" event.
        WifiDirectDevice.reportPeer("someOtherService", "Other", "02:00:00:00:00:02");
        SdkHost.idle();
        assertTrue(events.p2pCommands.getAvailablePeers().isEmpty());
        assertTrue(!events.has("peers 1"));

        // Upper-casing the accepted name shows that the instance name is matched without regard to
        // case.
        WifiDirectDevice.reportPeer(HnService.SERVICE_INSTANCE_NAME.toUpperCase(), "Peer", "02:00:00:00:00:03");
        SdkHost.idle();
        assertTrue(events.has("peers 1"));
        assertEquals("Peer", events.p2pCommands.getAvailablePeers().get(0).getWifiP2pDevice().deviceName);
        // A peer found by discovery has no IP yet; it gets one only when a group forms and the
        // handshake runs.
        assertNull(events.p2pCommands.getAvailablePeers().get(0).getIpAddresss());
    }

    @Test
    public void discoveryFailuresCollapseToRestartWifiOrReinit() {
        startDiscovering();
        // The stub fails the named action with the given code; here refresh runs into it while
        // adding the local service.
        WifiDirectDevice.failNextAction("addLocalService", WifiP2pManager.BUSY);
        events.p2pCommands.refresh();
        SdkHost.idle();
        WifiDirectDevice.failNextAction("discoverServices", WifiP2pManager.P2P_UNSUPPORTED);
        events.p2pCommands.discoverDevices();
        SdkHost.idle();
        // The two different manager codes, BUSY and P2P_UNSUPPORTED, reach the listener as the
        // SDK's own reasons 1 and 2, and discovery is marked as stopped. The event list serves as
        // the failure message.
        assertTrue(events.events.toString(), events.has("failure 1") && events.has("failure 2"));
        assertTrue(!events.p2pCommands.isDiscoveryGoingOn());
    }

    @Test
    public void wifiDirectEventsReachTheListener() {
        startDiscovering();
        WifiDirectDevice.setThisDevice("My phone", SdkHost.MAC);
        WifiDirectDevice.setP2pEnabled(false);
        SdkHost.idle();
        assertTrue(events.has("device My phone"));
        // The device update also stores this device's address in Globals.
        assertEquals(SdkHost.MAC, Globals.thisDeviceAddress);
        assertTrue(events.has("wifi off true"));
        assertTrue(!events.p2pCommands.isWiFiDirectEnabled());
        WifiDirectDevice.setP2pEnabled(true);
        SdkHost.idle();
        assertTrue(events.p2pCommands.isWiFiDirectEnabled());
        assertTrue(events.has("wifi off false"));
    }

    @Test
    public void failedConnectReachesTheListenerWithItsCode() {
        startDiscovering();
        WifiDirectDevice.reportPeer(HnService.SERVICE_INSTANCE_NAME, "Peer", "02:00:00:00:00:03");
        SdkHost.idle();
        // The manager's failure code, BUSY, reaches the listener unchanged.
        WifiDirectDevice.failNextAction("connect", WifiP2pManager.BUSY);
        events.p2pCommands.connectToDevice(events.p2pCommands.getAvailablePeers().get(0).getWifiP2pDevice());
        SdkHost.idle();
        assertTrue(events.has("connect failure " + WifiP2pManager.BUSY));
    }

    @Test
    public void lostChannelClearsPeersAndASecondLossWarns() {
        startDiscovering();
        WifiDirectDevice.reportPeer(HnService.SERVICE_INSTANCE_NAME, "Peer", "02:00:00:00:00:03");
        WifiDirectDevice.reportPeer(HnService.SERVICE_INSTANCE_NAME, "Peer 2", "02:00:00:00:00:04");
        SdkHost.idle();
        assertEquals(2, events.p2pCommands.getAvailablePeers().size());
        // Cleared so that any "cleared" event below can only come from the channel loss.
        events.events.clear();
        WifiDirectDevice.loseChannel();
        SdkHost.idle();
        assertTrue(events.p2pCommands.getAvailablePeers().isEmpty());
        assertTrue(events.has("cleared"));
        // A first loss is handled quietly by emptying the peers, with no toast. Only a second loss
        // brings up the "Severe!" warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        WifiDirectDevice.loseChannel();
        SdkHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Severe!"));
    }

    @Test
    public void renameIsStoredAsThisDeviceName() {
        startDiscovering();
        // Sets a known current name first, so the rename visibly changes it.
        WifiDirectDevice.setThisDevice("Old name", SdkHost.MAC);
        SdkHost.idle();
        // A one-element array lets the anonymous listener record success in a place the test can
        // read after idle.
        final boolean[] renamed = new boolean[1];
        events.p2pCommands.renameThisDevice("New name", new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                renamed[0] = true;
            }

            @Override
            public void onFailure(int reason) {
            }
        });
        SdkHost.idle();
        assertTrue(renamed[0]);
        assertEquals("New name", events.p2pCommands.getThisDeviceName());
    }

    @Test
    public void startInForeGroundPutsUpANotification() {
        HnService service = startDiscovering();
        // The id passed in here, 123, must be the id the service uses for its foreground
        // notification.
        events.p2pCommands.startInForeGround("ticker", "title", "text", android.R.drawable.ic_dialog_info,
                new android.content.Intent(), 123);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
    }
}
