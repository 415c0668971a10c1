/*
 * Checks the app's analytics wiring through the component runtime held in
 * AppActionsHelper.runtime. Launching the start screen sets up one AnalyticsConnector. measured
 * reads back, in order, the messages logged under the AppMeasurement tag, which stand for what
 * reached measurement.
 */
package com.garnonex.valentinedayvideostatus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garnonex.valentinedayvideostatus.AppDriver;
import com.garnonex.valentinedayvideostatus.MainActivity;
import com.garnonex.valentinedayvideostatus.StartActivity;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.analytics.measurement.AnalyticsConnector;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public AppDriver app = new AppDriver();

    private static List<String> measured() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static AnalyticsConnector startedConnector() {
        AppDriver.launch(StartActivity.class, new Intent());
        // The connector is resolved after the launch and again after a second init, which must
        // keep the same connector rather than build another.
        AnalyticsConnector connector = AppActionsHelper.runtime.resolve(AnalyticsConnector.class);
        new AppActionsHelper(RuntimeEnvironment.getApplication()).init();
        assertSame(connector, AppActionsHelper.runtime.resolve(AnalyticsConnector.class));
        return connector;
    }

    @Test
    public void startCreatesOneConnectorThatPassesOnlyValidData() {
        AnalyticsConnector connector = startedConnector();
        // Drops the log lines from startup so only the calls below are compared.
        ShadowLog.reset();
        connector.setUserProperty("app", "favorite_day", "rose");
        connector.setUserProperty("app", "firebase_day", "rose");
        connector.setUserProperty("nowhere", "favorite_day", "rose");
        Bundle params = new Bundle();
        params.putString("video", "rose_day");
        connector.logEvent("app", "video_share", params);
        connector.logEvent("app", "1video_share", params);
        connector.logEvent("app", "notification_open", null);
        // Only these two pass. The property named with the firebase_ prefix, the unknown origin
        // nowhere, the event name starting with a digit and notification_open from origin app are
        // all dropped.
        assertEquals(List.of("user property app favorite_day=rose", "event app video_share {video=rose_day}"), measured());
    }

    @Test
    public void dataCollectionChangeOnTheBusSwitchesMeasurement() {
        AnalyticsConnector connector = startedConnector();
        Publisher bus = AppActionsHelper.runtime.resolve(Publisher.class);
        ShadowLog.reset();
        // Turning collection off logs the switch, and the event logged while it is off is never
        // recorded.
        bus.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        connector.logEvent("app", "video_play", null);
        bus.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(true)));
        connector.logEvent("app", "video_play", null);
        // A null parameter bundle is logged as {}.
        assertEquals(List.of("measurement enabled=false", "measurement enabled=true", "event app video_play {}"), measured());
    }

    @Test
    public void notificationIntentShowsItsMessageAndIsMeasured() {
        AppDriver.acceptPolicy();
        // A notification_message extra makes the main screen show the text in a dialog and log
        // notification_open under origin fcm.
        AppDriver.launch(MainActivity.class, new Intent().putExtra("notification_message", "Happy Rose Day"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Happy Rose Day", message.getText().toString());
        assertEquals(List.of("event fcm notification_open {message=Happy Rose Day}"), measured());
    }
}
