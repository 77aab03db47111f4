package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A time block of the day schedule (timeblock row): id, name, subtitle (a room for "vertical"
 * blocks), blocktype ("vertical" or a button block), date, start, end (HH:MM:SS), color, the
 * categories whose sessions it gathers (";"-joined categories.name values), and its column numcol
 * / colpos among the buttons.
 */
public class TimeBlockData extends TableData {
    private static final String[] vals =
        { "id", "name", "subtitle", "blocktype", "date", "start", "end", "color", "categories", "numcol", "colpos" };

    public TimeBlockData() {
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

    private int number(final String key) {
        try {
            return Integer.parseInt(str(key).trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    public String GetId() { return str("id"); }

    public String GetName() { return str("name"); }

    public String GetTitle() { return GetName(); }

    public String GetDesc() { return str("subtitle"); }

    public String GetSubtitle() { return str("subtitle"); }

    public String GetBlocktype() { return str("blocktype"); }

    public String GetDate() { return str("date"); }

    public String GetStart() { return str("start"); }

    public String GetEnd() { return str("end"); }

    public String GetColor() { return str("color"); }

    /** The category names; a block without categories gives { null } (callers test element 0). */
    public String[] GetCategoryList() {
        final String categories = str("categories");
        return categories.length() == 0 ? new String[] { null } : categories.split(";");
    }

    public int GetNumCategories() {
        return str("categories").length() == 0 ? 0 : GetCategoryList().length;
    }

    public int GetNumCol() { return number("numcol"); }

    public int GetColPos() { return number("colpos"); }
}
