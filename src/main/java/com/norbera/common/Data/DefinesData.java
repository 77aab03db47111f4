package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A row of the event database's defines table (name, value).
 */
public class DefinesData extends TableData {
    private static final String[] vals = { "name", "value" };

    public DefinesData() {
        super();
    }

    public boolean Init(final Cursor cursor) {
        tableMap.clear();
        if (cursor == null) {
            return false;
        }
        InitHelper(cursor, vals, new String[0]);
        return GetId().length() > 0;
    }

    private String str(final String key) {
        final String val = tableMap.get(key);
        return val == null ? "" : val;
    }

    public String GetId() { return str("name"); }

    public String GetTitle() { return str("name"); }

    /** The define's value. */
    public String GetDesc() { return str("value"); }
}
