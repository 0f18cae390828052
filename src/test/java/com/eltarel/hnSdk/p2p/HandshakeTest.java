package com.eltarel.hnSdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {
    private final SdkHost.Events events = new SdkHost.Events();

    @After
    public void tearDown() {
        SdkHost.stop();
    }

    @Test
    public void formedGroupRunsTheMetaExchangeOnBothSides() {
        SdkHost.start(events);
        events.p2pCommands.setP2pResultListener(events);
        SdkHost.connectOverLoopback(events.p2pCommands, "Peer");
        SdkHost.idleUntil(() -> events.events.stream().filter(e -> e.startsWith("peer ip")).count() == 2);

        assertTrue(events.has("connection true"));
        assertTrue(events.has("peer ip 127.0.0.1 " + SdkHost.MAC));
        assertTrue(events.has("this ip 127.0.0.1"));
        assertEquals("127.0.0.1", Peers.getPeers().get(0).getIpAddresss());
        assertEquals(android.net.wifi.p2p.WifiP2pDevice.CONNECTED, Peers.getPeers().get(0).getWifiP2pDevice().status);
    }
}
