package com.garnonex.valentinedayvideostatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import catalog.CatalogServer;
import com.garnonex.valentinedayvideostatus.util.AppConstants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the app's screens under Robolectric, as the launcher and intents join them,
 * against the catalog server stand-in on loopback. As a rule, it serves a copy of stubs/data for
 * one test.
 */
public final class AppDriver extends ExternalResource {
    private static final String HOST = "^https?://[^/]+";
    public Path data;
    public CatalogServer server;

    @Override
    protected void before() throws Exception {
        // Robolectric gives each test its own external storage folder, while FileProvider keeps
        // the roots it read first for the whole process: let it read them again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        data = copyData();
        server = startServer(data);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs what is due on the main looper, such as a dialog button's listener. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first run is over: the privacy page was accepted. */
    public static void acceptPolicy() {
        prefs().edit().putBoolean("isFirstRun", false).commit();
    }

    /** The app's folder on external storage, where downloads are saved. */
    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Video Status");
    }

    /** Starts the catalog server over a copy of stubs/data and points the app's addresses at it. */
    public static CatalogServer startServer(Path data) throws IOException {
        CatalogServer server = CatalogServer.start(0, data);
        StartActivity.appsApiUrl = StartActivity.appsApiUrl.replaceFirst(HOST, server.baseUrl());
        AppConstants.contentUrlApi = AppConstants.contentUrlApi.replaceFirst(HOST, server.baseUrl());
        return server;
    }

    /** A copy of stubs/data that a test may change. */
    public static Path copyData() throws IOException {
        Path source = Paths.get("stubs/data");
        Path copy = Files.createTempDirectory("catalog");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return copy;
    }

    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the screen that the activity started last, as Android would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
