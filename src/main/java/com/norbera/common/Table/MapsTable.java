/*
 * Queries the maps table, where each row ties a room name to a map name, a map id and x/y
 * coordinates. Its methods look up a room, the maps that contain given rooms, and the rooms inside
 * a rectangle on a map. The constructor configures the inherited EPTable fields and preallocates
 * row objects, with roomname as the key and position as the order.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.TableData;
import com.norbera.common.LocationRegion;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class MapsTable extends EPTable {
	private MapsData nullData;

	protected MapsTable(NorbeRaDatabase norbeRaDatabase, String name) {
		super(norbeRaDatabase, name);

		tablePrimaryKey = "roomname";
		tableSearchField = "roomname";
		tableSearchFields.add("roomname");

		tableQuickSearchFields.add("roomname");
		tablePrioritySearchFields.add("roomname");
		tableFilterableFieldList.add("maps");

		tableOrderField = "position";

		// how many rows to cache
		maxRowsToStore = 50;

		nullData = new MapsData();
		nullData.Init(null);

		// Registers under the literal "maps", which has the same value as EPTableFactory.MAPS.
		AddTable("maps");

		tablePrimaryDataFieldList.add("mapname");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		for(int i = 0; i < maxRowsToStore; i++) {
			tableDataList.add(new MapsData());
		}
		for (int i = 0; i < searchMaxRowsToStore; i++) {
			searchTableDataList.add(new MapsData());
		}
	}

	@Override
	public TableData createDataObject() {
		return new MapsData();
	}

	/**
	 * Text values here go in double-quoted literals, so escapeQuotes doubles " rather than '.
	 */
	public boolean GetItemFromRoomname(String roomName, MapsData mapsData) {
		String sql = "SELECT * FROM maps WHERE roomname=\"";
		sql += escapeQuotes(roomName, '"');
		sql += "\"";
		return epDatabase.GetItem(sql, mapsData);
	}

	public boolean GetAllMapNames(ArrayList<String> mapNamesList) {
		String sqlStatementArray[] = new String[1];
		sqlStatementArray[0] = "SELECT DISTINCT mapname FROM maps a ";

		// Setup the where clause
		if ( !SelectorsEmpty() ) {
			// Selectors set on the base table narrow the list; with none set, the statement lists
			// every distinct map name.
			WhereSelectors(sqlStatementArray, true);
		}

		boolean res = epDatabase.GetList(sqlStatementArray[0], mapNamesList, false);
		return res;
	}

	/**
	 * EPUtility conditions each location before use. Both setWhereIn and InSpecifiedField receive
	 * the conditioned list, and InSpecifiedField is given a.roomname to follow the trailing WHERE.
	 */
	public boolean GetMapNamesForLocations(ArrayList<String> locList, ArrayList<String> mapNamesList) {
		ArrayList<String> cookedLocList = new ArrayList<>();
		for ( int i = 0; i < locList.size(); i++) {
			cookedLocList.add( EPUtility.ConditionSearchTermForQuery(locList.get(i)) );
		}
		setWhereIn(cookedLocList);
		String sqlStatementArray[] = new String[1];
		sqlStatementArray[0] = "SELECT DISTINCT mapname FROM maps a WHERE ";
		// Setup the where clause
		InSpecifiedField(sqlStatementArray, cookedLocList, "a.roomname");

		boolean res = epDatabase.GetList(sqlStatementArray[0], mapNamesList, false);
		return res;
	}

	/**
	 * Rows are matched by exact mapid, and whatever GetValue yields is returned unchanged.
	 */
	public String GetRoomnameFromMapId(String mapId) {
		String sql = "SELECT a.roomname FROM maps a WHERE a.mapid='" + escapeQuotes(mapId, '\'') + "'";
		return epDatabase.GetValue(sql);
	}

	/**
	 * Bounds are inclusive on both axes: region x=10, xLen=5, y=20, yLen=8 matches rooms with mapx
	 * 10 to 15 and mapy 20 to 28. Returns true only if GetList succeeds and locList then holds at
	 * least one room, earlier entries included.
	 */
	public boolean GetLocationsFromRegion(LocationRegion region,String mapName,ArrayList<String> locList) {
		String query = "SELECT a.roomname FROM maps a WHERE a.mapname = \"";
		query += escapeQuotes(mapName, '"');
		query += "\" AND a.mapx >= ";
		query += region.x;
		query += " AND a.mapx <= ";
		query += (region.x+region.xLen);
		query += " AND ";
		query += "a.mapy >= ";
		query += region.y;
		query += " AND a.mapy <= ";
		query += (region.y+region.yLen);
		return (epDatabase.GetList(query,locList,true) && locList.size() > 0);
	}

	private static String escapeQuotes(String value, char quote) {
		String q = String.valueOf(quote);
		return String.valueOf(value).replace(q, q + q);
	}


}
