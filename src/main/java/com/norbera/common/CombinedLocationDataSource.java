package com.norbera.common;

import java.util.ArrayList;

/**
 * Map data source over all maps that shows both exhibitors and sessions. Ids (stars, where-in
 * and search lists) belong to its own table, the exhibitors; rooms found while browsing a region
 * are filled from that table first and from the agenda when it has nothing there.
 */
public class CombinedLocationDataSource extends LocationDataSource {
    private final ExhibitorsLocationDataSource mItems;
    private final AgendaLocationDataSource mSessions;

    public CombinedLocationDataSource(String tableNameStr, boolean bUseSelectorSetFlag) {
        super(tableNameStr, bUseSelectorSetFlag);
        mItems = new ExhibitorsLocationDataSource(tableNameStr, bUseSelectorSetFlag);
        mSessions = new AgendaLocationDataSource("agenda", bUseSelectorSetFlag);
        locationFieldName = mItems.locationFieldName;
        searchTableData.addAll(mItems.searchTableData);
    }

    @Override
    protected int GetLocationsFromIds(ArrayList<String> idList, ArrayList<String> locList) {
        return mItems.GetLocationsFromIds(idList, locList);
    }

    @Override
    protected boolean GetLocationsFromRegion(LocationRegion region, ArrayList<String> mapNameList,
                                             ArrayList<String> idList, ArrayList<String> locList) {
        boolean bItems = mItems.GetLocationsFromRegion(region, mapNameList, idList, locList);
        boolean bSessions = mSessions.GetLocationsFromRegion(region, mapNameList, idList, locList);
        return bItems || bSessions;
    }

    @Override
    protected int GetLocationInfoFromRegionWhereIn(LocationRegion region, ArrayList<String> whereIn1,
                                                   ArrayList<String> whereIn2, ArrayList<String> idList1,
                                                   ArrayList<String> titleList, ArrayList<String> xList,
                                                   ArrayList<String> yList, ArrayList<String> mapNameList,
                                                   ArrayList<String> roomNameList) {
        return mItems.GetLocationInfoFromRegionWhereIn(region, whereIn1, whereIn2, idList1, titleList, xList, yList,
                mapNameList, roomNameList);
    }

    @Override
    public boolean GetLocationInfoForRoomName(String roomName, LocationInfo locInfo) {
        if (super.GetLocationInfoForRoomName(roomName, locInfo)) {
            return true;
        }
        return mSessions.GetLocationInfoForRoomName(roomName, locInfo);
    }

    @Override
    protected String CreateURNFromIdList(String ids) {
        return mItems.CreateURNFromIdList(ids);
    }

    @Override
    protected String TableNameToFilterMapsBy() {
        return null;
    }

    @Override
    protected String MultipleLocationsTitleName() {
        return mItems.MultipleLocationsTitleName();
    }
}
