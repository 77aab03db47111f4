/*
 * Reads the stored feed version and pages of feed rows of one type older than a timestamp, filling
 * caller-supplied holders.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.FeedsData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

public class FeedTable extends EPTable {

	public FeedTable(NorbeRaDatabase norbeRaDatabase, String name) {
		super(norbeRaDatabase, name);
	}

	@Override
	public TableData createDataObject() {
		return new FeedsData();
	}

	/**
	 * Writes the version into version[0] and returns true. A missing or non-numeric value makes
	 * parseInt throw; that is logged, and the method returns false with version untouched.
	 */
	public boolean GetVersion(int []version){
		boolean res = false;
		String sqlStatement = "SELECT version FROM feed_version";
		String currentVersion = epDatabase.GetValue(sqlStatement);
		try {
			version[0] = Integer.parseInt(currentVersion);
			res = true;
		} catch (Exception e) {
			LogUtil.e("FeedTable", "Exception: " + e.getLocalizedMessage());
		}
		return res;
	}
	
	public boolean GetFeed(String feedtype, ArrayList<Map<String, String>> feedList, int utc_epoch_offset, int num_of_rows){
		
		// For feedtype "news", an offset of 1000 and 20 rows, this reads the 20 newest "news" rows
		// with ts strictly below 1000.
		String sqlStatement = "SELECT * FROM feeds a WHERE a.feedtype='" + 
			escapeQuotes(feedtype, '\'') + "' AND a.ts < "  +
			utc_epoch_offset + 
			" ORDER BY a.ts DESC LIMIT " + num_of_rows + " OFFSET 0";
		epDatabase.GetItemList(sqlStatement, feedList);
		// feedList is not cleared first, so rows already in it also count toward the result.
		return (feedList.size() > 0);
	}

	/**
	 * Doubles each quote character so the value stays inside its SQL literal; for example, O'Hare
	 * becomes O''Hare. A null value becomes the text "null".
	 */
	private static String escapeQuotes(String value, char quote) {
		String q = String.valueOf(quote);
		return String.valueOf(value).replace(q, q + q);
	}
}
