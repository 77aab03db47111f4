package com.norbera.common.Data;

import android.database.Cursor;

/**
 * An attendee of the network (user table of userprofile.db): confid, userid, first, last, image,
 * name (the display name), state ("hide" keeps the user out of others' lists).
 */
public class UserData extends TableData {
    private static final String[] vals = { "confid", "userid", "first", "last", "image", "name", "state" };

    public UserData() {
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

    public String GetId() { return str("userid"); }

    public String GetTitle() { return GetName(); }

    public String GetDesc() { return ""; }

    public String GetFirst() { return str("first"); }

    public String GetLast() { return str("last"); }

    public String GetName() { return str("name"); }

    public String GetImage() { return str("image"); }

    public String GetState() { return str("state"); }
}
