/*
 * Checks MainActivity with a started SDK host. Creating the activity shows the "YOUR_API_KEY"
 * toast, so the test connects the events' P2pCommands to the activity itself. It then reports a
 * peer and taps its row to connect. Once a group forms, ChatActivityEmotions must start with the
 * loopback address. Afterwards it checks emoticon text moved into etMe and a refresh that empties
 * the list.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wifidirect.WifiDirectDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void peersListConnectOpensTheChatEmoticonTextAndRefresh() {
        SdkHost.Events events = new SdkHost.Events();
        SdkHost.start(events);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("YOUR_API_KEY", ShadowToast.getTextOfLatestToast());
        // A refresh before p2pCommands is set must not throw.
        activity.onRefreshClicked(null);
        // Behind the key check: what the activity's onConnectionReady does with the P2pCommands.
        activity.p2pCommands = events.p2pCommands;
        // Discovery is started and the activity is made the result listener before any peer is
        // reported, so the report reaches its list.
        events.p2pCommands.initHNModuleAndDiscoverDevices();
        events.p2pCommands.setP2pResultListener(activity);
        WifiDirectDevice.setThisDevice("This phone", SdkHost.MAC);
        WifiDirectDevice.reportPeer("hitchernet", AppHost.PEER, SdkHost.MAC);
        SdkHost.idle();

        TextView row = (TextView) activity.getListView().getAdapter().getView(0, null, activity.getListView());
        // The row shows the peer name, four spaces, and then the prompt.
        assertEquals(AppHost.PEER + "    [[Touch to initiate chat]]", row.getText().toString());
        row.performClick();
        // Tapping replaces the prompt with the connecting status on the same row.
        assertTrue(row.getText().toString().endsWith("  Connecting..."));
        SdkHost.idle();
        // The group forms only after the idle, so the connect request is already pending when it
        // does.
        WifiDirectDevice.formGroup(false);
        // The chat starts asynchronously after the group forms, so the test waits for the started
        // activity.
        SdkHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = AppHost.nextStarted(activity);
        assertEquals(ChatActivityEmotions.class.getName(), chat.getComponent().getClassName());
        assertEquals("127.0.0.1", chat.getStringExtra("ipAddress"));
        assertEquals(SdkHost.MAC, chat.getStringExtra("macAddress"));

        ((EditText) activity.findViewById(R.id.etText)).setText("cool 8)");
        // onAddText copies the input into etMe with "8)" drawn as one image, then clears the
        // input.
        activity.onAddText(null);
        Spanned me = (Spanned) ((TextView) activity.findViewById(R.id.etMe)).getText();
        assertEquals("cool 8)", me.toString());
        assertEquals(1, me.getSpans(0, me.length(), ImageSpan.class).length);
        assertEquals("", ((EditText) activity.findViewById(R.id.etText)).getText().toString());

        activity.onRefreshClicked(null);
        SdkHost.idle();
        // A refresh clears the peers already found. Nothing is reported again, so the list stays
        // empty.
        assertEquals(0, activity.getListView().getAdapter().getCount());
    }
}
