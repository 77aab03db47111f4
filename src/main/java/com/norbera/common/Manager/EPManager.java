package com.norbera.common.Manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

/**
 * Base for all NorbeRa managers
 */
public abstract class EPManager extends BroadcastReceiver {
    private static final String TAG = "EPManager";

    protected static final String ACTION_RUN = "action:run";

    protected static String RUN_ALARM_ID = "id:run";

    protected Context currContext = null;

    /**
     * Creates an Alarm
     * @param uniqueId        The alarmId that is to be triggered
     * @param msgAlarmBundle  To identify the source of the alarm
     * @param inUtcTimestamp  triggertime
     */
    protected void createAlarm(String uniqueId, Bundle msgAlarmBundle, long inUtcTimestamp) {
        try {
            Context ctx = App.getAppContext();
            Class<?> classType = getClass();
            Intent intent = new Intent(ctx, classType);
            intent.putExtras(msgAlarmBundle);
            // The request code is uniqueId.hashCode(), so two ids with equal hash codes share one
            // PendingIntent and the later alarm replaces the earlier one. FLAG_UPDATE_CURRENT gives
            // an existing matching PendingIntent the new extras.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, uniqueId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // setExact fires at the given wall-clock time in UTC milliseconds and wakes the
            // device. Failures are only logged, so the caller never learns that no alarm was set.
            am.setExact(AlarmManager.RTC_WAKEUP, inUtcTimestamp, sender);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "Unable to set timer(Security Exception): " + inUtcTimestamp + " " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to set timer: " + inUtcTimestamp + " " + e.getMessage());
        }
    }

    /**
     * Cancels the alarm with specified alarm id
     * @param uniqueId  The Id of the alarm
     */
    public void removeAlarm(String uniqueId) {
        Context ctx = App.getAppContext();
        Class<?> classType = getClass();
        Intent intent = new Intent(ctx, classType);
        // This must rebuild the same component class and request code used when the alarm was
        // created, or cancel matches nothing. Extras are not part of PendingIntent matching, so
        // they can be left out here.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, uniqueId.hashCode(), intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Triggers only once when the time expires
     * @param itemGuid uniqueId
     * @param timeOut  time in milliseconds
     */
    protected void createSingleAlarm(String itemGuid, long timeOut, Bundle triggerBundle) {
        try {
        Context ctx = App.getAppContext();
        Class<?> classType = getClass();
        Intent intent = new Intent(ctx, classType);
        intent.putExtras(triggerBundle);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling the same itemGuid carries the newest bundle.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, itemGuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is relative to now, e.g. a timeOut of 60000 fires about one minute from
        // the call. The inexact set() lets the system defer it.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeOut, sender);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "Unable to set timer(Security Exception): " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to set timer: " + e.getMessage());
        }
    }

    /**
     * Triggers multiple times in the specified time intervals
     * @param itemGuid    uniqueId
     * @param timeInt     time interval in milliseconds
     * @param triggerBundle to identify source of the alarm
     */
    protected void createRepeatingAlarm(String itemGuid, long timeInt, Bundle triggerBundle) {
        Context ctx = App.getAppContext();
        Class<?> classType = getClass();
        Intent intent = new Intent(ctx, classType);
        intent.putExtras(triggerBundle);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, itemGuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is one interval from now, then it repeats every timeInt ms. The
        // interval must be positive. Unlike the other creators, exceptions here reach the caller.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInt, timeInt, sender);
    }

    /**
     * Invokes when we enter the specified gps location and radius
     * @param itemGuid uniqueId
     * @param actionBundle to identify source of the alarm
     * @param latitude
     * @param longitude
     * @param radius   radius in meters
     * @param timeOutInMilliSec time in milliseconds
     */
    protected void createGpsAlarm(String itemGuid, Bundle actionBundle, double latitude, double longitude, float radius, long timeOutInMilliSec) {
        Context ctx = App.getAppContext();
        Class<?> classType = getClass();
        Intent intent = new Intent(ctx, classType);
        intent.putExtras(actionBundle);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, itemGuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only IllegalArgumentException is caught, so a SecurityException from a missing
            // location permission reaches the caller.
            lm.addProximityAlert(latitude, longitude, radius, timeOutInMilliSec, sender);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "Error: " + e.getLocalizedMessage());
        }
    }

    protected void createBeaconAlarm(String itemGuid, Bundle actionBundle, String beaconUuid, String beaconId, long timeOutInMilliSec) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver context is kept for run() and subclasses, and it is overwritten on every
        // broadcast.
        currContext = context;
        Bundle bundle = intent.getExtras();
        if ( bundle != null ) {
            String action = bundle.getString("action");
            // A bundle whose "action" is ACTION_RUN goes to run(). Every other bundle, including
            // one with no action, goes to onReceiveBroadcast.
            if ( action != null && action.equals(ACTION_RUN) ) {
                run();
            } else {
                onReceiveBroadcast(context, bundle);
            }
        } else {
            LogUtil.e(TAG, "Invalid Broadcast received by " + getClass().getSimpleName() );
        }
    }
    public abstract void run();

    protected abstract void onReceiveBroadcast( Context context, Bundle bundle );
}
