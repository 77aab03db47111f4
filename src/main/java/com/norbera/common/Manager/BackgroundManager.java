/*
 * Creates the alert manager lazily and starts it from run(); broadcasts delivered to this manager
 * are only logged.
 */
package com.norbera.common.Manager;

import android.content.Context;
import android.os.Bundle;

import com.norbera.common.Utils.LogUtil;

/**
 * Holds the managers that keep event data current while the app runs; run() starts them.
 */
public class BackgroundManager extends EPManager {
    private static final String TAG = "BackgroundManager";

    private AlertDataMgr mAlertDataMgr = null;

    /**
     * Synchronized so concurrent callers share one AlertDataMgr instead of each creating its own.
     */
    public synchronized AlertDataMgr getAlertDataManager() {
        if (mAlertDataMgr == null) {
            mAlertDataMgr = new AlertDataMgr();
        }
        return mAlertDataMgr;
    }

    @Override
    public void run() {
        LogUtil.i(TAG, "Starting the background data managers");
        // AlertDataMgr.run ignores repeat calls, so a second run() starts no second poll.
        getAlertDataManager().run();
    }

    @Override
    protected void onReceiveBroadcast(Context context, Bundle bundle) {
        LogUtil.w(TAG, "Unexpected broadcast: " + bundle);
    }
}
