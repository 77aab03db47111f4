/*
 * Stand-in for the Facebook SDK's start-up class (a sign-in/share service that can't be had here;
 * the real one calls Facebook's servers when it starts). It keeps the application context.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
