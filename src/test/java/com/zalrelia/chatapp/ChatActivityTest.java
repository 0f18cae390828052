/*
 * Drives ChatActivity under Robolectric against a peer reached on loopback. The first test
 * connects the SDK and waits for the activity's writer and reader. It then sends a typed line and
 * expects it twice in the list, once as sender and once as receiver. Next it answers a file pick
 * with a content address and waits for those bytes to land in a temporary inbox. The second test
 * sends with no connected SDK and expects a toast instead. Every test assigns the shared
 * controller, because tearDown pauses it before AppHost.reset clears the host state for the next
 * test.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each test must assign this, because tearDown calls pause on it and would throw a
     * NullPointerException if a test left it unset.
     */
    private ActivityController<ChatActivity> controller;

    @After
    public void tearDown() {
        // The activity is paused first, while the host state it uses still exists. AppHost.reset
        // then clears that state for the next test.
        controller.pause();
        AppHost.reset();
    }

    /**
     * Binds a fresh row view for the position, so the check sees what the adapter shows now. It
     * returns the text of the view with the given id, or null when that view is not VISIBLE, which
     * tells a sender row from a receiver row.
     */
    private static String shown(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void linesGoOutOnTheStreamAndAPickedFileIsSent() throws Exception {
        AppHost.connectedSdk(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ChatActivity.class, AppHost.chatIntent("127.0.0.1", SdkHost.MAC, null)).create().start().postCreate(null).resume();
        ChatActivity activity = controller.get();
        // Send is clicked only after both streams exist. Clicking earlier takes the path the
        // second test covers, where the line is not sent.
        SdkHost.idleUntil(() -> activity.writer != null && activity.reader != null);

        activity.etMsg.setText("hello");
        activity.findViewById(R.id.btnSend).performClick();
        // Two entries appear because, on loopback, the same line is both the outgoing message and
        // the incoming one.
        SdkHost.idleUntil(() -> activity.listMsg.size() == 2);
        ListView list = activity.getListView();
        // The order of the two rows is not fixed. Either arrangement passes, as long as one row
        // shows "hello" on the sender side and the other shows it on the receiver side.
        assertTrue(("hello".equals(shown(list, 0, R.id.tvSender)) && "hello".equals(shown(list, 1, R.id.tvReceiver)))
                || ("hello".equals(shown(list, 0, R.id.tvReceiver)) && "hello".equals(shown(list, 1, R.id.tvSender))));

        // The peer's side, on loopback: its files download listener.
        File inbox = tmp.newFolder("inbox");
        // The listener is registered before the pick so that the incoming file is written under
        // inbox. The path needs a trailing separator so the file name can be appended to it.
        HnManager.getInstance().registerFilesDownloadListener(inbox.getPath() + File.separator, new com.eltarel.hnSdk.io.TransferTest.Recorder());
        File picked = tmp.newFile("notes.txt");
        FileUtils.writeStringToFile(picked, "some notes", "UTF-8");
        activity.findViewById(R.id.btnFile).performClick();
        // The file button must start an activity for result. The test answers that same intent
        // below.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A chooser answers with a content address, whose bytes are sent under its name.
        Uri content = Uri.parse("content://com.zalrelia.files/notes.txt");
        // Robolectric's content resolver serves the picked file's bytes for this URI, which is
        // what the activity reads and sends.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(picked));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(content));
        File received = new File(inbox, "notes.txt");
        // Equal lengths mean all ten bytes of "some notes" have arrived. The status text starting
        // with "completed" ties the check to the activity's own report of the transfer.
        SdkHost.idleUntil(() -> received.length() == picked.length() && activity.tvInfo.getText().toString().startsWith("completed"));
        assertEquals("some notes", FileUtils.readFileToString(received, "UTF-8"));
    }

    @Test
    public void aLineBeforeTheStreamIsUpIsNotSent() {
        // AppHost.connectedSdk is not called here, so the activity has no stream when Send is
        // clicked.
        controller = Robolectric.buildActivity(ChatActivity.class, AppHost.chatIntent("127.0.0.1", SdkHost.MAC, null)).create().start().postCreate(null).resume();
        ChatActivity activity = controller.get();
        activity.etMsg.setText("hello");
        activity.findViewById(R.id.btnSend).performClick();
        SdkHost.idleUntil(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
        // A line that could not be sent is not added to the message list.
        assertEquals(0, activity.listMsg.size());
    }
}
