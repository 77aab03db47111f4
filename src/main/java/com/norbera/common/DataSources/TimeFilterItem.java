package com.norbera.common.DataSources;

import android.support.annotation.DrawableRes;

/**
 * Metafilter item of the day filter: a time-of-day range (id "mae", value like
 * "00:00:00##-##11:59:59") or a day (id and value the date "YYYY-MM-DD").
 */
public class TimeFilterItem extends FilterItem {
    public String mTimeValue;

    public TimeFilterItem(String id, String title, @DrawableRes int drawable, String timeValue, boolean bActive) {
        super(id, title, drawable, Type.META);
        mTimeValue = timeValue;
        mActive = bActive;
    }
}
