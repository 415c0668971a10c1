/*
 * Lists the video files saved in a folder named after the app on external storage, pairs each with
 * a thumbnail image of the same base name, and shows a native banner ad. onCreate scans the folder
 * once and splits its entries into images and videos. It builds a display title for each video,
 * then rebuilds the image list to line up with the video list before handing all three lists to
 * VideoListAdapter. removeItem edits the same three lists together and refreshes the adapter, and
 * the options menu passes most items to AppActionsHelper.
 */
package com.garnonex.valentinedayvideostatus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.garnonex.valentinedayvideostatus.adapter.VideoListAdapter;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryActivity extends AppCompatActivity {

    ListView listView;
    File videoDirectory;
    VideoListAdapter adapter;
    NativeBannerAd nativeBannerAd;
    AppActionsHelper helper;
    /**
     * fileNames, titles and imageNames stay index-aligned; a video without a thumbnail has null.
     */
    List<String> fileNames = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    List<String> imageNames = new ArrayList<>();

    /**
     * Capitalizes each space-separated word and puts a space after every one: "my LOVE song" gives
     * "My Love Song ". An empty token from doubled spaces adds only a space, so "a  b" gives "A  B
     * ".
     */
    static String capitalizeWords(String str){
        String words[]=str.split(" ");
        String capitalizeWord="";
        for(String w:words){
            if(w!=null && w.trim().length()>0)
                capitalizeWord+=capitalizeWord(w);
            else
                capitalizeWord+=w+" ";
        }
        return capitalizeWord;
    }

    /**
     * For a word with no surrounding whitespace, upper-cases the first character, lower-cases the
     * rest and appends one space, so "LOVE" gives "Love ".
     */
    static String capitalizeWord(String str){
        String s=str.trim();

        String append="";
        if(s.length()!=str.length()){
            append=str.substring(0,str.charAt(s.indexOf(0)));
        }
        String words= s.substring(0,1).toUpperCase()+ append + s.substring(1).toLowerCase()+" ";
        return words;
    }

    /**
     * Removes the entry at position from all three lists so they stay aligned, then redraws the
     * list. A position out of range throws on the first removal, before any list has changed.
     */
    public void removeItem(int position) {
        fileNames.remove(position);
        titles.remove(position);
        imageNames.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        helper = new AppActionsHelper(this);
        getSupportActionBar().setTitle(getString(R.string.library_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try{
            // Ad setup is wrapped so that any exception from it is ignored and the video list
            // below is still built.
            nativeBannerAd = new NativeBannerAd(this, getString(R.string.library_native_banner));
            NativeAdListener listener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {}

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.d("devlog", "Ad Error"+adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An invalidated ad is skipped; otherwise its HEIGHT_120 banner view is added
                    // to the container in the layout.
                    if(ad.isAdInvalidated()){
                        return;
                    }
                    View adView = NativeBannerAdView.render(getApplicationContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                    LinearLayout nativeAdContainer = findViewById(R.id.library_native_banner);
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

        listView =  findViewById(R.id.lib_list);
        // The folder is the external storage root plus the app name and is created if missing. If
        // it still cannot be listed, listFiles returns null, all three lists stay empty and the
        // empty view shows.
        String path = Environment.getExternalStorageDirectory() + File.separator  + getString(R.string.app_name);
        videoDirectory = new File(path);
        if(!videoDirectory.exists()){
            videoDirectory.mkdir();
        }
        File[] files = videoDirectory.listFiles();

        if(files != null){
            // Sorted by name, so the videos and their titles are listed in order.
            Arrays.sort(files);
            for(File file:files){
                String filePath=file.getName();
                // Underscores and hyphens become spaces and a final extension of 3 or 4 characters
                // is cut, so "my_love-song.mp4" becomes "my love song" and then "My Love Song ".
                String title = filePath.replaceAll("_", " ").replaceAll("-", " ").replaceAll("\\.[^.\\s]{3,4}$", "");
                // Extensions are compared case-insensitively, and any entry that is not a .jpeg,
                // .jpg or .png file, including a subfolder, counts as a video.
                if((filePath.toLowerCase().endsWith(".jpeg")) || (filePath.toLowerCase().endsWith(".jpg")) || (filePath.toLowerCase().endsWith(".png"))){
                    imageNames.add(filePath);
                }else{
                    fileNames.add(filePath);
                    titles.add(capitalizeWords(title));
                }
            }
            // Each video takes the image of its own name, or null where it has none, so the
            // three lists stay index-aligned.
            Map<String, String> imagesByName = new HashMap<>();
            for(String image:imageNames){
                // Keys drop only the last extension; if two images share a base name, the one
                // later in sorted order wins, so a.png replaces a.jpg.
                imagesByName.put(image.replaceAll("\\.[^.]*$", ""), image);
            }
            imageNames.clear();
            for(String video:fileNames){
                // Matching is on the base name, so "song.mp4" takes "song.jpg".
                imageNames.add(imagesByName.get(video.replaceAll("\\.[^.]*$", "")));
            }
        }
        adapter = new VideoListAdapter(this, titles, fileNames, imageNames, false);
        listView.setAdapter(adapter);
        // The no-video text is shown while the adapter has no rows, as when the folder holds no
        // videos.
        listView.setEmptyView(findViewById(R.id.txt_no_video));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Library and privacy entries are hidden on this screen; the other shared menu items stay.
        menu.findItem(R.id.library).setVisible(false);
        menu.findItem(R.id.privacy).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.library:
                startActivity(new Intent(this, LibraryActivity.class));
                return true;

            case R.id.rate_app:
                helper.rateApp();
                return true;

            case R.id.more_app:
                helper.openDeveloperPage();
                return true;

            case R.id.share_app:
                helper.shareApp();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
