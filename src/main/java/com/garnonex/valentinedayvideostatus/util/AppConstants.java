package com.garnonex.valentinedayvideostatus.util;

import android.net.Uri;

/**
 * Preference keys and server addresses shared by the screens. The addresses are plain static
 * fields, so a run can point them at another host.
 */
public class AppConstants {
    public static String contentUrlKey = "contentUrl";
    public static String savedUrlDateKey = "savedUrlDate";
    public static String requestDoneKey = "requestDone";
    public static String savedDateKey = "savedDate";
    public static String savedVideoListKey = "savedVideoList";
    // Answers {"data":{"ExtraSetting":{"s_value": <content folder address>}}}.
    public static String contentUrlApi = "https://api.catalog.example/admin/api/getExtraSetting.json";
    // Placeholder id of this app's developer on the store.
    public static String developerId = "VideoStatusDeveloper";

    /**
     * The video list of a content folder, from the list endpoint beside contentUrlApi. It answers
     * {"data":[{"name","title","thumb"}]}.
     */
    public static String appendDirParam(String dir) {
        return contentUrlApi.substring(0, contentUrlApi.lastIndexOf('/') + 1) + "getVideoList.json?dir=" + Uri.encode(dir);
    }

    /**
     * The address of a file in the content folder, the two joined by one slash.
     */
    public static String buildPath(String dir, String name) {
        String base = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        return base + "/" + (name.startsWith("/") ? name.substring(1) : name);
    }
}
