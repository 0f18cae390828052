/*
 * Finds the manifest's only launcher activity through the package manager instead of naming a
 * class, then starts it. It checks that four tab buttons are visible, that the online devices icon
 * is the active one and that OnlineDevicesFragment fills the container. It then clicks refresh and
 * prints the visible text with the latest toast, without asserting on that output.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start: the manifest's launcher activity opens the Online devices tab and asks the SDK to
 * start. Also the README's start command, which prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherShowsFourTabsWithOnlineDevicesChosen() throws Exception {
        // setPackage limits the query to this app, so the one-launcher assertion concerns only its
        // own manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        // asSubclass throws ClassCastException if the manifest names a class that is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // The main looper is idled so that posted fragment work finishes before any view is
        // checked.
        shadowOf(activity.getMainLooper()).idle();

        for (int id : new int[] {R.id.ibtnChat, R.id.ibtnOnlineDevices, R.id.ibtnFiles, R.id.ibtnSettings}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.devices_active,
                shadowOf(activity.findViewById(R.id.ibtnOnlineDevices).getBackground()).getCreatedFromResId());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof OnlineDevicesFragment);
        // The key was refused, so there is nothing to refresh.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        StringBuilder screen = new StringBuilder();
        visibleText(activity.getWindow().getDecorView(), screen);
        // This is output only, and nothing here is asserted.
        System.out.println("Screen of " + launcher.getSimpleName() + ":" + screen
                + "\nToast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, so text inside a hidden container never appears. Each non-empty TextView adds its
     * text in brackets; the text "abc" adds " [abc]".
     */
    private static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are gathered too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
