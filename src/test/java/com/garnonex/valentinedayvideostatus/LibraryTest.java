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
        File video = new File(folder, "rose_day.mp4");
        File thumb = new File(folder, "rose_day.png");
        Files.copy(app.data.resolve("content/rose_day.mp4"), video.toPath());
        Files.copy(app.data.resolve("content/rose_day.png"), thumb.toPath());

        LibraryActivity library = AppDriver.launch(LibraryActivity.class, new Intent());
        assertEquals(1, ((LinearLayout) library.findViewById(R.id.library_native_banner)).getChildCount());
        ListView list = library.findViewById(R.id.lib_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rose Day ", ((android.widget.TextView) row.findViewById(R.id.video_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.l_download).getVisibility());

        // Share hands the saved file itself to the chooser.
        row.findViewById(R.id.l_share).performClick();
        assertTrue(AppDriver.waitFor(() -> shadowOf(library).peekNextStartedActivity() != null));
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("/Video Status/rose_day.mp4"));

        row.findViewById(R.id.l_delete).performClick();
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, library.findViewById(R.id.txt_no_video).getVisibility());
    }
}
