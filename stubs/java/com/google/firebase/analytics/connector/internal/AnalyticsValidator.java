// Stand-in for com.google.firebase.analytics.connector.internal.AnalyticsValidator
// (firebase-analytics-connector), which no reachable registry serves. Its rules are this
// project's own, simplified ones:
// - valid origins are "app", "fcm" and "fiam";
// - a name (user property, event, parameter key) is an ASCII letter followed by ASCII letters,
//   digits or underscores; user property names are at most 24 characters, event names and
//   parameter keys at most 40;
// - names starting with "firebase_", "google_" or "ga_" are reserved, hence invalid;
// - parameter values are null, numbers, booleans, or strings of at most 100 characters;
// - "notification_open" may come only from "fcm", "in_app_message_impression" only from "fiam";
//   any other event is valid for any origin;
// - a null origin or name is invalid.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Decides which user properties and events AppMeasurementAnalytics passes on, by the rules at the
 * top of this file.
 */
public final class AnalyticsValidator {
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList("app", "fcm", "fiam"));
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final int MAX_USER_PROPERTY_NAME_LENGTH = 24;
    private static final int MAX_EVENT_NAME_LENGTH = 40;
    private static final int MAX_PARAM_KEY_LENGTH = 40;
    private static final int MAX_PARAM_STRING_LENGTH = 100;
    private static final Map<String, String> ORIGIN_OF_RESERVED_EVENT = new HashMap<>();

    static {
        ORIGIN_OF_RESERVED_EVENT.put("notification_open", "fcm");
        ORIGIN_OF_RESERVED_EVENT.put("in_app_message_impression", "fiam");
    }

    private AnalyticsValidator() {
    }

    public static boolean isOriginValid(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    public static boolean isUserPropertyValid(String origin, String name) {
        return isOriginValid(origin) && isNameValid(name, MAX_USER_PROPERTY_NAME_LENGTH);
    }

    /**
     * A null bundle counts as no parameters.
     */
    @SuppressWarnings("deprecation")
    public static boolean isEventValid(String name, Bundle params) {
        if (!isNameValid(name, MAX_EVENT_NAME_LENGTH)) {
            return false;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                if (!isNameValid(key, MAX_PARAM_KEY_LENGTH) || !isParamValueValid(params.get(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isEventValidForOrigin(String origin, String name, Bundle params) {
        if (origin == null || name == null) {
            return false;
        }
        String reservedTo = ORIGIN_OF_RESERVED_EVENT.get(name);
        return reservedTo == null || reservedTo.equals(origin);
    }

    private static boolean isNameValid(String name, int maxLength) {
        if (name == null || name.length() > maxLength || !NAME.matcher(name).matches()) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isParamValueValid(Object value) {
        if (value instanceof String) {
            return ((String) value).length() <= MAX_PARAM_STRING_LENGTH;
        }
        return value == null || value instanceof Number || value instanceof Boolean;
    }
}
