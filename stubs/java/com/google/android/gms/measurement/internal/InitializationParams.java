// Stand-in for com.google.android.gms.measurement.internal.InitializationParams
// (play-services-measurement), which no reachable registry serves. Only the data collection flag
// is modelled.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

/**
 * Start-up settings of the measurement service.
 */
public final class InitializationParams {
    private static final String DATA_COLLECTION_DEFAULT_ENABLED = "dataCollectionDefaultEnabled";
    private final Boolean dataCollectionDefaultEnabled;

    private InitializationParams(Boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /**
     * Reads the optional boolean "dataCollectionDefaultEnabled"; a null bundle counts as empty.
     */
    public static InitializationParams fromBundle(Bundle bundle) {
        if (bundle != null && bundle.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
            return new InitializationParams(bundle.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED));
        }
        return new InitializationParams(null);
    }

    /**
     * Null when the bundle did not set it.
     */
    Boolean getDataCollectionDefaultEnabled() {
        return this.dataCollectionDefaultEnabled;
    }
}
