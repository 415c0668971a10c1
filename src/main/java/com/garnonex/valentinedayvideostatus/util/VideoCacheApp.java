package com.garnonex.valentinedayvideostatus.util;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

/**
 * The app's Application class. It holds the one video cache that every screen shares.
 */
public class VideoCacheApp extends Application {
    private HttpProxyCacheServer proxy;

    /**
     * Created on first use in the app's cache folder; later calls return the same cache.
     */
    public static synchronized HttpProxyCacheServer getCache(Context context) {
        VideoCacheApp app = (VideoCacheApp) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(new File(app.getCacheDir(), "video-cache"));
        }
        return app.proxy;
    }
}
