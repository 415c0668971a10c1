/*
 * Runs MainActivity, the video list screen, under Robolectric against the content server of the
 * AppDriver rule, with the privacy policy already accepted. Most tests wait until the list holds
 * the server's two videos before acting. They check how the content address is fetched and stored
 * for the day, which intent each options-menu item starts, and what a row's tap, download and
 * share buttons do, down to files, toasts and notifications.
 */
package com.garnonex.valentinedayvideostatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garnonex.valentinedayvideostatus.util.AppConstants;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void accepted() {
        AppDriver.acceptPolicy();
    }

    /** The main screen, up, with the storage permission request it starts in onCreate taken out of the way. */
    private static MainActivity mainScreen() {
        MainActivity main = AppDriver.launch(MainActivity.class, new Intent());
        // getNextStartedActivity removes this request from the queue, so the next such call in a
        // test returns the activity started by the step under test, not the permission screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        return main;
    }

    private MainActivity mainWithVideos() throws Exception {
        MainActivity main = mainScreen();
        ListView list = main.findViewById(R.id.video_list);
        // The list fills in the background; waitFor polls until the adapter holds both videos, and
        // the test fails if that never happens.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 2));
        return main;
    }

    @Test
    public void listsVideosFromTheContentAddressFetchedWhenDue() throws Exception {
        MainActivity main = mainWithVideos();
        // The saved day must match this exact pattern (two-digit day, abbreviated month,
        // four-digit year) in the default locale.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        assertEquals(today, AppDriver.prefs().getString(AppConstants.savedUrlDateKey, null));
        assertEquals(app.server.baseUrl() + "/content", AppDriver.prefs().getString(AppConstants.contentUrlKey, null));
        ListView list = main.findViewById(R.id.video_list);
        assertEquals("rose_day.mp4", list.getAdapter().getItem(1));
        assertEquals(View.GONE, main.findViewById(R.id.txt_no_video).getVisibility());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.main_native_banner)).getChildCount());
    }

    @Test
    public void fetchedTodayTheStoredAddressIsUsedWithoutTheSettingsEndpoint() throws Exception {
        // Marks the request as done today with an address ending in a slash, so the assertion
        // below can tell whether the app fetched settings again and overwrote it.
        AppDriver.prefs().edit()
                .putBoolean(AppConstants.requestDoneKey, true)
                .putString(AppConstants.savedUrlDateKey, new SimpleDateFormat("dd-MMM-yyyy").format(new Date()))
                .putString(AppConstants.contentUrlKey, app.server.baseUrl() + "/content/")
                .commit();
        mainWithVideos();
        // A settings request would have stored the server's address, which has no trailing slash.
        assertEquals(app.server.baseUrl() + "/content/", AppDriver.prefs().getString(AppConstants.contentUrlKey, null));
    }

    @Test
    public void menuItemsStartWhatTheyShould() throws Exception {
        MainActivity main = mainScreen();
        MenuBuilder menu = new MenuBuilder(main);
        // onCreateOptionsMenu fills a MenuBuilder made here, so findItem returns the screen's real
        // items for the selections below.
        main.onCreateOptionsMenu(menu);

        // Lets pending work finish before the first selection; choosing Library must then both
        // start LibraryActivity and show the toast "Ad".
        AppDriver.idle();
        main.onOptionsItemSelected(menu.findItem(R.id.library));
        assertEquals(LibraryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());

        main.onOptionsItemSelected(menu.findItem(R.id.rate_app));
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        main.onOptionsItemSelected(menu.findItem(R.id.more_app));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://dev?id="));
        main.onOptionsItemSelected(menu.findItem(R.id.share_app));
        // Sharing goes through a chooser; the send intent with the store link is its EXTRA_INTENT
        // extra, not the started intent itself.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        main.onOptionsItemSelected(menu.findItem(R.id.privacy));
        // follow gives the activity the started intent leads to; opened from the menu, the privacy
        // page hides its controls view.
        PrivacyPolicyActivity privacy = (PrivacyPolicyActivity) AppDriver.follow(main);
        assertEquals(View.GONE, privacy.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void liveRowPlaysDownloadsAndShares() throws Exception {
        MainActivity main = mainWithVideos();
        ListView list = main.findViewById(R.id.video_list);
        View row = list.getAdapter().getView(1, null, list);

        row.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("rose_day.mp4", play.getStringExtra("video_name"));
        assertTrue(play.getBooleanExtra("isFromLive", false));

        // Download saves the video and a .png thumbnail of the same base name into the app folder.
        // The toast marks the video's end, and the thumbnail is awaited on its own rather than
        // assumed done with the toast.
        row.findViewById(R.id.l_download).performClick();
        File video = new File(AppDriver.appFolder(), "rose_day.mp4");
        File thumb = new File(AppDriver.appFolder(), "rose_day.png");
        long size = app.data.resolve("content/rose_day.mp4").toFile().length();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(AppDriver.waitFor(() -> "Download Complete".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(size, video.length());
        assertTrue(AppDriver.waitFor(() -> thumb.length() == app.data.resolve("content/rose_day.png").toFile().length()));
        // Both downloads here report under notification id 101, so the failing download below
        // replaces this one and each check reads it afresh.
        Notification done = shadowOf(notifications).getNotification(101);
        assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A video the server lacks: its own notification, then a failure and no file.
        Files.delete(app.data.resolve("content/happy_valentines_day.mp4"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.l_download).performClick();
        // While the failing download runs, notification 101 already opens the video just
        // requested, named in its content intent's extras.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent();
        assertEquals("happy_valentines_day.mp4", opens.getStringExtra("video_name"));
        assertTrue(AppDriver.waitFor(() -> (shadowOf(notifications).getNotification(101).flags & Notification.FLAG_ONGOING_EVENT) == 0));
        assertEquals("Download failed", shadowOf(notifications).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(new File(AppDriver.appFolder(), "happy_valentines_day.mp4").exists());

        // The share button starts its chooser only after a delay, hence the wait before reading
        // it.
        row.findViewById(R.id.l_share).performClick();
        assertTrue(AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(main.getPackageName() + ".fileprovider", stream.getAuthority());
        // The stream is a FileProvider URI for a file named by the tmp_filename string, not by the
        // video's own name.
        assertTrue(stream.getPath().endsWith("/" + main.getString(R.string.tmp_filename)));
    }
}
