/*
 * Reads venue rows and the maps linked to each venue through the venues_maps_index table. Results
 * go into lists the caller passes in, and the methods return those lists' sizes. The constructor
 * sets the inherited search and ordering settings, with name as the primary key, and registers the
 * index table; createDataObject returns null, so venues get no per-row data object. Lookups
 * convert between venue names and ids, then use an id to collect map ids from the index. The
 * ByTable methods feed those map ids into an IN clause on mapfiles, with an optional eptable
 * filter.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class VenuesTable extends EPTable
{
	private TableData nullData;
	
	/* -------------------------------
	 * CONSTRUCTOR
	 * -------------------------------
	 */
	protected VenuesTable(NorbeRaDatabase epdb, String tableName) 
	{	super(epdb, tableName);
		
		tablePrimaryKey     = "name";
		tableSearchField    = "name";
		tableOrderField     = "position";
		
		tableQuickSearchFields.add ("name");
		tablePrioritySearchFields.add ("name");
		tableSearchFields.add ("name");
		
		tableFilterableFieldList.add("maps");
		
		maxRowsToStore = 50;
		
		// Registers the index table with the base class; the queries below still name venues and
		// venues_maps_index directly.
		AddTable ("venues_maps_index");
		
		// The three field lists are appended in step so they always have the same length, here
		// name first and venueid second.
		tablePrimaryDataFieldList.add ("name");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		
		tablePrimaryDataFieldList.add ("venueid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
	}
	
	/* -------------------------------
	 * Venues have no data object
	 * -------------------------------
	 */
	public TableData createDataObject() { return null; }
	
	/**
	 * Doubles each single quote, so it's becomes it''s inside a quoted SQL literal; a null value
	 * passes through as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public int GetAllVenueNames(ArrayList<String> venuesList ) {		
		String sqlString = "SELECT name FROM venues ORDER BY position ASC";		
		epDatabase.GetList(sqlString, venuesList, false);		
		return venuesList.size();
	}
	
	public int GetAllVenueIds(ArrayList<String> venuesList ) {		
		String sqlString = "SELECT a.venueid FROM venues a ORDER BY a.position ASC";		
		epDatabase.GetList(sqlString, venuesList, false);		
		return venuesList.size();
	}


	
	public String GetVenueIdFromName(String name)
	{
		String sql = "SELECT a.venueid FROM venues a WHERE a.name='";
		sql += escapeSqlLiteral(name);
		sql += "' ";
		
		String venueId = epDatabase.GetValue(sql);
		return venueId;
	}
	
	public String GetVenueNameFromId(String venueid)
	{
		String sql = "SELECT a.name FROM venues a WHERE a.venueid='";
		sql += escapeSqlLiteral(venueid);
		sql += "' ";
		
		String venueName = epDatabase.GetValue(sql);
		return venueName;
	}
	public int GetMapNamesForVenueIdByTable(String venueId, ArrayList<String> mapNames, String eptable)
	{	int mapNamesSize = 0;
		ArrayList<String> mapIds = new ArrayList<String>();
		GetMapIdsForVenueId(venueId, mapIds);
		// The query runs only when the venue has map ids, because an empty IN () list would be
		// invalid SQL; otherwise the method returns 0 and leaves mapNames unchanged.
		if (mapIds.size() > 0)
		{	String mapIdStr = EPUtility.CreateSeparatedString(mapIds, ",", true);
			String sql = "SELECT a.mapname from mapfiles a WHERE a.mapid IN (";
			sql += mapIdStr;
			sql += ")";
			// A null eptable drops the filter, so maps for every eptable are returned.
			if (eptable != null)
			{	sql += " AND a.eptable='" + escapeSqlLiteral(eptable) + "'";
			}
			sql += " ORDER BY a.position ASC";
			epDatabase.GetList(sql, mapNames, false);
			mapNamesSize = mapNames.size();
		}
		return mapNamesSize;
	}
	
	public int GetMapIdsForVenueName(String venueName, ArrayList<String> mapIds)
	{
		// Resolves the name to a venue id first, so this lookup takes two queries.
		String venueId = GetVenueIdFromName(venueName);
		
		String sql = "SELECT mapid FROM venues_maps_index WHERE venueid='";
		sql += escapeSqlLiteral(venueId);
		sql += "'";

		epDatabase.GetList(sql, mapIds, false);

		return mapIds.size();
	}
	
	public int GetMapIdsForVenueId(String venueId, ArrayList<String> mapIds)
	{
		String sql = "SELECT a.mapid FROM venues_maps_index a WHERE a.venueid='";
		sql += escapeSqlLiteral(venueId);
		sql += "'";

		epDatabase.GetList(sql, mapIds, false);

		return mapIds.size();
	}
	
	public int GetMapIdsForVenueIdByTable(String venueId, ArrayList<String> mapIds, String eptable)
	{
		ArrayList<String> venueMapIds = new ArrayList<String>();
		GetMapIdsForVenueId(venueId, venueMapIds);
		String venueMapIdsStr = EPUtility.CreateSeparatedString(venueMapIds, ",", true);
		
		// Narrows the venue's indexed map ids to the mapfiles rows that match eptable, ordered by
		// position.
		String sql = "SELECT a.mapid FROM mapfiles a WHERE a.mapid IN (";
		sql += venueMapIdsStr;
		sql += ")";
		if (eptable != null)
		{	sql += " AND a.eptable='" + escapeSqlLiteral(eptable) + "'";
		}		
		sql += " ORDER BY a.position ASC";
		
		epDatabase.GetList(sql, mapIds, false);
		return mapIds.size();
	}
	
}
