/*
 * Tests ChatActivityDemo over a loopback connection. Emoticon codes sent from the screen come back
 * through the socket and show as the same images on both the sending and the receiving rows. A
 * line sent before the streams exist is refused with a toast. Because this device is its own peer,
 * each send yields two rows, one outgoing and one incoming.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityDemoTest {
    private ActivityController<ChatActivityDemo> controller;

    @After
    public void tearDown() {
        // Pauses the screen before the SDK and streams it talks to are torn down.
        controller.pause();
        AppHost.reset();
    }

    @Test
    public void emoticonLinesShowAsImagesOnBothSides() {
        AppHost.connectedSdk(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ChatActivityDemo.class, AppHost.chatIntent("127.0.0.1", SdkHost.MAC, null)).create().start().postCreate(null).resume();
        ChatActivityDemo activity = controller.get();
        // writer and reader are set up after resume on other threads, and the second test shows
        // that a send made before they exist is refused.
        SdkHost.idleUntil(() -> activity.writer != null && activity.reader != null);
        for (String line : new String[] {":P", ":(", ":*", "hello"}) {
            // Each send adds two rows, the outgoing copy and the echo from the loopback peer, so
            // the wait target is the current size plus 2. Starting from 0 rows, the targets are 2,
            // 4, 6 and 8.
            int rows = activity.listMsg.size() + 2;
            activity.etMsg.setText(line);
            activity.onSendClicked(null);
            SdkHost.idleUntil(() -> activity.listMsg.size() == rows);
        }

        ListView list = activity.getListView();
        List<Integer> sent = new ArrayList<>();
        List<Integer> received = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView sender = row.findViewById(R.id.ivSender);
            ImageView receiver = row.findViewById(R.id.ivReceiver);
            // Each row shows either the sender image or the receiver image; whichever is visible
            // tells the row's direction.
            ImageView shown = sender.getVisibility() == View.VISIBLE ? sender : receiver;
            (shown == sender ? sent : received).add(shadowOf(shown.getDrawable()).getCreatedFromResId());
        }
        // In send order, ":P", ":(" and ":*" map to cheeky, sad and kiss, and a plain line like
        // "hello" gets the smile image.
        List<Integer> expected = java.util.Arrays.asList(R.drawable.cheeky, R.drawable.sad, R.drawable.kiss, R.drawable.smile);
        assertEquals(expected, sent);
        assertEquals(expected, received);
    }

    @Test
    public void aLineBeforeTheStreamIsUpIsNotSent() {
        // No connectedSdk call here, so the streams are never opened.
        controller = Robolectric.buildActivity(ChatActivityDemo.class, AppHost.chatIntent("127.0.0.1", SdkHost.MAC, null)).create().start().postCreate(null).resume();
        ChatActivityDemo activity = controller.get();
        activity.etMsg.setText(":P");
        activity.onSendClicked(null);
        // Waits for the refusal toast, then checks that no row was added.
        SdkHost.idleUntil(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.listMsg.size());
    }
}
