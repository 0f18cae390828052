/*
 * Tests ChatActivityEmotions end to end over the loopback SDK connection: text and emoticon input,
 * a message from another device, file sharing through the file picker, and accepting and rejecting
 * a video call. openConnected starts the SDK, stores one earlier message and builds the screen for
 * the loopback peer. It then waits until both streams exist and HnManager's file-saving location
 * is the app folder on external storage. Since this device is also its peer, every request the
 * screen sends comes back as an incoming dialog that the test answers.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.kp.rtspviewer.RtspDualViewerActivity;
import ru.bartwell.exfilepicker.ExFilePickerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityEmotionsTest {
    // Resumed but not laid out: the screen adds rows on background threads, which a layout pass
    // running at that moment would refuse.
    private ActivityController<ChatActivityEmotions> controller;
    private ChatActivityEmotions activity;
    /**
     * Taken when the test object is built, after the previous test's reset has cleared the static
     * helper.
     */
    private final DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        controller.pause();
        AppHost.reset();
    }

    private void openConnected() {
        AppHost.connectedSdk(RuntimeEnvironment.getApplication());
        // Stores a received message from the peer's MAC, so the screen's history opens with one
        // incoming row.
        db.saveMessage(new Msg(false, "earlier", SdkHost.MAC, AppHost.PEER));
        controller = Robolectric.buildActivity(ChatActivityEmotions.class,
                AppHost.chatIntent("127.0.0.1", SdkHost.MAC, AppHost.PEER)).create().start().postCreate(null).resume();
        activity = controller.get();
        SdkHost.idleUntil(() -> activity.writer != null && activity.reader != null);
        String inbox = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HNChatSample/";
        // Received files are expected under this folder, so the tests only begin once HnManager's
        // file-saving location points to it.
        SdkHost.idleUntil(() -> inbox.equals(ReflectionHelpers.getStaticField(HnManager.class, "fileSavingLocation")));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Iterates over a copy, so a row added meanwhile cannot disturb the loop.
        for (Msg msg : new ArrayList<>(activity.listMsg)) {
            rows.add((msg.isAmISender() ? "out " : "in ") + msg.getMsg());
        }
        return rows;
    }

    private AlertDialog dialogSaying(String message) {
        // Waits until the latest alert dialog shows exactly this message, because that dialog
        // appears only after the request has crossed the loopback socket.
        SdkHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Collects every ImageButton in the view tree, depth first.
     */
    private static void addImageButtons(View view, List<View> buttons) {
        if (view instanceof ImageButton) {
            buttons.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addImageButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        SdkHost.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text and button sizes: the emoticon dialog is laid out as on a device
    public void linesGoOutAndComeBackBlankIsNotSentEmoticonsAppendTheirCode() {
        openConnected();
        assertEquals("[in earlier]", rows().toString());
        // Notes the async task count before the send. Waiting for the count to return to this
        // value means the send's background work has finished.
        int tasks = GlobalObjects.noOfAsyncTask;
        activity.etMsg.setText("hello :)");
        activity.findViewById(R.id.btnSend).performClick();
        SdkHost.idleUntil(() -> rows().contains("in hello :)") && GlobalObjects.noOfAsyncTask == tasks);
        assertTrue(rows().contains("out hello :)"));
        // Three stored messages: the earlier one plus the outgoing and incoming copies of "hello
        // :)".
        assertEquals(3, db.getMessages(SdkHost.MAC).size());
        ListView list = activity.getListView();
        // Row 0 is the stored earlier message, so it is shown in the receiver layout.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.llReceiver).getVisibility());

        activity.etMsg.setText("   ");
        activity.findViewById(R.id.btnSend).performClick();
        SdkHost.idle();
        // Whitespace-only input is not sent, so no row is added.
        assertEquals(3, rows().size());

        activity.findViewById(R.id.btnEmoticon).performClick();
        SdkHost.idle();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> buttons = new ArrayList<>();
        addImageButtons(window, buttons);
        // The emoticon dialog must hold 25 image buttons, and each must be visible at its full
        // laid-out size. The failure message names any button that is not.
        assertEquals(25, buttons.size());
        Rect shown = new Rect();
        for (View button : buttons) {
            assertTrue(button.getContentDescription().toString(), button.getGlobalVisibleRect(shown)
                    && shown.width() == button.getWidth() && shown.height() == button.getHeight());
        }
        int[] at = new int[2];
        View angel = window.findViewById(R.id.emoAngel);
        angel.getLocationInWindow(at);
        // A down and an up at the centre of the angel button act as a real tap through the window,
        // which shows the button can be reached by touch.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + angel.getWidth() / 2f,
                    at[1] + angel.getHeight() / 2f, 0));
        }
        SdkHost.idle();
        // The emoticon code is appended to the text already in the field, here the three spaces
        // left over from the refused send.
        assertEquals("   (angel)", activity.etMsg.getText().toString());

        // An incoming message from a third device, with fields split by ":::" into text, sender
        // name and MAC.
        Intent fromOther = new Intent(MyIntents.INTENT_DATA_RECEIVED).putExtra("msg", "yo:::Other:::02:00:00:00:00:0c");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(fromOther);
        SdkHost.idle();
        // The message is stored under the sender's MAC and announced in a dialog titled with the
        // sender's name. It is not added to this chat with the loopback peer, so there are still
        // three rows.
        assertEquals("yo", db.getMessages("02:00:00:00:00:0c").get(0).get(DbHelper.HASH_MAP_MESSAGE));
        assertEquals("Other", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(3, rows().size());
    }

    @Test
    public void aPickedFileIsRequestedAcceptedSentAndSaved() throws Exception {
        openConnected();
        File picked = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        // The picker must list this file as its first entry, because setItemChecked(0) below
        // relies on that.
        FileUtils.writeStringToFile(picked, "jpeg bytes", "UTF-8");

        activity.findViewById(R.id.btnFileSend).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExFilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick.intent).setup().get();
        // The picker's listView and returnChecked are reached by reflection, to check the file and
        // return it the way a real pick would.
        ListView files = ReflectionHelpers.getField(picker, "listView");
        files.setItemChecked(0, true);
        ReflectionHelpers.callInstanceMethod(picker, "returnChecked");
        // Feeds the picker's result back to the chat screen as the result of its request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The loopback peer is this device, so the request arrives as files from "This phone";
        // accepting it starts the transfer.
        click(dialogSaying("Incomming files from This phone"), DialogInterface.BUTTON_POSITIVE);
        File received = new File(Environment.getExternalStorageDirectory(), "HNChatSample/photo.jpg");
        // Waits until the copy in the app folder has the source's length and two share records
        // exist, and only then compares the contents.
        SdkHost.idleUntil(() -> received.length() == picked.length() && db.getAllShares().size() == 2);
        assertEquals("jpeg bytes", FileUtils.readFileToString(received, "UTF-8"));
        SdkHost.idleUntil(() -> rows().contains("in photo.jpg") && rows().contains("out photo.jpg"));
    }

    @Test
    public void videoCallIsAcceptedIntoTheViewerOrRejected() {
        openConnected();
        activity.findViewById(R.id.btnVideoChat).performClick();
        // Calling shows a progress dialog with the calling text while the peer has not yet
        // answered.
        assertEquals(activity.getString(R.string.calling),
                String.valueOf(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // On loopback the call arrives here as "Call from This phone", and accepting it opens the
        // viewer.
        click(dialogSaying("Call from This phone"), DialogInterface.BUTTON_POSITIVE);
        SdkHost.idleUntil(() -> rows().contains("out video chat with " + AppHost.PEER));
        Intent viewer = AppHost.nextStarted(activity);
        // The viewer gets the loopback IP, and as the peer name it gets "This phone", the caller's
        // name.
        assertEquals(RtspDualViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("127.0.0.1", viewer.getStringExtra("ipAddress"));
        assertEquals("This phone", viewer.getStringExtra("peerDeviceName"));

        // Reset so that dialogSaying waits for the second call's dialog instead of finding the
        // first one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btnVideoChat).performClick();
        click(dialogSaying("Call from This phone"), DialogInterface.BUTTON_NEGATIVE);
        SdkHost.idleUntil(() -> rows().contains("out cancelled video chat with " + AppHost.PEER));
    }

    @Test
    public void noConnectedPeerForThePlaceholderAddressShowsTheScreenOffline() {
        AppHost.connectedSdk(RuntimeEnvironment.getApplication());
        // The IP extra is the literal text "ipAddress" and the MAC matches no connected peer. The
        // screen therefore opens offline: send and text input are disabled and the file button
        // shows its disabled image, while the title still names the peer.
        controller = Robolectric.buildActivity(ChatActivityEmotions.class,
                AppHost.chatIntent("ipAddress", "02:00:00:00:00:0c", "Other")).create().start().postCreate(null).resume();
        activity = controller.get();
        assertFalse(activity.btnSend.isEnabled());
        assertFalse(activity.etMsg.isEnabled());
        assertEquals(R.drawable.share_files_disable, shadowOf(activity.btnFile.getBackground()).getCreatedFromResId());
        assertTrue(activity.getActionBar().getTitle().toString().equals("Other"));
    }
}
