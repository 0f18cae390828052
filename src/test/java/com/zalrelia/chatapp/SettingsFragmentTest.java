/*
 * Checks the Settings card's name editor. The header button opens the editor when it is closed and
 * saves when it is open. Blank input keeps the old name and leaves the editor open, while Cancel
 * closes it without changes. A real name is stored in Preferences, passed to the SDK and shown as
 * the card title. Setup opens the Settings tab after this device's name is set, and reflection
 * reaches the card's private header button and title.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import it.gmariotti.cardslib.library.view.CardView;
import stubs.wifidirect.WifiDirectDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainChatActivity activity;
    private CardView card;

    @Before
    public void open() {
        SdkHost.start(new SdkHost.Events());
        activity = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        // This device's name is set before the tab opens, so the card is built with "Old name".
        WifiDirectDevice.setThisDevice("Old name", SdkHost.MAC);
        SdkHost.idle();
        activity.findViewById(R.id.llSettings).performClick();
        SdkHost.idle();
        card = (CardView) activity.findViewById(R.id.carddemo);
    }

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * otherButton is private to CardView, so reflection fetches it. Idling after the click lets
     * the card's change apply.
     */
    private void clickHeaderButton() {
        ReflectionHelpers.<android.view.View>getField(card, "otherButton").performClick();
        SdkHost.idle();
    }

    private String shownTitle() {
        return ReflectionHelpers.<android.widget.TextView>getField(card, "titleView").getText().toString();
    }

    @Test
    public void editSaveRenamesCancelAndBlankChangeNothing() {
        // Preferences gets the same name as the device, so the stored name and the shown name
        // start out equal.
        new Preferences(activity).setDeviceName("Old name");
        // The editor starts closed, which means the card has no inner view.
        assertNull(card.getInternalInnerView());

        clickHeaderButton();
        EditText name = (EditText) card.getInternalInnerView().findViewById(R.id.etDeviceName);
        assertEquals("Old name", name.getText().toString());
        // Whitespace-only input counts as blank, so saving keeps "Old name" and the editor stays
        // open.
        name.setText("   ");
        clickHeaderButton();
        assertEquals("Old name", new Preferences(activity).getDeviceName());
        assertNotNull(card.getInternalInnerView());

        card.getInternalInnerView().findViewById(R.id.btnCancelEdit).performClick();
        SdkHost.idle();
        assertNull(card.getInternalInnerView());
        assertEquals("Old name", shownTitle());

        clickHeaderButton();
        ((EditText) card.getInternalInnerView().findViewById(R.id.etDeviceName)).setText("New name");
        clickHeaderButton();
        assertEquals("New name", new Preferences(activity).getDeviceName());
        // A saved rename reaches the SDK's P2pCommands as well as Preferences.
        assertEquals("New name", HnSdk.getInstance().getP2pCommands().getThisDeviceName());
        assertNull(card.getInternalInnerView());
        assertEquals("New name", shownTitle());
    }
}
