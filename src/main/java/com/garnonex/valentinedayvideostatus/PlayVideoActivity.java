/*
 * Plays one video and offers share, WhatsApp share and download actions for it. onCreate reads the
 * intent extras and the stored content link. For a local video it builds a path in the app-named
 * folder on external storage. For a live video it builds a remote URL, registers for cache
 * progress on it, and gives the player the proxy URL from the shared HttpProxyCacheServer.
 * onCacheAvailable records the cached file path once a source is fully cached, and hasStoredValue
 * reads that record so a cached live video can start without a network check. The listener
 * registered in onCreate is removed in onDestroy.
 */
package com.garnonex.valentinedayvideostatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.afollestad.easyvideoplayer.EasyVideoPlayerCallback;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.garnonex.valentinedayvideostatus.task.VideoDownloadTask;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;
import com.garnonex.valentinedayvideostatus.util.AppConstants;
import com.garnonex.valentinedayvideostatus.util.VideoCacheApp;

import java.io.File;

/**
 * Plays one video, either from the app's folder on external storage or, when "isFromLive" is set,
 * from a URL built from the stored content link. Completed downloads are remembered in
 * preferences, keyed by the key passed to onCacheAvailable.
 */
public class PlayVideoActivity extends AppCompatActivity implements EasyVideoPlayerCallback, CacheListener {
    EasyVideoPlayer player;
    /**
     * sourceUri is the exact string handed to the player: a proxy URL for live videos or a file
     * path for local ones; liveUrl is set only on the live path.
     */
    String videoName, thumbName, videoTitle, storedLink, sourceUri,liveUrl;
    /**
     * Filled from an extra that defaults to false, so it is non-null after onCreate and unboxes
     * safely in the conditions below.
     */
    Boolean isFromLive;
    AppActionsHelper appHelper;
    HttpProxyCacheServer videoProxy;
    /**
     * Preferences file named after the package, the same file StartActivity and
     * PrivacyPolicyActivity open; here it maps cache keys to cached file paths.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        appHelper = new AppActionsHelper(this);
        videoProxy = VideoCacheApp.getCache(this);
        prefs = getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Base link for live videos; it is null if nothing was ever stored, and it is passed to
        // buildPath and saveThumbnail as it is.
        storedLink = prefs.getString(AppConstants.contentUrlKey, null);

        videoName = getIntent().getStringExtra("video_name");
        thumbName = getIntent().getStringExtra("video_thumb_name");
        videoTitle = getIntent().getStringExtra("video_title");
        isFromLive = getIntent().getBooleanExtra("isFromLive", false);

        getSupportActionBar().setTitle(videoTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get video uri by given name
        String uri;
        if (isFromLive) {
            // The listener is registered for this exact URL before the proxy URL is requested, so
            // progress for this source reaches onCacheAvailable.
            liveUrl = AppConstants.buildPath(storedLink, videoName);
            videoProxy.registerCacheListener(this, liveUrl);
            uri = videoProxy.getProxyUrl(liveUrl);
        } else {
            // For a video named a.mp4 this yields the external storage root, then the app name
            // folder, then a.mp4; no scheme is added.
            String videoPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);
            File videoFolder = new File(videoPath);
            uri = Uri.parse(videoFolder.getAbsolutePath() + "/" + videoName).toString();
        }
        sourceUri = uri;

        player = (EasyVideoPlayer) findViewById(R.id.player);

        // check for network access
        if (isFromLive && !hasStoredValue(liveUrl) && !appHelper.isNetworkAvailable()) {
            // Only a live video that is neither recorded as fully cached nor reachable stops here;
            // the player then has no callback and no source.
            Toast.makeText(this, "Please connect to Internet", Toast.LENGTH_SHORT).show();
        } else {
            // set video player
            player.setCallback(this);
            // The plain path or proxy URL is parsed again so the player gets a Uri, and autoplay
            // starts it once prepared.
            player.setSource(Uri.parse(sourceUri));
            player.setAutoPlay(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache outlives this screen: it must no longer hold or call it.
        videoProxy.unregisterCacheListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_app:
                appHelper.shareApp();
                return true;
            case R.id.rate_app:
                appHelper.rateApp();
                return true;
            case R.id.more_app:
                appHelper.openDeveloperPage();
                return true;
            case R.id.share:
                // The two share entries differ only in the last argument, a package name that is
                // empty for the general share chooser; download swaps the two Boolean arguments.
                new VideoDownloadTask(this, videoName, videoTitle, isFromLive, Boolean.FALSE, Boolean.TRUE, "").execute("");
                return true;
            case R.id.whatsapp_share:
                new VideoDownloadTask(this, videoName, videoTitle, isFromLive, Boolean.FALSE, Boolean.TRUE, "com.whatsapp").execute("");
                return true;
            case R.id.download:
                // The thumbnail is saved from the same stored link before the video download task
                // starts.
                appHelper.saveThumbnail(storedLink, thumbName);
                new VideoDownloadTask(this, videoName, videoTitle, isFromLive, Boolean.TRUE, Boolean.FALSE, "").execute("");
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.video_main, menu);
        // Hide the download item for local videos
        if (!isFromLive) {
            // onCreate has already set isFromLive when the menu is built, so local videos never
            // show the download item.
            menu.findItem(R.id.download).setVisible(false);
        }
        return true;
    }

    private boolean hasStoredValue(String key) {
        // Reading from SharedPreferences
        String value = prefs.getString(key, "");
        // Any non-empty string counts; a missing key returns the empty default and so yields
        // false.
        return (!value.equals("") && !value.equals(null));
    }

    /**
     * These player callbacks are required by EasyVideoPlayerCallback and take no action.
     */
    @Override
    public void onBuffering(int progress) {

    }

    @Override
    public void onCacheAvailable(File source, String key, int progress) {
        // The proxy reports progress many times; only the 100 report writes anything.
        if (progress == 100) {
            // %100 indirildi
            // get from cache key
            String cachedPath = prefs.getString(key, "");
            // Only the first complete report for a key is saved; later reports leave the stored
            // path as it is.
            if (cachedPath.equals("") || cachedPath.equals(null)) {
                // save cache key permanently
                prefsEditor.putString(key, source.getAbsolutePath());
                // commit writes synchronously, so the record exists before the next hasStoredValue
                // check for this URL.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {

    }
}
