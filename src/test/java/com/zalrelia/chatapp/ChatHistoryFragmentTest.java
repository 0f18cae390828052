/*
 * Checks the chat history tab reached through MainChatActivity's chat button. Two messages from
 * two addresses give one row per peer. The connected peer's name gets an ":online" suffix drawn as
 * an image, and emoticon codes in the last message become images. In delete mode, checking the
 * connected peer's row and choosing delete removes that conversation from the list and from the
 * database, and tick mode ends. The test reads the fragment's chList and tickPlusDrawable directly
 * and reaches the private action mode by reflection.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryFragmentTest {
    /**
     * A second peer address, different from SdkHost.MAC. Its conversation must survive the delete.
     */
    private static final String OTHER = "02:00:00:00:00:0c";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Builds a fresh row for each call, so each check sees the adapter's current binding rather
     * than a reused view.
     */
    private static TextView rowText(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void lastMessagePerPeerOnlineMarkAndDeleteMode() {
        AppHost.connectedSdk(RuntimeEnvironment.getApplication());
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.saveMessage(new Msg(false, "hello :)", SdkHost.MAC, AppHost.PEER));
        db.saveMessage(new Msg(true, "bye", OTHER, "Other"));
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        activity.findViewById(R.id.ibtnChat).performClick();
        SdkHost.idle();
        ChatHistoryFragment fragment = (ChatHistoryFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        ListView list = (ListView) activity.findViewById(R.id.lvChatHistoryList);

        // Two rows, because the two saved messages carry different addresses.
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not assumed. The position of the SdkHost.MAC row is read from chList, and
        // the other row is 1 - peerRow.
        int peerRow = fragment.chList.get(0).getDeviceAddress().equals(SdkHost.MAC) ? 0 : 1;
        Spanned name = (Spanned) rowText(list, peerRow, R.id.tvName).getText();
        // Only the connected peer gets " :online". That code is turned into exactly one ImageSpan.
        assertEquals(AppHost.PEER + " :online", name.toString());
        assertEquals(1, name.getSpans(0, name.length(), ImageSpan.class).length);
        assertEquals("Other", rowText(list, 1 - peerRow, R.id.tvName).getText().toString());
        // The range 0..8 covers all of "hello :)". Its ":)" must be the single image there.
        assertEquals(1, ((Spanned) rowText(list, peerRow, R.id.tvMessage).getText())
                .getSpans(0, 8, ImageSpan.class).length);

        // This header view switches the fragment into tick (delete) mode.
        View deleteButton = activity.findViewById(R.id.view);
        deleteButton.performClick();
        SdkHost.idle();
        assertTrue(fragment.tickPlusDrawable.ismTickMode());
        View row = list.getAdapter().getView(peerRow, null, list);
        ((CheckBox) row.findViewById(R.id.cbCheckBox)).setChecked(true);
        // The checked row's view, recycled for the other row, shows that one unchecked.
        assertFalse(((CheckBox) list.getAdapter().getView(1 - peerRow, row, list).findViewById(R.id.cbCheckBox)).isChecked());
        // mActionMode is private, so reflection fetches the mode that the delete click opened. Its
        // menu holds item_delete.
        ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
        // The callback is invoked directly with that menu item, instead of a tap on the action
        // bar.
        fragment.new ActionBarCallBack().onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_delete));
        SdkHost.idle();

        // After the delete, tick mode is switched off again.
        assertFalse(fragment.tickPlusDrawable.ismTickMode());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Other", rowText(list, 0, R.id.tvName).getText().toString());
        assertTrue(db.getMessages(SdkHost.MAC).isEmpty());
        // deleteAllMessages returns true while rows remain to delete and false once the table is
        // empty, as the second call shows.
        assertTrue(db.deleteAllMessages());
        assertFalse(db.deleteAllMessages());
    }
}
