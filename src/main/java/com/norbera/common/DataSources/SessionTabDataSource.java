/*
 * Supplies the agenda list with session ids split into one list per conference date, and the
 * selected date tab picks which list fills the single group. Setup parses the urn into prefilters:
 * a day, explicit ids, the saved schedule, a urn filter, a time of day, credits, or venues, maps
 * and locations. Depending on the case these install an override selector set and a where-in id
 * list on table 0; stored user filters are restored only when the urn cannot be parsed.
 * buildIdList reads the distinct dates from the current selectors, then for each date adds it as a
 * selector, reads the ordered ids and removes it again, so mDateArray and mIdListList share
 * indexes. The day, time-of-day and location filters live as extended modes on the selector set
 * and, while bStoreSettings is set, are mirrored into the user profile under the table name.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.CategoriesXml;
import com.norbera.common.R;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.VenuesTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.AgendaTabBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Date-tabbed data source for sessions; tab state here is read by the tab bar through the
 * AgendaTabBar interface.
 */
public class SessionTabDataSource extends EPFilterDataSource implements AgendaTabBar.AgendaTabBarInterface
{
   /**
    * Date string (yyyy-MM-dd) of the selected tab; a rebuild keeps this tab when the date is still
    * present, and a "day" urn sets it so that day opens first.
    */
   private String mCurrentTabStr;               // Current tab string
   /**
    * Index of the selected tab, used both in mDateArray and in mIdListList.
    */
   private int mCurrentTabInt;                  // Current tab int
   /**
    * Set by the "id" and "credit" urns; while true setShowSubsessions clears the parent selector
    * instead of limiting the list to parent sessions.
    */
   private boolean bIdList = false;

   /**
    * Distinct non-empty dates with at least one matching session; entry i pairs with mIdListList
    * entry i. getDateArray rebuilds it whenever it is empty.
    */
   protected ArrayList<String> mDateArray = new ArrayList<>();

   /**
    * Stay null unless the schedule urn sets them for the empty-list screen.
    */
   protected String onEmptyDataTitle = null;
   protected String onEmptyDataMsg = null;

