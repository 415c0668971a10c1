/*
 * Binds three parallel lists of video names, titles and thumbnail names to list rows, in one of
 * two modes chosen by the fromLive flag. In live mode, thumbnails load through the
 * HttpProxyCacheServer from paths built on a storage path read from shared preferences. Otherwise,
 * thumbnails and videos are files in a folder named after the app on external storage. Taps on a
 * row start PlayVideoActivity, or a VideoDownloadTask that either downloads with a notification or
 * prepares the video for sharing. In local mode, delete removes the files and asks a
 * LibraryActivity host to drop the row.
 */
package com.garnonex.valentinedayvideostatus.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;
import com.garnonex.valentinedayvideostatus.LibraryActivity;
import com.garnonex.valentinedayvideostatus.MainActivity;
import com.garnonex.valentinedayvideostatus.PlayVideoActivity;
import com.garnonex.valentinedayvideostatus.R;
import com.garnonex.valentinedayvideostatus.task.VideoDownloadTask;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;
import com.garnonex.valentinedayvideostatus.util.AppConstants;
import com.garnonex.valentinedayvideostatus.util.VideoCacheApp;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

        private Context context;
        /**
         * Parallel lists indexed by the same position; getCount uses names, so titles and thumbs
         * must be at least as long or getView throws IndexOutOfBoundsException.
         */
        private List<String> names, titles, thumbs;
        private Boolean fromLive;
        /**
         * Static, so every adapter instance shares the inflater set by the most recent
         * constructor.
         */
        private static LayoutInflater inflater = null;
        private SharedPreferences sharedPrefs;
        AppActionsHelper appHelper;
        String storagePath;

        public VideoListAdapter(Context baseContext, List<String> videoTitles, List<String> videoNames, List<String> videoThumbs, Boolean isForLive) {
            this.titles = videoTitles;
            this.names = videoNames;
            this.thumbs = videoThumbs;
            this.fromLive = isForLive;
            this.context = baseContext;
            appHelper = new AppActionsHelper(this.context);

            // Preferences file named by the package name; getView reads the storage path key from
            // it.
            sharedPrefs = this.context.getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int i) {
            return names.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Re-read on every bind so rows use the current stored value; it is null when the key
            // was never saved, and that null then reaches buildPath and the download button.
            storagePath = sharedPrefs.getString(AppConstants.contentUrlKey, null);
            final ViewHolder holder;
            // A recycled row takes its ViewHolder from the tag and skips the findViewById lookups.
            if(view == null){
                view = inflater.inflate(R.layout.video_list, null);
                holder = new ViewHolder();
                holder.title = view.findViewById(R.id.video_title);
                holder.thumb = view.findViewById(R.id.video_thumb);
                holder.downloadButton = view.findViewById(R.id.l_download);
                holder.shareButton = view.findViewById(R.id.l_share);
                holder.loader = view.findViewById(R.id.video_loader);
                holder.deleteButton = view.findViewById(R.id.l_delete);
                view.setTag(holder);
            }
            else{
                holder = (ViewHolder) view.getTag();
            }

            final String video = names.get(position);
            final String title = titles.get(position);
            final String thumb = thumbs.get(position);

            holder.title.setText(title);
            Glide.with(context).load(R.drawable.loading).into(holder.loader);

            // Button visibility is only set when the layout has a thumbnail view.
            if(holder.thumb != null){

                if(fromLive){
                    String path = AppConstants.buildPath(storagePath, video);
                    String thumbPath = AppConstants.buildPath(storagePath, thumb);

                    // The proxy URL lets Glide read the thumbnail through the shared cache server
                    // rather than straight from the remote path.
                    HttpProxyCacheServer proxy = VideoCacheApp.getCache(this.context);
                    proxy.getProxyUrl(path);
                    String thumbUrl = proxy.getProxyUrl(thumbPath);


                    Glide.with(context).load(thumbUrl).into(holder.thumb);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
                else{
                    // Local thumbnails are read from the app-named folder on external storage, the
                    // same folder VideoDownloadTask writes into when it runs without a dialog.
                    String path = Environment.getExternalStorageDirectory() + File.separator + this.context.getString(R.string.app_name);
                    String thumbPath = path + "/" + thumb;

                    Glide.with(context).load(thumbPath).into(holder.thumb);

                    holder.downloadButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
            }
            // The listener captures this bind's position and strings; it is replaced on every
            // bind, so a recycled row never opens an earlier item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(VideoListAdapter.this.context, PlayVideoActivity.class);
                    i.putExtra("video_name", video);
                    i.putExtra("video_thumb_name", thumb);
                    i.putExtra("video_title", title);
                    i.putExtra("isFromLive", fromLive);
                    i.putExtra("video_id", position);
                    VideoListAdapter.this.context.startActivity(i);
                    // The interstitial is shown only when the adapter lives in MainActivity, after
                    // the player activity has been started.
                    if(VideoListAdapter.this.context instanceof MainActivity){
                        ((MainActivity)VideoListAdapter.this.context).showInterstitial();
                    }
                }
            });
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flags (true, false) make the task post a progress notification and save
                    // into the app folder; in local mode it skips the network copy and just
                    // reports completion.
                    appHelper.saveThumbnail(storagePath, thumb);
                    new VideoDownloadTask(VideoListAdapter.this.context, video, title, fromLive, true, false, "").execute("");
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flags (false, true) show a progress dialog instead. A live video is
                    // first fetched into the temp file, while a local one is used in place, and
                    // then the file is shared. The empty package means a general share rather than
                    // WhatsApp.
                    new VideoDownloadTask(VideoListAdapter.this.context, video, title, fromLive, false, true, "").execute("");
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = Environment.getExternalStorageDirectory()+ File.separator + VideoListAdapter.this.context.getString(R.string.app_name)+"/"+video;
                    // The thumbnail is looked up at the same path it is shown from above.
                    String thumbPath = Environment.getExternalStorageDirectory()+ File.separator + VideoListAdapter.this.context.getString(R.string.app_name)+"/" + thumb;
                    File file = new File(path);
                    File thumbFile = new File(thumbPath);
                    // The thumbnail and row are removed only when the video file itself was
                    // deleted, and only a LibraryActivity host is told to drop the row at the
                    // captured position.
                    if(file.delete()){
                        thumbFile.delete();
                        if(VideoListAdapter.this.context instanceof LibraryActivity){
                            ((LibraryActivity)VideoListAdapter.this.context).removeItem(position);
                        }
                    }
                }
            });
            return view;
        }

        /**
         * Holds a row's child views; it is stored as the view tag when the row is first inflated.
         */
        public class ViewHolder{
            TextView title;
            ImageView thumb, downloadButton, shareButton, loader, deleteButton;
        }

    }
