package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A session (agenda row), read by column name. The list columns come from the index tables joined
 * by AgendaTable (GROUP_CONCAT, ","-joined): categoryid, personid (speakers), orgid, mediaid,
 * metaid1..3 and children (the ids of its sub-sessions).
 */
public class AgendaData extends TableData {
    private static final String[] vals =
        { "sessionid", "title", "description", "sessnum", "location", "date", "start", "stop", "parent" };
    private static final String[] listVals =
        { "categoryid", "personid", "orgid", "mediaid", "metaid1", "metaid2", "metaid3", "children" };

    public AgendaData() {
        super();
    }

    /** Fails for a null cursor or a row without sessionid. */
    public boolean Init(final Cursor cursor) {
        tableMap.clear();
        tableListMap.clear();
        if (cursor == null) {
            return false;
        }
        InitHelper(cursor, vals, listVals);
        return GetId().length() > 0;
    }

    private String str(final String key) {
        final String val = tableMap.get(key);
        return val == null ? "" : val;
    }

    private TableDataListItem list(final String key) {
        final TableDataListItem item = tableListMap.get(key);
        return item == null ? new TableDataListItem("") : item;
    }

    public String GetId() { return str("sessionid"); }

    public String GetTitle() { return str("title"); }

    public String GetDesc() { return str("description"); }

    public String GetSessionNum() { return str("sessnum"); }

    /** The room, a maps.roomname. */
    public String GetLocation() { return str("location"); }

    /** YYYY-MM-DD */
    public String GetDate() { return str("date"); }

    /** HH:MM:SS */
    public String GetStart() { return str("start"); }

    public String GetStop() { return str("stop"); }

    /** Minutes since midnight of the start time. */
    public int GetStartInt() { return TimeSinceMidnight(GetStart()); }

    public int GetStopInt() { return TimeSinceMidnight(GetStop()); }

    /** The parent session's id, "" for a top-level session. */
    public String GetParentId() { return str("parent"); }

    /** The session's (first) category, a categories.name. */
    public String GetCategory() { return list("categoryid").Get(0); }

    /** The speaker ids, ","-joined (as SpeakerTable.GetListFromIds takes them). */
    public String GetSpeaker() { return list("personid").GetValue(); }

    public String GetSpeaker(final int idx) { return list("personid").Get(idx); }

    public int GetNumSpeaker() { return list("personid").Size(); }
}
