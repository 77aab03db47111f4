/*
 * Gathers map images and map pins for the rows of one data table. Map requests narrow by search
 * ids first, then metafilter ids, then where-in ids. Those ids become locations, the locations
 * become map names, and the map names become map file rows, whose image paths
 * UpdatePathInMapInfoList builds. Pin requests take listed ids, the user's liked items, or one
 * item per cell of a grid laid over a region. GetLocationInfoForRoomName turns a room name into a
 * LocationInfo. Several steps go through protected hooks whose versions here return empty results,
 * and map file rows pass through one buffer list shared by every call.
 */
package com.norbera.common;

import android.content.Context;
import android.content.res.AssetManager;

import com.norbera.common.Data.MapFilesData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.VenuesTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class LocationDataSource extends DataSource {

	/**
	 * Number of MapFilesData entries the constructor puts in mapFilesDataList.
	 */
	private final int mapInfoListSize = 31;

	/**
	 * Buffer handed to the map files table on each call. Only its first cnt entries, as returned
	 * by that call, are read afterwards.
	 */
	protected ArrayList<TableData> mapFilesDataList = new ArrayList<TableData>();
	/**
	 * Cap passed to the exact search in GetLocationInfoForRoomName, so a room name never yields
	 * more than 100 matching ids.
	 */
	private final int MAX_SEARCH_LOCATION_RESULTS = 100;
	/**
	 * Entry 0 receives the single matching row in GetLocationInfoForRoomName.
	 */
	protected ArrayList<TableData> searchTableData = new ArrayList<TableData>();
	/**
	 * Field of mTableName that holds a room name. The exact room search in
	 * GetLocationInfoForRoomName matches on it.
	 */
	protected String locationFieldName = "";

	public LocationDataSource(String tableNameStr, boolean bUseSelectorSetFlag) {
		super(tableNameStr, bUseSelectorSetFlag);
		// Fills the buffer once, before any map query can use it.
		for (int idx = 0; idx < mapInfoListSize; idx++)
			mapFilesDataList.add(new MapFilesData());
	}

	public void SetIsFiltering(boolean bFiltering) {
		mFiltering = bFiltering;
	}

	/**
	 * An empty result only warrants a notice when a search or a filter narrowed it.
	 */
	public boolean ShouldShowEmptyToast() {
		return mSearching || mFiltering;
	}

	public boolean GetMapFiles(ArrayList<MapInfo> mapInfoList, String mapName) {
		boolean result = false;

		// True when either id list is non-empty.
		boolean mFilteredValues = (whereInList != null && whereInList.size() > 0)
				|| (metafilterList != null && metafilterList.size() > 0);

		ArrayList<String> idList = null;
		boolean bGetAllMaps = true;

		// restrict maps to the searched or filtered items
		if (mSearching) {
			if (searchIdList.size() == 0)
				return result;
			idList = searchIdList;
			bGetAllMaps = false;
		} else if (mFilteredValues) {
			if (metafilterList != null && metafilterList.size() > 0)
				idList = metafilterList;
			else {
				if (whereInList == null || whereInList.size() <= 0)
					return result;
				idList = whereInList;
			}
			bGetAllMaps = false;
		}

		ArrayList<String> locList = new ArrayList<String>();
		// When narrowing applies, the ids must map to at least one location. GetLocationsFromIds
		// adds none in this class, so the method then returns false.
		if (!bGetAllMaps) {
			GetLocationsFromIds(idList, locList);
			if (locList.size() == 0)
				return result;
		}

		MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable(
				"mapfiles");
		MapsTable mapsTable = (MapsTable) App.data().getTable("maps");

		ArrayList<String> mapNames = new ArrayList<String>();

		// for picked map name and reg id.
		if (mapName == null) {
			if (bGetAllMaps)
				mapFilesTable.GetAllMapNames(mapNames);
			else
				mapsTable.GetMapNamesForLocations(locList, mapNames);
			if (mapNames.size() == 0)
				return result;
		} else
			mapNames.add(mapName);

		// cnt tells UpdatePathInMapInfoList how many buffer entries are valid.
		int cnt = mapFilesTable.GetMapFilesForMapNamesBasedOnTable(mapNames,
				TableNameToFilterMapsBy(), mapFilesDataList);
		UpdatePathInMapInfoList(mapFilesDataList, cnt, mapInfoList);
		result = true;

		return result;
	}

	/**
	 * Collects the map files tied to no venue, filtered by TableNameToFilterMapsBy. The result is
	 * appended to mapInfoList, and the returned size includes any entries already in it.
	 */
	public int GetNonVenueMapInfoByTable(ArrayList<MapInfo> mapInfoList) {

		MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable(
				"mapfiles");

		ArrayList<String> mapIds = new ArrayList<String>();
		mapFilesTable.GetMapFilesIdsNoVenueBasedOnTable(mapIds,
				TableNameToFilterMapsBy());

		if (mapIds.size() > 0) {
			int cnt = mapFilesTable.GetMapFilesForMapIdsBasedOnTable(mapIds,
					TableNameToFilterMapsBy(), mapFilesDataList);
			UpdatePathInMapInfoList(mapFilesDataList, cnt, mapInfoList);
		}  

		return mapInfoList.size();
	}

	/**
	 * Builds one VenueInfo per venue that has at least one map for this table, either for the
	 * given venue or for all venues when venueId is null or empty. Venues without maps are
	 * skipped, and the returned count includes entries already in venueInfoList.
	 */
	public int GetVenueInfoByTable(ArrayList<VenueInfo> venueInfoList,
			String venueId) {

		MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable(
				"mapfiles");
		VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");

		ArrayList<String> venueIds = new ArrayList<String>();
		// one venue
		if (venueId != null && venueId.length() > 0)
			venueIds.add(venueId);
		else
			// get all venues
			venuesTable.GetAllVenueIds(venueIds);

		for (int idx = 0; idx < venueIds.size(); idx++) {
			ArrayList<String> mapIds = new ArrayList<String>();
			venuesTable.GetMapIdsForVenueIdByTable(venueIds.get(idx), mapIds,
					TableNameToFilterMapsBy());

			if (mapIds.size() > 0) {
				VenueInfo vi = new VenueInfo();
				vi.name = venuesTable.GetVenueNameFromId(venueIds.get(idx));
				vi.venueid = venueIds.get(idx);
				int cnt = mapFilesTable.GetMapFilesForMapIdsBasedOnTable(
						mapIds, TableNameToFilterMapsBy(), mapFilesDataList);
				// A fresh list per venue keeps each venue's maps apart, even though they all pass
				// through the shared buffer.
				ArrayList<MapInfo> mapInfoArray = new ArrayList<MapInfo>();
				UpdatePathInMapInfoList(mapFilesDataList, cnt, mapInfoArray);
				vi.maps = mapInfoArray;
				venueInfoList.add(vi);
			}
		}

		return venueInfoList.size();
	}

	public String GetMapNameFromId(String mapId) {
		MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable(
				"mapfiles");
		return mapFilesTable.GetMapNameFromMapId(mapId);
	}
 

	/**
	 * Uses the main description of the "map_index" template row when one exists. Otherwise it
	 * reads the bundled asset line by line, adding '\n' after every line, including the last. An
	 * IOException is logged and the result is "".
	 */
	public String GetTemplateHTML(Context context) {
		String htmlPage = "";

		MediaData templateData = new MediaData();

		if (((MediaTable) App.data().getTable("templates")).GetTableDataMainOnly(
				"map_index", templateData))
			htmlPage = templateData.GetDesc();
		else {
			AssetManager asset = context.getAssets();
			ArrayList<String> valueList = new ArrayList<String>();

			try {
				InputStream is = asset.open("html/ep_map_index.html");
				if (is != null) {
					// read file
					BufferedReader r = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
						total.append(line).append('\n');
					}
					htmlPage = total.toString();
				} else
					LogUtil.e("LocationDataSource", "open asset www/" + valueList.get(0)
							+ " failed");

			}
			/* Catch error */
			catch (IOException e) {
				LogUtil.e("LocationDataSource", "Unable to get html/ep_map_index.html"
						+ " from assets");
			}
		}

		return htmlPage;
	}

	/**
	 * With a where-in filter, pins come from at most the first 30 ids, so 45 ids yield pins for
	 * ids 0 to 29. Without one, the pins are the user's liked items.
	 */
	public boolean GetViewablePins(LocationRegion region,
			ArrayList<String> mapNameList,
			ArrayList<LocationInfo> locationInfoList) {
		boolean result = false;

		int maxPins = 30; // max of 30 pins allowed

		if (whereInList != null && whereInList.size() > 0) {
			int count = (whereInList.size() <= maxPins ? whereInList.size()
					: maxPins);
			result = GetLocationsFromIdList(new ArrayList<String>(
					whereInList.subList(0, count)), null, region, mapNameList,
					locationInfoList);

		} else {
			GetViewableStars(region, mapNameList, locationInfoList);

			if (locationInfoList.size() > 0) {
				result = true;
			}
		}

		return result;
	}

	public boolean GetViewableStars(LocationRegion region,
			ArrayList<String> mapNameList,
			ArrayList<LocationInfo> locationInfoList) {
		boolean result = false;

		ArrayList<String> starList = new ArrayList<String>();
		ArrayList<String> tempList = new ArrayList<String>();
		UserProfile up = App.data().getUserProfile();
		// The ids this user marked "like" in mTableName, ordered by timestamp. No likes means no
		// pins and false.
		up.GetDistinctFieldArrayFromTypeOrderedByTs(mTableName, "like",
				starList, tempList);

		if (starList.size() > 0)
			result = GetLocationsFromIdList(starList, null, region, mapNameList,
					locationInfoList);

		return result;
	}

	/**
	 * Splits the region into an xRegions by yRegions grid, with cell sizes truncated to int, and
	 * takes at most one item per cell. Example: a 100x100 region at 0,0 split 3x3 gives cells of
	 * 33x33. With divideCenter set, the middle cell (1,1) at 33,33 is split again into four 16x16
	 * cells, so up to 12 items can come back instead of 9.
	 */
	public boolean GetSubRegionLocations(LocationRegion region,
			ArrayList<String> mapNameList,
			ArrayList<LocationInfo> locationInfoList, int xRegions,
			int yRegions, boolean divideCenter) {
		float deltaX = (float) region.xLen / xRegions;
		float deltaY = (float) region.yLen / yRegions;

		for (int i = 0; i < xRegions; i++)
			for (int j = 0; j < yRegions; j++) {
				LocationRegion lr = new LocationRegion((int) (region.x + i * deltaX),
						(int) (region.y + j * deltaY), (int) deltaX, (int) deltaY);
				
				// The recursive call passes false, so the split goes only one level deep.
				if (divideCenter && i == xRegions / 2 && j == yRegions / 2)
					GetSubRegionLocations(lr, mapNameList, locationInfoList, 2,
							2, false);
				else
					GetViewableItem(lr, mapNameList, locationInfoList);
			}

		return locationInfoList.size() > 0;
	}

	/**
	 * Adds the first location in the region whose room name is not already in locationInfoList, so
	 * each room appears at most once. The result is true when such a room was found, even if
	 * GetLocationInfoForRoomName then fails and nothing is added.
	 */
	public boolean GetViewableItem(LocationRegion region,
			ArrayList<String> mapNameList,
			ArrayList<LocationInfo> locationInfoList) {
		boolean result = false;

		ArrayList<String> idList = new ArrayList<String>();
		ArrayList<String> locList = new ArrayList<String>();

		// take first one unique by roomname
		GetLocationsFromRegion(region, mapNameList, idList, locList);

		if (locList.size() > 0) {
			int index = 0;

			for (index = 0; index < locList.size(); index++)
				if (!RoomNameInLocList(locList.get(index), locationInfoList))
					break;
			if (index >= locList.size())
				result = false;
			else {
				// copy item
				LocationInfo locInfo = new LocationInfo();
				if (GetLocationInfoForRoomName(locList.get(index), locInfo))
					locationInfoList.add(locInfo);
				result = true;
			}
		}

		return result;
	}

	/**
	 * One location in the region is used directly. With several, the one nearest the region's
	 * center wins. Example: with center 50,50, a room at 53,54 is 5 away and beats one at 60,50,
	 * which is 10 away. Rooms 1,000,000 or more away are never chosen.
	 */
	public boolean GetLocationMapInfo(LocationRegion region, String mapName,
			MapsData mapsData) {
		MapsTable mapsTable = (MapsTable) App.data().getTable("maps");

		ArrayList<String> locList = new ArrayList<String>();
		if (mapsTable.GetLocationsFromRegion(region, mapName, locList)) {
			if (locList.size() == 1) {
				if (mapsTable.GetItemFromRoomname(locList.get(0), mapsData))
					return true;
			} else {
				// get closest
				float curMinDist = 1000000.0F;
				int curMinDistIndex = -1;
				int centerX = region.x + region.xLen / 2;
				int centerY = region.y + region.yLen / 2;
				for (int idx = 0; idx < locList.size(); idx++) {
					MapsData md = new MapsData();
					mapsTable.GetItemFromRoomname(locList.get(idx), md);
					float xd = md.GetMapX() - centerX;
					float yd = md.GetMapY() - centerY;
					float dist = (float) Math.sqrt(xd * xd + yd * yd);
					if (dist < curMinDist) {
						curMinDist = dist;
						curMinDistIndex = idx;
					}
				}
				if ((curMinDistIndex != -1)
						&& (mapsTable.GetItemFromRoomname(
								locList.get(curMinDistIndex), mapsData)))
					return true;
			}
		}
		return false;
	}

	public boolean GetLocationInfo(LocationRegion region, String mapName,
			LocationInfo locInfo) {
		// Stays true unless no map row is found, or the row's room matches no item outside the
		// "exhibitors" table.
		boolean result = true;

		MapsData md = new MapsData();

		if (GetLocationMapInfo(region, mapName, md)) {

			if (!GetLocationInfoForRoomName(md.GetRoomName(), locInfo )) {
				   // For exhibitors, an unmatched map row still gets a pin, described from the
				   // maps table itself with no link or user flags.
				   if (mTableName.equals("exhibitors")) {
					// lookup item in maps directly
					locInfo.title = md.GetTitle();
					locInfo.location = "";
					locInfo.link = "";
					locInfo.table = "maps";
					locInfo.tid = md.GetId();
					locInfo.scheduled = false;
					locInfo.starred = false;
					locInfo.cme = false;
					locInfo.note = false;
					// -1 in either coordinate means no position, and x and y are then left
					// unchanged.
					if ((md.GetMapX() != -1) && (md.GetMapY() != -1)) {
						locInfo.x = "" + md.GetMapX();
						locInfo.y = "" + md.GetMapY();
					}
				} else
					result = false;
			}
		} else
			result = false;

		return result;
	}

	/**
	 * Succeeds only when all the given locations lie on exactly one map. The name is returned in
	 * mapName[0], which the caller must size at least 1.
	 */
	public boolean GetMapNameFromLocations(ArrayList<String> locationList,
			String[] mapName) {
		boolean result = false;
		MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
		ArrayList<String> mapNames = new ArrayList<String>();

		mapsTable.GetMapNamesForLocations(locationList, mapNames);
		if (mapNames.size() == 1) {
			mapName[0] = mapNames.get(0);
			result = true;
		}
		return result;
	}

	/**
	 * Builds one MapInfo per valid buffer entry and always returns true. Example: proof "0" in a
	 * non-event build turns "hall.png" into "event_images/hall.png". Any other case yields
	 * ROOT_DOMAIN + "doc/clients/<org>/<project>/event_images/hall.png?<proof>".
	 */
	public boolean UpdatePathInMapInfoList(
			ArrayList<TableData> mapFilesDataList, int cnt,
			ArrayList<MapInfo> mapInfoList) {

		for (int idx = 0; idx < cnt; idx++) {
			MapFilesData mfd = (MapFilesData) mapFilesDataList.get(idx);

			// construct path
			String path = mfd.GetMapPath();

			// proof version "0" outside an event build: relative path in event_images
			String proof_version = mfd.GetProofVersion();
			if (proof_version.equals("0") && !App.data().defines().isEvent()) {
				String tmp = "event_images/";
				tmp += path;
				path = tmp;
			} else {
				String root_domain = App.data().getDefine("ROOT_DOMAIN");
				if (root_domain.equals("http://localhost:8888/"))
					root_domain = "http://10.0.2.2:8888/";
				path = root_domain;
				path += "doc/clients/";
				path += App.data().getDefine("EP_ORG_NAME");
				path += "/";
				path += App.data().getDefine("EP_PROJECT_NAME");
				path += "/event_images/";
				path += mfd.GetMapPath();
				path += "?";
				path += proof_version;
			}
			mapInfoList.add(new MapInfo(mfd.GetMapName(), mfd.GetMapId(), path,
					mfd.GetWidth(), mfd.GetHeight(), mfd.GetThumbnail()));
		}

		return true;
	}

	/**
	 * Finds the items whose location field exactly matches the room name, up to 100. For one
	 * match, the pin carries that item's title, id, link and user flags. For several, the title
	 * reads cnt + " " + MultipleLocationsTitleName() and the flags are set if any item has them.
	 * Returns false when nothing matches or the single item can't be read.
	 */
	public boolean GetLocationInfoForRoomName(String roomName,
			LocationInfo locInfo) {

		boolean ret = false;

		// Match locations search
		ArrayList<String> search_fields = new ArrayList<String>();
		search_fields.add(locationFieldName);

		ArrayList<String> search_terms = new ArrayList<String>();
		String sRoomName = EPUtility.ConditionSearchTermForQuery(roomName);
		search_terms.add(sRoomName);
		ArrayList<String> resultsList = new ArrayList<String>();
		EPTable epTable = App.data().getTable(mTableName);
		int cnt = epTable.GetExactTableSearch(search_fields, search_terms,
				resultsList, MAX_SEARCH_LOCATION_RESULTS, 0);

		if (cnt > 0) {
			// set up info record
			if (cnt == 1) {
				// get item
				if (!epTable.GetTableData(resultsList.get(0), searchTableData.get(0)))
					return false;
				locInfo.tid = searchTableData.get(0).GetId();
				locInfo.title = searchTableData.get(0).GetTitle();
				locInfo.link = CreateURNFromIdList(locInfo.tid);
				// does current user have any like or notes on this item
				UserProfile up = App.data().getUserProfile();
				locInfo.note = up.ItemExists(mTableName, "note", searchTableData
						.get(0).GetId());
				locInfo.starred = up.ItemExists(mTableName, "like", searchTableData
						.get(0).GetId());

				// location and coordinates
				MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
				MapsData md = new MapsData();
				mapsTable.GetItemFromRoomname(roomName, md);

				if ((md.GetMapX() != -1) && (md.GetMapY() != -1)) {
					locInfo.x = "" + md.GetMapX();
					locInfo.y = "" + md.GetMapY();
				}
				locInfo.location = md.GetRoomName();

			} else {
				// multiple locations
				locInfo.title = cnt + " " + MultipleLocationsTitleName();
				locInfo.location = roomName;

				MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
				MapsData md = new MapsData();
				mapsTable.GetItemFromRoomname(roomName, md);

				if ((md.GetMapX() != -1) && (md.GetMapY() != -1)) {
					locInfo.x = "" + md.GetMapX();
					locInfo.y = "" + md.GetMapY();
				}

				locInfo.tid = resultsList.get(0);

				// construct an id list for urn
				String idListStr = "";
				// Joins the matching ids with '|', so ids 12, 15 and 19 become "12|15|19" for the
				// link.
				for (int idx = 0; idx < cnt; idx++) {
					if (idx > 0)
						idListStr += "|";
					idListStr += resultsList.get(idx);
				}

				locInfo.link = CreateURNFromIdList(idListStr);
				// does current user have any like or notes for any of these
				// items
				UserProfile up = App.data().getUserProfile();
				locInfo.note = up.ItemExistsAtLeastOne(mTableName, "note",
						resultsList);
				locInfo.starred = up.ItemExistsAtLeastOne(mTableName, "like",
						resultsList);
			}

			ret = true;
		}

		return ret;
	}

	protected int GetLocationsFromIds(ArrayList<String> idList,
			ArrayList<String> locList) {
		return 0;
	}

	/**
	 * Each idList1 entry may hold several comma-separated ids, for items sharing one location.
	 * Note and like are set if any of those ids carries them, while scheduled and cme are always
	 * false here.
	 */
	protected boolean GetLocationsFromIdList(ArrayList<String> idList,
			ArrayList<String> addIdList, LocationRegion region,
			ArrayList<String> mapNameList,
			ArrayList<LocationInfo> locationInfoList) {

		UserProfile up = App.data().getUserProfile();

		ArrayList<String> idList1 = new ArrayList<String>();
		ArrayList<String> titleList = new ArrayList<String>();
		ArrayList<String> xList = new ArrayList<String>();
		ArrayList<String> yList = new ArrayList<String>();
		ArrayList<String> roomNameList = new ArrayList<String>();

		int cnt = GetLocationInfoFromRegionWhereIn(region, idList, whereInList,
				idList1, titleList, xList, yList, mapNameList, roomNameList);

		for (int idx = 0; idx < cnt; idx++) {
			// Limit -1 keeps empty fields between or after commas.
			String[] array = idList1.get(idx).split(",",-1);
			ArrayList<String> splitIdList = new ArrayList<String>(Arrays.asList(array));
			boolean bScheduled = false;
			boolean bCme = false;
			boolean bNote = up.ItemExistsAtLeastOne(mTableName, "note",
					splitIdList);
			boolean bLike = up.ItemExistsAtLeastOne(mTableName, "like",
					splitIdList);

			String urn = CreateURNFromIdList(idList1.get(idx));

			locationInfoList.add(new LocationInfo(titleList.get(idx), "",
					urn, roomNameList.get(idx), xList.get(idx), yList
							.get(idx), mTableName, idList1.get(idx), bLike,
					bNote, bScheduled, bCme));

		}

		return cnt > 0;
	}

	protected boolean GetLocationsFromRegion(LocationRegion region,
			ArrayList<String> mapNameList, ArrayList<String> idList,
			ArrayList<String> locList) {
		return false;
	}

	protected int GetLocationInfoFromRegionWhereIn(LocationRegion region,
			ArrayList<String> whereIn1, ArrayList<String> whereIn2,
			ArrayList<String> idList1, ArrayList<String> titleList,
			ArrayList<String> xList, ArrayList<String> yList,
			ArrayList<String> mapNameList, ArrayList<String> roomNameList) {
		return 0;
	}

	protected String CreateURNFromIdList(String ids) {
		return "";
	}

	protected String TableNameToFilterMapsBy() {
		return null;
	}

	protected String MultipleLocationsTitleName() {
		return "";
	}

	/**
	 * Linear scan comparing room names exactly, case included.
	 */
	protected boolean RoomNameInLocList(String roomName,
			ArrayList<LocationInfo> locationInfoList) {
		for (int idx = 0; idx < locationInfoList.size(); idx++)
			if (locationInfoList.get(idx).location.equals(roomName))
				return true;
		return false;
	}
}
