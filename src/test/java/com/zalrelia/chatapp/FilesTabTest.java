/*
 * Checks the Files tab. Saved shares are listed newest first, with a receive or send icon. A swipe
 * removes a row and shows an undo bar whose button restores it. A second swipe, left alone past
 * the undo window, deletes the share from the database. The outbox fragment then shows only the
 * sent share. Helpers idle the SDK host before reading the list, and reflection reaches the swipe
 * list's private popup.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    /**
     * Assigned in the test before list() is called, because list() looks its views up through it.
     */
    private MainChatActivity activity;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Idles first so that pending fragment work has landed. After the container is replaced, a
     * call returns the new fragment's list.
     */
    private ListView list() {
        SdkHost.idle();
        return (ListView) activity.findViewById(R.id.lvOnlineDevicesList);
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvMessage)).getText().toString();
    }

    /**
     * Returns the drawable resource that the row's share icon was created from, so a received
     * share can be told from a sent one.
     */
    private static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(row.findViewById(R.id.ivShare).getBackground()).getCreatedFromResId();
    }

    /**
     * Sends down near the left edge, move to the middle and up near the right edge, over 100 ms at
     * the row's vertical centre. getChildAt needs the row to be laid out on screen.
     */
    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        SdkHost.idle();
    }

    @Test
    public void sharesNewestFirstSwipeUndoAndDiscard() throws Exception {
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.saveShare(new Msg(true, "sent.jpg", SdkHost.MAC, AppHost.PEER));
        // Waiting over a second keeps the two save times apart, so the newest-first order is
        // settled.
        Thread.sleep(1100);
        db.saveShare(new Msg(false, "got.jpg", SdkHost.MAC, AppHost.PEER));
        activity = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        activity.findViewById(R.id.llFiles).performClick();
        ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        // got.jpg was saved last, so it comes first.
        assertEquals("got.jpg", name(list, 0));
        assertEquals(R.drawable.ic_receive, icon(list, 0));
        assertEquals("sent.jpg", name(list, 1));
        assertEquals(R.drawable.ic_send, icon(list, 1));

        Object fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        Object swipeList = ReflectionHelpers.getField(fragment, "mSwipeList");
        swipe(list, 0);
        // The swiped row leaves the adapter at once.
        assertEquals(1, list.getAdapter().getCount());
        PopupWindow prompt = ReflectionHelpers.getField(swipeList, "popup");
        ViewGroup bar = (ViewGroup) prompt.getContentView();
        // The bar's first child is the message text and its second child is the undo button.
        assertEquals(" Deleted: got.jpg", ((TextView) bar.getChildAt(0)).getText().toString());
        ((Button) bar.getChildAt(1)).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("got.jpg", name(list, 0));

        swipe(list, 0);
        // Advancing the main looper four seconds lets the undo window pass. After that, only the
        // other share is left in the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, db.getAllShares().size());
        assertEquals("sent.jpg", db.getAllShares().get(0).getShareName());

        // OutboxFragment uses the same list id, so list() finds its list.
        activity.getFragmentManager().beginTransaction().replace(R.id.container, new OutboxFragment()).commit();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("sent.jpg", name(list(), 0));
        // deleteAllShares returns true while rows remain and false once the table is empty.
        assertTrue(db.deleteAllShares());
        assertFalse(db.deleteAllShares());
    }
}
