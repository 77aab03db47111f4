package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A session category (track): name (the key agenda_category_index refers to), categoryid, position,
 * color (RRGGBB, with or without '#') and image.
 */
public class CategoriesData extends TableData {
    private static final String[] vals = { "name", "categoryid", "position", "color", "image" };

    public CategoriesData() {
        super();
    }

    /** A null cursor leaves an empty row and returns false. */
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

    public String GetDesc() { return ""; }

    public String GetColor() { return str("color"); }

    public String GetImage() { return str("image"); }
}
