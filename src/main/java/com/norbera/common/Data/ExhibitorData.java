package com.norbera.common.Data;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * An exhibitor: orgid, title, type (its category), description, location (booths, ","-joined
 * maps.roomname values), url, email, img. Lists also store display keys through Set.
 */
public class ExhibitorData extends TableData {
    private static final String[] vals =
        { "orgid", "title", "type", "description", "location", "url", "email", "img" };

    private ArrayList<String> loc = null;

    public ExhibitorData() {
        super();
    }

    public boolean Init(final Cursor cursor) {
        tableMap.clear();
        loc = null;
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

    public String GetId() { return str("orgid"); }

    public String GetTitle() { return str("title"); }

    public String GetDesc() { return str("description"); }

    public String GetURL() { return str("url"); }

    public String GetEmail() { return str("email"); }

    public String GetImg() { return str("img"); }

    /** The booths to show: those set by SetLoc, else the row's location list. */
    public ArrayList<String> GetLoc() {
        if (loc != null) {
            return loc;
        }
        final ArrayList<String> booths = new ArrayList<String>();
        for (final String booth : str("location").split(",")) {
            if (booth.trim().length() > 0) {
                booths.add(booth.trim());
            }
        }
        return booths;
    }

    public void SetLoc(final ArrayList<String> locList) {
        loc = locList;
    }
}
