/*
 * Walks the first launch: the launcher start hands off to the privacy page, whose cancel
 * confirmation can be dismissed without leaving, and whose accept records the choice and returns
 * to the start screen. The AppDriver rule serves a fresh copy of the catalog data for the test.
 */
package com.garnonex.valentinedayvideostatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void privacyPageOpensUntilAccepted() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity start = AppDriver.launch(StartActivity.class, launcher);
        // With no isFirstRun flag saved yet, the start screen finishes at once, and follow opens
        // the privacy page it started.
        assertTrue(start.isFinishing());
        Activity privacy = AppDriver.follow(start);
        assertTrue(privacy instanceof PrivacyPolicyActivity);
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.controls).getVisibility());

        // Cancel asks to confirm; No keeps the page.
        privacy.findViewById(R.id.cancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal queued on the main looper; without it the dialog would still be
        // showing.
        AppDriver.idle();
        assertFalse(confirm.isShowing());
        assertFalse(privacy.isFinishing());

        privacy.findViewById(R.id.accept).performClick();
        // Accept writes the same flag AppDriver.acceptPolicy sets to skip this page.
        assertFalse(AppDriver.prefs().getBoolean("isFirstRun", true));
        Activity home = AppDriver.follow(privacy);
        assertTrue(home instanceof StartActivity);
        // The flag is now set, so this second start stays open.
        assertFalse(home.isFinishing());
    }
}
