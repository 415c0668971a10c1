/*
 * Main screen that shows a downloaded list of videos, cached for a day, together with native
 * banner and interstitial ads. onCreate sets up the ads, the preferences and the shared Volley
 * queue, and asks for storage permission. It then either gets the content URL through
 * fetchSettings or reads the stored one, and calls loadVideos. loadVideos fills three parallel
 * lists either from a same-day cache in SharedPreferences or from the network. VideoListAdapter
 * shows those lists, while menu items and notification intents go to AppActionsHelper.
 */
package com.garnonex.valentinedayvideostatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.garnonex.valentinedayvideostatus.adapter.VideoListAdapter;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;
import com.garnonex.valentinedayvideostatus.util.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    ListView videoListView;
    /**
     * One editor is kept for all writes; each group of puts is saved by commit, which writes
     * synchronously.
     */
    SharedPreferences  preferences;
    SharedPreferences.Editor  preferencesEditor;
    RequestQueue requestQueue;
    /**
     * videoNames, videoTitles and videoThumbs are filled together from each JSON item, so index i
     * in one list matches index i in the others.
     */
    List<String> videoNames = new ArrayList<>();
    List<String> videoTitles = new ArrayList<>();
    List<String> videoThumbs = new ArrayList<>();
    VideoListAdapter videoAdapter;
    AppActionsHelper appHelper;
    /**
     * Content URL from fetchSettings or from preferences; the network path of loadVideos builds
     * its request from it.
     */
    private String settingValue;
    ProgressBar progressBar;
    NativeBannerAd nativeBannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Requests the settings from AppConstants.contentUrlApi, reads data.ExtraSetting.s_value as
     * the content URL, stores it with today's date text and a done flag, then calls loadVideos. If
     * the request fails or the JSON lacks one of those keys, the spinner is hidden and loadVideos
     * is not called, so the list stays empty.
     */
    private void fetchSettings(){
        final Date currentDate = Calendar.getInstance().getTime();
        final String formattedDate = new SimpleDateFormat("dd-MMM-yyyy").format(currentDate);
        JsonObjectRequest getExtraSetting = new JsonObjectRequest(Request.Method.GET, AppConstants.contentUrlApi, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    JSONObject data = response.getJSONObject("data");
                    JSONObject extraSetting = data.getJSONObject("ExtraSetting");
                    settingValue = extraSetting.getString("s_value");
                    preferencesEditor.putString(AppConstants.contentUrlKey, settingValue);
                    preferencesEditor.putString(AppConstants.savedUrlDateKey, formattedDate);
                    preferencesEditor.putBoolean(AppConstants.requestDoneKey, true);
                    preferencesEditor.commit();
                    // Runs only after settingValue is set, because the network path of loadVideos
                    // builds its URL from it.
                    loadVideos();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
        requestQueue.add(getExtraSetting);
    }

    /**
     * Fills the three lists from the cached JSON array when savedDateKey equals today's date text,
     * or else downloads the array from the content URL and caches it under today's date. The check
     * compares formatted day strings, so the cache lapses as soon as the day text changes.
     */
    private void loadVideos(){
        final Date currentDate = Calendar.getInstance().getTime();
        final String formattedDate = new SimpleDateFormat("dd-MMM-yyyy").format(currentDate);
        String savedDate = preferences.getString(AppConstants.savedDateKey, null);
        // The spinner is shown first, then hidden at once on the cache path or when the request
        // finishes either way.
        progressBar.setVisibility(View.VISIBLE);
        // The video list is cached for the day it was downloaded.
        if((savedDate!=null) && (savedDate.equals(formattedDate))){
            progressBar.setVisibility(View.GONE);
            String savedVideoList = preferences.getString(AppConstants.savedVideoListKey, null);
            try {
                // No notifyDataSetChanged here: when onCreate calls this directly, the adapter is
                // created after it returns, with the lists already filled.
                JSONArray videos = new JSONArray(savedVideoList);
                for(int i=0; i<videos.length(); i++){
                    JSONObject videoObj = videos.getJSONObject(i);
                    // An item missing name, title or thumb throws here, which ends the loop with
                    // the earlier items kept.
                    videoNames.add(videoObj.getString("name"));
                    videoTitles.add(videoObj.getString("title"));
                    videoThumbs.add(videoObj.getString("thumb"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            JsonObjectRequest getVideos = new JsonObjectRequest(Request.Method.GET, AppConstants.appendDirParam(settingValue), null, new Response.Listener<JSONObject>(){
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        JSONArray videos = response.getJSONArray("data");
                        // The raw array is cached before parsing, so the next call on the same day
                        // takes the cache path.
                        preferencesEditor.putString(AppConstants.savedVideoListKey, videos.toString());
                        preferencesEditor.putString(AppConstants.savedDateKey, formattedDate);
                        preferencesEditor.commit();
                        for(int i=0; i<videos.length(); i++){
                            JSONObject videoObj = videos.getJSONObject(i);
                            videoNames.add(videoObj.getString("name"));
                            videoTitles.add(videoObj.getString("title"));
                            videoThumbs.add(videoObj.getString("thumb"));
                        }
                        // Volley delivers this callback on the main thread after onCreate has
                        // returned, so videoAdapter already exists when it is notified.
                        videoAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            requestQueue.add(getVideos);
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 1 only while it is not granted and the
     * system does not suggest showing a rationale; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(){
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (! ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Shows the interstitial only once it has loaded, and ignores any exception from the ad SDK.
     * The listener set in onCreate loads the next ad after each dismissal.
     */
    public void showInterstitial(){
        try{
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        }catch(Exception ex){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appHelper = new AppActionsHelper(this);
        // Loaded here and again after each dismissal, so a later showInterstitial can find a fresh
        // ad.
        interstitialAd = new InterstitialAd(this, getString(R.string.main_interstitial));

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener(){

            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("devlog", "Interstitial Ad Error"+adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {}

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        };

        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();

        // Preferences live in a private file named by the package name that appHelper returns.
        preferences = this.getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The request queue comes from StartActivity's Volley singleton, given the application
        // context.
        requestQueue = StartActivity.VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

        try{
            // Any exception from banner setup is ignored so the rest of onCreate still runs.
            nativeBannerAd = new NativeBannerAd(this, getString(R.string.main_native_banner));
            NativeAdListener listener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {}

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.d("devlog", "Ad Error"+adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if(ad.isAdInvalidated()){
                        return;
                    }
                    View adView = NativeBannerAdView.render(getApplicationContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                    LinearLayout nativeAdContainer = findViewById(R.id.main_native_banner);
                    nativeAdContainer.addView(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {}

                @Override
                public void onLoggingImpression(Ad ad) {}
            };
            nativeBannerAd.setAdListener(listener);
            nativeBannerAd.loadAd();
        } catch(Exception ex){}

        // Must be found before fetchSettings or loadVideos runs, since loadVideos shows it at once
        // and both hide it in their callbacks.
        progressBar = findViewById(R.id.loader);
        requestStoragePermission();
        // When isSettingsFetchDue is true, the stored URL is refreshed from the server first. Otherwise
        // the stored URL, which may be null, is used directly.
        if(appHelper.isSettingsFetchDue()){
            fetchSettings();
        } else {
            settingValue = preferences.getString(AppConstants.contentUrlKey, null);
            loadVideos();
        }
        videoListView =  findViewById(R.id.video_list);
        videoAdapter = new VideoListAdapter(this, videoTitles, videoNames, videoThumbs, true);
        videoListView.setAdapter(videoAdapter);
        // The no-video text shows while the lists are empty, for example while the first download
        // is still pending.
        videoListView.setEmptyView(findViewById(R.id.txt_no_video));

        //========================CHECKING FOR NOTIFICATION INTENT DATA =========================//
        appHelper.subscribeAndListen(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent; the helper is called only when its
        // notification_message extra is present and not empty.
        setIntent(intent);
        if((getIntent()!=null) && (getIntent().getStringExtra("notification_message")!=null) && (!getIntent().getStringExtra("notification_message").equals(""))) {
            appHelper.subscribeAndListen(getIntent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Opens the library screen, then tries to show the interstitial.
            case R.id.library:
                startActivity(new Intent(this, LibraryActivity.class));
                showInterstitial();
                return true;

            case R.id.rate_app:
                appHelper.rateApp();
                return true;

            case R.id.privacy:
                appHelper.openPrivacyPolicy();
                return true;

            case R.id.more_app:
                appHelper.openDeveloperPage();
                return true;

            case R.id.share_app:
                appHelper.shareApp();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 1 is the request code used by requestStoragePermission.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }

    }
}
