/*
 * Serves as a runnable entry rather than a check: it asserts nothing and writes a text dump of
 * each screen to standard output. print walks the window's decor view, showing text views that
 * have text and the last URL loaded into each web view.
 */
package com.garnonex.valentinedayvideostatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import catalog.CatalogServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric stands in for Android. Starts the catalog server stand-in, starts
 * StartActivity as the launcher intent does and prints the screen it reaches. With
 * -Dstart.accept=true it then taps Accept on the privacy page and prints the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The data folder path is relative to the working directory the test runs in.
        CatalogServer server = AppDriver.startServer(Paths.get("stubs/data"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = AppDriver.launch(StartActivity.class, launcher);
            // StartActivity can finish at once after starting another screen; follow then gives
            // that screen.
            if (screen.isFinishing()) {
                screen = AppDriver.follow(screen);
            }
            print(screen);
            if (Boolean.getBoolean("start.accept") && screen instanceof PrivacyPolicyActivity) {
                screen.findViewById(R.id.accept).performClick();
                Activity start = AppDriver.follow(screen);
                // The loader hiding is taken as the end of loading; the wait's result is ignored,
                // so the screen is printed even on timeout.
                AppDriver.waitFor(() -> start.findViewById(R.id.app_loader).getVisibility() == View.GONE);
                print(start);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Rows are built from the adapter one by one, each indented one level deeper, so every
        // item is printed whether or not it is laid out as a child.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
