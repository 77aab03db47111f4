package com.norbera.common.Utils;

import android.util.Log;

import com.norbera.common.App;

/**
 * Logging onto android.util.Log. Errors, warnings and info always go out; debug, verbose and the
 * SQL/timing trace only when the app's getDebugState() is true.
 */
public class LogUtil {

    private static boolean debug() {
        App app = App.getApp();
        return app != null && app.getDebugState();
    }

    public static void d(String tag, String msg) {
        if (debug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (debug()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /** SQL statements and query timings. */
    public static void sql(String tag, String msg) {
        if (debug()) {
            Log.d(tag, "SQL: " + msg);
        }
    }
}
