/*
 * Holds one block row read positionally from a cursor as strings and exposes it through getters,
 * with the id doubling as the title.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class BlocksData extends TableData {
	protected String idVal, categoryId, start, end, date, subsession, overlap, count; 
	
	public BlocksData() {
		super();
		idVal = categoryId = start = end = date = subsession = overlap = count = "";
	}
	
	/**
	 * Reads columns 1 to 8 in a fixed order and never reads column 0, so the query must return
	 * columns in this layout. Returns false only for a null cursor, which leaves the empty-string
	 * defaults.
	 */
	public boolean Init(final Cursor cursor) {
	    if(cursor == null) {
	        return false;
	    }
	    idVal = cursor.getString(1);
	    categoryId = cursor.getString(2);
	    start = cursor.getString(3);
	    end = cursor.getString(4);
	    date = cursor.getString(5);
        subsession = cursor.getString(6);
        overlap = cursor.getString(7);
        count = cursor.getString(8);

        return true;
	}

	public String GetId() { return idVal; }

	public void SetId(final String id) { idVal = id; }

	/**
	 * Blocks have no description, so this returns an empty string.
	 */
	public String GetDesc() { return ""; }

    public String GetTitle() { return idVal; }

	public String GetCategoryId() { return categoryId; }
	
	public String GetStartTime() { return start; }
	
	public String GetEndTime()     { return end; }

	public String GetDate() { return date; }

    public String GetSubsession() { return subsession; }

    public String GetOverlap() { return overlap; }

    public String GetCount() { return count; }
}
