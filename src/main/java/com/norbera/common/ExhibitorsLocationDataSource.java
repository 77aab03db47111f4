package com.norbera.common;

import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * Map data source for exhibitors: an exhibitor's location field names its booths, which are rooms
 * of the maps table.
 */
public class ExhibitorsLocationDataSource extends LocationDataSource {
    /** Rooms returned for one region at most, as for sessions. */
    private static final int MAX_REGION_ROOMS = 20;
    private static final int MAX_ITEMS_PER_ROOM = 100;

    public ExhibitorsLocationDataSource(String tableNameStr, boolean bUseSelectorSetFlag) {
        super(tableNameStr, bUseSelectorSetFlag);
        locationFieldName = "location";
        searchTableData.add(new ExhibitorData());
    }

    @Override
    protected int GetLocationsFromIds(ArrayList<String> idList, ArrayList<String> locList) {
        ExhibitorTable exhibitorTable = (ExhibitorTable) App.data().getTable(mTableName);
        for (int idx = 0; idx < idList.size(); idx++) {
            exhibitorTable.GetLocationsFromId(idList.get(idx), locList);
        }
        return locList.size();
    }

    /**
     * Rooms of the region that hold at least one exhibitor; idList gets those exhibitors' ids
     * ("," joined per room), parallel to locList.
     */
    @Override
    protected boolean GetLocationsFromRegion(LocationRegion region, ArrayList<String> mapNameList,
                                             ArrayList<String> idList, ArrayList<String> locList) {
        MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
        for (int idx = 0; idx < mapNameList.size(); idx++) {
            ArrayList<String> rooms = new ArrayList<String>();
            mapsTable.GetLocationsFromRegion(region, mapNameList.get(idx), rooms);
            for (String room : rooms) {
                ArrayList<String> ids = GetIdsAtRoom(room);
                if (ids.size() > 0) {
                    idList.add(EPUtility.CreateSeparatedString(ids, ",", false));
                    locList.add(room);
                }
            }
        }
        return locList.size() > 0;
    }

    /**
     * Per room of the region (at most 20): the exhibitor ids there that are in whereIn1 and, when
     * given, in whereIn2 ("," joined), the first one's title, the room's map position and name.
     */
    @Override
    protected int GetLocationInfoFromRegionWhereIn(LocationRegion region, ArrayList<String> whereIn1,
                                                   ArrayList<String> whereIn2, ArrayList<String> idList1,
                                                   ArrayList<String> titleList, ArrayList<String> xList,
                                                   ArrayList<String> yList, ArrayList<String> mapNameList,
                                                   ArrayList<String> roomNameList) {
        MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
        EPTable exhibitorTable = App.data().getTable(mTableName);
        int cnt = 0;
        for (int idx = 0; idx < mapNameList.size() && cnt < MAX_REGION_ROOMS; idx++) {
            ArrayList<String> rooms = new ArrayList<String>();
            mapsTable.GetLocationsFromRegion(region, mapNameList.get(idx), rooms);
            for (int r = 0; r < rooms.size() && cnt < MAX_REGION_ROOMS; r++) {
                ArrayList<String> ids = GetIdsAtRoom(rooms.get(r));
                if (whereIn1.size() > 0) {
                    ids.retainAll(whereIn1);
                }
                if (whereIn2 != null && whereIn2.size() > 0) {
                    ids.retainAll(whereIn2);
                }
                if (ids.size() == 0) {
                    continue;
                }
                ExhibitorData data = new ExhibitorData();
                exhibitorTable.GetTableData(ids.get(0), data);
                MapsData md = new MapsData();
                mapsTable.GetItemFromRoomname(rooms.get(r), md);

                idList1.add(EPUtility.CreateSeparatedString(ids, ",", false));
                titleList.add(data.GetTitle());
                xList.add("" + md.GetMapX());
                yList.add("" + md.GetMapY());
                roomNameList.add(rooms.get(r));
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Ids of the exhibitors whose location is the room.
     */
    private ArrayList<String> GetIdsAtRoom(String room) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add(locationFieldName);
        ArrayList<String> terms = new ArrayList<String>();
        terms.add(EPUtility.ConditionSearchTermForQuery(room));
        ArrayList<String> ids = new ArrayList<String>();
        App.data().getTable(mTableName).GetExactTableSearch(fields, terms, ids, MAX_ITEMS_PER_ROOM, 0);
        return ids;
    }

    /**
     * @param ids one id, or several joined by "," or "|"
     */
    @Override
    protected String CreateURNFromIdList(String ids) {
        return "urn:norbera:all:exhibitors:id:" + ids.replace(',', '|');
    }

    @Override
    protected String TableNameToFilterMapsBy() {
        return "exhibitors";
    }

    @Override
    protected String MultipleLocationsTitleName() {
        return App.data().defines().getActivityTitle("Expo");
    }
}
