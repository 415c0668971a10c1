package com.google.firebase.analytics.measurement;

import android.os.Bundle;

/**
 * Entry point other Firebase components use to record user properties and events. The origin
 * names the component that sends them.
 */
public interface AnalyticsConnector {
    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);
}
