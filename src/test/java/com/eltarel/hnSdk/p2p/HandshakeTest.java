/*
 * Checks, under Robolectric, that a Wi-Fi Direct group formed over loopback makes the SDK exchange
 * addresses and report them through the result listener, and that a stop followed by a reconnect
 * works. Each test starts the SDK through SdkHost with one Events recorder, which also gets the
 * P2P results once it is set as the listener. tearDown stops the SDK and waits for the socket
 * listener thread to end. Because this device is its own peer on loopback, both ends of the
 * exchange report into the same recorder.
 */
package com.eltarel.hnSdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.io.SocketListenerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {
    /**
     * Records both the ready callback and, once registered, the P2P results. JUnit builds a new
     * test object for each test, so every test gets a fresh recorder.
     */
    private final SdkHost.Events events = new SdkHost.Events();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so no listener thread carries over
        // into the next test.
        SdkHost.stop();
    }

    @Test
    public void formedGroupRunsTheMetaExchangeOnBothSides() {
        SdkHost.start(events);
        events.p2pCommands.setP2pResultListener(events);
        SdkHost.connectOverLoopback(events.p2pCommands, "Peer");
        // Waits for two "peer ip" lines because on loopback the connecting side and the accepting
        // side both report the peer into this one recorder. Waiting for one would let the
        // assertions run before the other side had finished.
        SdkHost.idleUntil(() -> events.events.stream().filter(e -> e.startsWith("peer ip")).count() == 2);

        assertTrue(events.has("connection true"));
        assertTrue(events.has("peer ip 127.0.0.1 " + SdkHost.MAC));
        assertTrue(events.has("this ip 127.0.0.1"));
        assertEquals("127.0.0.1", Peers.getPeers().get(0).getIpAddresss());
        // After the exchange, the stored peer must carry its IP and must also have CONNECTED as
        // its device status.
        assertEquals(android.net.wifi.p2p.WifiP2pDevice.CONNECTED, Peers.getPeers().get(0).getWifiP2pDevice().status);
    }

    @Test
    public void aGroupFormedBeforeAnyResultListenerIsSetStillStoresThePeersIp() {
        SdkHost.start(events);
        // No setP2pResultListener call here. The peer's IP can still be stored without a listener,
        // and connectOverLoopback's own wait for that IP is what this checks.
        SdkHost.connectOverLoopback(events.p2pCommands, "Peer");
        assertEquals("127.0.0.1", Peers.getPeers().get(0).getIpAddresss());
    }

    @Test
    public void discoveryWhileConnectedStopsTheListenerQuietlyAndTheNextGroupShakesHandsAgain() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread, including the listener thread, which the test
        // would otherwise never see. The previous handler is restored in finally so later tests
        // keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            SdkHost.start(events);
            events.p2pCommands.setP2pResultListener(events);
            SdkHost.connectOverLoopback(events.p2pCommands, "Peer");
            // Reads the listener from HnManager's static field through reflection, so its thread
            // is in hand before discovery stops it.
            SocketListenerTask listener = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
            Thread listenerThread = listener.getCurrentThread();

            events.p2pCommands.discoverDevices();
            SdkHost.idle();
            // Gives the old thread up to 5 seconds to end; if it is still alive, the stop started
            // it again.
            listenerThread.join(5000);
            assertFalse("the stop restarted the listener", listenerThread.isAlive());
            // Comparing the list's text with "[]" puts every uncaught exception into the failure
            // message.
            assertEquals("[]", uncaught.toString());

            // Cleared so that the count of two below only counts lines from the second handshake.
            events.events.clear();
            SdkHost.connectOverLoopback(events.p2pCommands, "Peer");
            SdkHost.idleUntil(() -> events.events.stream().filter(e -> e.startsWith("peer ip")).count() == 2);
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
