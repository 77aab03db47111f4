package com.norbera.common.Table;

import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * The journal's articles (table mediaext, in the event database or, with EP_JOURNAL_SOURCE
 * "External", in the journal database), laid out like the media table.
 */
public class MediaExtTable extends MediaTable {

    /**
     * Everything except the table name comes from MediaTable.
     */
    protected MediaExtTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);
    }
}
