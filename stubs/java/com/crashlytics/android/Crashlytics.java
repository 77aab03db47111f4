/*
 * Stand-in for the Crashlytics crash-report kit (an outside service that can't be had here).
 * It keeps the custom keys and user id that the app sets, so they can be read back, and reports
 * nothing anywhere.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    static final Map<String, String> keys = new HashMap<>();
    static String userIdentifier;

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
