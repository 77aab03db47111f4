/*
 * Polls the alert source on the main looper: run() and SetFast post their work to mHandler, so
 * bRunning, bFast and mLastPollMs are read and written only on that thread. mPoll polls, then
 * re-posts itself with the current interval, and SetFast cancels that pending post and re-times it
 * from the last poll.
 */
package com.norbera.common.Manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.App;
import com.norbera.common.ApplicationData;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.XmlData.AlertDbData;

/**
 * Keeps the alert database (AlertDbData) current: polls EP_ALERT_URL (the alert.zip) every query
 * rate while the home screen shows (fast) and every APPPLICATION_MAX_QUERY_RATE seconds otherwise
 * (slow), and after each poll broadcasts ALERT_UPDATE so that time-window alerts are re-evaluated.
 */
public class AlertDataMgr {
    private static final String TAG = "AlertDataMgr";

    public static final String ALERT_UPDATE = "com.norbera.AlertDataMgr.ALERT_UPDATE";

    private final AlertDbData mAlertDbData = new AlertDbData();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean bFast = false;
    private boolean bRunning = false;
    private long mLastPollMs = 0;

    /**
     * The interval is read after Poll, so each delay follows whatever speed is set at that moment.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            Poll();
            mHandler.postDelayed(this, IntervalMs());
        }
    };

    public AlertDbData getAlertDbData() {
        return mAlertDbData;
    }

    /** Starts polling (once; later calls do nothing). */
    public void run() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without this guard each run() call would start another mPoll chain and multiply
                // the polling.
                if (!bRunning) {
                    bRunning = true;
                    mHandler.post(mPoll);
                }
            }
        });
    }

    public void setUpdateFast() {
        SetFast(true);
    }

    public void setUpdateSlow() {
        SetFast(false);
    }

    private void SetFast(final boolean fast) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bFast = fast;
                if (bRunning) {
                    mHandler.removeCallbacks(mPoll);
                    // Example: last poll at 0 s, fast rate 30 s, switch at 10 s gives a 20 s wait;
                    // if the new interval has already passed, the wait is clamped to 0 and the
                    // poll runs at once.
                    long wait = mLastPollMs + IntervalMs() - System.currentTimeMillis();
                    mHandler.postDelayed(mPoll, Math.max(0, wait));
                }
            }
        });
    }

    private long IntervalMs() {
        // Rates are in seconds; multiplying by 1000L does the arithmetic in long.
        int rate = bFast ? App.data().getQueryRate() : ApplicationData.APPPLICATION_MAX_QUERY_RATE;
        return rate * 1000L;
    }

    private void Poll() {
        mLastPollMs = System.currentTimeMillis();
        String url = App.data().getDefine("EP_ALERT_URL");
        // The broadcast below is sent even when no request is made, whether offline or without an
        // HTTP URL.
        if (EPUtility.IsHTTP(url) && ConnectivityUtil.isOnline()) {
            LogUtil.i(TAG, "Requesting " + url);
            mAlertDbData.Request(url);
        }
        Intent intent = new Intent(ALERT_UPDATE);
        intent.setPackage(App.getAppContext().getPackageName());
        App.getAppContext().sendBroadcast(intent);
    }
}
