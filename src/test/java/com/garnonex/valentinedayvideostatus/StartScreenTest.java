/*
 * Runs StartActivity under Robolectric against the AppDriver catalog server with the privacy
 * policy accepted. The screen fills its grid with the server's catalog apps and caches the list
 * for the day under dateKey and appDataKey, so a same-day launch needs no server. On a fetch it
 * also reads app_info.json and may prompt the user to install an alternative app or to update.
 * setAppInfo rewrites that file in the served data folder before a launch.
 */
package com.garnonex.valentinedayvideostatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void accepted() {
        AppDriver.acceptPolicy();
    }

    private StartActivity startWithApps() throws Exception {
        StartActivity start = AppDriver.launch(StartActivity.class, new Intent());
        GridView grid = start.findViewById(R.id.app_list);
        // The grid loads in the background; the wait fails the test unless both catalog apps
        // arrive.
        assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 2));
        return start;
    }

    @Test
    public void gridShowsCatalogAppsCachedForTheDay() throws Exception {
        StartActivity start = startWithApps();
        // The saved day uses the default locale's date format, not the pattern MainActivity
        // stores.
        assertEquals(DateFormat.getDateInstance().format(new Date()), AppDriver.prefs().getString(StartActivity.dateKey, null));
        assertEquals(2, new JSONArray(AppDriver.prefs().getString(StartActivity.appDataKey, null)).length());
        // Version code 1 and no alternative package: no prompt.
        assertNull(ShadowDialog.getLatestDialog());
        LinearLayout banner = start.findViewById(R.id.start_native_banner);
        assertEquals(1, banner.getChildCount());

        GridView grid = start.findViewById(R.id.app_list);
        // Position 1 opens the store page of the second catalog app, here
        // com.example.heartstickers.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.example.heartstickers", shadowOf(start).getNextStartedActivity().getDataString());
        start.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + start.getPackageName(), shadowOf(start).getNextStartedActivity().getDataString());
        start.findViewById(R.id.start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // The same day, the grid comes from the cache without the server.
        app.server.stop();
        StartActivity again = AppDriver.launch(StartActivity.class, new Intent());
        assertEquals(2, ((GridView) again.findViewById(R.id.app_list)).getAdapter().getCount());
    }

    @Test
    public void freshFetchPromptsToInstallTheAlternativeElseToUpdate() throws Exception {
        // With an alternative package set, the prompt shows its alternative_message, and the
        // positive button opens that package's store page.
        setAppInfo("com.example.newstatus", "5");
        StartActivity start = startWithApps();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try the new app", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run before the started intent is read.
        AppDriver.idle();
        assertEquals("market://details?id=com.example.newstatus", shadowOf(start).getNextStartedActivity().getDataString());

        // An empty alternative counts as none, so version 3 brings the update prompt, which opens
        // this app's own store page.
        setAppInfo("", "3");
        // Removing the saved day makes the next launch fetch again, as it would on a new day.
        AppDriver.prefs().edit().remove(StartActivity.dateKey).commit();
        start = startWithApps();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of Video Status is available.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("market://details?id=" + start.getPackageName(), shadowOf(start).getNextStartedActivity().getDataString());

        // A JSON null alternative is no package to install.
        setAppInfo(null, "3");
        AppDriver.prefs().edit().remove(StartActivity.dateKey).commit();
        startWithApps();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one, so a stale update prompt from the previous launch
        // cannot pass the check.
        assertNotSame(prompt, update);
        assertEquals("A new version of Video Status is available.", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }

    private void setAppInfo(String alternativePackage, String versionCode) throws Exception {
        Path info = app.data.resolve("app_info.json");
        // Each pattern replaces the first quoted value of its key, and null is written as a bare
        // JSON null. The arguments become replaceFirst replacements, so a dollar sign or backslash
        // in them would be read as a group reference or an escape.
        String json = new String(Files.readAllBytes(info), StandardCharsets.UTF_8)
                .replaceFirst("\"current_version_code\"\\s*:\\s*\"[^\"]*\"", "\"current_version_code\":\"" + versionCode + "\"")
                .replaceFirst("\"alternative_package\"\\s*:\\s*\"[^\"]*\"", "\"alternative_package\":" + (alternativePackage == null ? "null" : "\"" + alternativePackage + "\""))
                .replaceFirst("\"alternative_message\"\\s*:\\s*\"[^\"]*\"", "\"alternative_message\":\"Try the new app\"");
        Files.write(info, json.getBytes(StandardCharsets.UTF_8));
    }
}
