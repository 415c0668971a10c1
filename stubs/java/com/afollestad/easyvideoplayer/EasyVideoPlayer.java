// Stand-in for the EasyVideoPlayer widget (com.afollestad.easyvideoplayer), which no package
// registry serves. A FrameLayout around a plain android.widget.VideoView that passes the video
// view's events on to the callback; it has no controls of its own.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Passes the VideoView's prepared, completion and error events on to the callback, and with
 * autoplay set starts the video once it is prepared and reports onStarted. Unlike the library, it
 * never reports buffering progress or presses of retry and submit.
 */
public class EasyVideoPlayer extends FrameLayout {
    private VideoView videoView;
    private EasyVideoPlayerCallback callback;
    private boolean autoPlay;

    public EasyVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        videoView = new VideoView(context);
        addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (callback != null) {
                    callback.onPrepared(EasyVideoPlayer.this);
                }
                if (autoPlay) {
                    videoView.start();
                    if (callback != null) {
                        callback.onStarted(EasyVideoPlayer.this);
                    }
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) {
                    callback.onCompletion(EasyVideoPlayer.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (callback != null) {
                    callback.onError(EasyVideoPlayer.this,
                            new Exception("Video playback error (what " + what + ", extra " + extra + ")"));
                }
                return true;
            }
        });
    }

    public void setCallback(EasyVideoPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the video to the video view and reports onPreparing.
     */
    public void setSource(Uri source) {
        videoView.setVideoURI(source);
        if (callback != null) {
            callback.onPreparing(this);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void pause() {
        videoView.pause();
        if (callback != null) {
            callback.onPaused(this);
        }
    }
}
