package com.norbera.common.Data;

import android.database.Cursor;

/**
 * One userprofile.db row: eptable (GetTable), type, tid, idx, val, perm, oper ("store" or
 * "remove"), ts. Filled from a cursor, or by the user profile through Set with those keys.
 */
public class UserProfileItem extends TableData {
    private static final String[] vals = { "eptable", "type", "tid", "idx", "val", "perm", "oper", "ts" };

    public UserProfileItem() {
        super();
    }

    public boolean Init(final Cursor cursor) {
        tableMap.clear();
        if (cursor == null) {
            return false;
        }
        InitHelper(cursor, vals, new String[0]);
        return true;
    }

    private String str(final String key) {
        final String val = tableMap.get(key);
        return val == null ? "" : val;
    }

    public String GetId() { return GetTid(); }

    public String GetDesc() { return GetVal(); }

    public String GetTable() { return str("eptable"); }

    public String GetType() { return str("type"); }

    public String GetTid() { return str("tid"); }

    public String GetIdx() { return str("idx"); }

    public String GetVal() { return str("val"); }

    public String GetPerm() { return str("perm"); }

    public String GetOper() { return str("oper"); }

    public String GetTS() { return str("ts"); }
}
