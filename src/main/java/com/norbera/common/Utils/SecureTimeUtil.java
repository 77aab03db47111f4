package com.norbera.common.Utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * A time the user cannot move by setting the device clock, for embargoed content.
 *
 * Binding takes one trusted reading: the network time when the platform has one, else the device
 * clock when it is set automatically from the network. From then on the time runs on the
 * monotonic elapsed-time clock. With no trusted reading the time is unknown (-1).
 */
public class SecureTimeUtil {
    private static final String TAG = "SecureTimeUtil";

    private static SecureTimeServiceConnection sConnection;

    /** The connection to the trusted time source: one reading and when it was taken. */
    public static class SecureTimeServiceConnection {
        private long mTrustedMs = -1;
        private long mElapsedAtTrusted;

        void connect(Context context) {
            long now = networkTimeMs();
            if (now < 0 && Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1) {
                now = System.currentTimeMillis();
            }
            mElapsedAtTrusted = SystemClock.elapsedRealtime();
            mTrustedMs = now;
            LogUtil.i(TAG, now < 0 ? "No trusted time source" : "Trusted time taken");
        }

        long timeMs() {
            return mTrustedMs < 0 ? -1 : mTrustedMs + (SystemClock.elapsedRealtime() - mElapsedAtTrusted);
        }

        private static long networkTimeMs() {
            if (Build.VERSION.SDK_INT >= 33) {
                try {
                    return SystemClock.currentNetworkTimeClock().millis();
                } catch (RuntimeException e) {
                    LogUtil.i(TAG, "Network time not available: " + e.getLocalizedMessage());
                }
            }
            return -1;
        }
    }

    public static void bindHelper(Context context, SecureTimeServiceConnection connection) {
        connection.connect(context);
        sConnection = connection;
    }

    /** UTC milliseconds, or -1 when no trusted time is known. */
    public long getTimeMs() {
        SecureTimeServiceConnection conn = sConnection;
        return conn == null ? -1 : conn.timeMs();
    }
}
