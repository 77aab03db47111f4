package com.norbera.common.Table;

import com.norbera.common.Data.DefinesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * The defines stored in the event database (table defines: name, value).
 */
public class DefinesTable extends EPTable {

    protected DefinesTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        // name is the key; each define is looked up by it.
        tablePrimaryKey = "name";
        tableSearchField = "name";
        tableOrderField = "name";

        AddTable(tableName);
        tablePrimaryDataFieldList.add("name");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");
    }

    @Override
    public TableData createDataObject() {
        return new DefinesData();
    }

    /** Puts the value of define name into val[0]; false when the table has no such define. */
    public boolean GetDefine(String name, String[] val) {
        if (epDatabase == null || name == null) {
            return false;
        }
        ArrayList<String> values = new ArrayList<String>();
        // The name is bound, so quotes in it need no escaping.
        epDatabase.GetList("SELECT a.value FROM " + tableNameList.get(0) + " a WHERE a.name = ?", new String[] { name }, values);
        if (values.isEmpty()) {
            return false;
        }
        // With several rows for the name, the first returned value wins. val needs at least one
        // element.
        val[0] = values.get(0);
        return true;
    }
}
