/*
 * Fills the app folder with two videos and one thumbnail, then checks that the library lists only
 * the videos, pairs each with its own thumbnail, shares the saved file and deletes a video with
 * its thumbnail. Files come from this test's own copy of the catalog data.
 */
package com.garnonex.valentinedayvideostatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void listsSharesAndDeletesSavedVideos() throws Exception {
        File folder = AppDriver.appFolder();
        folder.mkdirs();
        // The first video has no thumbnail, as after a download from the notification's player.
        for (String name : new String[]{"happy_valentines_day.mp4", "rose_day.mp4", "rose_day.png"}) {
            Files.copy(app.data.resolve("content/" + name), new File(folder, name).toPath());
        }
        File video = new File(folder, "rose_day.mp4");
        File thumb = new File(folder, "rose_day.png");

        LibraryActivity library = AppDriver.launch(LibraryActivity.class, new Intent());
        assertEquals(1, ((LinearLayout) library.findViewById(R.id.library_native_banner)).getChildCount());
        ListView list = library.findViewById(R.id.lib_list);
        // Two rows from three files: the png is not listed as a video.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Rose Day ", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
        // Saved videos need no download button.
        assertEquals(View.GONE, row.findViewById(R.id.l_download).getVisibility());
        // Each video is paired with its own thumbnail.
        row.performClick();
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals("rose_day.mp4", play.getStringExtra("video_name"));
        assertEquals("rose_day.png", play.getStringExtra("video_thumb_name"));

        // Share hands the saved file itself to the chooser.
        row.findViewById(R.id.l_share).performClick();
        // The chooser may start only after queued work runs, so the main looper is polled for up
        // to ten seconds.
        assertTrue(AppDriver.waitFor(() -> shadowOf(library).peekNextStartedActivity() != null));
        // createChooser wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // AppDriver cleared FileProvider's cached roots, so the URI maps to this test's own
        // storage folder.
        assertTrue(stream.getPath().endsWith("/Video Status/rose_day.mp4"));

        row.findViewById(R.id.l_delete).performClick();
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        // The remaining row is the video without a thumbnail, and its item is the bare file name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("happy_valentines_day.mp4", list.getAdapter().getItem(0));
    }
}
