/*
 * Checks DialogActivity. Its "msg" extra joins the text, the sender name and the sender address
 * with ":::". The activity titles itself with the name, shows the text with emoticons as images
 * and stores one "input" message under the address. Pressing View finishes the activity and starts
 * ChatActivityEmotions with the sender's details.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void theMessageIsShownSavedAndViewOpensTheChatWithItsSender() {
        Intent intent = new Intent().putExtra("msg", "hi :):::" + AppHost.PEER + ":::" + SdkHost.MAC);
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        // The activity is rebuilt from the same intent. The single stored row checked below shows
        // the message is saved once, not once per creation.
        controller.recreate();
        DialogActivity activity = controller.get();
        assertEquals(AppHost.PEER, activity.getTitle().toString());
        Spanned shown = (Spanned) activity.tvMsg.getText();
        assertEquals("hi :)", shown.toString());
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        assertEquals(1, DbHelper.getInstance(activity).getMessages(SdkHost.MAC).size());
        assertEquals("hi :)", DbHelper.getInstance(activity).getMessages(SdkHost.MAC).get(0).get(DbHelper.HASH_MAP_MESSAGE));
        assertEquals("input", DbHelper.getInstance(activity).getMessages(SdkHost.MAC).get(0).get(DbHelper.HASH_MAP_IN_OUT_MESSAGE));

        activity.btnView.performClick();
        assertTrue(activity.isFinishing());
        Intent chat = AppHost.nextStarted(activity);
        assertEquals(ChatActivityEmotions.class.getName(), chat.getComponent().getClassName());
        // The extra holds the literal "ipAddress", because the message carries no network address.
        assertEquals("ipAddress", chat.getStringExtra("ipAddress"));
        assertEquals(SdkHost.MAC, chat.getStringExtra("macAddress"));
        assertEquals(AppHost.PEER, chat.getStringExtra("peerDeviceName"));
    }
}
