package com.norbera.common.Table;

import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * The event's own HTML views (table custom: the page HTML in description, keyed by mediaid), laid
 * out like the media table.
 */
public class CustomTable extends MediaTable {

    /**
     * Keeps MediaTable's layout; only the table name differs.
     */
    protected CustomTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);
    }
}
