// Stand-in for com.google.android.gms.measurement.AppMeasurement (play-services-measurement),
// which no reachable registry serves. It records in memory and logs instead of uploading.
package com.google.android.gms.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * While enabled, keeps the last user properties and events it is given and logs each under the
 * tag "AppMeasurement" as "user property ORIGIN NAME=VALUE" or "event ORIGIN NAME {KEY=VALUE}".
 * While disabled, drops them silently.
 */
public class AppMeasurement {
    private static final String TAG = "AppMeasurement";
    private static final int MAX_RECORDS = 100;
    private final List<String> records = new ArrayList<>();
    private boolean measurementEnabled;

    public AppMeasurement(boolean measurementEnabled) {
        this.measurementEnabled = measurementEnabled;
    }

    public synchronized void setMeasurementEnabled(boolean enabled) {
        this.measurementEnabled = enabled;
        Log.i(TAG, "measurement enabled=" + enabled);
    }

    public synchronized void setUserPropertyInternal(String origin, String name, Object value) {
        record("user property " + origin + " " + name + "=" + value);
    }

    public synchronized void logEventInternal(String origin, String name, Bundle params) {
        record("event " + origin + " " + name + " " + format(params));
    }

    private void record(String line) {
        if (!this.measurementEnabled) {
            return;
        }
        // Only the latest records are kept, so memory stays bounded.
        if (this.records.size() == MAX_RECORDS) {
            this.records.remove(0);
        }
        this.records.add(line);
        Log.i(TAG, line);
    }

    /**
     * Keys in sorted order, e.g. {count=2, message=hello}; a null bundle prints as {}.
     */
    @SuppressWarnings("deprecation")
    private static String format(Bundle params) {
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        return sorted.toString();
    }
}
