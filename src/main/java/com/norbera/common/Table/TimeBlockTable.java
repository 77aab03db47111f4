package com.norbera.common.Table;

import com.norbera.common.Data.TableData;
import com.norbera.common.Data.TimeBlockData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * The day schedule's time blocks (table timeblock, see TimeBlockData), keyed by id.
 */
public class TimeBlockTable extends EPTable {

    protected TimeBlockTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        tablePrimaryKey = "id";
        tableSearchField = "name";
        tableOrderField = "start";

        // Unlike the exhibitor and speaker tables, no row objects are preallocated here.
        AddTable(tableName);
        tablePrimaryDataFieldList.add("id");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");
    }

    @Override
    public TableData createDataObject() {
        return new TimeBlockData();
    }

    /** Appends the ids of the blocks of date (YYYY-MM-DD), by start and column; returns how many. */
    public int GetIdsWithDate(String date, ArrayList<String> ids) {
        if (epDatabase == null) {
            return 0;
        }
        // The list may already hold ids, so only the ones added are counted. With 3 ids before and
        // 7 after, the result is 4.
        int before = ids.size();
        // When blocks start at the same time, colpos orders them by column.
        epDatabase.GetList("SELECT a.id FROM " + tableNameList.get(0) + " a WHERE a.date = ? ORDER BY a.start, a.colpos",
            new String[] { date }, ids);
        return ids.size() - before;
    }

    /** The earliest start (HH:MM:SS) of the blocks of date, "" when it has none. */
    public String GetFirstStartTime(String date) {
        if (epDatabase == null) {
            return "";
        }
        // MIN on the text gives the earliest time only when values are zero-padded HH:MM:SS,
        // because then text order matches time order.
        return epDatabase.GetValue("SELECT MIN(a.start) FROM " + tableNameList.get(0) + " a WHERE a.date = ?",
            new String[] { date });
    }
}
