package com.norbera.common.Table;

import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * The alerts and banners of alert.jet (table alert, see AlertData; its version in alert_version).
 */
public class AlertTable extends EPTable {
    /**
     * Tag for the log lines of this table.
     */
    private static final String TAG = "AlertTable";

    public AlertTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        tablePrimaryKey = "id";
        tableSearchField = "name";
        tableOrderField = "position";

        AddTable(tableName);
        // One entry per list for the main table, so the three field lists stay parallel to
        // tableNameList.
        tablePrimaryDataFieldList.add("id");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");
    }

    @Override
    public TableData createDataObject() {
        return new AlertData();
    }

    /** Writes the alert database's version into version[0]; false when it has none. */
    public boolean GetVersion(int[] version) {
        if (epDatabase == null) {
            return false;
        }
        // The version sits in a separate table named after the main one with "_version" appended.
        String value = epDatabase.GetValue("SELECT version FROM " + tableNameList.get(0) + "_version", new String[0]);
        try {
            // Trimmed so spaces or a line break around the number still parse; anything else
            // non-numeric returns false.
            version[0] = Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "GetVersion: no version (" + value + ")");
            return false;
        }
    }

    /**
     * Appends the ids of the alerts whose days (start to stop, inclusive) include the day of
     * curDateTime ("YYYY-MM-DD HH:MM:SS") and whose type is type (any type when null), in
     * position order. The time of day is checked by the caller.
     */
    public void SearchTimeAndType(String curDateTime, String type, ArrayList<String> ids) {
        if (epDatabase == null || curDateTime == null) {
            return;
        }
        // Only the "YYYY-MM-DD" part is compared. Zero-padded dates sort correctly as text, so <=
        // and >= work on strings.
        String day = curDateTime.length() >= 10 ? curDateTime.substring(0, 10) : curDateTime;
        // Both ends are cut to their day, so an alert stopping early on a day still counts for the
        // whole of that day.
        String sql = "SELECT a.id FROM " + tableNameList.get(0) + " a WHERE substr(a.start, 1, 10) <= ? AND substr(a.stop, 1, 10) >= ?";
        String[] args = { day, day };
        if (type != null) {
            sql += " AND a.type = ?";
            // Arguments must follow the placeholders in text order, so type comes last.
            args = new String[] { day, day, type };
        }
        // Results are appended; ids is not cleared first.
        epDatabase.GetList(sql + " ORDER BY a.position, a.start", args, ids);
    }
}
