package com.norbera.common.Table;

import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * People of the event (table speakers; MemberTable reads members, laid out alike): keyed by
 * personid, searched by name, title, organisation and description, ordered by last name.
 */
public class SpeakerTable extends EPTable {

    protected SpeakerTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        // double-barrelled and bracketed names: "Smith-Jones", "(Ann)"
        precedingSearchChar.add("-");
        precedingSearchChar.add("(");

        tablePrimaryKey = "personid";
        tableSearchField = "lastname";
        tableOrderField = "lastname";
        // Speakers with the same last name are ordered by first name.
        tableOrderField2 = "firstname";

        tableQuickSearchFields.add("lastname");
        tableQuickSearchFields.add("firstname");

        tablePrioritySearchFields.add("lastname");

        tableSearchFields.add("lastname");
        tableSearchFields.add("firstname");
        tableSearchFields.add("title");
        tableSearchFields.add("org");
        tableSearchFields.add("description");

        // The loops below preallocate 50 SpeakerData objects, plus searchMaxRowsToStore for search
        // results. MemberTable inherits the same setup.
        maxRowsToStore = 50;

        AddTable(tableName);
        tablePrimaryDataFieldList.add("personid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++) {
            tableDataList.add(new SpeakerData());
        }
        for (int i = 0; i < searchMaxRowsToStore; i++) {
            searchTableDataList.add(new SpeakerData());
        }
    }

    @Override
    public TableData createDataObject() {
        return new SpeakerData();
    }
}
