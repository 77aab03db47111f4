/*
 * Queries the mapfiles table, which pairs map names and ids with a position and an eptable value.
 * It joins that table with venues_maps_index, maps and agenda to find maps that have no venue or
 * that host sessions. The constructor configures the inherited EPTable fields and preallocates the
 * row objects the base class fills. The query methods build SQL strings, quote text values with
 * escapeQuotes and pass the strings to the shared database, writing results into lists the caller
 * owns. Most methods return that list's size afterwards, so entries it held before the call count
 * too.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.MapFilesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class MapFilesTable extends EPTable {
	private MapFilesData nullData;

	protected MapFilesTable(NorbeRaDatabase norbeRaDatabase, String name) {
		super(norbeRaDatabase, name);

		// mapname serves as the primary key, the search field and the quick search field, and rows
		// are ordered by position.
		tablePrimaryKey = "mapname";
		tableSearchField = "mapname";
		tableOrderField = "position";

		tableQuickSearchFields.add("mapname");
		tablePrioritySearchFields.add("mapname");
		tableSearchFields.add("mapname");
		tableFilterableFieldList.add("maps");

		// how many rows to cache
		maxRowsToStore = 50;

		nullData = new MapFilesData();
		nullData.Init(null);

		AddTable(EPTableFactory.MAPFILES);

		// Each field appends one entry to all three lists, with empty alternate-name and order-by
		// entries, so the lists stay the same length.
		tablePrimaryDataFieldList.add(tablePrimaryKey);
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("mapid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		// These loops depend on maxRowsToStore being set above and on searchMaxRowsToStore from
		// the base class. They create the 50 cache objects and the search slots before any query
		// runs.
		for (int i = 0; i < maxRowsToStore; i++) {
			tableDataList.add(new MapFilesData());
		}
		for (int i = 0; i < searchMaxRowsToStore; i++) {
			searchTableDataList.add(new MapFilesData());
		}
	}

	@Override
	public TableData createDataObject() {
		return new MapFilesData();
	}

	public int GetAllMapNames(ArrayList<String> mapNamesList) {
		String sqlStatement = "SELECT mapname FROM mapfiles ORDER by position ASC";
		epDatabase.GetList(sqlStatement, mapNamesList, false);
		return mapNamesList.size();
	}
	
	public int GetAllMapIds(ArrayList<String> mapIdsList) {
		String sqlStatement = "SELECT a.mapid FROM mapfiles a ORDER by a.position ASC";
		epDatabase.GetList(sqlStatement, mapIdsList, false);
		return mapIdsList.size();
	}

	public String GetMapNameFromMapId(String mapId) {
		String sql = "SELECT a.mapname FROM mapfiles a WHERE a.mapid='" + escapeQuotes(mapId, '\'') + "'";
		return epDatabase.GetValue(sql);
	}
	
	/**
	 * EPUtility joins the ids into the IN list, and with eptable null no table condition is added.
	 * mapDataList's current size is passed to GetItemList along with 0.
	 */
	public int GetMapFilesForMapIdsBasedOnTable(ArrayList<String> mapIdsList, String eptable, ArrayList<TableData> mapDataList) {
		String sqlStatement = "SELECT * FROM mapfiles a";

		sqlStatement += " WHERE a.mapid IN (";
		String commaseparatedlist = EPUtility.CreateSeparatedString(mapIdsList,",",false);
		sqlStatement += commaseparatedlist +")";
		if ( eptable != null ) {
			sqlStatement += " AND a.eptable='"  + escapeQuotes(eptable, '\'') + "' ";
		}
		sqlStatement += " ORDER by a.position ASC";
		return epDatabase.GetItemList(sqlStatement,"" , 0, mapDataList.size(), mapDataList);
	}
	
	public int GetMapFilesForMapNamesBasedOnTable(ArrayList<String> mapNamesList, String eptable, ArrayList<TableData> mapDataList) {
		// setWhereIn must run before WhereIn, which extends the statement held in the one-element
		// array. The array lets the base-class helpers append to the same string.
		setWhereIn(mapNamesList);
		String sqlStatementArray[] = new String[1];
		sqlStatementArray[0] = "SELECT * FROM mapfiles a";

		WhereIn(sqlStatementArray, true);
		if ( eptable != null ) {
			sqlStatementArray[0] += " AND a.eptable='"  + escapeQuotes(eptable, '\'') + "' ";
		}
		// OrderBy runs last so that whatever it adds follows the eptable condition.
		OrderBy(sqlStatementArray);
		return epDatabase.GetItemList(sqlStatementArray[0],"" , 0, mapDataList.size(), mapDataList);
	}

	// Names of the maps whose ids are not listed in venues_maps_index
	public int GetMapFilesNamesNoVenueBasedOnTable(ArrayList<String> mapNamesList, String eptable) {
		// Ids that have a venue are read first and are then excluded from the mapfiles query.
		ArrayList<String> listOfMapIds = new ArrayList<String>();
		String sqlStatement = "SELECT mapid FROM venues_maps_index";
		epDatabase.GetList(sqlStatement, listOfMapIds, false);

		boolean addWhereOrAnd = false;
		sqlStatement = "SELECT a.mapname from mapfiles a ";

		// With no venue ids, no NOT IN clause is written and every map stays a candidate.
		// addWhereOrAnd then tells the eptable test whether to open with WHERE or AND. For
		// example, with no venues and eptable "agenda", the statement ends "WHERE
		// a.eptable='agenda' ".
		if (listOfMapIds.size() > 0) {
			String commaseparatedlist = EPUtility.CreateSeparatedString(listOfMapIds,",",true);
			sqlStatement = sqlStatement + "WHERE a.mapid NOT IN (";
			sqlStatement = sqlStatement + commaseparatedlist;
			sqlStatement = sqlStatement + ")";
			addWhereOrAnd = true;
		}

		if ( eptable != null ) {
			sqlStatement += (addWhereOrAnd) ? " AND " : " WHERE ";
			sqlStatement += "a.eptable='"  + escapeQuotes(eptable, '\'') + "' ";
		}
		epDatabase.GetList(sqlStatement, mapNamesList, false);
		return mapNamesList.size();
	}
	
	// Ids of the maps not listed in venues_maps_index, ordered by position
	public int GetMapFilesIdsNoVenueBasedOnTable(ArrayList<String> mapIdsList, String eptable) {
		// Applies the same filtering as GetMapFilesNamesNoVenueBasedOnTable but collects ids
		// ordered by position.
		ArrayList<String> listOfMapIds = new ArrayList<String>();
		String sqlStatement = "SELECT mapid FROM venues_maps_index";
		epDatabase.GetList(sqlStatement, listOfMapIds, false);

		boolean addWhereOrAnd = false;
		sqlStatement = "SELECT a.mapid from mapfiles a ";

		if (listOfMapIds.size() > 0) {
			String commaseparatedlist = EPUtility.CreateSeparatedString(listOfMapIds,",",true);
			sqlStatement = sqlStatement + "WHERE a.mapid NOT IN (";
			sqlStatement = sqlStatement + commaseparatedlist;
			sqlStatement = sqlStatement + ")";
			addWhereOrAnd = true;
		}

		if ( eptable != null ) {
			sqlStatement += (addWhereOrAnd) ? " AND " : " WHERE ";
			sqlStatement += "a.eptable='"  + escapeQuotes(eptable, '\'') + "' ";
		}
		    sqlStatement += " ORDER BY a.position ASC";
		epDatabase.GetList(sqlStatement, mapIdsList, false);
		return mapIdsList.size();
	}

	public int GetSessionIdsForMapId(String mapId, ArrayList<String> sessionIdList) {
		// Resolves in three steps: the mapid to its mapname in mapfiles, the mapname to room names
		// in maps, and the room names to agenda sessions whose location matches.
		String sql = "SELECT a.sessionid FROM agenda a WHERE a.location IN";
		sql += " (SELECT b.roomname FROM maps b WHERE b.mapname=";
		sql += "(SELECT c.mapname FROM mapfiles c WHERE c.mapid='";
		sql += escapeQuotes(mapId, '\'');
		sql += "'))";
		epDatabase.GetList(sql, sessionIdList, false);
		return sessionIdList.size();
	}

	/**
	 * Runs one session query per id, in list order, and appends only ids with at least one
	 * session. mapWithSessionsIdList is not cleared, so its returned size includes earlier
	 * entries.
	 */
	public int GetMapIdsWithSessions(ArrayList<String> mapIdList, ArrayList<String> mapWithSessionsIdList) {
		int i = 0;
		while (i < mapIdList.size()) {
			ArrayList<String> sessionIdList = new ArrayList<String>();
			int numSessionIds = GetSessionIdsForMapId(mapIdList.get(i), sessionIdList);
			if (numSessionIds > 0) {
				mapWithSessionsIdList.add(mapIdList.get(i));
			}
			i++;
		}
		return mapWithSessionsIdList.size();
	}

	/**
	 * This is the same quoting helper as in the other tables: each quote character is doubled, and
	 * null becomes "null".
	 */
	private static String escapeQuotes(String value, char quote) {
		String q = String.valueOf(quote);
		return String.valueOf(value).replace(q, q + q);
	}

}
