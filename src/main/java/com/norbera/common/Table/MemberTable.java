package com.norbera.common.Table;

import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * The attendee list (table members), laid out like the speakers table.
 */
public class MemberTable extends SpeakerTable {

    /**
     * The key, searches and row objects (SpeakerData) are all SpeakerTable's.
     */
    protected MemberTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);
    }
}