   /**
    * Use create() rather than this constructor, so that init() runs on the finished object. The
    * date field is handled by the tabs, so it is marked as ignored by the selector filtering.
    */
   protected SessionTabDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface epFilterDataSourceInterface)
   {
      super(context, urn, epFilterDataSourceInterface);
      mIgnoreSelectorField = "date";
   }

   /**
    * Builds the source and runs init(), which sets up filters from the urn before the object is
    * handed out.
    */
   public static SessionTabDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface epFilterDataSourceInterface) {
      SessionTabDataSource epDataSource = new SessionTabDataSource(context, urn, epFilterDataSourceInterface);
      epDataSource.init();
      return epDataSource;
   }

   /**
    * Slot 0 of the filter groups holds the aux filter; the primary and secondary groups follow in
    * slots 1 and 2.
    */
   @Override
   protected int GetAuxFilterIndex()
   {
      return 0;
   }

   @Override
   protected int GetPrimaryFilterIndex()
   {
      return 1;
   }
   @Override
   protected int GetSecondaryFilterIndex()
   {
      return 2;
   }



   /**
    * Title and message for an empty list; only the schedule urn sets them, otherwise both are
    * null.
    */
   public String GetOnEmptyTitle() { return onEmptyDataTitle; }
   public String GetOnEmptyMsg() {
      return onEmptyDataMsg;
   }
   /**
    * Picks the tab after the date list changes. The current tab wins if its date is still listed,
    * then today's date in conference time (LOC_CONF), then index 0. Example: dates [d1, d2, d3]
    * with mCurrentTabStr d2 gives index 1; if d2 dropped out and today is d3, index 2; if neither
    * is listed, index 0.
    */
   private void setCurrentTab()
   {
      String todayDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

      // No tabs, no date
      if ( mDateArray == null || mDateArray.size() == 0 )
      {
         mCurrentTabInt = 0;
         mCurrentTabStr = "";
      }
      else
      {
         // Keep the current tab if it still exists
         if ( mCurrentTabStr != null && mCurrentTabStr.length() > 0 )
         {
            // indexOf compares whole strings, so the stored tab and the list must use the same
            // yyyy-MM-dd format.
            int selectedIndex = mDateArray.indexOf(mCurrentTabStr);
            if ( selectedIndex != -1 )
            {
               mCurrentTabInt = selectedIndex;
               mCurrentTabStr = mDateArray.get(mCurrentTabInt);
               return;
            }
         }

         // Otherwise find today or first
         int selectedIndex = mDateArray.indexOf(todayDate);
         if ( selectedIndex != -1 )
         {
            mCurrentTabInt = selectedIndex;
            mCurrentTabStr = mDateArray.get(mCurrentTabInt);
         }
         else
         {
            // Index 0 is selected but the tab string stays empty, so the next rebuild does not
            // hold on to this tab and tries today's date again.
            mCurrentTabInt = 0;
            mCurrentTabStr = "";
         }
      }
   }

   /**
    * The date field is left out of the filter panel because the tabs already split the list by
    * date.
    */
   @Override
   protected ArrayList<String> excludeFieldsFromFiltering() {
      ArrayList<String> tmp = new ArrayList<>();
      tmp.add("date");
      return tmp;
   }

   @Override
   public boolean preFiltersHidden(){
      return mPreFilterHidden;
   }

   @Override
   public String getPreFilterString() {
      return mPrefilterStr;
   }

   /**
    * Only a prefilter made of exactly one categoryid entry takes that category's color, and only
    * if it has the form "#RRGGBB" (7 characters starting with '#'). Any other case, such as two
    * prefilter keys or a 4-character color, falls back to "#555555".
    */
   @Override
   public String getPreFilterColor() {
      if (mPrefilterMap != null) {
         if (mPrefilterMap.size() == 1) {
            if (mPrefilterMap.containsKey("categoryid")) {
               CategoriesXml catXml = App.getManifest().getCategoriesXml();
               if (catXml != null) {
                  String s = catXml.GetCategoryColor(mPrefilterMap.get("categoryid"));
                  if (s != null) {
                     if (s.length() == 7 && s.startsWith("#")) {
                        return s;
                     }
                  }
               }
            }
         }
      }
      return "#555555";
   }

   /**
    * No custom id-list query; ids come from buildIdList.
    */
   @Override
   protected String getIdListQuery() {
      return null;
   }

   /**
    * Every row comes from the agenda table, whatever the group.
    */
   @Override
   public String getTableName(final int groupPosition)
   {
      return "agenda";
   }

   /**
    * groupPosition is ignored because there is a single group; the child index goes into the
    * current tab's id list, which must exist at mCurrentTabInt.
    */
   @Override
   public String getId(final int groupPosition, final int childPosition) {
      return mIdListList.get(mCurrentTabInt).get(childPosition);
   }

   /**
    * One group only; switching tabs changes which per-date list fills it.
    */
   @Override
   public int getGroupCount()
   {
      return 1;
   }

   /**
    * Returns 0 when the lists are shorter than the tab index, for example after a build that found
    * no dates and cleared mIdListList.
    */
   @Override
   public int getChildrenCount(final int groupPosition)
   {
      return mIdListList.size() > mCurrentTabInt ? mIdListList.get(mCurrentTabInt).size() : 0;
   }

   @Override
   public int getCurrentTab()
   {
      return mCurrentTabInt;
   }
   /**
    * index must lie within mDateArray, or get throws IndexOutOfBoundsException. Storing the date
    * string lets the next rebuild keep this tab through setCurrentTab().
    */
   public void setCurrentTab(int index)
   {
      mCurrentTabInt = index;
      mCurrentTabStr = mDateArray.get(mCurrentTabInt);
   }

   /**
    * Creates the override slot on first use so it is never null, then returns either the override
    * set or table 0's global set depending on bUseOverrideSelectorSet. Both are cast to
    * AgendaSelectorSet.
    */
   protected AgendaSelectorSet getSelectorSet()
   {
      if ( mOverrideSelectorSet[0] == null )
      {
         mOverrideSelectorSet[0] = new AgendaSelectorSet();
      }
      return bUseOverrideSelectorSet ? (AgendaSelectorSet) mOverrideSelectorSet[0] : (AgendaSelectorSet)getTable(0).getGlobalSelectorSet();
   }

   /**
    * Clears the stored search query before rebuilding. An empty result list is passed as a clause
    * with an empty IN list, so no session can match; otherwise the normal build runs.
    */
   @Override
   public void setSearchResults(ArrayList<String> results) {
      super.setSearchResults(results);
      sCurrentSearchQuery = "";
      if( results.size() == 0 ){
         buildIdList(" a.sessionid IN () ");
      } else {
         buildIdList();
      }
   }

   /**
    * While settings are stored, the day, time-of-day and location entries (including the location
    * display text) are removed from the profile before the base class clears its own filters.
    */
   @Override
   public void clearAllFilters(){
      if(bStoreSettings){
         UserProfile up = App.data().getUserProfile();
         up.Remove(getTable(0).getTableName(), "filter", "day");
         up.Remove(getTable(0).getTableName(), "filter", "mae");
         up.Remove(getTable(0).getTableName(), "filter", "loc");
         up.Remove(getTable(0).getTableName(), "filter", "locdisplay");
      }
      super.clearAllFilters();
   }

   /**
    * Rebuilds with the last search query, so a plain rebuild keeps the current search.
    */
   @Override
   public void buildIdList()
   {
      buildIdList(sCurrentSearchQuery);
   }

   /**
    * Builds one id list per date. The order is: parent handling, prefilters, collecting the dates,
    * picking the tab, and then one query per date.
    */
   @Override
   public void buildIdList(String searchQuery)
   {
      boolean bParentReset = false; // Used to keep track if the parent selector has been reset to ""
      prepBuildIdList(searchQuery);

      // Runs before the where-in branch below, which can change the parent selector again.
      setShowSubsessions();

      // The id, schedule and credit urns use a where-in list. The parent selector is cleared so
      // that subsessions named in the list are not hidden. Without a where-in and without a search
      // query, only parent items are shown; in every other case the parent selector is removed.
      if ( bUseWhereIn )
      {
         // Delete parent? Can we delete settings?
         getTable(0).getCurrentSelectorSet().Clear("parent");

         // An empty where-in list ends the build with nothing to show and does not call
         // onDataEmpty. The schedule urn cannot reach this branch, because it adds one id when the
         // profile list is empty.
         if ( mWhereInList.size() == 0 )
         {
            mDateArray.clear();
            mIdListList.clear();
            finishBuildIdList();
            return;
         }
         else
         {
            getTable(0).setWhereIn(mWhereInList);
         }
      }
      else if (!getTable(0).isWhereInSet() && !getTable(0).isAdditionalWhereInSet() && mSearchQuery.isEmpty()) {
         // Show only parent items
         getTable(0).getCurrentSelectorSet().Add("parent", "");
      }
      else
      {
         // Delete parent? Can we delete settings?
         getTable(0).getCurrentSelectorSet().Remove("parent");
      }

      // Prefilters are applied before the dates are read, so the tabs list only dates that still
      // hold matching sessions.
      applyPreFilters();

      // The date selector is removed so the distinct-date query returns every date, not just the
      // one left from a previous loop.
      getTable(0).getCurrentSelectorSet().Remove("date");

      // Return value unused.
      getTable(0).getCurrentSelectorSet();
      // removeAll with a singleton list drops every null and every empty entry, not just the first
      // one.
      mDateArray = new ArrayList<>(getTable(0).getValueListFromCurrentSelectors("date"));
      mDateArray.removeAll(Collections.singletonList(null));
      mDateArray.removeAll(Collections.singletonList(""));

      // With no dates, onDataEmpty is called only outside search mode, so an empty search result
      // does not show the empty-data screen.
      if (mDateArray.size() == 0)
      {
         mIdListList.clear();
         if(!bSearching)
            mEpFilterDataSourceInterface.onDataEmpty();
         finishBuildIdList();
         return;
      }

      // The tab is chosen before the lists are built so that it already matches the new date list.
      setCurrentTab();

      // For each date: narrow to that date, read ids ordered by start and then two secondary keys,
      // and append the list. The secondary keys are sessnum then title, swapped when
      // EP_SESSION_ORDERING is "Title".
      for (int idx = 0; idx < mDateArray.size(); idx++)
      {
         String second = "sessnum";
         String third = "title";

         // Drops table data cached for the previous date before querying the next one.
         getTable(0).clearTableData();
         getTable(0).getCurrentSelectorSet().Add("date", mDateArray.get(idx));
         if(App.data().getDefine("EP_SESSION_ORDERING").equals("Title")){
            second = "title";
            third = "sessnum";
         }

         // Build idlist
         ArrayList<String> idList = new ArrayList<>();
         idList.addAll(getTable(0).GetIdListBlankLast("start", second, third));
         // Appended in date order, so entry idx lines up with mDateArray entry idx.
         mIdListList.add(idList);

         // Clear date
         getTable(0).getCurrentSelectorSet().Remove("date");
      }

      // Didn't need parent after all, remove it
      if ( bParentReset )
         getTable(0).setSelectorValue("parent", "");

      // Finishes the build through the base class.
      finishBuildIdList();
   }

   /**
    * Parent "" limits the list to parent items. It is set only when a primary filter is active and
    * the urn is not an id list; in all other cases it is cleared so subsessions show.
    */
   public void setShowSubsessions()
   {
      if(bIdList)
         getSelectorSet().Clear("parent");
      else if(getActivePrimaryFilter() != null)
         getSelectorSet().Add("parent", "");
      else
         getSelectorSet().Clear("parent");
   }

   /**
    * Resets the where-in list, prefilter map, label visibility and override set, then configures
    * them from the urn. The getSelectorSet() call makes sure the override slot exists.
    */
   protected void setupPreFilters()
   {
      bUseWhereIn = false;
      mWhereInList.clear();
      getTable(0).clearWhereIn();
      mPrefilterMap = new HashMap<>();
      mPreFilterHidden = true;
      getTable(0).clearOverrideSelectorSet();
      getSelectorSet();

      // Note: Filter by date already happens downstream

      // Parse urn
      ArrayList<String> valueList = new ArrayList<>();
      // Single-element arrays act as out-parameters for the urn parser.
      String[] activityStr = new String[1];
      String[] typeStr = new String[1];
      if ( EPUtility.ParseURNForTypeAndActivity(mUrn, activityStr, typeStr, valueList) )
      {
         // For a day urn, "all" leaves no tab preference; any other value becomes the tab string,
         // which setCurrentTab keeps only if that date appears in the list.
         if ( activityStr[0].equals("agenda") && typeStr[0].equals("day") && valueList.size() > 0 )
         {
            String date = valueList.get(0);

            // If all, remove selector
            if ( date.length() > 0 && date.equals("all") )
            {
            }
            else
            {
               // A day opens on its tab
               mCurrentTabStr = date;
            }
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("id") && valueList.size() > 0)
         {
            // An explicit id list: the ids become the where-in list, a fresh empty override set
            // keeps stored filters out, and nothing is written back to the profile.
            bIdList = true;
            bUseOverrideSelectorSet = true;
            bStoreSettings = false;
            bUseWhereIn = true;
            mWhereInList.clear();
            for(int idx = 0; idx < valueList.size(); idx++){
               mWhereInList.add(valueList.get(idx));
            }
            bUseOverrideSelectorSet = true;
            mOverrideSelectorSet[0] = new AgendaSelectorSet();
            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet );
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("schedule"))
         {
            // The user's saved schedule ids from the profile become the where-in list, with a
            // fresh override set and no stored settings.
            ArrayList<String> idList = new ArrayList<>();
            App.data().getUserProfile().GetFieldArrayFromType("agenda", "schedule", idList);

            // Keeps the where-in list non-empty, so buildIdList goes on to the date query and can
            // report empty data instead of returning early.
            if(idList.size() == 0){
               idList.add("NOTAVALIDIDTOUSE");
            }
            bUseWhereIn = true;
            mWhereInList = idList;

            bUseWhereIn = true;
            bStoreSettings = false;
            bUseOverrideSelectorSet = true;
            mOverrideSelectorSet[0] = new AgendaSelectorSet();
            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet );

            // Empty title and a localized message for GetOnEmptyTitle and GetOnEmptyMsg when the
            // schedule is empty.
            onEmptyDataTitle = "";
            onEmptyDataMsg = EPLocal.getString(99);
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("filter") )
         {
            // The override set is filled from the urn, limited to table 0's filterable fields.
            // Each field and value is copied as a string into mPrefilterMap, which
            // getPreFilterColor reads, and a visible label lists the values.
            bUseOverrideSelectorSet = true;
            bStoreSettings = false;
            mOverrideSelectorSet[0] = new AgendaSelectorSet();
            ((AgendaSelectorSet)mOverrideSelectorSet[0]).initWithURN(mUrn, getTable(0).filterableFieldList(), true);

            getDisabledMetafilters(); // get disabled metafilters at this point
            HashMap<String, SelectorVal> map = ((AgendaSelectorSet)mOverrideSelectorSet[0]).GetMap();
            Iterator iterator = map.entrySet().iterator();
            while ( iterator.hasNext() )
            {
               Map.Entry<String, SelectorVal> pairs = (Map.Entry<String, SelectorVal>) iterator.next();
               mPrefilterMap.put(pairs.getKey().toString(), pairs.getValue().GetValue().toString());
            }

            mPreFilterHidden = false;
            mPrefilterStr = EPLocal.getString(540) + ": " + ((AgendaSelectorSet)mOverrideSelectorSet[0]).GetValueListAsString();
            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet );
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("morning") )
         {
            // Each time-of-day urn limits the list to one period through a "mae" extended mode,
            // with a localized label.
            SetMaeOverride(EPLocal.getString(505), AgendaSelectorSet.TIME_MORNING);
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("afternoon") )
         {
            SetMaeOverride(EPLocal.getString(506), AgendaSelectorSet.TIME_AFTERNOON);
         }
         else if (activityStr[0].equals("agenda") && typeStr[0].equals("evening") )
         {
            SetMaeOverride(EPLocal.getString(538), AgendaSelectorSet.TIME_EVENING);
         }
         else if (typeStr[0].equals("venue") || typeStr[0].equals("map") || typeStr[0].equals("location") )
         {
            // Checks only the type, so a venue, map or location urn with any activity takes this
            // branch.
            SetLocOverride(typeStr[0], valueList);
         }
         else if ( EPUtility.ParseURN(mUrn, "agenda", "credit", valueList) )
         {
            // Credit ids from the profile become the where-in list. Unlike the schedule case, this
            // list can be empty, which makes buildIdList return with no dates.
            bIdList = true;
            bStoreSettings = false;
            ArrayList<String> idList = new ArrayList<>();
            App.data().getUserProfile().GetFieldArrayFromType("agenda", "credit", idList);
            bUseWhereIn = true;
            mWhereInList = idList;
         }
      }
   }

   /**
    * Installs a fresh override set holding a single "mae" extended mode value, shows the prefilter
    * label as "<localized word>: <maeName>" and stops storing settings.
    */
   protected void SetMaeOverride(String maeName, String maeValue)
   {
      bUseOverrideSelectorSet = true;
      bStoreSettings = false;
      mOverrideSelectorSet[0] = new AgendaSelectorSet();
      ((AgendaSelectorSet)mOverrideSelectorSet[0]).clearExtendedMode("mae");
      ((AgendaSelectorSet)mOverrideSelectorSet[0]).addExtendedMode("mae", maeValue);
      mPreFilterHidden = false;
      mPrefilterStr = EPLocal.getString(540) + ": " + maeName;
      getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet );
   }

   /**
    * Builds a location override. Names are joined with commas into the label and ids with
    * semicolons into the "loc" extended mode. Example: venues v1 with maps m1 and m2, and v2 with
    * map m3, give "m1;m2;m3" and the label "<word>: V1,V2".
    */
   protected void SetLocOverride(String preFilterType, ArrayList<String> valueList)
   {
      mPreFilterHidden = false;
      mPrefilterStr = EPLocal.getString(540) + ": ";
      bStoreSettings = false;
      bUseOverrideSelectorSet = true;
      mOverrideSelectorSet[0] = new AgendaSelectorSet();

      // Installed before its "loc" value is added below.
      getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet );

      // If selecting for multiple venues, can build the list here
      if (preFilterType.equals("venue"))
      {
         String venuesMapsStr = "";
         VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");
         for (int idx = 0; idx < valueList.size(); idx++)
         {
            if (idx > 0)
            {
               venuesMapsStr += ";";
               mPrefilterStr += ",";
            }
            String venueName = venuesTable.GetVenueNameFromId(valueList.get(idx));
            mPrefilterStr += venueName;

            // Append all maps to list
            ArrayList<String> mapIds = new ArrayList<>();
            venuesTable.GetMapIdsForVenueIdByTable(valueList.get(idx), mapIds, "");
            // Joins this venue's map ids with ";" before adding them to the running string.
            String mapNamesStr = EPUtility.CreateSeparatedString(mapIds, ";", false);
            venuesMapsStr += mapNamesStr;
         }
         ((AgendaSelectorSet)mOverrideSelectorSet[0]).addExtendedMode("loc", venuesMapsStr);
      }
      else if (preFilterType.equals("map"))
      {
         String mapIdsStr = "";
         MapFilesTable mft = (MapFilesTable) App.data().getTable("mapfiles");
         for (int idx = 0; idx < valueList.size(); idx++)
         {
            if (idx > 0)
            {
               mapIdsStr  += ";";
               mPrefilterStr += ",";
            }
            String mapId = valueList.get(idx);
            mapIdsStr += mapId;

            String mapName = mft.GetMapNameFromMapId(mapId);
            mPrefilterStr += mapName;
         }
         ((AgendaSelectorSet)mOverrideSelectorSet[0]).addExtendedMode("loc", mapIdsStr);
      }
      else if (preFilterType.equals("location"))
      {
         String locationIdsStr = "";

         MapsTable mt = (MapsTable) App.data().getTable("maps");
         for (int idx = 0; idx < valueList.size(); idx++)
         {
            if (idx > 0)
            {
               locationIdsStr += ";";
               mPrefilterStr += ",";
            }
            locationIdsStr += valueList.get(idx);

            // Each location id is looked up in the maps table for its room name.
            String locationName = mt.GetRoomnameFromMapId(valueList.get(idx));
            mPrefilterStr += locationName;
         }
         ((AgendaSelectorSet)mOverrideSelectorSet[0]).addExtendedMode("loc", locationIdsStr);

         // Add selector value so extended mode is applied
         ((AgendaSelectorSet)mOverrideSelectorSet[0]).SetLocRoomsValue(locationIdsStr);
      }
   }

   /**
    * Prefilters come first so the base class initializes filters against the override set and
    * where-in list they install.
    */
   @Override
   protected void initFilters() {
      setupPreFilters();                  // setup true filters
      super.initFilters();
   }

   /**
    * Stored user filters are restored only when the urn cannot be parsed, so urn-driven views
    * start from their own prefilters.
    */
   @Override
   protected void applyFilters() {

      // Restore stored filters only when the urn has no activity/type
      ArrayList<String> valueList = new ArrayList<>();
      String[] activityStr = new String[1];
      String[] typeStr = new String[1];
      if (!EPUtility.ParseURNForTypeAndActivity(mUrn, activityStr, typeStr, valueList)) {
         restoreFilters();
      }

      super.applyFilters();
   }

   /**
    * Lazily builds the date list when it is empty and also picks the tab. An active search with
    * ids uses those ids as the where-in list and clears the parent selector. Otherwise the
    * where-in and parent rules of buildIdList apply, and a parent selector cleared for the
    * where-in is set back to "" afterwards.
    */
   @Override
   public ArrayList<String> getDateArray() {

      // Local variable that shadows the field; it ends up referring to the same list.
      ArrayList<String> mDateArray;
      if (this.mDateArray.size() == 0){

         getTable(0).getCurrentSelectorSet().Remove("date");

         boolean bParentReset = false; // Used to keep track if the parent selector has been reset to ""

         if (bSearching && (mSearchIdList != null && mSearchIdList.size() > 0))
         {
            getTable(0).clearSelector("parent");
            getTable(0).setWhereIn(mSearchIdList);
         }
         else
         {
            setShowSubsessions();

            if (bUseWhereIn)
            {
               if (getTable(0).isSelectorSet("parent"))
               {
                  bParentReset = true;
                  getTable(0).clearSelector("parent");
               }

               getTable(0).setWhereIn(mWhereInList);
            }

            // Only parent items are shown when no where-in list is set.
            if (getTable(0).isWhereInSet())
               getTable(0).getCurrentSelectorSet().Remove("parent");
            else
               getTable(0).getCurrentSelectorSet().Add("parent", "");

         }

         this.mDateArray = new ArrayList<>(getTable(0).getValueListFromCurrentSelectors("date"));
         this.mDateArray.removeAll(Collections.singletonList(null));
         this.mDateArray.removeAll(Collections.singletonList(""));

         // The tab is picked from the freshly built list.
         setCurrentTab();

         // Didn't need parent after all, remove it
         if (bParentReset)
            getTable(0).setSelectorValue("parent", "");

         mDateArray = this.mDateArray;
      } else {
         mDateArray = this.mDateArray;
      }

      return mDateArray;
   }

   /**
    * True only for an agenda "id" urn with at least one id.
    */
   @Override
   public boolean hasCuratedList()
   {
      String[] activityStr = new String[1];
      String[] typeStr = new String[1];
      ArrayList<String> valueList = new ArrayList<>();
      if ( EPUtility.ParseURNForTypeAndActivity(mUrn, activityStr, typeStr, valueList) )
      {
         if (activityStr[0].equals("agenda") && typeStr[0].equals("id") && valueList.size() > 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Despite its name, wasSearching means the search state is changing. The list is rebuilt only
    * when search mode is turned off, for example true to false, and not when it is turned on or
    * set to the same value.
    */
   @Override
   public void setSearching(boolean bSearch, String currentSearchQuery) {
      boolean wasSearching = bSearching != bSearch;
      super.setSearching(bSearch, currentSearchQuery);
      if( wasSearching && !bSearch ){
         buildIdList();
      }
   }

   /**
    * The day filter is hidden for the agenda morning, afternoon, evening and schedule urns. It is
    * shown in every other case, including a null, empty or unparseable urn. Since && binds tighter
    * than ||, the condition reads as two separate agenda checks.
    */
   protected boolean includeDayFilter(){
      boolean retStatus = false;
      if (mUrn != null && mUrn.length() != 0) {

         ArrayList<String> valueList = new ArrayList<>();
         String[] activityStr = new String[1];
         String[] typeStr = new String[1];
         // Parse urn
         if (EPUtility.ParseURNForTypeAndActivity(mUrn, activityStr, typeStr, valueList)) {
            // Don't show day selector if set up as morning, afternoon or evening
            if (
                    activityStr[0].equals("agenda") && (
                            typeStr[0].equals("morning") ||
                                    typeStr[0].equals("afternoon") ||
                                    typeStr[0].equals("evening")
                    ) ||

                            // Don't show day selector if schedule
                            activityStr[0].equals("agenda") && typeStr[0].equals("schedule")
            ) {
               retStatus = false;
            } else {
               retStatus = true;
            }
         }
         else {
            retStatus = true;
         }
      } else {
         retStatus = true;
      }
      return retStatus;
   }

   /**
    * Off entirely when the EP_ENABLE_LOCATION_FILTER define is "false". Otherwise it is hidden
    * only for venue, map and location urns, whose prefilter already fixes the location.
    */
   protected boolean includeLocFilter()
   {
      boolean retStatus = false;
      if (!App.data().getDefine("EP_ENABLE_LOCATION_FILTER").equals("false")) {
         if (mUrn != null && mUrn.length() != 0) {
            ArrayList<String> valueList = new ArrayList<>();
            String[] activityStr = new String[1];
            String[] typeStr = new String[1];
            if (EPUtility.ParseURNForTypeAndActivity(mUrn, activityStr, typeStr, valueList)) {
               retStatus = !typeStr[0].equals("venue") &&
                       !typeStr[0].equals("map") &&
                       !typeStr[0].equals("location");
            } else {
               retStatus = true;
            }
         } else {
            retStatus = true;
         }
      }
      return retStatus;
   }

   /**
    * Order is day, location, then the base class filters. null is returned instead of an empty
    * list when none apply.
    */
   @Override
   protected List<FilterItem> setupSecondaryFilters() {

      List<FilterItem> secondaryFilters = new ArrayList<>();

      if (includeDayFilter()) {
         secondaryFilters.add(new FilterItem("day", EPLocal.getString(498), R.drawable.menu_schedule_sel, FilterItem.Type.SECONDARY));
      }

      if(includeLocFilter()){
         secondaryFilters.add(new FilterItem("loc", EPLocal.getString(554), R.drawable.menu_location, FilterItem.Type.SECONDARY));
      }

      List<FilterItem> tempList = super.setupSecondaryFilters();
      if (tempList != null)
         secondaryFilters.addAll(tempList);

      if(secondaryFilters.size() <=0)
         secondaryFilters = null;

      return secondaryFilters;
   }

   /**
    * Checks the stored ";"-separated time-of-day value; for example, a stored "x;y" makes "y"
    * active. It is false whenever settings are not stored.
    */
   protected boolean timeFilterIsActive(String val){
      boolean retStatus = false;
      if (bStoreSettings) {
         UserProfileItem upItem = App.data().getUserProfile().GetItem(getTableName(0), "filter", "mae");
         if (upItem != null) {
            String vals[] = upItem.GetVal().split(";");
            if (Arrays.asList(vals).contains(val)) {
               retStatus = true;
            }
         }
      }
      return retStatus;
   }

   /**
    * Same check as above, against the stored ";"-separated list of days.
    */
   protected boolean dayFilterIsActive(String val){
      boolean retStatus = false;
      if (bStoreSettings) {
         UserProfileItem upItem = App.data().getUserProfile().GetItem(getTableName(0), "filter", "day");
         if (upItem != null) {
            String vals[] = upItem.GetVal().split(";");
            if (Arrays.asList(vals).contains(val)) {
               retStatus = true;
            }
         }
      }
      return retStatus;
   }

   /**
    * Active when val is among the stored ";"-separated location ids, or among the ","-separated
    * display names. Venues pass their name and maps pass their id. It is false when settings are
    * not stored.
    */
   protected boolean locFilterIsActive(String val){
      boolean retStatus = true;
      if (bStoreSettings)
      {
         UserProfileItem upItem = App.data().getUserProfile().GetItem(getTableName(0), "filter", "loc");
         if (upItem != null)
         {
            String vals[] = upItem.GetVal().split(";");
            if (Arrays.asList(vals).contains(val)) {
               return retStatus;
            }
         }

         // Not active, check display item
         upItem = App.data().getUserProfile().GetItem(getTableName(0), "filter", "locdisplay");
         if (upItem != null)
         {
            String vals[] = upItem.GetVal().split(",");
            if (Arrays.asList(vals).contains(val)) {
               return retStatus;
            }
         }
      }
      return false;
   }

   /**
    * Builds the item rows for a secondary group: categories, day (row 0 holds the three times of
    * day and row 1 the dates, when there are any) and location. The location row is ordered as
    * maps without a venue, then single-map venues, then each multi-map venue followed directly by
    * its maps. addSelectorLoc, removeSelector and MapVenueSelected rely on that order when they
    * scan to the next venue boundary.
    */
   @Override
   protected void setupMetaFilters(FilterItem secondaryFilter)
   {
      String groupId = secondaryFilter.mId;
      if (groupId.equals("categoryid"))
      {
         String id;
         CategoriesTable epTable = (CategoriesTable) EPTableFactory.getTable("categories");
         List<List<FilterItem>> filterItems = new ArrayList<>();
         filterItems.add(new ArrayList<FilterItem>());
         ArrayList<String> mMetaFilterValues = new ArrayList<>();

         if (epTable.GetCategories(mMetaFilterValues))
         {
            for (int idx2 = 0; idx2 < mMetaFilterValues.size(); idx2++)
            {
               id = mMetaFilterValues.get(idx2);

               // Skips null and empty category ids.
               if (id != null && !id.equals("")) {
                  String title = epTable.GetFullNameFromFieldItem(groupId, id);

                  FilterItem filterItem = new TrackFilterItem(id, title, FilterItem.Type.META);
                  filterItems.get(0).add(filterItem);
               }
            }
         }
         mMetaFilterItems.put(groupId, filterItems);
      }
      else if (groupId.equals("day"))
      {
         List<List<FilterItem>> filterItems = new ArrayList<>();

         // MAE
         filterItems.add(new ArrayList<FilterItem>());
         filterItems.get(0).add(new TimeFilterItem("mae", "Morning", R.drawable.menu_coffee_sel, AgendaSelectorSet.TIME_MORNING, timeFilterIsActive(AgendaSelectorSet.TIME_MORNING)));
         filterItems.get(0).add(new TimeFilterItem("mae", "Afternoon", R.drawable.menu_sun_sel, AgendaSelectorSet.TIME_AFTERNOON, timeFilterIsActive(AgendaSelectorSet.TIME_AFTERNOON)));
         filterItems.get(0).add(new TimeFilterItem("mae", "Evening", R.drawable.menu_moon_sel, AgendaSelectorSet.TIME_EVENING, timeFilterIsActive(AgendaSelectorSet.TIME_EVENING)));

         // Day
         ArrayList<String> dateArray = ((AgendaTable) getTable(0)).GetDays();
         // Dates are stored as yyyy-MM-dd and shown as short day titles such as "Tue Mar 05" in
         // the device's default locale.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
         SimpleDateFormat titleFormat = new SimpleDateFormat("EEE MMM dd");

         if (dateArray.size() > 0)
            filterItems.add(new ArrayList<FilterItem>());

         for (int idx = 0; idx < dateArray.size(); idx++) {
            String dateStr = dateArray.get(idx);
            Date date;
            try {
               date = dateFormat.parse(dateStr);
            } catch (Exception e) {
               // A date that cannot be parsed gets today's date for its title only; the raw string
               // is still used as the item's id and value.
               date = new Date();
            }

            String title = titleFormat.format(date);
            FilterItem item = new TimeFilterItem(dateStr, title, R.drawable.menu_schedule_sel, dateStr, dayFilterIsActive(dateStr));
            filterItems.get(1).add(item);
         }
         mMetaFilterItems.put(groupId, filterItems);
      }
      else if (groupId.equals("loc"))
      {
         List<List<FilterItem>> filterItems = new ArrayList<>();
         filterItems.add(new ArrayList<FilterItem>());

         VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");
         MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable("mapfiles");

         // Maps that are not associated with venues
         ArrayList<String> mapsList = new ArrayList<>();
         // Only maps that have sessions are listed.
         mapFilesTable.GetMapFilesIdsNoVenueBasedOnTable(mapsList, null);
         ArrayList<String> mapIdsWithSessions1 = new ArrayList<>();
         mapFilesTable.GetMapIdsWithSessions(mapsList, mapIdsWithSessions1);

         for (int idx = 0; idx < mapIdsWithSessions1.size(); idx++)
         {
            String mapName = mapFilesTable.GetMapNameFromMapId(mapIdsWithSessions1.get(idx));
            LocFilterItem lfi = new LocFilterItem("loc", mapName, FilterItem.Type.META, LocFilterItem.LocMapType.mt_map, this.locFilterIsActive(mapIdsWithSessions1.get(idx)));
            lfi.SetId(mapIdsWithSessions1.get(idx));
            filterItems.get(0).add(lfi);
         }

         // Venues with one map (only list map), these will all show up
         ArrayList<String> venuesList = new ArrayList<>();
         venuesTable.GetAllVenueIds(venuesList);
         for (int idx = 0; idx < venuesList.size(); idx++)
         {
            ArrayList<String> venueMapsList = new ArrayList<>();
            venuesTable.GetMapIdsForVenueIdByTable(venuesList.get(idx), venueMapsList, null);
            ArrayList<String> mapIdsWithSessions = new ArrayList<>();
            mapFilesTable.GetMapIdsWithSessions(venueMapsList, mapIdsWithSessions);

            // Just one map, add venue
            if (mapIdsWithSessions.size() == 1)
            {
               String venueName = venuesTable.GetVenueNameFromId(venuesList.get(idx));
               LocFilterItem lfi = new LocFilterItem("loc", venueName, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue, this.locFilterIsActive(venueName));
               lfi.mId = venuesList.get(idx);
               lfi.mNumMaps = 1;
               lfi.mMapId = mapIdsWithSessions.get(0);
               lfi.mFieldValue = mapIdsWithSessions.get(0);
               filterItems.get(0).add(lfi);
            }
         }

         // Venues with 2 or more items
         for (int idx = 0; idx < venuesList.size(); idx++)
         {
            ArrayList<String> venueMapsList = new ArrayList<>();
            venuesTable.GetMapIdsForVenueIdByTable(venuesList.get(idx), venueMapsList, null);
            ArrayList<String> mapIdsWithSessions = new ArrayList<>();
            mapFilesTable.GetMapIdsWithSessions(venueMapsList, mapIdsWithSessions);

            // A venue with several session maps is followed directly by one item per map, which
            // gives the venue-then-maps grouping used in selection.
            if (mapIdsWithSessions.size() > 1)
            {
               // Add venue item
               String venueName = venuesTable.GetVenueNameFromId(venuesList.get(idx));
               LocFilterItem lfi = new LocFilterItem("loc", venueName, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue, this.locFilterIsActive(venueName));
               lfi.mId = venuesList.get(idx);
               lfi.SetMaps(mapIdsWithSessions);
               filterItems.get(0).add(lfi);

               // Add map items
               for (int idx2 = 0; idx2 < mapIdsWithSessions.size(); idx2++)
               {
                  String mapName = mapFilesTable.GetMapNameFromMapId(mapIdsWithSessions.get(idx2));
                  LocFilterItem lfi2 = new LocFilterItem("loc", mapName, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue_map, this.locFilterIsActive(mapIdsWithSessions.get(idx2)));
                  lfi2.SetId(mapIdsWithSessions.get(idx2));
                  filterItems.get(0).add(lfi2);
               }
            }
         }
         mMetaFilterItems.put(groupId, filterItems);
      }
      else {
         super.setupMetaFilters(secondaryFilter);
      }
   }
   /**
    * True when today's date in conference time is one of the conference days.
    */
   private boolean canDisplayNow()
   {
      String currentDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
      ArrayList<String> conferenceDays = ((AgendaTable)getTable(0)).GetDays();

      return conferenceDays.contains(currentDate);
   }

   /**
    * True when today comes before the last entry of GetDays, using CompareDate2 on yyyy-MM-dd
    * strings.
    */
   private boolean canDisplayFuture()
   {
      String currentDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
      ArrayList<String> conferenceDays = ((AgendaTable)getTable(0)).GetDays();
      String lastConfDate = conferenceDays.get(conferenceDays.size() - 1);

      return EPUtility.CompareDate2(currentDate, lastConfDate) < 0;
   }

   /**
    * Handles the "now" and "future" primary filters. Each one is restored from the stored "true"
    * value when it can apply and disabled when it cannot. Turning one of them on turns the other
    * off. Other ids go to the base class.
    */
   @Override
   protected void processPrimaryFilters(FilterItem filterItem) {
      if (filterItem.mId.equals("now")) {

         if (canDisplayNow())
         {
            if (bStoreSettings)
            {
               UserProfileItem item = App.data().getUserProfile().GetItem("agenda", "filter", "now");
               if (item != null)
               {
                  if (item.GetVal().equals("true"))
                     setNowActive(true);
                  else
                     setNowActive(false);
               }
               else
                  setNowActive(false);
            }
         }
         else {
            filterItem.disable();
         }

         if (filterItem.mActive)
         {
            String currentDay = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

            ArrayList<String> dateArray = getDateArray();
            if (!dateArray.contains(currentDay))
               setNowActive(false);

            setNowActive(true);
            setFutureActive(false);
         }
         else
         {
            setNowActive(false);
         }
      }
      else if (filterItem.mId.equals("future"))
      {
         if (canDisplayFuture()) {

            if (bStoreSettings)
            {

               UserProfileItem item = App.data().getUserProfile().GetItem("agenda", "filter", "future");
               if (item != null)
               {
                  if (item.GetVal().equals("true"))
                     setFutureActive(true);
                  else
                     setFutureActive(false);
               }
               else
                  setFutureActive(false);
            }
         }
         else {
            filterItem.disable();
         }

         if (filterItem.mActive)
         {
            setNowActive(false);
            setFutureActive(true);
         }
         else
         {
            setFutureActive(false);
         }
      }
      else
         super.processPrimaryFilters(filterItem);
   }

   /**
    * Turning "now" on replaces its extended mode with the current date and time, so the cutoff is
    * the moment of activation, and stores "true" when storing settings. Turning it off clears the
    * mode and removes the stored entry.
    */
   protected void setNowActive(boolean bNowActive)
   {
      AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)getTable(0).getCurrentSelectorSet();

      if (bNowActive)
      {
         // Clear extended mode now, now only options
         agendaSelectorSet.clearExtendedMode("now");

         String curDateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);
         agendaSelectorSet.addExtendedMode("now", curDateTime);

         if (bStoreSettings)
         {
            UserProfile up = App.data().getUserProfile();
            up.AddWithPerm("priv", getTable(0).getTableName(), "filter", "now", "0", "store", "true");
         }
      }
      else
      {
         // Clear extended mode now, now only options
         agendaSelectorSet.clearExtendedMode("now");
         agendaSelectorSet.removeExtendedMode("now", null);

         if (bStoreSettings)
         {
            UserProfile up = App.data().getUserProfile();
            up.Remove(getTable(0).getTableName(), "filter", "now");
         }
      }
   }

   /**
    * Same as setNowActive, but for the "future" extended mode and its stored entry.
    */
   protected void setFutureActive(boolean bFutureActive)
   {
      AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)getTable(0).getCurrentSelectorSet();

      if (bFutureActive)
      {
         // Clear extended mode future, future only options
         agendaSelectorSet.clearExtendedMode("future");

         String curDateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);
         agendaSelectorSet.addExtendedMode("future", curDateTime);

         if (bStoreSettings)
         {
            UserProfile up = App.data().getUserProfile();
            up.AddWithPerm("priv", getTable(0).getTableName(), "filter", "future", "0", "store", "true");
         }
      }
      else
      {
         // Clear extended mode future, future only options
         agendaSelectorSet.clearExtendedMode("future");
         agendaSelectorSet.removeExtendedMode("future", null);

         if (bStoreSettings)
         {
            UserProfile up = App.data().getUserProfile();
            up.Remove(getTable(0).getTableName(), "filter", "future");
         }
      }
   }

   /**
    * True if any "day" or "mae" extended mode remains; removeSelector uses it to decide whether
    * the day filter is still in use.
    */
   protected boolean DayTimeActive()
   {
      AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)getTable(0).getCurrentSelectorSet();
      ArrayList<String> extModes = agendaSelectorSet.getExtendedModes();
      for (int idx = 0; idx < extModes.size(); idx++)
      {
         if (extModes.get(idx).equals("day"))
            return true;
         else if (extModes.get(idx).equals("mae"))
            return true;
      }
      return false;
   }

   /**
    * Time-of-day items store their mTimeValue under "mae", and date items store their id under the
    * field name passed in. Either way the value is added as an extended mode, the mode is stored
    * when settings are kept, and the day secondary filter is marked active.
    */
   protected void addSelectorDayTime(AgendaSelectorSet agendaSelectorSet, String fieldName, FilterItem filterItem)
   {
      ArrayList<String> selectedList;

      // Day is constructed oddly in order to display different text in filter panel, but still activate the correct day.
      // Thus, fieldVal contains the actual date value, while actual value to store is in timeValue
      String fieldVal = filterItem.mId;
      if (fieldVal.equals("mae"))
      {
         fieldVal = ((TimeFilterItem)filterItem).mTimeValue;
         fieldName = "mae";
      }
      else if (fieldVal.equals("day"))
      {
         fieldVal = ((TimeFilterItem)filterItem).mId;
         fieldName = "day";
      }

      // Selected item (day/ampm)
      String val = "";

      // Get selected days/ampm from user settings?
      if (bStoreSettings)
      {
         UserProfileItem item = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", fieldName);
         if (item != null)
            val = item.GetVal();
      }
      else
         val = agendaSelectorSet.GetValue(fieldName);

      filterItem.mActive = true;
      // Splitting an empty stored value yields [""], so the blank entry is removed.
      selectedList = new ArrayList<>(Arrays.asList(val.split(";")));
      selectedList.remove("");

      if (!selectedList.contains(fieldVal))
         selectedList.add(fieldVal);

      agendaSelectorSet.addExtendedMode(fieldName, fieldVal);   // Note: doesn't use selectedList

      if (bStoreSettings)
         storeSecondaryFilterState(getTable(0).getTableName(), "filter", fieldName, agendaSelectorSet.getExtendedMode(fieldName));

      // Set selector (not pre selector) to enable active primary user filters
      setSecondaryFilter("day", true);
   }

   /**
    * Selecting a venue that has more than one map also activates the items after it until the next
    * venue item. Example: in [mapA, V, m1, m2, W], selecting V activates m1 and m2. The location
    * modes are then rebuilt.
    */
   protected void addSelectorLoc(AgendaSelectorSet agendaSelectorSet, String fieldName, FilterItem filterItem)
   {
      filterItem.mActive = true;

      // Selecting a venue, select any maps for the venue
      if (((LocFilterItem)filterItem).mLocType == LocFilterItem.LocMapType.mt_venue &&
              ((LocFilterItem)filterItem).mNumMaps > 1)
      {
         // Get index of selected item
         List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
         int startIndex = 0;
         for (int idx = 0; idx < filterItems.size(); idx++)
         {
            // Items are matched by title, so the first item with the same title marks the start.
            if (filterItems.get(idx).mTitle.equals(filterItem.mTitle))
            {
               startIndex  = idx + 1;
               break;
            }
         }

         // Loop through items and select all maps
         for (int idx2 = startIndex; idx2 < filterItems.size(); idx2++)
         {
            LocFilterItem lfi = (LocFilterItem) filterItems.get(idx2);
            if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue)
               break;

            lfi.mActive = true;
         }
      }

      UpdateLocSelectors(agendaSelectorSet);
   }



   /**
    * Day, time-of-day and location items are handled here; everything else goes to the base class.
    * Picking a day or a time of day turns "now" off.
    */
   @Override
   protected void addSelector(String fieldName, FilterItem filterItem)
   {
      String fieldVal = filterItem.mId;
      if (fieldName.equals("day") || fieldVal.equals("mae") || fieldVal.equals("loc"))
      {
         AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)getTable(0).getCurrentSelectorSet();

         if (fieldVal.equals("mae"))
         {
            addSelectorDayTime(agendaSelectorSet, fieldName, filterItem);

            // Deactivate "Now" if active
            setNowActive(false);
         }
         else if (fieldName.equals("day"))
         {
            addSelectorDayTime(agendaSelectorSet, fieldName, filterItem);

            // Deactivate "Now" if active
            setNowActive(false);
         }
         else if (fieldName.equals("loc"))
         {
            addSelectorLoc(agendaSelectorSet, fieldName, filterItem);
         }
      }
      else
      {
         super.addSelector(fieldName, filterItem);
      }
   }

   /**
    * Removes the single value from the extended mode, but drops the whole stored day or mae
    * profile entry. When no day or time mode is left, the day secondary filter is switched off.
    * Location items run the reverse of addSelectorLoc and then rebuild the location modes.
    */
   @Override
   protected void removeSelector(String fieldName, FilterItem filterItem)
   {
      String fieldVal = filterItem.mId;
      if (fieldName.equals("day") || fieldVal.equals("mae"))
      {
         // Uses the override or global set from getSelectorSet, while location removal below uses
         // table 0's current set.
         AgendaSelectorSet agendaSelectorSet = getSelectorSet();

         // Day is constructed oddly in order to display different text in filter panel, but still activate the correct day.
         // Thus, fieldVal contains the actual date value, while actual value to store is in timeValue
         if (fieldVal.equals("mae"))
         {
            fieldVal = ((TimeFilterItem)filterItem).mTimeValue;
            agendaSelectorSet.removeExtendedMode("mae", fieldVal);
            if (bStoreSettings)
            {
               App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "mae");
            }
         }
         else if (fieldName.equals("day"))
         {
            fieldVal = ((TimeFilterItem)filterItem).mId;
            agendaSelectorSet.removeExtendedMode("day", fieldVal);
            if (bStoreSettings)
            {
               App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "day");
            }
         }

         // No additonal time/day selected, set pre filter activation
         if (!DayTimeActive())
            setSecondaryFilter("day", false);
      }
      else if (fieldName.equals("loc")) {
         AgendaSelectorSet agendaSelectorSet = (AgendaSelectorSet)getTable(0).getCurrentSelectorSet();

         filterItem.mActive = false;

         // Deselect all other items, if this is a map and the venue is active
         if (((LocFilterItem)filterItem).mLocType == LocFilterItem.LocMapType.mt_venue &&
                 ((LocFilterItem)filterItem).mNumMaps > 1)
         {
            List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
            int startIndex = 0;
            for (int idx = 0; idx < filterItems.size(); idx++)
            {
               if (filterItems.get(idx).mTitle.equals(filterItem.mTitle))
               {
                  startIndex  = idx + 1;
                  break;
               }
            }

            for (int idx2 = startIndex; idx2 < filterItems.size(); idx2++)
            {
               LocFilterItem lfi = (LocFilterItem) filterItems.get(idx2);
               if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue)
                  break;
               lfi.mActive = false;
            }
         }
         else if (((LocFilterItem)filterItem).mLocType == LocFilterItem.LocMapType.mt_venue_map)
         {
            List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
            int startIndex = 0;
            for (int idx = 0; idx < filterItems.size(); idx++)
            {
               if (filterItems.get(idx).mTitle.equals(filterItem.mTitle))
               {
                  // If no title matches, the scan starts at index 0.
                  startIndex  = idx - 1;
                  break;
               }
            }
            for (int idx2 = startIndex; idx2 >= 0; idx2--)
            {
               LocFilterItem lfi = (LocFilterItem) filterItems.get(idx2);
               if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue)
               {
                  lfi.mActive = false;
                  break;
               }
            }
         }
         UpdateLocSelectors(agendaSelectorSet);
      }
      else
      {
         super.removeSelector(fieldName, filterItem);
      }
   }

   /**
    * Scans backward from mapIndex, inclusive, to the nearest venue item; returns false if there is
    * none.
    */
   protected boolean MapVenueSelected(int mapIndex)
   {
      // Walk back to the owning venue and report whether it is active
      List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
      for (int idx2 = mapIndex; idx2 >= 0; idx2--)
      {
         LocFilterItem lfi = (LocFilterItem) filterItems.get(idx2);
         if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue)
            return lfi.mActive;
      }
      return false;
   }

   /**
    * Rebuilds the "loc" extended mode from the active items whose mId is "loc". Map ids are joined
    * with ";" and display titles with ",". A single-map venue contributes its mMapId, a multi-map
    * venue contributes only its title, and a venue's map adds its title only when the venue is
    * inactive. Example: active single-map venues V1 (map m1) and V2 (map m2) give "m1;m2" and
    * "V1,V2".
    */
   protected void UpdateLocSelectors(AgendaSelectorSet agendaSelectorSet)
   {
      String val = "";
      String displayVal = "";
      List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
      for (int idx = 0; idx < filterItems.size(); idx++)
      {
         if (filterItems.get(idx).mId.equals("loc"))
         {
            LocFilterItem lfi = (LocFilterItem) filterItems.get(idx);
            if (lfi.mActive)
            {
               // Venues
               if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue)
               {
                  if (displayVal.length() > 0)
                     displayVal += ",";
                  displayVal += lfi.mTitle;

                  // Only one map, add that mapid
                  if (lfi.mNumMaps == 1)
                  {
                     if (val.length() > 0)
                        val += ";";
                     val += lfi.mMapId;
                  }
               }
               else if (lfi.mLocType == LocFilterItem.LocMapType.mt_venue_map)
               {
                  // Add map
                  if (val.length() > 0)
                     val += ";";
                  val += lfi.mId;
                  // If the venue is also selected, don't assign item to display item
                  if (!MapVenueSelected(idx)) {
                     if (displayVal.length() > 0)
                        displayVal += ",";
                     displayVal += lfi.mTitle;
                  }
               }
               else if (lfi.mLocType == LocFilterItem.LocMapType.mt_map)
               {
                  if (displayVal.length() > 0)
                     displayVal += ",";
                  if (val.length() > 0)
                     val += ";";
                  displayVal += lfi.mTitle;
                  val += lfi.mId;
               }
            }
         }
      }
      // Cleared first, so the new value replaces the old one instead of being added to it.
      agendaSelectorSet.clearExtendedMode("loc");

      // Nothing selected, remove extended mode
      if (val.length() == 0)
      {
         // With nothing selected, the location filter is switched off, its display text is cleared
         // and both stored entries are removed.
         setSecondaryFilter("loc", false);

         agendaSelectorSet.SetLocDisplayValue("");
         if (bStoreSettings) {
            App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "loc");
            App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "locdisplay");
         }
      }
      else
      {
         // Stores the ids and the display text separately; locFilterIsActive later reads both to
         // restore each item's state.
         setSecondaryFilter("loc", true);
         agendaSelectorSet.addExtendedMode("loc", val);
         agendaSelectorSet.SetLocDisplayValue(displayVal);

         if (bStoreSettings) {
            storeSecondaryFilterState(getTable(0).getTableName(), "filter", "loc", val);
            storeSecondaryFilterState(getTable(0).getTableName(), "filter", "locdisplay", displayVal);
         }
      }
   }
}
