// Stand-in for com.google.android.gms.measurement.internal.MeasurementService
// (play-services-measurement), which no reachable registry serves. It only owns the process-wide
// AppMeasurement.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;

/**
 * One service per process, created from the params of the first call; later calls return it and
 * ignore their arguments.
 */
public final class MeasurementService {
    private static volatile MeasurementService instance;
    private final AppMeasurement appMeasurement;

    private MeasurementService(InitializationParams params) {
        // Measurement starts enabled unless the params turn data collection off.
        this.appMeasurement = new AppMeasurement(!Boolean.FALSE.equals(params.getDataCollectionDefaultEnabled()));
    }

    public static MeasurementService getInstance(Context context, InitializationParams params) {
        if (instance == null) {
            synchronized (MeasurementService.class) {
                if (instance == null) {
                    Preconditions.checkNotNull(context);
                    Preconditions.checkNotNull(params);
                    instance = new MeasurementService(params);
                }
            }
        }
        return instance;
    }

    public AppMeasurement getAppMeasurement() {
        return this.appMeasurement;
    }
}
