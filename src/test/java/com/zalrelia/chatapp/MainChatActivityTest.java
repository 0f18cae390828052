/*
 * Checks MainChatActivity's shell. Tab buttons and their containers swap the fragment and the
 * active or inactive icons. Touching a tab button highlights its container until the touch is
 * cancelled. Back asks "Exit", and the positive answer stops the SDK and finishes the activity. An
 * incoming data broadcast is saved, then shown in a dialog whose positive button opens the chat.
 * Every test calls open() first, because the helpers read the activity it builds.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {
    /**
     * Assigned by open(); the helpers below fail if it is unset.
     */
    private MainChatActivity activity;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * The host is started before the activity is built, so the SDK exists while the activity is
     * created. Idling then lets the startup work finish.
     */
    private void open() {
        SdkHost.start(new SdkHost.Events());
        activity = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        SdkHost.idle();
    }

    /**
     * Returns the drawable resource that a view's background came from, which tells an active icon
     * from an inactive one.
     */
    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Idles first because the fragment transaction from a click is not applied at once.
     */
    private Object shownFragment() {
        SdkHost.idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void tabsSwitchFragmentsIconsAndTouchHighlight() {
        open();
        // Both the ll containers and the ibtn buttons switch tabs. The test clicks each kind.
        activity.findViewById(R.id.llChat).performClick();
        assertTrue(shownFragment() instanceof ChatHistoryFragment);
        assertEquals(R.drawable.chat_active, background(R.id.ibtnChat));
        // Choosing the chat tab resets the devices icon to its inactive drawable.
        assertEquals(R.drawable.devices, background(R.id.ibtnOnlineDevices));

        activity.findViewById(R.id.ibtnFiles).performClick();
        assertTrue(shownFragment() instanceof InboxFragment);
        assertEquals(R.drawable.files_active, background(R.id.ibtnFiles));
        assertEquals(R.drawable.chat, background(R.id.ibtnChat));

        activity.findViewById(R.id.ibtnSettings).performClick();
        assertTrue(shownFragment() instanceof SettingsFragment);
        activity.findViewById(R.id.llOnlineDevices).performClick();
        assertTrue(shownFragment() instanceof OnlineDevicesFragment);
        assertEquals(R.drawable.devices_active, background(R.id.ibtnOnlineDevices));

        View chatButton = activity.findViewById(R.id.ibtnChat);
        // Pressing the chat button paints its container with the pressed drawable. Cancelling the
        // touch restores the action bar background.
        chatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.tabs_pressed, background(R.id.llChat));
        chatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(R.drawable.actionbar_background, background(R.id.llChat));
    }

    @Test
    public void backAsksExitAndYesStopsTheSdk() {
        open();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkHost.idle();
        // A null P2pCommands after the positive answer shows that the SDK was stopped.
        assertNull(HnSdk.getInstance().getP2pCommands());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIncomingMessageIsSavedAndShownWithAViewButton() {
        open();
        // The extra uses the text:::name:::address format and is sent through
        // LocalBroadcastManager, where the activity listens for INTENT_DATA_RECEIVED.
        Intent received = new Intent(MyIntents.INTENT_DATA_RECEIVED).putExtra("msg", "hi there:::Alice:::02:00:00:00:00:0b");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(received);
        SdkHost.idle();
        // The message is already stored before anyone answers the dialog.
        assertEquals("hi there", DbHelper.getInstance(activity).getMessages("02:00:00:00:00:0b").get(0).get(DbHelper.HASH_MAP_MESSAGE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alice", shadowOf(dialog).getTitle().toString());
        assertEquals("hi there", shadowOf(dialog).getMessage().toString());
        // The dialog's title is the sender name and its message is the text. Its positive button
        // starts the chat with that sender.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkHost.idle();
        Intent chat = AppHost.nextStarted(activity);
        assertEquals(ChatActivityEmotions.class.getName(), chat.getComponent().getClassName());
        assertEquals("02:00:00:00:00:0b", chat.getStringExtra("macAddress"));
        assertEquals("Alice", chat.getStringExtra("peerDeviceName"));
    }
}
