package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A room of a map (maps row): roomname (the key agenda.location and exhibitor booths refer to),
 * mapname (a mapfiles.mapname), mapid, the pin position mapx/mapy in map pixels, position, title.
 */
public class MapsData extends TableData {
    private static final String[] vals = { "roomname", "mapname", "mapid", "mapx", "mapy", "position", "title" };

    public MapsData() {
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

    private int coordinate(final String key) {
        try {
            return Integer.parseInt(str(key).trim());
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    public String GetId() { return str("roomname"); }

    public String GetRoomName() { return str("roomname"); }

    /** The title, else the room name. */
    public String GetTitle() { return str("title").length() > 0 ? str("title") : GetRoomName(); }

    public String GetDesc() { return ""; }

    /** -1 when the room has no coordinate. */
    public int GetMapX() { return coordinate("mapx"); }

    public int GetMapY() { return coordinate("mapy"); }
}
