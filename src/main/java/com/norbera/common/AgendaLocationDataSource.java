package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;

/**
 * Map data source for sessions: a session's location is a room of the maps table.
 */
public class AgendaLocationDataSource extends LocationDataSource {

    public AgendaLocationDataSource(String tableNameStr, boolean bUseSelectorSetFlag) {
        super(tableNameStr, bUseSelectorSetFlag);
        locationFieldName = "location";
        searchTableData.add(new AgendaData());
    }

    private AgendaTable getAgendaTable() {
        return (AgendaTable) App.data().getTable(mTableName);
    }

    @Override
    protected int GetLocationsFromIds(ArrayList<String> idList, ArrayList<String> locList) {
        AgendaTable agendaTable = getAgendaTable();
        // The table keeps the ids as its where-in list; the list it had before is put back.
        ArrayList<String> savedWhereIn = null;
        if (agendaTable.isWhereInSet()) {
            savedWhereIn = new ArrayList<String>();
            agendaTable.GetWhereIn(savedWhereIn);
        }
        int cnt = agendaTable.GetLocationsFromIds(idList, locList);
        if (savedWhereIn != null) {
            agendaTable.setWhereIn(savedWhereIn);
        } else {
            agendaTable.clearWhereIn();
        }
        return cnt;
    }

    @Override
    protected boolean GetLocationsFromRegion(LocationRegion region, ArrayList<String> mapNameList,
                                             ArrayList<String> idList, ArrayList<String> locList) {
        AgendaTable agendaTable = getAgendaTable();
        for (int idx = 0; idx < mapNameList.size(); idx++) {
            agendaTable.GetRegionItems(region, mapNameList.get(idx), idList, locList);
        }
        return locList.size() > 0;
    }

    @Override
    protected int GetLocationInfoFromRegionWhereIn(LocationRegion region, ArrayList<String> whereIn1,
                                                   ArrayList<String> whereIn2, ArrayList<String> idList1,
                                                   ArrayList<String> titleList, ArrayList<String> xList,
                                                   ArrayList<String> yList, ArrayList<String> mapNameList,
                                                   ArrayList<String> roomNameList) {
        return getAgendaTable().GetLocationInfoFromRegionWhereIn(region, whereIn1, whereIn2, idList1, titleList,
                xList, yList, mapNameList, roomNameList);
    }

    /**
     * @param ids one id, or several joined by "," or "|"
     */
    @Override
    protected String CreateURNFromIdList(String ids) {
        return "urn:norbera:all:agenda:id:" + ids.replace(',', '|');
    }

    @Override
    protected String TableNameToFilterMapsBy() {
        return "agenda";
    }

    @Override
    protected String MultipleLocationsTitleName() {
        return EPLocal.getString(91);
    }
}
