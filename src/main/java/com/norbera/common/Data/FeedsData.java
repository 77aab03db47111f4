/*
 * Holds one feeds row read by column position from a cursor, with copy producing a duplicate of
 * every field. The identifier given by GetId is the typeid column, not the numeric feedid.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class FeedsData extends TableData {

	private int feedid;
	private int ts;
	private String feedtype;
	private String type;
	private String typeid;
	private int rank;
	private String val;
	
	public FeedsData() {
		feedid = ts = rank = 0;
		feedtype = type = val = typeid = "";
	}
	
	/**
	 * Builds a fresh instance and assigns each of the seven fields; strings are shared, not
	 * duplicated.
	 */
	public FeedsData copy() {
		final FeedsData tmpMapsData = new FeedsData();
		tmpMapsData.feedid = this.feedid;
		tmpMapsData.ts = this.ts;
		tmpMapsData.feedtype = this.feedtype;
		tmpMapsData.type = this.type;
		tmpMapsData.typeid = this.typeid;
		tmpMapsData.rank = this.rank;
		tmpMapsData.val = this.val;
		
		return tmpMapsData;
	}
	
	/**
	 * Column 0 is skipped and columns 1 to 7 are read in order. A null cursor leaves the defaults
	 * and returns false; a negative feedid also returns false, but only after all fields are
	 * assigned.
	 */
	public boolean Init(final Cursor cursor) {
	    boolean success = false;

        if (cursor != null) {
			success = true;
			feedid = cursor.getInt     (1);
			ts = cursor.getInt         (2);
			feedtype = cursor.getString(3);
			type = cursor.getString    (4);
			typeid = cursor.getString  (5);
			rank = cursor.getInt       (6);
			val = cursor.getString     (7);
			if ( feedid < 0 ) {
				success =  false;
			}
		}
		return success;
	}
	
	/**
	 * Returns typeid rather than feedid.
	 */
	public String GetId() {
		return typeid;
	}
	
	//! For this class, description is just the val field.
	public String GetDesc() {
		return val;
	}
	
	public int GetFeedId() {
		return feedid;
	}
	
	public int GetTs() {
		return ts;
	}

	public String GetFeedType() {
		return feedtype;
	}
	
	public String GetType() {
		return type;
	}
	
	public String GetTypeId() {
		return typeid;
	}
	
	public int GetRank() {
		return rank;
	}
	
	public String GetVal() {
		return val;
	}	
}
