package com.norbera.common.Data;

import android.database.Cursor;

/**
 * An alert or banner of alert.jet, read by column name. start/stop are "YYYY-MM-DD HH:MM[:SS]";
 * icon may hold a location URN (urn:norbera:all:location:gps:...); device and usertype hold the
 * criteria AlertDbData checks (e.g. "os=and:vers=12", "type=attendee").
 */
public class AlertData extends TableData {
    private static final String[] vals =
        { "id", "name", "description", "color", "url", "icon", "img", "type", "start", "stop", "device", "usertype" };

    public AlertData() {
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

    public String GetId() { return str("id"); }

    public String GetName() { return str("name"); }

    public String GetTitle() { return GetName(); }

    public String GetDesc() { return str("description"); }

    public String GetColor() { return str("color"); }

    public String GetURL() { return str("url"); }

    public String GetIcon() { return str("icon"); }

    public String GetImg() { return str("img"); }

    public String GetType() { return str("type"); }

    public String GetStart() { return str("start"); }

    public String GetStop() { return str("stop"); }

    public String GetDevice() { return str("device"); }

    public String GetUserType() { return str("usertype"); }
}
