/*
 * Process-wide AnalyticsConnector that forwards user properties and events to AppMeasurement once
 * AnalyticsValidator accepts them. initialize builds the single instance with double-checked
 * locking on the class. When the app has a configured data collection default, it passes that
 * value in and subscribes to later changes of it. setUserProperty and logEvent drop anything whose
 * origin or content fails validation, without raising an error.
 */
package com.google.firebase.analytics.measurement;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.InitializationParams;
import com.google.android.gms.measurement.internal.MeasurementService;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.AnalyticsValidator;
import com.google.firebase.events.Subscriber;

public class AppMeasurementAnalytics implements AnalyticsConnector {
    /**
     * volatile so that the unlocked null check in initialize sees a fully built instance.
     */
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement measurement;

    private AppMeasurementAnalytics(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.measurement = appMeasurement;
    }

    /**
     * Later calls return the first instance and, after the null checks, ignore their arguments.
     */
    public static AnalyticsConnector initialize(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AppMeasurementAnalytics.class) {
                if (instance == null) {
                    // Holds at most the data collection flag, and stays empty when the app has no
                    // configured default.
                    Bundle params = new Bundle(1);
                    if (firebaseApp.isDataCollectionDefaultConfigured()) {
                        // Keep measurement in step with later changes of the data collection default.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run,  event -> {
                            final boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                            synchronized (AppMeasurementAnalytics.class) {
                                ((AppMeasurementAnalytics) instance).measurement.setMeasurementEnabled(enabled);
                            }
                        });
                        params.putBoolean(
                                "dataCollectionDefaultEnabled",
                                firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new AppMeasurementAnalytics(MeasurementService.getInstance(context, InitializationParams.fromBundle(params))
                                    .getAppMeasurement());
                }
            }
        }
        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!AnalyticsValidator.isOriginValid(origin)) {
            return;
        }
        if (!AnalyticsValidator.isUserPropertyValid(origin, name)) {
            return;
        }
        measurement.setUserPropertyInternal(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params becomes an empty Bundle so the validators are never given null.
        if (params == null) {
            params = new Bundle();
        }
        // Checks go from the origin, to the event itself, to the event for that origin; the first
        // failure drops it.
        if (!AnalyticsValidator.isOriginValid(origin)) {
            return;
        }
        if (!AnalyticsValidator.isEventValid(name, params)) {
            return;
        }
        if (!AnalyticsValidator.isEventValidForOrigin(origin, name, params)) {
            return;
        }
        measurement.logEventInternal(origin, name, params);
    }
}
