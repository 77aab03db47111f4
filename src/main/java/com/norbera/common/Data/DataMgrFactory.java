package com.norbera.common.Data;

import com.norbera.common.App;
import com.norbera.common.Table.EPTable;

/**
 * Gives the placeholder manager (##EP_DATA_DESCRIPTION## etc.) for one row of a table.
 */
public class DataMgrFactory {

    private DataMgrFactory() {
    }

    public static BaseDataMgr getMgr(final String table, final String tid) {
        return new RowDataMgr(table, tid);
    }

    /** Fills ##EP_DATA_DESCRIPTION## with the row's description (GetDesc of its data object). */
    private static class RowDataMgr extends BaseDataMgr {
        RowDataMgr(final String table, final String id) {
            super(table, id);
        }

        @Override
        boolean EP_DATA_DESCRIPTION(final String[] EP_DATA_DESCRIPTION) {
            EP_DATA_DESCRIPTION[0] = "";
            final EPTable epTable = App.data().getTable(table);
            if (epTable == null) {
                return false;
            }
            final TableData data = epTable.createDataObject();
            if (data == null || !epTable.GetTableDataMainOnly(tid, data)) {
                return false;
            }
            final String desc = data.GetDesc();
            EP_DATA_DESCRIPTION[0] = (desc == null ? "" : desc);
            return true;
        }
    }
}
