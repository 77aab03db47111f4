/*
 * Abstract base for row wrappers. Subclasses supply Init from a cursor plus GetId and GetDesc. It
 * provides two maps keyed by column name, one for plain strings and one for TableDataListItem
 * values; InitHelper fills them from a cursor, Set and Get work on them, and CopyHelper moves them
 * to another instance. It also offers a split-and-lookup helper, a time parser, and static
 * app-version checks that delegate to App.data().
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TableData {

    /**
     * Plain string values keyed by column name.
     */
    protected Map<String, String> tableMap;
    /**
     * List-typed values keyed by column name, each wrapped in a TableDataListItem.
     */
    protected Map<String, TableDataListItem> tableListMap;

    public TableData() {
        tableMap = new HashMap<>();
        tableListMap = new HashMap<>();
    }

    //! Virtual function that will contain table specific init functionality.
    public abstract boolean Init(final Cursor cursor);

    //! Virtual function that must return some sort of id string.
    public abstract String GetId();

    //! Virtual function that must return a longer description of the entity.
    public abstract String GetDesc();

    //! Virtual function that must return a simple title.
	public String GetTitle() { return ""; }

	/**
	 * Returns a new HashMap, so changes to the returned map do not affect tableMap.
	 */
	public Map<String, String> GetTableMap() {
		return new HashMap<>(tableMap);
	}

    /**
     * Stores only the columns the cursor actually has, so Get returns null for the others. The
     * cursor must already be positioned on a row.
     */
    protected void InitHelper(final Cursor cursor, final String[] vals, final String[] listVals) {
        for(final String val: vals) {
            if(cursor.getColumnIndex(val) != -1) {
                tableMap.put(val, cursor.getString(cursor.getColumnIndex(val)));
            }
        }

        for(final String val : listVals) {
            if(cursor.getColumnIndex(val) != -1) {
				tableListMap.put(val, new TableDataListItem(cursor.getString(cursor.getColumnIndex(val))));
			}
		}
	}

	/**
	 * Writes plain values through tableData.Set, so keys this object lacks are written as null.
	 * The list items are put into the target by reference, not rebuilt.
	 */
	protected void CopyHelper(final TableData tableData, final String[] vals, final String[] listVals) {
		for (final String val : vals) {
			tableData.Set(val, tableMap.get(val));
		}

		for (final String val : listVals) {
			tableData.tableListMap.put( val, tableListMap.get(val) );
		}
	}

	/**
	 * Returns whether the key already existed in either map, and a new key goes into tableMap.
	 * tableMap is checked first, so a key present in both maps is updated only there.
	 */
	public boolean Set(final String key, final String val) {
		boolean existed = true;
		if (tableMap.containsKey(key)) {
			tableMap.put(key, val );
		}
		else if (tableListMap.containsKey(key)) {
			tableListMap.put(key,  new TableDataListItem(val));
		}
		else {
			tableMap.put(key, val);
			existed = false;
		}
		return existed;
	}

	public String Get(final String key) {
        return tableMap.get(key);
    }

    public TableDataListItem GetListItem(final String key) {
        return tableListMap.get(key);
    }

    public ArrayList<String> GetFieldList() {
        return  null;
    }
    
    public ArrayList<String> GetValList() {
        return  null;
    }

    //! Splits val by separator and, for each part equal to a reference entry, adds the lookup entry
    //  at the same position to output.
    void TableLookup(final String val, final String separator, final ArrayList<String> reference, final ArrayList<String> lookup, final ArrayList<String> output) {
        // A null val adds a single "" entry. Each part is compared with every reference entry, so
        // duplicate references add several outputs. separator is a regular expression, because it
        // is passed to String.split. Example: val "1,3" with reference [1,2,3] and lookup [a,b,c]
        // adds a and c.
        if (val == null) {
            output.add("");
        } else {
            final String[] vals = val.split(separator);

            // Reached only when every part is empty, for example val ",".
            if (vals.length == 0) {
                return;
            }
            for (int idx = 0; idx < vals.length; idx++) {
                for (int rIdx = 0; rIdx < reference.size(); rIdx++) {
                    if (vals[idx].equals(reference.get(rIdx))) {
                        output.add(lookup.get(rIdx));
                    }
                }
            }
        }
    }
    
    /**
     * Returns minutes since midnight and ignores seconds. The time must stand alone or follow one
     * space-separated prefix, and it needs exactly three colon-separated parts. Example: "x
     * 13:45:10" gives 60*13+45 = 825, while "13:45" gives 0. Non-numeric hours or minutes throw
     * NumberFormatException.
     */
    public int TimeSinceMidnight(final String fieldValue) {
        if(fieldValue != null) {
            final String[] dateTimeElems = fieldValue.split(" ");
            if(dateTimeElems.length == 1) {
                final String[] timeElems = dateTimeElems[0].split(":");
                if(timeElems.length == 3) {
                    return 60 * Integer.parseInt(timeElems[0]) + Integer.parseInt(timeElems[1]);
                }
            } else if(dateTimeElems.length == 2) {
                final String[] timeElems = dateTimeElems[1].split(":");
                if(timeElems.length == 3) {
                    return  60 * Integer.parseInt(timeElems[0]) + Integer.parseInt(timeElems[1]);
                }
            }
        }        
            
        return 0;
    }

    /**
     * Static wrappers around App.data(), which subclasses such as MapFilesData call to choose a
     * column layout.
     */
    public static boolean AppVersionGreaterThanOrEqualTo800() {
        return App.data().AppVersionGreaterThanOrEqualTo800();
    }

    public static boolean AppVersionGreaterThanOrEqualTo810() {
        return App.data().AppVersionGreaterThanOrEqualTo810();
    }

}
