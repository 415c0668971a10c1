/*
 * Runs PlayVideoActivity under Robolectric against the AppDriver content server, whose address a
 * @Before step stores where the player reads it. The first test follows one video from live
 * playback to the cached copy, whose path the app saves in preferences under the live URL. It then
 * covers WhatsApp sharing and offline playback from that copy. The second test checks that a
 * player destroyed before its caching ends records nothing.
 */
package com.garnonex.valentinedayvideostatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.VideoView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.garnonex.valentinedayvideostatus.util.AppConstants;
import com.garnonex.valentinedayvideostatus.util.VideoCacheApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void contentAddressStored() {
        // The player's live address is this value, a slash and the video name: base/content plus
        // rose_day.mp4 gives base/content/rose_day.mp4.
        AppDriver.prefs().edit().putString(AppConstants.contentUrlKey, app.server.baseUrl() + "/content").commit();
    }

    private static PlayVideoActivity play(String name) {
        Intent intent = new Intent().putExtra("video_name", name).putExtra("video_title", name).putExtra("isFromLive", true);
        return AppDriver.launch(PlayVideoActivity.class, intent);
    }

    private static String source(PlayVideoActivity activity) {
        EasyVideoPlayer player = activity.findViewById(R.id.player);
        // Reads the URI given to the VideoView that EasyVideoPlayer holds as its first child.
        return shadowOf((VideoView) player.getChildAt(0)).getVideoURIString();
    }

    @Test
    public void playsLiveThenFromTheRememberedCacheOffline() throws Exception {
        String live = app.server.baseUrl() + "/content/rose_day.mp4";
        PlayVideoActivity activity = play("rose_day.mp4");
        assertEquals(live, source(activity));
        // The preference keyed by the live URL stays empty until caching ends, then holds the
        // cached file's path.
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(live, "").isEmpty()));
        File cached = new File(AppDriver.prefs().getString(live, ""));
        assertEquals(app.data.resolve("content/rose_day.mp4").toFile().length(), cached.length());

        // WhatsApp share fetches the video and hands it to that app alone.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.whatsapp_share));
        assertTrue(AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // The package set on the intent limits it to WhatsApp instead of a chooser.
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());

        app.server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the server gone and no active network, the player must fall back to the cached file
        // as a file URI.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("file://" + cached.getAbsolutePath(), source(play("rose_day.mp4")));
        // A video never cached asks for the network instead.
        play("happy_valentines_day.mp4");
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedPlayerIsNoLongerToldOfItsCache() throws Exception {
        // A content server that answers only when the test lets it, after the player is closed.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String live = "http://127.0.0.1:" + held.getLocalPort() + "/rose_day.mp4";
            AppDriver.prefs().edit().putString(AppConstants.contentUrlKey, "http://127.0.0.1:" + held.getLocalPort()).commit();
            Intent intent = new Intent().putExtra("video_name", "rose_day.mp4").putExtra("isFromLive", true);
            // setup runs the activity up to resume, and destroy ends it at once, leaving its
            // request to the held socket pending.
            Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().destroy();
            AtomicBoolean cached = new AtomicBoolean();
            // The test registers its own listener on the same URL to learn when the cache
            // completes at 100 percent.
            VideoCacheApp.getCache(RuntimeEnvironment.getApplication()).registerCacheListener((file, url, percent) -> cached.set(percent == 100), live);
            try (Socket fetch = held.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream(), StandardCharsets.US_ASCII));
                // Reads header lines until the blank line that ends the request; the 4-byte body
                // then matches Content-Length, so the cache can complete.
                while (!request.readLine().isEmpty()) {
                    // the request's headers
                }
                fetch.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nmp4!".getBytes(StandardCharsets.US_ASCII));
            }
            assertTrue(AppDriver.waitFor(cached::get));
            // Caching finished after the destroy, so no path may be saved under the live URL.
            assertEquals("", AppDriver.prefs().getString(live, ""));
        }
    }
}
