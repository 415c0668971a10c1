// Stand-in for com.google.firebase.FirebaseApp (firebase-common), which no reachable registry
// serves. Only the data collection default that AppMeasurementAnalytics reads is modelled.
package com.google.firebase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the data collection default from the application's manifest meta-data
 * "firebase_data_collection_default_enabled". Absent means not configured.
 */
public class FirebaseApp {
    private static final String DATA_COLLECTION_DEFAULT_ENABLED = "firebase_data_collection_default_enabled";
    private final boolean dataCollectionDefaultConfigured;
    private final boolean dataCollectionDefaultEnabled;

    public FirebaseApp(Context context) {
        Object value = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                value = metaData.get(DATA_COLLECTION_DEFAULT_ENABLED);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; treated as not configured all the same.
        }
        // The manifest's "true" arrives as a Boolean.
        this.dataCollectionDefaultConfigured = value instanceof Boolean;
        this.dataCollectionDefaultEnabled = Boolean.TRUE.equals(value);
    }

    public boolean isDataCollectionDefaultConfigured() {
        return this.dataCollectionDefaultConfigured;
    }

    /**
     * Meaningful only when isDataCollectionDefaultConfigured() is true.
     */
    public boolean isDataCollectionDefaultEnabled() {
        return this.dataCollectionDefaultEnabled;
    }
}
