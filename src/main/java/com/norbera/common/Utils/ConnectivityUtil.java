/*
 * Reports whether the device has a connected network by asking the platform connectivity service,
 * through the application context, about its active network.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbera.common.App;

public class ConnectivityUtil {

    /** True when the device has a connected network (any transport). */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network also counts as offline.
        return info != null && info.isConnected();
    }
}
