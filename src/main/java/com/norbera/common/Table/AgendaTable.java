package com.norbera.common.Table;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.LocationRegion;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SelectorSet;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class AgendaTable extends EPTable {
    private static final String TAG = "AgendaTable";
    protected AgendaTable(NorbeRaDatabase epdb, String table) {
        super(epdb, table);

        // Initialize array of preceding search characters
        {
            // Characters that may come right before a search term. The base class is assumed to
            // use them when matching a word that follows punctuation, such as "(Keynote".
            precedingSearchChar.add("-");
            precedingSearchChar.add("[");
            precedingSearchChar.add("(");
            precedingSearchChar.add("/");
            precedingSearchChar.add(">");
        }

        // The primary key is aliased as "a." in every query built here, so "a.sessionid" always
        // names the session itself.
        tablePrimaryKey = "sessionid";
        tableSearchField = "title";
        tableOrderField = "date";
        tableOrderField2 = "start";

        tableQuickSearchFields.add("title");

        tablePrioritySearchFields.add("title");

        tableSearchFields.add("title");
        tableSearchFields.add("description");
        tableSearchFields.add("sessnum");
        tableSearchFields.add("location");

        tableFilterableFieldList.add("date");
        tableFilterableFieldList.add("parent");
        tableFilterableFieldList.add("categoryid");
        tableFilterableFieldList.add("metaid1");
        tableFilterableFieldList.add("metaid2");
        tableFilterableFieldList.add("metaid3");

        // Tables backing this one
        AddTable("agenda");
        AddTable("agenda_category_index");
        AddTable("agenda_exhibitor_index");
        AddTable("agenda_media_index");
        AddTable("agenda_speaker_index");
        AddTable("agenda_metadata1_index");
        AddTable("agenda_metadata2_index");
        AddTable("agenda_metadata3_index");
        AddTable("agenda");

        // Primary data fields, each with its alternate name and order by field

        tablePrimaryDataFieldList.add("sessionid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("categoryid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("orgid");
        tableAlternateNameFieldList.add("");
        // Speakers, exhibitors and media come back in their stored "position" order rather than in
        // the order they were inserted.
        tableOrderByFieldList.add("position");

        tablePrimaryDataFieldList.add("mediaid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("position");

        tablePrimaryDataFieldList.add("personid");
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

        tablePrimaryDataFieldList.add("parent");
        // "parent" is also exposed under the alternate name "children", so the same index can be
        // read from the child's side.
        tableAlternateNameFieldList.add("children");
        tableOrderByFieldList.add("");


        // make sure these tables have their index list
        // pre sized to the maximum needed ie: number of
        // items returned during a query
        for (int i = 0; i < maxRowsToStore; ++i) {
            tableDataList.add(new AgendaData());
        }

        // make sure these tables have their search data list
        // pre sized to the maximum number of rows ie: number
        // of items returned during a search
        for (int i = 0; i < searchMaxRowsToStore; ++i) {
            searchTableDataList.add(new AgendaData());
        }

        UserProfileItem profileItem;
        String strVal;
        //	Get applicable filtered user profile settings
        profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid1", "0");
        // A saved filter is restored only when its operation is "store" and its value is
        // non-empty. A missing item or a blank value leaves that field unfiltered.
        if ((profileItem != null) && profileItem.GetOper().equals("store")) {
            strVal = profileItem.GetVal();
            if (!strVal.equals(""))
                AddSelector("metaid1", strVal);
        }

        profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid2", "0");
        if ((profileItem != null) && profileItem.GetOper().equals("store")) {
            strVal = profileItem.GetVal();
            if (!strVal.equals(""))
                AddSelector("metaid2", strVal);
        }

        profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "categoryid", "0");
        if ((profileItem != null) && profileItem.GetOper().equals("store")) {
            strVal = profileItem.GetVal();
            if (!strVal.equals(""))
                AddSelector("categoryid", strVal);
        }

        // NOTE: always limit to sessions without a parent
        AddSelector("parent", "");

    }

    @Override
    public TableData createDataObject() { return new AgendaData(); }
    //=============================================================================
    // Get the list of id's that match the where criteria and groups
    // and order them as requested
    //============================================================================
    @Override
    public ArrayList<String> GetIdListBlankLast(String orderField, String subOrderField, String thirdOrderField) {
        String query[] = new String[1];
        query[0] = "SELECT ";
        query[0] += "a."; query[0] += tablePrimaryKey;
        query[0] += " ";
        String tableObj = tableNameList.get(0);
        From(tableObj, query);

        SelectorSet currentSelectors = getCurrentSelectorSet();
        // get list of fields that can be included in the join
        boolean bJoinedAgendaCategoryIndex = false;
        ArrayList<String> joinFieldList = new ArrayList<String>();
        joinFieldList.add(tablePrimaryKey);
        for (int i = 0; i < currentSelectors.Num(); ++i) {
            String field = currentSelectors.GetField(i);
            joinFieldList.add(field);
            if (field.equals("categoryid"))
                bJoinedAgendaCategoryIndex = true;
        }

        // make sure to include agenda_category_index
        if (!bJoinedAgendaCategoryIndex)
            joinFieldList.add("categoryid");

        // add joins
        JoinSpecifiedTables(joinFieldList, query, false);

        if (!SelectorsEmpty()) {
            boolean include_where = true;
            // Selectors are written first, then the id restriction. WhereIn is applied in both
            // branches, so an active id list always narrows the result.
            WhereSelectors(query, include_where);
            WhereIn(query, false);
        } else {
            WhereIn(query, false);
        }

        GroupBy(query);

        query[0] += " ORDER BY ";

        // Note: the table alias for the order field must be obtained from the order field
        // itself and not from the main order field
        query[0] += this.GetTableAliasFromFieldName(orderField);
        query[0] += "."; query[0] += orderField;
        query[0] += ",";
        // Within one value of the main order field, sessions are grouped by category position
        // before the sub and third order fields are applied.
        query[0] += this.GetTableAliasFromFieldName("categoryid");
        query[0] += ".position";
        query[0] += ",";
        query[0] += this.GetTableAliasFromFieldName(subOrderField);
        query[0] += "."; query[0] += subOrderField;
        query[0] += ",";
        query[0] += this.GetTableAliasFromFieldName(thirdOrderField);
        query[0] += "."; query[0] += thirdOrderField;
        query[0] += ",";
        query[0] += GetTableAliasFromFieldName("parent"); query[0] += ".parent";

        // this query is used during list refresh events
        // to generate the same query
        // we will check if this query is the same as the last
        // query, if so we will reuse the list from the last
        // query, otherwise we will need to perform the query
        // and store the list and query
        if (query[0].equals(lastIdQuery)) {
            return idList;
        }

        // query is different, need to perform it and store
        // the list in the current idList's place.
        lastIdQuery = query[0];
        // idList is cleared and refilled in place. Any earlier caller that holds this list sees
        // the new contents.
        idList.clear();
        epDatabase.GetList(query[0], idList, true);

        // return our new list
        return idList;
    }

    public int GetNumDays() {
        ArrayList<String> refIdList = GetDistinctValueList("date");
        return refIdList.size();
    }

    public ArrayList<String> GetDays() {
        return GetDistinctValueList("date");
    }

    public String GetDayDate(int day) {
        // Dates are taken in ascending order, so day 0 is the earliest conference day.
        ArrayList<String> refIdList = GetDistinctValueListAsc("date");
        String ret = "";								// default empty return date when out of range
        // A day index at or past the number of dates returns "" instead of throwing.
        if (refIdList != null && day < refIdList.size() && refIdList.size() > 0) {
            ret = refIdList.get(day);
        }
        return ret;
    }


    // Query for sub session items of an item within a given sort criteria
    public int GetSubSessionList(
            String refIdField,                      // unique id of current item
            String secondOrderField,                // secondary order field
            ArrayList<TableData> UpcomingIdList,
            boolean bUseWhereIn                     // if true, use the whereIn functionality, otherwise don't
    ) {
        int numObjects = 0;

        if (epDatabase != null) {
            String query[] = new String[1];
            query[0] = "";
            SelectAllConcat(query, "sessionid");

            FromAll(query);

            // limit item to be a sub session of this parent item
            query[0] += "WHERE a.parent = '"; query[0] += escapeSqlString(refIdField); query[0] += "' ";

            // During search, the joined query has the where clause already
            // added by subsequent calls to handle selectors
            if (!SelectorsEmpty()) {
                // The parent condition already opened the WHERE clause, so selectors are joined
                // with AND and told not to write their own WHERE.
                query[0] += " AND ";
                boolean include_where = false;
                WhereSelectors(query, include_where);
                if (bUseWhereIn)
                    WhereIn(query, include_where);
            } else if (bUseWhereIn) {
                // Use WhereIn filtering
                boolean include_where = false;
                WhereIn(query, include_where);
            }

            GroupBy(query);
            query[0] += " ORDER BY a.start";
            // always include the second order field so sub sessions without
            // secondary order data are placed at the end of the list
            query[0] += ", CASE";
            query[0] += " WHEN "; query[0] += this.GetTableAliasFromFieldName(secondOrderField); query[0] += "."; query[0] += secondOrderField;
            query[0] += " = ''";
            query[0] += " THEN 1";
            query[0] += " ELSE 0";
            query[0] += " END";
            query[0] += ", "; query[0] += this.GetTableAliasFromFieldName(secondOrderField); query[0] += "."; query[0] += secondOrderField;


            // set to start with blank table data item
            int nIndex = 0;
            // The most rows returned is the current size of the caller's list, because the list's
            // existing data objects are filled rather than grown.
            numObjects = epDatabase.GetItemList(query[0], "", nIndex, UpcomingIdList.size(), UpcomingIdList);
        }

        return numObjects;
    }

    //============================================================================
    // Returns items that run concurrently with the given time span
    //============================================================================
    public int SearchConcurrentTime(
            String dateVal,					    // current date
            String startVal,				    // start time (hh:mm)
            String stopVal,						// stop time (hh:mm)
            ArrayList<TableData> ActiveIdList,
            boolean useSelectors
    ) {
        int num = 0;
        if (epDatabase != null) {
            // set our query concatenation string
            String query;

            query = BuildTimeConcurrentQuery("date", dateVal, "start", startVal, "stop", stopVal, useSelectors);

            // set it to start with blank table data item
            int nIndex = 0;
            // Results are ordered by start time. The count is capped by ActiveIdList.size().
            num = epDatabase.GetItemList(query, "start", nIndex, ActiveIdList.size(), ActiveIdList);
        }
        return num;
    }

    //============================================================================
    // Returns items that start within the given time span
    // Use GetList to return complete list of id's instead of just current pages
    //============================================================================
    public boolean SearchTimeIds(
            String dateVal,					    // current date
            String startVal,				    // start time (hh:mm)
            String stopVal,						// stop time (hh:mm)
            String orField1,					// order field searching on first
            String orField2,					// sub order field searching on second
            String orField3,					// deep order field searching on third
            ArrayList<String> ActiveIdList,
            boolean useSelectors
    ) {
        boolean success = false;
        if (epDatabase != null) {
            // set our query concatenation string
            AddSelector("date", dateVal);				// current date only

            // Start is used as the column for both bounds, so this matches sessions that begin
            // within the span, not ones that are merely running during it.
            String query = BuildTimeSearchQueryForIds("start", startVal, "start", stopVal, useSelectors);
            boolean usingGroupBy = true;

            success = epDatabase.GetList(query, orField1, orField2, orField3, ActiveIdList, usingGroupBy);
        }
        return success;
    }

    // Returns items that are in progress at the given time
    // Use GetList to return complete list of id's instead of just current pages
    public boolean SearchInTimeIds(
            String dateVal,					    // current date
            String timeVal,				    	// current time (hh:mm)
            String orField1,					// order field searching on first
            String orField2,					// sub order field searching on second
            String orField3,					// deep order field searching on third
            ArrayList<String> ActiveIdList,
            boolean useSelectors
    ) {
        boolean success = false;
        if (epDatabase != null) {
            // set our query concatenation string
            AddSelector("date", dateVal);				// current date only

            // In-progress means start <= timeVal and stop against the same time, as implemented by
            // the base query builder.
            String query = BuildInTimeSearchQueryForIds("start", "stop", timeVal, useSelectors);
            boolean usingGroupBy = true;

            success = epDatabase.GetList(query, orField1, orField2, orField3, ActiveIdList, usingGroupBy);
        }
        return success;
    }

    //============================================================================
    // Return count of items running concurrently with the given time span
    //============================================================================
    public int SearchConcurrentTimeCount(
            String dateVal,					    // current date
            String startVal,				    // start time (hh:mm)
            String stopVal						// stop time (hh:mm)
    ) {
        // Defaults to not applying the other selectors. The date selector is still added.
        return SearchConcurrentTimeCount(dateVal, startVal, stopVal, false);
    }


    public int SearchConcurrentTimeCount(
            String dateVal,					// current date
            String startVal,				// start time (hh:mm)
            String stopVal,					// stop time (hh:mm)
            boolean bUseSelectors
    ) {
        int num = 0;
        if (epDatabase != null) {
            // set our query concatenation string
            AddSelector("date", dateVal);	// current date only
            String query = BuildConcurrentTimeCountQuery("start", startVal, "stop", stopVal);
            num = epDatabase.GetNumItems(query);
        }
        return num;
    }

    //============================================================================
    // Returns a list of speakers, or exhibitors, or media, for this session
    //============================================================================
    public boolean GetIndexList(String id, String indexTableName, ArrayList<String> ActiveIdList) {
        String query = "";
        // indexTableName is both the selected column and, through GetTableNameFromFieldName, the
        // index table to read from. For example, "personid" reads speaker ids from the speaker
        // index table.
        query += "SELECT DISTINCT a."; query += indexTableName;
        query += " FROM "; query += GetTableNameFromFieldName(indexTableName);
        query += " a WHERE a."; query += tablePrimaryKey;
        query += " = '"; query += escapeSqlString(id); query += "'";

        return epDatabase.GetList(query, ActiveIdList);
    }


    // ======================================================================================================
    // Returns a list of locations for a list of ids
    // ======================================================================================================
    public int GetLocationsFromIds(ArrayList<String> idList, ArrayList<String> locationList) {
        String query[] = new String[1];
        // The id list is stored as the table's active WhereIn set. It stays in effect for later
        // queries that call WhereIn.
        setWhereIn(idList);

        query[0] = "SELECT a.location FROM agenda a";
        WhereIn(query, true);
        // One location is returned per matching row, with no DISTINCT, so repeated locations show
        // up more than once.
        epDatabase.GetList(query[0], locationList, false);

        return locationList.size();
    }

    //============================================================================
    // Returns list of locations, ids, for an x, y, interval on a map
    // for locations that are indexes into locations with map information
    //============================================================================
    public int GetRegionItems(LocationRegion fl, String mapId,
                              ArrayList<String> refAgendaIds, ArrayList<String> refLocationIds
    ) {
        String query2 = "SELECT a.sessionid,a.location FROM agenda a ";
        query2 += "LEFT OUTER JOIN maps b ON a.location=b.roomname ";
        query2 += " WHERE ";
        // Both bounds are inclusive. For example, x=10 and xLen=5 match mapx from 10 through 15.
        query2 += "b.mapx >= "; query2 += fl.x;
        query2 += " AND b.mapx <= "; query2 += (fl.x + fl.xLen);
        query2 += " AND ";
        query2 += "b.mapy >= "; query2 += fl.y;
        query2 += " AND b.mapy <= "; query2 += (fl.y + fl.yLen);
        // The map id is compared against b.mapname.
        query2 += " AND b.mapname = '"; query2 += escapeSqlString(mapId); query2 += "'";
        query2 += " ORDER BY a.title";
        epDatabase.GetTwoLists(query2, refAgendaIds, refLocationIds);

        return refLocationIds.size();
    }

    public int GetLocationInfoFromRegionWhereIn(LocationRegion fl,
                                     ArrayList<String> refidWhereIn1, ArrayList<String> refidWhereIn2,
                                     ArrayList<String> refIdEventList, ArrayList<String> refEventNameList,
                                     ArrayList<String> refMapXList, ArrayList<String> refMapYList, ArrayList<String> refMapNameList, ArrayList<String> refRoomNameList) {
        String query2[] = new String[1];
        // Sessions are grouped by room, so each row holds a comma-joined list of the session ids
        // in that room plus one title.
        query2[0] = "SELECT GROUP_CONCAT(DISTINCT a.sessionid), a.title, i.mapx, i.mapy, i.roomname ";
        FromAll(query2);

        query2[0] += " LEFT OUTER JOIN maps i ON i.roomname = a.location ";
        query2[0] += " WHERE ";
        query2[0] += "i.mapx >= ";
        query2[0] += fl.x;
        query2[0] += " AND i.mapx <= ";
        query2[0] += fl.x + fl.xLen;
        query2[0] += " AND ";
        query2[0] += "i.mapy >= ";
        query2[0] += fl.y;
        query2[0] += " AND i.mapy <= ";
        query2[0] += fl.y + fl.yLen;

        // refidWhereIn1 must not be null. refidWhereIn2 may be null or empty, and then it is
        // skipped.
        if (refidWhereIn1.size() > 0) {
            query2[0] += " AND ";
            InSpecifiedField(query2, refidWhereIn1, "a.sessionid");
        }
        if ((refidWhereIn2 != null) && (refidWhereIn2.size() > 0)) {
            query2[0] += " AND ";
            InSpecifiedField(query2, refidWhereIn2, "a.sessionid");
        }

        // The region bounds already opened the WHERE clause, so selectors are appended with AND.
        if (!SelectorsEmpty()) {
            query2[0] += " AND ";
            boolean includeWhere = false;
            WhereSelectors(query2, includeWhere);
        }
        for (int i = 0; i < refMapNameList.size(); ++i ) {
            query2[0] += (i == 0) ? " AND ( " : " OR ";
            query2[0] += " i.mapname = '"; query2[0] += escapeSqlString(refMapNameList.get(i)); query2[0] += "' ";
        }
        if (refMapNameList.size() > 0) {
            query2[0] += ") ";
        }
        // At most 20 rooms are returned for one region.
        query2[0] += " GROUP BY i.roomname LIMIT 20";

        return  epDatabase.GetFiveLists(query2[0],
                refIdEventList, refEventNameList,
                refMapXList, refMapYList, refRoomNameList);
    }

    public int SearchTimeFromIdsExcludeSubMatchingParentStart(
            String dateVal,					    // current date
            String startVal,				    // start time (hh:mm)
            String stopVal,						// stop time (hh:mm)
            boolean includeSubSessions,			// true to include sub sessions in search
            boolean bSubSessionOrderingByTitle,
            ArrayList<String> ActiveIdList,
            boolean useSelectors
    ) {
        // set our query concatenation string
        String query[] = new String[1];
        query[0] = "SELECT ";
        // Only the session id is selected. The joins below exist for filtering and ordering.
        query[0] += "a." + tablePrimaryKey;                // need ref to sessionid (id)
        query[0] += " FROM agenda a ";

        if (useSelectors) {
            boolean bJoinAll = false;
            FromSelected(query, bJoinAll);
        }

        // Handle sub-sessions
        query[0] += "LEFT OUTER JOIN agenda z ON a.parent = z.sessionid ";
        // This join supplies c.position for ordering by category.
        query[0] += "LEFT OUTER join agenda_category_index b ON a.sessionid = b.sessionid ";
        query[0] += "LEFT OUTER join categories c on b.categoryid = c.name ";
        // The start window is half-open: start >= startVal and start < stopVal. String comparison
        // of "hh:mm" values orders them correctly.
        query[0] += "WHERE a.start >= '"; query[0] += escapeSqlString(startVal); query[0] += "' AND a.start < '"; query[0] += escapeSqlString(stopVal); query[0] += "' AND a.date='"; query[0] += escapeSqlString(dateVal); query[0] += "' ";
        if (!includeSubSessions) {
            query[0] += " AND a.parent='' ";
        }

        if (useSelectors) {
            // During search, the joined query has the where clause already
            // added by subsequent calls to handle selectors
            if (!SelectorsEmpty()) {
                query[0] += " AND ";
                boolean include_where = false;
                WhereSelectors(query, include_where);
            }

            // Use WhereIn filtering
            boolean include_where = false;
            WhereIn(query, include_where);
        }

        // Exclude sub sessions that start at the same time as their parent session
        query[0] += " AND (a.parent='' OR a.start <> z.start) GROUP BY a." + tablePrimaryKey + " ORDER BY a.start, c.position";
        if (bSubSessionOrderingByTitle) {
            query[0] += ", a.title";
        } else {
            query[0] += ", a.sessnum";
        }

        epDatabase.GetList(query[0], ActiveIdList, false);

        return ActiveIdList.size();
    }

    //============================================================================
    // build array of day dates for agenda day selection dropdown
    //============================================================================
    public void getAgendaDayValueList(ArrayList<String> refDayList) {
        // The output list is always cleared first. It stays empty when the agenda has no dates.
        refDayList.clear();

        int num_days = GetNumDays();
        if (num_days != 0) {
            // add two halfs of the day as the first selection
            refDayList.add("00:00##-##11:59:59");
            refDayList.add("12:00##-##23:59:59");
            for (int i = 0; i < GetNumDays(); ++i ) {
                refDayList.add(GetDayDate(i));
            }
        }
    }

    //============================================================================
    // build array of day display texts for agenda day selection dropdown
    //============================================================================
    public void getAgendaDayDisplayList(ArrayList<String> refDayList) {
        refDayList.clear();

        ArrayList<String> daysList = GetDays();
        if (daysList.size() != 0) {
            // add two halfs of the day as the first selection
            refDayList.add(EPLocal.getString(505));
            refDayList.add(EPLocal.getString(506));

            // build daylist
            for (int i = 0; i < daysList.size(); ++i ) {
                refDayList.add(EPUtility.ConvertDateToDayOfWeekPlusShortDate(daysList.get(i)));
            }

        }
    }

    // ======================================================================================================
    // Returns the number of items for the filter selectors so we can limit our filters
    // ======================================================================================================
    @Override
    public int GetNumItemIdsFromSelector(String toField, String fromValue, ArrayList<String> tempFieldList) {
        int numItems = 0;

        // Only the "loc" field needs a custom count. It counts sessions in rooms that belong to
        // the selected maps, not sessions tagged with a region.
        if (   toField.equals("loc")) {
            String query[] = new String[1];
            SelectCount(query);

            query[0] += " FROM (";

            // Get the selector query
            SelectorQuery(query, toField, "", tempFieldList, EPTable.EPTable_SelectType_e.EPTable_SelectType_Primary, true);

            // Modify it to get the number of specific locations instead of regions
            if (query[0].contains(" WHERE ")) {
                query[0] += " AND ";
            } else {
                query[0] += " WHERE ";
            }
            query[0] += GetTableAliasFromFieldName(toField); query[0] += ".";

            query[0] += "location IN (SELECT b.roomname FROM maps b WHERE b.mapname IN (SELECT c.mapname FROM mapfiles c WHERE c.mapid IN (";
            // fromValue goes into the IN list exactly as given. It must already be a
            // comma-separated list of SQL values.
            query[0] += fromValue;
            // The closing parentheses end the three nested IN lists and the FROM subquery, which
            // is aliased cnt for the count.
            query[0] += ")))) AS cnt ";

            numItems = epDatabase.GetNumItems(query[0]);
        } else {
            // get default count
            numItems = super.GetNumItemIdsFromSelector(toField, fromValue, tempFieldList);
        }

        return numItems;
    }

    @Override
    protected AgendaSelectorSet createSelectorSet() { return new AgendaSelectorSet(); }

    //============================================================================
    // append Where query clause for the extended mode filters, then the
    // remaining selectors
    //============================================================================
    @Override
    boolean WhereSelectors(String query[], boolean includeWhere, ArrayList<String> fieldList, boolean isValueEmbedded) {
        boolean includeWhere2;
        // containsWhere only detects WHERE with a space on each side, in all upper or all lower
        // case.
        if (!containsWhere(query[0])) {
            includeWhere2 = true;
        } else {
            includeWhere2 = false;
        }

        // create extra strings required to handle filters
        boolean bModifiedQuery = false;
        boolean bSkippedWhere = false;

        // get the where clause for any extended mode filters from our agenda selector set object
        AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)this.getCurrentSelectorSet();
        ArrayList<String> extendedModes = agendaSelectorSet.getExtendedModes();
        for (int i = 0; i < extendedModes.size(); ++i) {
            String field = extendedModes.get(i);
            if (field.equals("now") || field.equals("future")) {
                // add in where clause for now/future
                // Get current date/time
                String curConfDateTime = agendaSelectorSet.getExtendedMode(field);
                // The value must hold exactly a date part and a time part separated by one space.
                // Any other shape skips this mode without adding a clause.
                String[] dateTimeArray = curConfDateTime.split(" ");
                if (dateTimeArray.length == 2) {
                    String curConfDate = escapeSqlString(dateTimeArray[0]);
                    String curConfTime = escapeSqlString(dateTimeArray[1]);

                    // add in start date/time
                    if (((!includeWhere) && (bSkippedWhere)) || (includeWhere)) {
                        if (includeWhere2) {
                            query[0] += "WHERE ";
                        } else {
                            query[0] += "AND ";
                        }
                        includeWhere2 = false;
                    } else if (((!includeWhere) && (!bSkippedWhere))) {
                        bSkippedWhere = true;
                    }

                    if (field.equals("now")) {
                        query[0] += "a.date='"; query[0] += curConfDate; query[0] += "' ";
                        // "now" means running at that moment: start at or before the time and stop
                        // after it, on the same date.
                        query[0] += "AND a.start<='"; query[0] += curConfTime; query[0] += "' AND a.stop>'"; query[0] += curConfTime; query[0] += "' ";
                        bModifiedQuery = true;
                    } else if (field.equals("future")) {
                        query[0] += "((a.date='"; query[0] += curConfDate; query[0] += "' ";
                        // "future" means starting later that day or on any later date. The
                        // parentheses keep the OR from escaping the surrounding ANDs.
                        query[0] += "AND a.start>'"; query[0] += curConfTime; query[0] += "') OR (a.date>'"; query[0] += curConfDate; query[0] += "')) ";
                        bModifiedQuery = true;
                    }
                }
            } else if (field.equals("day")) {
                // add in date(s) from agendaSelectorSet
                String dateVal = agendaSelectorSet.getExtendedMode(field);
                if (dateVal.length() > 0) {
                    if (((!includeWhere) && (bSkippedWhere)) || (includeWhere)) {
                        if (includeWhere2) {
                            query[0] += "WHERE ";
                        } else {
                            query[0] += "AND ";
                        }
                        includeWhere2 = false;
                    } else if (((!includeWhere) && (!bSkippedWhere))) {
                        bSkippedWhere = true;
                    }

                    // if more than one date, then use OR
                    String[] dateList = dateVal.split(";");

                    // The parentheses group the ORs, so an AND that follows applies to the whole
                    // set of dates.
                    if (dateList.length > 1) {
                        query[0] += "( ";
                    }

                    for (int j = 0; j< dateList.length; ++j) {
                        query[0] += "a.date";
                        BuildEqOrRange("date", dateList[j], query);
                        if (j < dateList.length - 1) {
                            query[0] += " OR ";
                        }
                    }

                    if (dateList.length > 1) {
                        query[0] += ") ";
                    }

                    bModifiedQuery = true;
                }
            } else if (field.equals("mae")) {
                // add in start time(s) from agendaSelectorSet
                String startVal = agendaSelectorSet.getExtendedMode(field);
                if (startVal.length() > 0) {
                    if (((!includeWhere) && (bSkippedWhere)) || (includeWhere)) {
                        if (includeWhere2) {
                            query[0] += "WHERE ";
                        } else {
                            query[0] += "AND ";
                        }
                        includeWhere2 = false;
                    } else if (((!includeWhere) && (!bSkippedWhere))) {
                        bSkippedWhere = true;
                    }

                    // if more than one start time, then use OR
                    String[] startList = startVal.split(";");

                    if (startList.length > 1) {
                        query[0] += "( ";
                    }

                    for (int j = 0; j< startList.length; ++j) {
                        query[0] += "a.start";
                        BuildEqOrRange("start", startList[j], query);
                        if (j < startList.length - 1) {
                            query[0] += " OR ";
                        }
                    }

                    if (startList.length > 1) {
                        query[0] += ") ";
                    }

                    bModifiedQuery = true;
                }
            } else if (field.equals("loc")) {
                // match in loc(s) from agenda selectors
                boolean useIdField = true;
                // Room ids from the selector set come first. Region names are used only when no
                // room ids are present.
                String locVal = agendaSelectorSet.GetLocRoomsValue();
                if (locVal.length() == 0) {
                    // no matching room names, so fall back to region names
                    locVal = agendaSelectorSet.getExtendedMode(field);
                    useIdField = false;
                }

                if (locVal.length() > 0) {
                    if (((!includeWhere) && (bSkippedWhere)) || (includeWhere)) {
                        if (includeWhere2) {
                            query[0] += "WHERE ";
                        } else {
                            query[0] += "AND ";
                        }
                        includeWhere2 = false;
                    } else if (((!includeWhere) && (!bSkippedWhere))) {
                        bSkippedWhere = true;
                    }

                    // if more than one location, then match any of them with IN
                    String[] locList = locVal.split(";");
                    String inMapIds = "";
                    for (int j = 0; j < locList.length; ++j) {
                        if (j > 0) {
                            inMapIds += ",";
                        }
                        // Each id is quoted and escaped. For example, "A;B" becomes 'A','B'.
                        inMapIds += "'"; inMapIds += escapeSqlString(locList[j]); inMapIds += "'";
                    }
                    if (useIdField) {
                        // use map ids
                        // Location was the room name
                        bModifiedQuery = true;
                        query[0] += "a.location IN (SELECT b.roomname FROM maps b WHERE b.mapid IN ("; query[0] += inMapIds; query[0] += ")) ";
                    } else {
                        // No matching room names, so search by region names
                        // Location was the floor map name
                        bModifiedQuery = true;
                        // Here the location is matched against every room in the maps whose file
                        // has one of the chosen ids.
                        query[0] += "a.location IN (SELECT a.roomname FROM maps a WHERE a.mapname IN ";
                        query[0] += "(SELECT b.mapname FROM mapfiles b WHERE b.mapid IN ("; query[0] += inMapIds; query[0] += "))) ";
                    }
                }
            } else {
                // invalid extended mode, so log it and don't modify the query
                LogUtil.e(TAG, "AgendaTable::WhereSelectors - invalid extended mode type");
            }
        }
        // An extended clause is followed by the primary selectors, so an AND is added to join
        // them. includeWhere is set to false so the base class does not write a second WHERE.
        if (bModifiedQuery && agendaSelectorSet.NumPrimary() > 0) {
            // extended mode filter added by something, so append an extra AND clause
            query[0] += "AND ";
            includeWhere = false;
        }

        return super.WhereSelectors(query, includeWhere, fieldList, isValueEmbedded);
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL string literal
    private static String escapeSqlString(String value) {
        // String.valueOf turns null into the text "null". Doubling quotes turns O'Brien into
        // O''Brien, which is valid inside a SQL literal.
        return String.valueOf(value).replace("'", "''");
    }

    protected boolean containsWhere(String q) {
        boolean hasWhere = q.contains(" WHERE ");
        if (!hasWhere) {
            hasWhere = q.contains(" where ");
        }
        return hasWhere;
    }
}
