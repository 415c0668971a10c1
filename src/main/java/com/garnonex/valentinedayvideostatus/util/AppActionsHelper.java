/*
 * Gathers the actions the screens need behind one helper bound to a Context: store and share
 * intents, the privacy page, network and fetch-date checks, thumbnail saving and notification
 * handling. Store links try the store app first and fall back to the web page. Analytics goes
 * through a component runtime kept in a static field, so every helper instance shares it.
 * subscribeAndListen calls init itself before resolving the connector, so callers need not order
 * the two.
 */
package com.garnonex.valentinedayvideostatus.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.garnonex.valentinedayvideostatus.PrivacyPolicyActivity;
import com.garnonex.valentinedayvideostatus.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.measurement.AnalyticsConnector;
import com.google.firebase.analytics.measurement.AppMeasurementAnalytics;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;
import com.google.firebase.events.Subscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

/**
 * Actions shared by the screens: store pages, sharing, the privacy page, network and date checks,
 * and the start of the component runtime that carries analytics.
 */
public class AppActionsHelper {
    /**
     * Shared by all instances and set once, under the class lock, in init; null until the first
     * init call.
     */
    static ComponentRuntime runtime;
    /**
     * Used for every intent, preference, service and resource lookup; init hands only its
     * application Context to the runtime, which outlives any one helper.
     */
    private final Context context;

    public AppActionsHelper(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True unless the content address was fetched today.
     */
    public boolean isSettingsFetchDue() {
        SharedPreferences prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Today as day, abbreviated month and year in the default locale, compared as a string
        // with the saved date, so any change of day makes the fetch due.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime());
        // Due when the request flag is unset or the saved date differs; a missing saved date
        // (null) never equals today, so it also counts as due.
        return !(prefs.getBoolean(AppConstants.requestDoneKey, false) && today.equals(prefs.getString(AppConstants.savedUrlDateKey, null)));
    }

    /**
     * Starts, once per process, the component runtime with the analytics connector, which is
     * created eagerly from the FirebaseApp, the application Context and the runtime's Subscriber.
     */
    public void init() {
        // Locks the class, not the instance, because runtime is static: two helpers calling init
        // at once still build only one runtime.
        synchronized (AppActionsHelper.class) {
            if (runtime != null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            // Registrar with a single component, the analytics connector, whose factory pulls each
            // of its three required dependencies through the container.
            ComponentRegistrar analytics = () -> Collections.<Component<?>>singletonList(
                    Component.builder(AnalyticsConnector.class)
                            .add(Dependency.required(FirebaseApp.class))
                            .add(Dependency.required(Context.class))
                            .add(Dependency.required(Subscriber.class))
                            .factory(container -> AppMeasurementAnalytics.initialize(
                                    container.resolve(FirebaseApp.class),
                                    container.resolve(Context.class),
                                    container.resolve(Subscriber.class)))
                            .eagerInDefaultApp()
                            .build());
            // Runnable::run makes the runtime's executor run tasks on the calling thread; Context
            // and FirebaseApp are given as ready instances for the connector's dependencies to
            // resolve to.
            runtime = new ComponentRuntime(Runnable::run, Collections.singletonList(analytics),
                    Component.of(appContext, Context.class),
                    Component.of(new FirebaseApp(appContext), FirebaseApp.class));
            runtime.initializeEagerComponents(true);
        }
    }

    public void rateApp() {
        openAppPage(getPackageName());
    }

    public void openAppPage(String pkg) {
        // Both addresses end in the same id query, so the web fallback shows the same store page
        // as the app.
        openStore("market://details?id=" + pkg, "https://play.google.com/store/apps/details?id=" + pkg);
    }

    public void openDeveloperPage() {
        openStore("market://dev?id=" + AppConstants.developerId, "https://play.google.com/store/apps/dev?id=" + AppConstants.developerId);
    }

    /**
     * Opens the store app, or the store's web page where no store app is installed.
     */
    private void openStore(String marketUrl, String webUrl) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // No history keeps the store page out of the back stack once left; the document and
        // multiple-task flags open it as a separate task entry.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the market scheme; the web address opens without the
            // flags above, and if nothing handles it either the exception propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    public void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Shares the store page of this package, not a local file.
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        context.startActivity(Intent.createChooser(share, "Share app"));
    }

    public void openPrivacyPolicy() {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra("fromMenu", true);
        context.startActivity(intent);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, treated as offline; a network that exists but is not
        // connected also gives false.
        return info != null && info.isConnected();
    }

    /**
     * Saves the thumbnail off the main thread into the app's folder, where the library lists it
     * beside its video.
     */
    public void saveThumbnail(String dir, String thumb) {
        // A player opened from the download notification is given no thumbnail name.
        if (thumb == null) {
            return;
        }
        // Folder and name joined by a single slash, so a dir ending in /content/ and thumb
        // rose_day.png give an address ending in /content/rose_day.png.
        final String url = AppConstants.buildPath(dir, thumb);
        // The local copy keeps the server's file name, in a folder named after app_name on
        // external storage.
        final File target = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name), thumb);
        // Network reads may not run on the main thread, so the copy runs on the shared pool and
        // the method returns before the file exists.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // FileOutputStream cannot create missing folders, so the app folder is made first;
                // mkdirs just returns false when it already exists.
                target.getParentFile().mkdirs();
                try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at end of stream, ending the loop; each chunk of up to 4096
                    // bytes is written as soon as it is read.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Failures are only logged; the caller is not told.
                    Log.d("Error....", e.toString() + "");
                }
            }
        });
    }

    /**
     * Shares the video file by a content URI, through a chooser or, with toWhatsApp, straight to
     * WhatsApp.
     */
    public void shareVideo(String path, Boolean toWhatsApp) {
        // The authority must match the FileProvider declared for this package and the file must
        // lie under one of its configured roots, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", new File(path));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without any storage permission of its own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!toWhatsApp) {
            context.startActivity(Intent.createChooser(share, "Share video"));
            return;
        }
        // Naming one package skips the chooser; if that app is absent startActivity throws, and a
        // toast is shown instead.
        share.setPackage("com.whatsapp");
        try {
            context.startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For an intent with a notification message: logs the notification open and shows the
     * message.
     */
    public void subscribeAndListen(Intent intent) {
        String message = intent.getStringExtra("notification_message");
        // An intent without the extra, or with an empty one, is ignored before the runtime is
        // started.
        if (message == null || message.equals("")) {
            return;
        }
        // Makes sure the static runtime exists before the resolve below; returns at once after the
        // first call.
        init();
        Bundle params = new Bundle();
        params.putString("message", message);
        runtime.resolve(AnalyticsConnector.class).logEvent("fcm", "notification_open", params);
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
