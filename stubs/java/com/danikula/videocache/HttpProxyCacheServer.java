// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula.videocache), which no
// package registry serves. A small working replacement with no local proxy: a url is fetched
// whole into the cache folder, and once fully cached its address is the cached file's.
package com.danikula.videocache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Listeners of each url being fetched; a url is in the map exactly while its fetch runs.
    private final Map<String, List<CacheListener>> fetching = new HashMap<>();

    public HttpProxyCacheServer(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The cached file's address when the url is fully cached, otherwise the url itself.
     */
    public String getProxyUrl(String url) {
        if (url == null) {
            return null;
        }
        File file = cacheFile(url);
        return file.exists() ? Uri.fromFile(file).toString() : url;
    }

    /**
     * Tells the listener how much of the url is cached, on the main thread, ending with 100 and
     * the final file. Starts one background fetch per url; a url already cached reports 100 at
     * once. A failed fetch reports nothing more.
     */
    public void registerCacheListener(CacheListener listener, String url) {
        if (listener == null || url == null) {
            return;
        }
        File file = cacheFile(url);
        synchronized (fetching) {
            List<CacheListener> listeners = fetching.get(url);
            if (listeners != null) {
                listeners.add(listener);
                return;
            }
            if (!file.exists()) {
                listeners = new ArrayList<>();
                listeners.add(listener);
                fetching.put(url, listeners);
                startFetch(url, file);
                return;
            }
        }
        post(listener, file, url, 100);
    }

    /**
     * Tells the listener nothing more of any url.
     */
    public void unregisterCacheListener(CacheListener listener) {
        synchronized (fetching) {
            for (List<CacheListener> listeners : fetching.values()) {
                listeners.remove(listener);
            }
        }
    }

    private void startFetch(final String url, final File file) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, file);
            }
        }, "video-cache-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    private void fetch(String url, File file) {
        File temp = null;
        boolean done = false;
        try {
            cacheDir.mkdirs();
            temp = File.createTempFile(file.getName() + ".", ".download", cacheDir);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int lastReported = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        if (length > 0) {
                            // 100 is kept for the final file, so partial progress stops at 99.
                            int percent = (int) Math.min(99, total * 100 / length);
                            if (percent != lastReported) {
                                lastReported = percent;
                                postToAll(url, temp, percent);
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } catch (Exception e) {
            if (temp != null) {
                temp.delete();
            }
        }
        List<CacheListener> listeners;
        synchronized (fetching) {
            listeners = fetching.remove(url);
        }
        if (done && listeners != null) {
            for (CacheListener listener : listeners) {
                post(listener, file, url, 100);
            }
        }
    }

    private void postToAll(String url, File file, int percent) {
        List<CacheListener> listeners;
        synchronized (fetching) {
            List<CacheListener> current = fetching.get(url);
            listeners = current == null ? new ArrayList<CacheListener>() : new ArrayList<>(current);
        }
        for (CacheListener listener : listeners) {
            post(listener, file, url, percent);
        }
    }

    private void post(final CacheListener listener, final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCacheAvailable(file, url, percent);
            }
        });
    }

    /**
     * The final cache file of a url: the url's SHA-1 in hex, plus the extension of its last path
     * segment when it has a short one, e.g. "3f2a...9c.mp4".
     */
    private File cacheFile(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        String extension = "";
        if (dot >= 0) {
            String candidate = lastSegment.substring(dot + 1);
            if (candidate.length() > 0 && candidate.length() <= 4 && candidate.matches("[A-Za-z0-9]+")) {
                extension = "." + candidate;
            }
        }
        return new File(cacheDir, sha1Hex(url) + extension);
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
