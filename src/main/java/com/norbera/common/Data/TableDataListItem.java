package com.norbera.common.Data;

import java.util.ArrayList;

/**
 * A list column of a row: the comma-joined values that a GROUP_CONCAT over an index table gives
 * (e.g. the speaker ids of a session), kept raw and split.
 */
public class TableDataListItem {
    private final String mRaw;
    private final ArrayList<String> mValues = new ArrayList<String>();

    public TableDataListItem(String rawValue) {
        mRaw = (rawValue == null ? "" : rawValue);
        for (String value : mRaw.split(",")) {
            if (value.length() > 0) {
                mValues.add(value);
            }
        }
    }

    /** The values as stored, joined by ",". */
    public String GetValue() { return mRaw; }

    public int Size() { return mValues.size(); }

    /** The i-th value, "" when out of range. */
    public String Get(int i) { return (i >= 0 && i < mValues.size()) ? mValues.get(i) : ""; }
}
