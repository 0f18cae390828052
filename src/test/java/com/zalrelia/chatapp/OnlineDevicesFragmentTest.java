/*
 * Checks OnlineDevicesFragment inside MainChatActivity. Before each test, the SDK host starts,
 * this device is set and refresh starts discovery. One test reports a peer, taps its row and sees
 * a connecting progress dialog, which is dismissed once a group forms and the chat opens with the
 * loopback address. The other makes one Wi-Fi Direct action fail and checks the response to each
 * failure code.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.wifidirect.WifiDirectDevice;

@RunWith(RobolectricTestRunner.class)
public class OnlineDevicesFragmentTest {
    private MainChatActivity activity;
    private ListView list;

    @Before
    public void open() {
        SdkHost.start(new SdkHost.Events());
        activity = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lvOnlineDevicesList);
        // This device is set before refresh, so Preferences stores its address, which the connect
        // test checks first.
        WifiDirectDevice.setThisDevice("This phone", SdkHost.MAC);
        // The refresh must run once here so discovery is under way before any peer is reported.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        SdkHost.idle();
    }

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void aFoundPeerIsTappedConnectedAndItsIpOpensTheChat() {
        // Preferences holds this device's address once discovery has started.
        assertEquals(SdkHost.MAC, new Preferences(activity).getDeviceAddress());
        WifiDirectDevice.reportPeer("hitchernet", AppHost.PEER, SdkHost.MAC);
        SdkHost.idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(AppHost.PEER, ((TextView) row.findViewById(R.id.tvPeerDeviceName)).getText().toString());

        row.performClick();
        // The cast fails unless the latest dialog is a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connecting), shadowOf(dialog).getMessage().toString());
        SdkHost.idle();
        WifiDirectDevice.formGroup(false);
        SdkHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chat = AppHost.nextStarted(activity);
        assertEquals(ChatActivityEmotions.class.getName(), chat.getComponent().getClassName());
        assertEquals("127.0.0.1", chat.getStringExtra("ipAddress"));
        assertEquals(SdkHost.MAC, chat.getStringExtra("macAddress"));
        assertEquals(AppHost.PEER, chat.getStringExtra("peerDeviceName"));
        // The progress dialog is dismissed by the time the chat starts.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void failureOneShowsTheWifiDialogAndFailureTwoRetries() {
        // failNextAction makes only the next matching call fail. BUSY on addLocalService ends with
        // the "Wifi Direct Busy" alert.
        WifiDirectDevice.failNextAction("addLocalService", WifiP2pManager.BUSY);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        SdkHost.idle();
        assertEquals("Wifi Direct Busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // P2P_UNSUPPORTED on addServiceRequest gives no alert: discovery is started again, so it
        // is still going on.
        WifiDirectDevice.failNextAction("addServiceRequest", WifiP2pManager.P2P_UNSUPPORTED);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        SdkHost.idle();
        assertTrue(HnSdk.getInstance().getP2pCommands().isDiscoveryGoingOn());
    }
}
