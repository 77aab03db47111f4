package com.norbera.common.Table;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;
import java.util.Map;

public class MediaTable extends EPTable {

	/* -------------------------------
	 * CONSTRUCTOR
	 * -------------------------------
	 */

	protected MediaTable(NorbeRaDatabase epdb, String tableName) {
		// Each added search char is one more character that may precede a search term.
		super(epdb, tableName);

		precedingSearchChar.add("-");
		precedingSearchChar.add("[");
		precedingSearchChar.add("(");
		precedingSearchChar.add("/");
		precedingSearchChar.add(">");

		tablePrimaryKey = "mediaid";

		tableQuickSearchFields.add("name");
		tablePrioritySearchFields.add("name");
		tableSearchFields.add("name");
		tableSearchFields.add("description");

		tableSearchField = "name";
		tableOrderField = "name";
		maxRowsToStore = 50;

		// The order of these AddTable calls fixes tableNameList: index 0 is the main table and
		// indices 1 to 3 are the metadata1 to metadata3 index tables that AddMetadata1 to
		// AddMetadata3 write to.
		AddTable(tableName);
		// Meta ID index lists
		AddTable(tableName + "_metadata1_index");
		AddTable(tableName + "_metadata2_index");
		AddTable(tableName + "_metadata3_index");

		// The primary, alternate-name and order-by lists are parallel, so every field adds one
		// entry to each to keep their indices aligned. Only mediaid is ordered, by position.
		tablePrimaryDataFieldList.add("mediaid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("position");

		tablePrimaryDataFieldList.add("metaid1");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("metaid2");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("metaid3");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tableFilterableFieldList.add("metaid1");
		tableFilterableFieldList.add("metaid2");
		tableFilterableFieldList.add("metaid3");

		// Fills the row caches up front with empty MediaData objects: maxRowsToStore (50) for
		// browsing and searchMaxRowsToStore for search.
		for (int i = 0; i < maxRowsToStore; i++) {
			TableData dObj = new MediaData();
			tableDataList.add(dObj);
		}

		for (int i = 0; i < searchMaxRowsToStore; i++) {
			TableData dObj = new MediaData();
			searchTableDataList.add(dObj);
		}

		// get the users saved filter
		UserProfileItem upi;
		String filter;

		// A saved filter is restored only when its operation is "store" and its value is
		// non-empty. Only metaid1 and metaid2 are restored here, although metaid3 is also
		// filterable.
		upi = App.data().getUserProfile().GetItem("media", "filter", "metaid1", "0");
		if (upi != null && upi.GetOper().equals("store")) {
			filter = upi.GetVal();
			if (!filter.equals("")) {
				AddSelector("metaid1", filter);
			}
		}

		upi = App.data().getUserProfile().GetItem("media", "filter", "metaid2", "0");
		if (upi != null && upi.GetOper().equals("store")) {
			filter = upi.GetVal();
			if (!filter.equals("")) {
				AddSelector("metaid2", filter);
			}
		}
	}

	/**
	 * Changes where[0] in place. The appended AND needs a condition already in where[0], and it
	 * keeps rows of type 'ad' out of search results.
	 */
	protected void ExcludeFromSearch(String[] where) {
		where[0] += " AND a.mediatype != 'ad' ";
	}

	/**
	 * Doubles single quotes so a value can sit inside a quoted literal, e.g. O'Neil becomes
	 * O''Neil. A null value is returned as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * -------------------------------- Return the IDs whose field matches the given
	 * value --------------------------------
	 */
	public boolean GetTableSearchId(String field, String val, ArrayList<String> results) {
		String cmd = "SELECT mediaid FROM ";
		cmd = cmd + mTableName;
		cmd = cmd + " WHERE ";
		cmd = cmd + field;
		cmd = cmd + " = '";
		cmd = cmd + escapeSqlLiteral(val);
		cmd = cmd + "'";
		return (epDatabase.GetList(cmd, tableOrderField, results, false));
	}

	public int GetTableDataLikeName(String nameBit, ArrayList<MediaData> dataList, String[] outErr) {
		String str = "SELECT * FROM ";
		str = str + mTableName;
		// Prefix match on mediaid, e.g. nameBit "ab" gives LIKE 'ab%'.
		str = str + " WHERE mediaid LIKE '";
		str = str + escapeSqlLiteral(nameBit);
		str = str + "%'";
		return (epDatabase.GetItemList2(str, dataList, new MediaData(), outErr));
	}

	/*
	 * -------------------------------- Create an empty media data object
	 * --------------------------------
	 */

	public TableData createDataObject() {
		return (new MediaData());
	}

	public String GetTitleFromData(TableData data) {
		MediaData event = (MediaData) data;
		return (event.GetName());
	}

	/** gets the distinct values of the given field from the specified ids in the given list
	 * 
	 * @param field	The field desired
	 * @param ids	the media ids to check
	 * @param map	the map to fill with the results
	 * @return the result of the map query
	 */
	public int GetDistinctFieldMapFromIds(String field, ArrayList<String> ids, Map<String, String> map) {
		String sql = "SELECT DISTINCT " + field + " FROM " + tableNameList.get(0) +
						" WHERE " + tablePrimaryKey + " IN (";
		// Builds the quoted IN list, e.g. ids ["a","b"] gives IN ('a','b'). A comma goes after
		// every id but the last.
		for(int i = 0; i < ids.size(); ++i) {
			sql += "'" + escapeSqlLiteral(ids.get(i)) + "'";
			if(i < ids.size() - 1) sql += ",";
		}
		sql += ") ";
		return epDatabase.GetMap(sql, map);
	}	

	/** gets the id, name, end time, url and metaid3 values of a row
	 * @param id the id of the row to get 
	 * @param mediaData where to store the result
	 * @return true if successful
	 */
	public boolean GetTableDataOnlyNameAndMeta3(String id, MediaData mediaData) {
		// The LEFT OUTER JOIN keeps the media row even with no metaid3 entries. GROUP_CONCAT folds
		// all of its metaid3 values into one column, so one media id yields one row.
		String str = "SELECT a.mediaid, a.name, a.endtime, a.mediaurl, GROUP_CONCAT(DISTINCT d.metaid3) AS metaid3 FROM ";
		str = str + tableNameList.get(0);
		str = str + " a LEFT OUTER JOIN ";
		str = str + tableNameList.get(0);
		str = str + "_metadata3_index d ON a.mediaid = d.mediaid WHERE a.mediaid = '";
		str = str + escapeSqlLiteral(id);
		str = str + "'";
		ArrayList<String> idList = new ArrayList<String>();
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> startList = new ArrayList<String>();
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> keywordList = new ArrayList<String>();
		boolean result = false;
		// mediaData is filled only when exactly one row comes back. Otherwise it is left as it was
		// and the method returns false. The third column is endtime, and it is passed in the slot
		// read into startList.
		if(epDatabase.GetFiveLists(str, idList, nameList, startList, urlList, keywordList) == 1) {
			mediaData.Init(idList.get(0), nameList.get(0), startList.get(0), urlList.get(0), keywordList.get(0));
			result = true;
		}
		return result;
	}
	
	/*
	 * -------------------------------- add  metadata --------------------------------
	 */
	public boolean AddMetadata1(String conference_id,String meal_id, ArrayList<String> meal_array) {
		boolean result = true;
		// Insert core data. Ignore error as it will be reported in the update
		int ii = 0;
		ArrayList<String> blank;
		ArrayList<String> field;
		ArrayList<String> keyField = new ArrayList<String>();
		ArrayList<String> keyVal = new ArrayList<String>();
		// populate fields for set method
		keyField.add("confid");
		keyField.add("mediaid");
		// populate fields for key value pair
		keyVal.add(conference_id);
		keyVal.add(meal_id);
		
		// Writes one row per value: each value is inserted and, if the insert fails, updated under
		// the same confid and mediaid key. The loop stops at the first value that fails both,
		// returning false. An empty list returns true.
		for (ii = 0; ii < meal_array.size(); ii++) 
		{
			blank = new ArrayList<String>();
			field = new ArrayList<String>();
			// populate fields for set method
			field.add("metaid1");
			blank.add(meal_array.get(ii));
			if (epDatabase.InsertItem(tableNameList.get(1), field, blank,  keyField,  keyVal)
					|| epDatabase.UpdateItem(tableNameList.get(1), field, blank, 
							keyField,  keyVal))
			{
				result = true; 
			}
			else {
				result = false;
				break;
			}
		}  
		return (result);
	}
	
	public boolean AddMetadata2(String conference_id,String meal_id, ArrayList<String> meal_array) {
		boolean result = true;
		// Insert core data. Ignore error as it will be reported in the update
		int ii = 0;
		ArrayList<String> blank;
		ArrayList<String> field;
		ArrayList<String> keyField = new ArrayList<String>();
		ArrayList<String> keyVal = new ArrayList<String>();
		// populate fields for set method
		keyField.add("confid");
		keyField.add("mediaid");
		// populate fields for key value pair
		keyVal.add(conference_id);
		keyVal.add(meal_id);
		
		for (ii = 0; ii < meal_array.size(); ii++) 
		{
			blank = new ArrayList<String>();
			field = new ArrayList<String>();
			// populate fields for set method
			field.add("metaid2");
			blank.add(meal_array.get(ii));
			// Writes to tableNameList index 2, the metadata2 index table.
			if (epDatabase.InsertItem(tableNameList.get(2), field, blank,  keyField,  keyVal)
					|| epDatabase.UpdateItem(tableNameList.get(2), field, blank, 
							keyField,  keyVal))
			{
				result = true; 
			}
			else {
				result = false;
				break;
			}
		}  
		return (result);
	}
	
	public boolean AddMetadata3(String conference_id,String meal_id, ArrayList<String> meal_array) {
		boolean result = true;
		// Insert core data. Ignore error as it will be reported in the update
		int ii = 0;
		ArrayList<String> blank;
		ArrayList<String> field;
		ArrayList<String> keyField = new ArrayList<String>();
		ArrayList<String> keyVal = new ArrayList<String>();
		// populate fields for set method
		keyField.add("confid");
		keyField.add("mediaid");
		// populate fields for key value pair
		keyVal.add(conference_id);
		keyVal.add(meal_id);
		
		for (ii = 0; ii < meal_array.size(); ii++) 
		{
			blank = new ArrayList<String>();
			field = new ArrayList<String>();
			// populate fields for set method
			field.add("metaid3");
			blank.add(meal_array.get(ii));
			// Writes to tableNameList index 3, the metadata3 index table.
			if (epDatabase.InsertItem(tableNameList.get(3), field, blank,  keyField,  keyVal)
					|| epDatabase.UpdateItem(tableNameList.get(3), field, blank, 
							keyField,  keyVal))
			{
				result = true; 
			}
			else {
				result = false;
				break;
			}
		}  
		return (result);
	}

	/*
	 * -------------------------------- Add a media item, updating it if the insert fails--------------------------------
	 */

	public boolean AddItem(String conference_id, MediaData data) {
		// Returns true if either the insert or the fallback update succeeds.
		boolean result = false;

		// populate the keyfield list
		ArrayList<String> keyField = new ArrayList<String>();
		keyField.add("confid");
		keyField.add("mediaid");

		// populate the keyValue list
		ArrayList<String> keyVal = new ArrayList<String>();
		keyVal.add(conference_id);
		keyVal.add(data.GetId());

		// populate the field list
		ArrayList<String> field = new ArrayList<String>();
		field.add("name");
		field.add("starttime");
		field.add("endtime");
		field.add("description");
		field.add("mediatype");
		field.add("mediaurl");
		field.add("mediaimg");
		field.add("mediaicon");
		field.add("position");
		field.add("active");
		field.add("color");
		field.add("height");
		field.add("width");
		field.add("edited");
		field.add("added");

		// populate the value list
		ArrayList<String> value = new ArrayList<String>();
		value.add(data.GetName());
		value.add(data.GetStart());
		value.add(data.GetStop());
		value.add(data.GetDesc());
		value.add(data.GetType());
		value.add(data.GetURL());
		value.add(data.GetImg());
		value.add(data.GetIcon());
		value.add(data.GetPos());
		// These fields are not taken from data. Every item gets active 1, color FFFFFF, height 80,
		// width 320, edited 0 and added 0.
		value.add("1");
		value.add("FFFFFF");
		value.add("80");
		value.add("320");
		value.add("0");
		value.add("0");

		// Insert the data
		// If that fails, Update the data
		if (epDatabase.InsertItem(tableNameList.get(0), keyField, keyVal, field, value))
			result = true;

		else if (epDatabase.UpdateItem(tableNameList.get(0), field, value, keyField, keyVal))
			result = true;

		return (result);
	}
	
	/**
	 * Returns all ids of all media items whose type is the same as the given string
	 * type and whose id is contained in the given array of ids
	 * @param type the type to match
	 * @param inIds the ids to sort from
	 * @param outIds to fill with results
	 * @return the size of the results list
	 */
	public int GetIdsFromIdsWhereType(String type, ArrayList<String> inIds, ArrayList<String> outIds) {
		// The type is matched exactly inside a quoted literal, and only ids from inIds are
		// considered.
		String sql = "SELECT DISTINCT mediaid FROM " + mTableName + " WHERE mediatype = '" + escapeSqlLiteral(type) + "'" +
				" AND mediaid " + " IN (";
		for (int i = 0; i < inIds.size(); ++i) {
			sql += "'" + escapeSqlLiteral(inIds.get(i)) + "'";
			if (i < inIds.size() - 1)
				sql += ",";
		}
		sql += ") " + " GROUP BY mediaid";
		// outIds is appended to, not cleared, so the returned size also counts anything it held
		// before.
		epDatabase.GetList(sql, outIds);
		return outIds.size();
	}

	/**
	 * Returns all ids of all media items whose type is NOT the same as the given string
	 * type and whose id is contained in the given array of ids
	 * @param type the type to match
	 * @param inIds the ids to sort from
	 * @param outIds to fill with results
	 * @return the size of the results list
	 */
	public int GetIdsFromIdsWhereNotType(String type, ArrayList<String> inIds, ArrayList<String> outIds) {
		// Same as GetIdsFromIdsWhereType but keeps ids whose mediatype differs from type.
		String sql = "SELECT DISTINCT mediaid FROM " + mTableName + " WHERE mediatype <> '" + escapeSqlLiteral(type) + "'" +
				" AND mediaid " + " IN (";
		for (int i = 0; i < inIds.size(); ++i) {
			sql += "'" + escapeSqlLiteral(inIds.get(i)) + "'";
			if (i < inIds.size() - 1)
				sql += ",";
		}
		sql += ") " + " GROUP BY mediaid";
		// outIds is appended to, not cleared, so the returned size also counts anything it held
		// before.
		epDatabase.GetList(sql, outIds);
		return outIds.size();
	}

}
