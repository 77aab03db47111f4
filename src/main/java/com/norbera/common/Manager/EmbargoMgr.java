/*
 * Decides whether a media item can be shown now by comparing a secure clock time against its start
 * and stop strings, and shows a localized dialog when it can't. getEmbargoState takes the status
 * from getEmbargoStatus, chooses a message, fills its date and time placeholders through
 * embargoText and reports whether a dialog was shown. The caller activity is stored on the one
 * shared instance so embargoText can format with that context's date and time settings.
 */
package com.norbera.common.Manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;

public class EmbargoMgr {
    private static EmbargoMgr mEmbargoMgr = null;

    private Activity mCaller;

    public static EmbargoMgr get() {
        if ( mEmbargoMgr == null ) {
            mEmbargoMgr = new EmbargoMgr();
        }
        return mEmbargoMgr;
    }
    /**
     * Returns true when the item is blocked and a dialog was shown, and false only for AVAILABLE.
     * The button just dismisses the dialog.
     */
    public boolean getEmbargoState(MediaData md, Activity caller) {
        boolean ret = false;
        String status = getEmbargoStatus(md);
        if ( !status.equals("AVAILABLE") ) {
            mCaller = caller;
            AlertDialog.Builder builder;
            String msg = "";
            if (status == "CANNOT_DETERMINE_TIME") {
                msg = EPLocal.getString(524);
            } else if (status.equals("AVAILABLE_IN_FUTURE")) {
                msg = embargoText(EPLocal.getString(522), md.GetStart());
            } else if (status.equals("NO_LONGER_AVAILABLE")) {
                msg = embargoText(EPLocal.getString(523), md.GetStop());
            }

            builder = new AlertDialog.Builder(mCaller, App.data().GetDialogTheme());
            builder.setMessage(msg)
                   .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   });

            AlertDialog alert = builder.create();
            alert.show();
            ret = true;
        }
        return ret;
    }
    private String getEmbargoStatus(MediaData md) {

        // A secure time of 0 or less counts as unknown. Then any non-empty start or stop gives
        // CANNOT_DETERMINE_TIME, while an item with neither is AVAILABLE even without a clock.
        long nowUtcMs = -1;
        if (App.data().getSecureTimeMs() > 0) {
            nowUtcMs = App.data().getSecureTimeMs();
        }

        // see if embargoed due to "available in future"
        if (md.GetStart() != null && !md.GetStart().equals("")) {
            if (nowUtcMs == -1) {
                return "CANNOT_DETERMINE_TIME";
            } else {
                long embargoStartUtc = EPTime.GetUtcMs(md.GetStart());
                // The start is checked before the stop, and a time equal to either bound counts as
                // available, since only strict less or greater blocks.
                if (nowUtcMs < embargoStartUtc) {
                    return "AVAILABLE_IN_FUTURE";
                }
            }
        }

        // see if embargoed due to "no longer available"
        if (md.GetStop() != null && !md.GetStop().equals("")) {
            if (nowUtcMs == -1) {
                return "CANNOT_DETERMINE_TIME";
            } else {
                long embargoStopUtc = EPTime.GetUtcMs(md.GetStop());
                if (nowUtcMs > embargoStopUtc) {
                    return "NO_LONGER_AVAILABLE";
                }
            }
        }

        return "AVAILABLE";
    }
    private String embargoText(String msg, String dateTime) {
        // The text must match "yyyy-MM-dd HH:mm:ss", parsed in the default time zone. If parsing
        // fails, both placeholders are replaced with empty strings and the message is still
        // returned.
        java.text.SimpleDateFormat s = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mDate = "";
        String mTime = "";
        try {
            java.util.Date d = s.parse(dateTime);
            DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(mCaller);
            mDate = dtFormat.format(d);
            dtFormat = android.text.format.DateFormat.getTimeFormat(mCaller);
            mTime = dtFormat.format(d);
        } catch (ParseException e) {
            // time format wasn't valid!
            LogUtil.d("EmbargoMgr", e.getLocalizedMessage());
        }
        return msg.replace("##DATE##", mDate).replace("##TIME##", mTime);
    }
}
