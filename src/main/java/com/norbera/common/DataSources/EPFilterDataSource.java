package com.norbera.common.DataSources;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.R;
import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class meant to support Filtering for a datasource
 */
public abstract class EPFilterDataSource extends EPDataSource {

    // The Filter Interface is used by the datasource to communicate with the filter drawer
    public interface EPFilterDataSourceInterface {

        /**
         * Returns the primary filters that could be shown at the top of the filter drawer
         * @return the list of primary filter items
         */
        public List<FilterItem> setupPrimaryFilters();

        /**
         * Returns the filters that could be shown in the top menu section of the filter drawer
         * @return The list of filters for the menu section
         */
        public List<FilterItem> setupMenuFilters();

        /**
         * Returns the filters that could be shown in the "My" list section of the filter drawer
         * @return The list of filters for the "My" section
         */
        List<FilterItem> setupMyFilters();

        /**
         * Callback method when a filter menu item is tapped
         * @param filterId The id of the filter item tapped
         */
        public void onFilterMenuClick(String filterId);

        /**
         * Callback method that is called whenever something has changed (like a new filter is applied, etc.) in the list of data
         */
        public void onDataUpdate();

        /**
         * Callback method that's called when a filtered list of data comes back empty
         */
        public void onDataEmpty();

        /**
         * Closes the filter drawer
         */
        public void closeFilterDrawer();

        /**
         * Updates the state of the filter drawer to be showing the filter menu and also show the "Done" button instead of the "Back" button.
         */
        public void showFilterDone();

        /**
         * Updates the state of the filter drawer to be showing the filter selection list and also show the "Back" button instead of the "Done" button.
         */
        public void showFilterBack();
    }

    /**
     * The interface used to communicate with the filter drawer
     */
    protected EPFilterDataSourceInterface mEpFilterDataSourceInterface = null;
    private static final String TAG = "EPFilterDataSource";

    // these group indexes will change depending if there is a menu section or not
    protected int primaryFilterIndex = 0;
    protected int secondaryFilterIndex = 1;

    /**
     * Position of the secondary group as actually built by initFilters. Groups that come back null
     * are skipped, so this can differ from secondaryFilterIndex. setSecondaryFilter relies on it.
     */
    private int mSecondaryFilterIndex;
    protected boolean mPreFilterHidden = true;
    protected String mPrefilterStr = "";
    protected String mIgnoreSelectorField;
    /**
     * Fields whose URN value marks them as disabled.
     */
    protected HashMap<String, String> mDisabledMetafilters;
    /**
     * Field name to value pairs that are added as selectors and hidden from the secondary filters.
     */
    protected HashMap<String, String> mPrefilterMap;
    protected String mSearchQuery;
    /**
     * When false, filter state is neither read from nor written to the user profile.
     */
    protected boolean bStoreSettings = true;

    protected List<List<FilterItem>> mFilterItems;
    /**
     * Keyed by secondary filter id. Each entry holds a single group of metafilter items.
     */
    protected Map<String, List<List<FilterItem>>> mMetaFilterItems = new HashMap<>();

    // currently selected secondary filter
    protected FilterItem mSelectedSecondaryFilter;

    // flag to only allow the newmsg filter to unfilter automatically once, give the user a change to manually disable.
    private boolean bAllowNewMsgAutoUnfilter = false;

    /**
     * Constructor
     * @param context The context to allow access to APIs
     * @param urn The URN for this datasource
     * @param epFilterDataSourceInterface The interface to be able to comm with the filter drawer
     */
    protected EPFilterDataSource(Context context, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        super(context, urn);

        // setup the interface into the filter drawer
        mEpFilterDataSourceInterface = epFilterDataSourceInterface;
    }

    /**
     * Virtual function to allow derived classes to specify where there is another set of filters. It's used to restore the saved states of the filters
     * @return The group position of the filters, -1 means it's optional
     */
    protected int GetAuxFilterIndex() { return -1; }

    /**
     * Virtual function to allow derived classes to specify where the primary filter set of filters. It's used to restore the saved states of the filters
     * @return The group position of the filters
     */
    protected int GetPrimaryFilterIndex() { return primaryFilterIndex; }

    /**
     * Virtual function to allow derived classes to specify where the secondary filter set of filters. It's used to restore the saved states of the filters
     * @return The group position of the filters
     */
    protected int GetSecondaryFilterIndex() { return secondaryFilterIndex; }

    /**
     * Called to update the UI of all the values when the screen comes to the foreground again
     */
    @Override
    public void onResume() {
        // Filters are restored first, so the table's where-in lists and selector set are rebuilt
        // before the parent resume runs.
        restoreFilters();
        super.onResume();
    }

    /**
     * Initalize function
     */
    @Override
    public void init() {
        // call on upper class
        super.init();
    }

    /**
     * Restores the states of the filters if there's any previously applied
     */
    protected void restoreFilters() {
        // if the datasource has loaded, clear overlapping filters
        if( getTable(0) != null ) {
            // Both IN lists are dropped before active primary filters are reapplied. Otherwise a
            // stale id list from an earlier filter would stay combined with the new one.
            getTable(0).clearAdditionalWhereIn();
            getTable(0).clearWhereIn();
        }

        // go over aux filters state
        int auxindex = GetAuxFilterIndex();

        if( auxindex >= 0 ) {
            if ((mFilterItems != null) && (mFilterItems.size() > auxindex)) {
                // Set any previous filter states
                for (int j = 0; j < mFilterItems.get(auxindex).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(auxindex).get(j);

                    // Retrieve global state
                    if (filterItem.mActive) {
                        processPrimaryFilters(filterItem);
                    }
                }
            }
        }

        // go over primary filters state
        if( (mFilterItems != null) && (mFilterItems.size() > GetPrimaryFilterIndex()) ) {
            // Set any previous filter states
            for (int j = 0; j < mFilterItems.get(GetPrimaryFilterIndex()).size(); j++) {
                FilterItem filterItem = mFilterItems.get(GetPrimaryFilterIndex()).get(j);

                // Retrieve global state
                if (filterItem.mActive) {
                    processPrimaryFilters(filterItem);
                }
            }
        }

        // go over secondary filter's state
        if( (mFilterItems != null) && (mFilterItems.size() > GetSecondaryFilterIndex()) ) {
            SelectorSet selset = getTable(0).getCurrentSelectorSet();

            // Set any previous secondary filter states
            for (int j = 0; j < mFilterItems.get(GetSecondaryFilterIndex()).size(); j++) {
                FilterItem filterItem = mFilterItems.get(GetSecondaryFilterIndex()).get(j);

                // Restore metafilter settings
                String metaid = filterItem.mId;

                // Check for selectors
                if (bStoreSettings) {
                    UserProfileItem upItem = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", metaid);
                    if (upItem != null) {
                        // Primary items in this group are not turned into selectors. Their state
                        // comes only from mActive.
                        if (filterItem.mType != FilterItem.Type.PRIMARY) {
                            selset.Add(metaid, upItem.GetVal());
                        }
                    }
                }

                // If this is the day filter, then we want to look for time selectors as well
                if (metaid.equals("day")) {
                    if (bStoreSettings) {
                        UserProfileItem upItem = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", "mae");
                        if (upItem != null) {
                            // Time-of-day selections are stored as one semicolon-separated value
                            // and added as separate selectors. For example, "a;b" gives two "mae"
                            // entries.
                            String[] meArr = upItem.GetVal().split(";");
                            for (int me = 0; me < meArr.length; me++) {
                                selset.Add("mae", meArr[me]);
                            }
                        }
                    }
                } else // If this is the location filter, then we want to look for location display values as well
                    if (metaid.equals("loc")) {
                        if (bStoreSettings) {
                            UserProfileItem upItem = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", "locdisplay");
                            // The location display value assumes the table's selector set is an
                            // AgendaSelectorSet. A "loc" filter on any other table would fail this
                            // cast.
                            if (upItem != null) {
                                ((AgendaSelectorSet) selset).SetLocDisplayValue(upItem.GetVal());
                            }
                        }
                    }
            }
        }

    }

    /**
     * Sets up the filter groups (menu, primary, my and secondary filters)
     * Sets up state of current selector filters, including no filter if there is none
     */
    @Override
    @CallSuper
    protected void initFilters() {
        // Set up filter array
        mFilterItems = new ArrayList<>();

        // Add submenu list, if available
        if (mEpFilterDataSourceInterface != null) {

            // Groups are added in this order: menu, primary, "My", secondary. Any null group is
            // skipped, which shifts the positions of those after it.
            List<FilterItem> menuFilterItems = mEpFilterDataSourceInterface.setupMenuFilters();
            if (menuFilterItems != null) {
                mFilterItems.add(menuFilterItems);
            }

            List<FilterItem> primaryFilterItems = mEpFilterDataSourceInterface.setupPrimaryFilters();
            if (primaryFilterItems != null) {
                mFilterItems.add(primaryFilterItems);
            }

            List<FilterItem> myFilterItems = mEpFilterDataSourceInterface.setupMyFilters();
            if (myFilterItems != null) {
                mFilterItems.add(myFilterItems);
            }
        }

        // Add user selectable fields, if available
        List<FilterItem> secondaryFilterItems = setupSecondaryFilters();
        if (secondaryFilterItems != null) {
            mFilterItems.add(secondaryFilterItems);

            // add filter group index for restore call
            mSecondaryFilterIndex = mFilterItems.size() - 1;
        }

        // Set filter states
        if (mFilterItems.size() > 0) {
            // setFilterStates ignores a null table, so states stay as built until a table is
            // loaded.
            setFilterStates(mFilterItems, getTable(0));
        }
    }

    /**
     * Applies the pre-filters to the reload table selector set
     */
    public void applyPreFilters() {
        SelectorSet selset = getTable(0).getCurrentSelectorSet();

        // Apply Prefilters, if available
        if (mPrefilterMap != null) {

            // Do not store prefilters if there are prefilters available
            if (mPrefilterMap.size() > 0) {
                // Once any prefilter is present, filter state is no longer read from or written to
                // the user profile. Nothing in this class sets the flag back to true.
                bStoreSettings = false;
            }

            // Apply Prefilter list to the default
            Iterator it = mPrefilterMap.entrySet().iterator();
            // Each prefilter entry becomes a selector on the current set, using the string form of
            // its key and value.
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                selset.Add(pair.getKey().toString(), pair.getValue().toString());
            }
        }
    }

    /**
     * Applies the filters to the reload table selector set
     */
    @Override
    protected void applyFilters() {
        // not safe to use editable filter module while using an override selector set
        if (bUseOverrideSelectorSet) {
            // Filters are not applied while an override selector set is in use.
            return;
        }

        SelectorSet selset = getTable(0).getCurrentSelectorSet();

        if (mFilterItems != null) {

            // Check each filterfor settings
            for (int i = 0; i < mFilterItems.size(); i++) {

                // Check individual items for primary filters types
                for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(i).get(j);

                    // Retrieve global state
                    if (filterItem.mType == FilterItem.Type.PRIMARY) {
                        // Primary filters are reapplied from their mActive state. Secondary
                        // filters are reapplied from the profile, when settings are stored.
                        if (filterItem.mActive) {
                            processPrimaryFilters(filterItem);
                        }
                    }

                    // Retrieve secondary filter state
                    if (filterItem.mType == FilterItem.Type.SECONDARY) {

                        // Restore metafilter settings
                        String metaid = filterItem.mId;

                        // Check for selectors
                        if (bStoreSettings) {
                            UserProfileItem upItem = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", metaid);
                            if (upItem != null) {
                                selset.Add(metaid, upItem.GetVal());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve and store list of disabled filters
     */
    protected void getDisabledMetafilters() {
        // Only runs for a non-empty URN. The disabled map is cleared each time, so it reflects
        // only the latest URN.
        if (mUrn != null && mUrn.length() > 0) {
            if (mDisabledMetafilters == null) {
                mDisabledMetafilters = new HashMap<>();
            }
            mDisabledMetafilters.clear();

            SelectorSet tempselset = new SelectorSet();
            String tempstr = mUrn;
            tempselset.initWithURN(tempstr, getTable(0).filterableFieldList());

            // Check for disabled metafilters
            HashMap<String, SelectorVal> map = tempselset.GetMap();
            Iterator<HashMap.Entry<String, SelectorVal>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SelectorVal> pairs = it.next();
                String tempval = pairs.getValue().GetValue().toString();
                // A URN value of exactly "##DISABLE##" marks the field as disabled. Any other
                // value is ignored here.
                if (tempval.equals("##DISABLE##")) {
                    mDisabledMetafilters.put(pairs.getKey().toString(), tempval);
                }
            }
        }
    }


    /**
     * Prepare a filtered list of Ids from search queries
     */
    public void prepBuildIdList(String searchTerm) {

        // Outside search mode the query is reset to "" and old search ids are discarded.
        if( getSearching() == true ) {
            mSearchQuery = searchTerm;
        } else {
            mSearchQuery = "";
            if( mSearchIdList != null ) {
                mSearchIdList.clear();
            }
        }

        // A non-empty search uses a WHERE IN subquery. Otherwise a previous id list is reapplied
        // if there is one, or all search restrictions are cleared.
        if (!mSearchQuery.isEmpty()) {
            // search restricted to WHERE IN subquery on searchable fields
            getTable(0).SetWhereInQuery(mSearchQuery);
        } else {
            // search restricted to WHERE IN, but then restricted further to filters by AND IN
            if (mSearchIdList != null && mSearchIdList.size() > 0) {
                // The subquery is cleared so only the id list restricts the table.
                getTable(0).setWhereIn(mSearchIdList);
                getTable(0).ClearWhereInQuery();
            } else {
                // no search results, so clear all other results and remove any search string
                getTable(0).clearWhereIn();
                getTable(0).ClearWhereInQuery();
            }
        }

        // A fresh id list and an empty cache force the next fetch to use the new restrictions.
        mIdListList = new ArrayList<>();
        getTable(0).ClearCachedResults();
    }

    /**
     * Undoes the restrictions set by prepBuildIdList once the ids have been built.
     */
    public void finishBuildIdList() {
        getTable(0).clearWhereIn();
        getTable(0).ClearWhereInQuery();
    }

    /**
     * Setup the users choices for the metafilters
     *
     * @param secondaryFilterItem Secondary filter item that can be added
     */
    protected void setupMetaFilters(FilterItem secondaryFilterItem) {
        // Grab previous settings from profile
        UserProfileItem upItem = App.data().getUserProfile().GetItem(getTable(0).getTableName(), "filter", secondaryFilterItem.mId);
        // Previously selected values are only preselected when settings are stored.
        ArrayList<String> validlist = null;
        if (bStoreSettings) {
            if (upItem != null) {
                String tempstr = upItem.GetVal();
                if (!tempstr.isEmpty()) {
                    validlist = new ArrayList<>(Arrays.asList(tempstr.split(";")));
                }
            }
        }

        // Retrieve distinct entries for this metafilter record
        EPTable table = getTable(0);

        String groupName = secondaryFilterItem.mId;
        List<List<FilterItem>> metaFilterItems = new ArrayList<>();
        // All metafilter values of a field go into a single group.
        metaFilterItems.add(new ArrayList<FilterItem>());
        ArrayList<String> mMetaFilterValues = table.GetDistinctValueListAsc(groupName);

        for (int j = 0; j < mMetaFilterValues.size(); j++) {
            String id = mMetaFilterValues.get(j);

            // Null and empty distinct values produce no item.
            if( id != null && !id.equals("") ) {

                // get the full value for this entry on the field
                String fullName = table.GetFullNameFromFieldItem(groupName, id);
                FilterItem filterItem = new FilterItem(id, fullName, 0, FilterItem.Type.META);

                // Check for previous setting
                if (validlist != null) {
                    if (validlist.contains(id)) {
                        filterItem.mActive = true;
                    }
                }

                metaFilterItems.get(0).add(filterItem);
            }
        }

        // save the final array
        mMetaFilterItems.put(groupName, metaFilterItems);
    }

    /**
     * Returns whether the metafilters are being shown instead of the main menu
     * @return True if the metafilters are being shown
     */
    private boolean secondaryFilterShowing() {
        return (mSelectedSecondaryFilter != null);
    }

    /**
     * Returns the number of group filters showing
     * @return The number of group filters
     */
    public int getNumFilterGroups() {
        int numFilterGroups;

        if (mFilterItems == null) {
            numFilterGroups = 0;
        } else if (secondaryFilterShowing()) {
            // Check values for each list, populate if not available
            if (mMetaFilterItems == null || !mMetaFilterItems.containsKey(mSelectedSecondaryFilter.mId)) {
                // Metafilter lists are built lazily the first time a secondary filter is opened.
                setupMetaFilters(mSelectedSecondaryFilter);
            }

            // Update values for selected filter
            List<List<FilterItem>> metaFilterList = mMetaFilterItems.get(mSelectedSecondaryFilter.mId);
            numFilterGroups = metaFilterList.size();
        } else {
            numFilterGroups = mFilterItems.size();
        }

        return numFilterGroups;
    }

    /**
     * Returns the number of filter items in a filter group at a given position
     * @param groupPosition The position of the filter group
     * @return The number of filter items in a filter group at a given position
     */
    public int getNumFilterItems(int groupPosition) {
        int numFilterItems;

        if (secondaryFilterShowing()) {
            // Relies on getNumFilterGroups having already built the metafilter list for the
            // selected field.
            numFilterItems = mMetaFilterItems.get(mSelectedSecondaryFilter.mId).get(groupPosition).size();
        } else {
            numFilterItems = mFilterItems.get(groupPosition).size();
        }

        return numFilterItems;
    }

    /**
     * Returns the filter item for a specified position and filter group position
     * @param groupPosition The position of the filter group
     * @param childPosition The position of the filter item inside the filter group
     * @return The filter item
     */
    public FilterItem getFilterItem(int groupPosition, int childPosition) {
        if (secondaryFilterShowing()) {
            return mMetaFilterItems.get(mSelectedSecondaryFilter.mId).get(groupPosition).get(childPosition);
        } else {
            return mFilterItems.get(groupPosition).get(childPosition);
        }
    }

    /**
     * Callback for handling taps to filter items
     * @param groupPosition The position of the filter group
     * @param childPosition The position of the filter item inside the filter group
     */
    public void onFilterClick(int groupPosition, int childPosition) {
        FilterItem filterItem = getFilterItem(groupPosition, childPosition);

        // Only process clicks if item is enabled
        if (filterItem.bEnabled) {
            if (filterItem.mType == FilterItem.Type.MENU) {
                // Submenu selected, call back to owner
                if (mEpFilterDataSourceInterface != null) {
                    mEpFilterDataSourceInterface.onFilterMenuClick(filterItem.mId);
                }
            } else if (filterItem.mType == FilterItem.Type.PRIMARY) {
                // Global filter selected
                filterItem.toggle();
                // The item was toggled just before, and processPrimaryFilters reads mActive.
                // onPrimaryFilterClick first clears every other primary filter, so at most one
                // primary filter stays active. It calls closeFilterDrawer without a null check, so
                // a drawer interface is required here.
                onPrimaryFilterClick(filterItem);
                buildIdList();
            } else if (filterItem.mType == FilterItem.Type.SECONDARY) {
                // Tapping a secondary filter does not toggle it. It switches the drawer to that
                // field's metafilter list.
                setSelectedSecondaryFilter(filterItem);

                // Clear any existing meta data counts
                clearFilterCounts(filterItem.mId);
            } else if (filterItem.mType == FilterItem.Type.META) {
                filterItem.toggle();
                onMetaFilterClick(filterItem);
                buildIdList();
            }

            notifyDataUpdate();
        }
    }

    /**
     * Gets the secondary filter currently selected
     * @return The currently selected secondary filter
     */
    public FilterItem getSelectedSecondaryFilter() {
        return mSelectedSecondaryFilter;
    }

    /**
     * Sets the currently selected secondary filter
     * @param secondaryfilter the seconday filter to set set
     */
    public void setSelectedSecondaryFilter(FilterItem secondaryfilter) {
        // Set new filter
        mSelectedSecondaryFilter = secondaryfilter;

        // Change header buttons
        if (mEpFilterDataSourceInterface != null) {
            if (mSelectedSecondaryFilter == null) {
                mEpFilterDataSourceInterface.showFilterDone();
            } else {
                mEpFilterDataSourceInterface.showFilterBack();
            }
        }
    }

    /**
     * Enables or disables a filter
     * @param id The id of the filter to enable or disable
     * @param bEnabled True to enable the filter, false for disabled
     */
    public void setFilterEnabled(String id, boolean bEnabled) {
        // Looking for globalid in each category of filters
        for (int i = 0; i < mFilterItems.size(); i++) {
            for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                // Every item with this id in any group is changed, not only the first.
                // mFilterItems must already be built.
                if (mFilterItems.get(i).get(j).mId.equals(id)) {
                    if (bEnabled) {
                        mFilterItems.get(i).get(j).enable();
                    } else {
                        mFilterItems.get(i).get(j).disable();
                    }
                }
            }
        }
    }

    /**
     * Sets the state of the filters
     * @param filterItems The reference to the two dimensional array of filters
     * @param table The reference to the table
     */
    private void setFilterStates(List<List<FilterItem>> filterItems, EPTable table) {
        // Check if valid table is provided
        if (table != null) {
            String tablename = table.getTableName();

            for (int i = 0; i < filterItems.size(); i++) {
                for (int j = 0; j < filterItems.get(i).size(); j++) {
                    FilterItem filterItem = filterItems.get(i).get(j);

                    // ignore menu items
                    if( filterItem.mType != FilterItem.Type.MENU ) {
                        // Special case day/mae filters
                        if (filterItem.mId.equals("day")) {
                            // The day filter counts as active when either a "day" or a "mae" entry
                            // exists in the profile.
                            boolean ActiveDay = false;

                            if (App.data().getUserProfile().ItemExists(tablename, "filter", "day")) {
                                ActiveDay = true;
                            } else if (App.data().getUserProfile().ItemExists(tablename, "filter", "mae")) {
                                ActiveDay = true;
                            }

                            // When settings are not stored, the states from the filter setup are
                            // left unchanged.
                            if (bStoreSettings) {
                                filterItem.mActive = ActiveDay;
                            }
                        } else {
                            boolean Active = App.data().getUserProfile().ItemExists(tablename, "filter", filterItem.mId);
                            if (bStoreSettings) {
                                filterItem.mActive = Active;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Figures out what the secondary filters are
     * @return The secondary filters list
     */
    protected List<FilterItem> setupSecondaryFilters() {
        // Retrieve valid metafiltering fields
        List<FilterItem> secondaryFilterItems = new ArrayList<>();
        EPTable table = getTable(0);
        if( table != null ) {
            String tablename = table.getTableName();
            String[] urnArr = new String[1];
            if (App.data().defines().tableHasFilterUrn(tablename, urnArr)) {

                // Grab selection field info
                ArrayList<String> validlist = new ArrayList<>();
                EPUtility.ParseURN(urnArr[0], "selections", tablename, validlist);

                // The selections list is read as triplets. The description is at i and the field
                // name at i+1; the third value is not used here. For example, 6 entries give 2
                // secondary filters. An empty list or a count like 7 is logged and yields no
                // filters.
                if( (validlist.size() % 3) != 0 || validlist.size() <= 0 ) {
                    LogUtil.e(TAG, "Invalid URN, incorrect number of values should be multiple of 3");
                } else {
                    // Iterate through triplets and store possible selectors in the filter maps
                    for (int i = 0; i < validlist.size(); i = i + 3) {
                        // Parse triplet information
                        String metaname = validlist.get(i + 1);
                        String metadesc = validlist.get(i);

                        // Create secondary filter with defaults
                        int resId = R.drawable.menu_filter_sel;
                        FilterItem secondaryFilterItem = new FilterItem(metaname, metadesc, resId, FilterItem.Type.SECONDARY);

                        // Default all to off
                        if (bStoreSettings) {
                            if (App.data().getUserProfile().ItemExists(tablename, "filter", secondaryFilterItem.mId)) {
                                secondaryFilterItem.mActive = true;
                            }
                        }

                        // grab prefiltered item id's if in prefilter map
                        if( mPrefilterMap != null ) {
                            // With a prefilter map, fields already fixed by a prefilter are
                            // hidden, and so are fields marked disabled in the URN. Without a map,
                            // every field is listed and the disabled set is not consulted.
                            if (!mPrefilterMap.containsKey(secondaryFilterItem.mId) && ((mDisabledMetafilters == null) || !mDisabledMetafilters.containsKey(secondaryFilterItem.mId))) {
                                secondaryFilterItems.add(secondaryFilterItem);
                            }
                        } else {
                            secondaryFilterItems.add(secondaryFilterItem);
                        }
                    }
                }
            }

            // An empty result becomes null, so initFilters adds no secondary group at all and the
            // index shifts are avoided.
            if( secondaryFilterItems.size() <= 0 ) {
                secondaryFilterItems = null;
            }
        }

        return secondaryFilterItems;
    }

    /**
     * Callback message for the case when a primary filter item is tapped
     * @param filterItem The filter item that was tapped
     */
    private void onPrimaryFilterClick(FilterItem filterItem) {
        // Clear other Primary Filters
        clearPrimaryFilters(filterItem);

        // Apply current selected filter
        processPrimaryFilters(filterItem);

        // close the filter drawer
        mEpFilterDataSourceInterface.closeFilterDrawer();
    }

    protected void processPrimaryFilters(FilterItem filterItem) {
        // Retrieve current table state
        String tablename = getTableName(0);
        String filterid = filterItem.mId;
        EPTable table = getTable(0);

        ArrayList<String> idList = new ArrayList<>();
        // like, note and schedule use id lists kept in the user profile. On an empty list the
        // single-table branch switches the filter off and reports no data.
        if (Arrays.asList(new String[]{"like", "note", "schedule"}).contains(filterid)) {
            // Set up items based on proxy user or currently logged in user
            if (filterItem.mActive) {
                // With several tables, each table gets its own IN list. The profile ids are always
                // read under table 0's name. The item is only ever switched on here, if any table
                // matched, and its state is stored once after the loop.
                if (getGroupCount() > 1) {
                    // multiple tables for filtering, but there's still one set of filters
                    for (int i = 0; i < getGroupCount(); i++) {

                        String tempTablename = getTableName(i);
                        EPTable tempTable = getTable(i);

                        ArrayList<String> idList1 = new ArrayList<>();
                        App.data().getUserProfile().GetDistinctFieldArrayFromTypeAndTid(table.getTableName(), "filter", filterid, idList1);
                        getFilteredList(tempTablename, filterid, idList1);
                        if (idList1.size() > 0) {

                            // processIdList is only reached for a non-empty list, so an empty
                            // table leaves its previous IN list untouched.
                            if (processIdList(idList1, tempTable, filterid)) {
                                filterItem.mActive = true;
                            }
                        }
                    }

                    // store state once
                    storeFilterState(tablename, "filter", filterItem);

                } else {
                    // The filterid field names in the typetable, like, note, schedule match the database selected_table entries
                    getFilteredList(tablename, filterid, idList);
                    // now add the IN filter to the table itself, and mark the filter on/off
                    filterItem.mActive = processIdList(idList, table, filterid);

                    // store state
                    storeFilterState(tablename, "filter", filterItem);
                }
            } else {
                // We are not filtering, so free the records
                table.clearAdditionalWhereIn();

                // store state
                storeFilterState(tablename, "filter", filterItem);
            }
        } else if (filterid.equals("msg")) {
            // Filter by entire list of messages received
            if (filterItem.mActive) {
                // The sent-message list and the distinct profile list are both collected into the
                // same idList before it is applied.
                getFilteredList("message", "from", idList);
                App.data().getUserProfile().GetDistinctFieldArrayFromType("message", "from", idList);
                filterItem.mActive = processIdList(idList, table, filterid);
                storeFilterState(tablename, "filter", filterItem);
            } else {
                // We are not filtering, so free the records
                table.clearAdditionalWhereIn();

                // store state
                storeFilterState(tablename, "filter", filterItem);
            }
        } else if (filterid.equals("newmsg")) {
            // Filter by new list of messages received
            if (filterItem.mActive) {
                // Only new messages are taken, using "nfrom". When auto-unfilter is allowed and
                // the list is empty, no IN list is applied but the item stays active. The flag is
                // then cleared so this happens at most once.
                getFilteredList("message", "from", "nfrom", idList);

                // automatically turn off once when there are no new messages
                if (bAllowNewMsgAutoUnfilter && idList.size() == 0) {

                    // store state
                    storeFilterState(tablename, "filter", filterItem);

                    // turn off, this will only be run once for an empty newmsg array.
                    bAllowNewMsgAutoUnfilter = false;

                } else {

                    filterItem.mActive = processIdList(idList, table, filterid);

                    // store state
                    storeFilterState(tablename, "filter", filterItem);
                }
            } else {
                // We are not filtering, so free the records
                table.clearAdditionalWhereIn();

                // store state
                storeFilterState(tablename, "filter", filterItem);
            }
        } else if (filterid.equals("credit")) {
            // Filter by list of credit entries
            if (filterItem.mActive) {
                getFilteredList(tablename, "credit", "privt", idList);
                // The return value is ignored, so the credit item stays active even when the list
                // is empty. processIdList still clears the IN list and reports empty data in that
                // case.
                processIdList(idList, table, filterid);

                storeFilterState(tablename, "filter", filterItem);
            } else {
                // We are not filtering, so free the records
                table.clearAdditionalWhereIn();

                // store state
                storeFilterState(tablename, "filter", filterItem);
            }
        }
    }

    /**
     * Clears all filter result counts
     * @param filterId The filter ID to be cleared
     */
    public void clearFilterCounts(String filterId) {
        if (mMetaFilterItems != null && mMetaFilterItems.containsKey(filterId)) {
            int numFilterGroups = mMetaFilterItems.get(filterId).size();

            for (int i = 0; i < numFilterGroups; i++) {
                int numFilterItems = mMetaFilterItems.get(filterId).get(i).size();

                for (int j = 0; j < numFilterItems; j++) {
                    // Counts of every item in this field's groups are reset to -1.
                    mMetaFilterItems.get(filterId).get(i).get(j).mCount = -1;
                }
            }
        }
    }

    /**
     * Clears all active filters
     */
    public void clearAllFilters() {
        // Order matters here. Primaries and their selectors are cleared, then the whole selector
        // set, then every metafilter, then profile entries. Only after that is applyFilters
        // called, so it finds no stored state to reapply.
        clearPrimaryFilters(null);

        // Clear all preselected filters
        SelectorSet selset = getTable(0).getCurrentSelectorSet();
        selset.Clear();

        // Deselect all items for each filter group and clear from the profile
        Set<String> vals = mMetaFilterItems.keySet();
        ArrayList<String> vallist = new ArrayList<>();
        // The keys are copied so the map is not iterated directly while its items are changed.
        vallist.addAll(vals);
        for (int i = 0; i < vallist.size(); i++) {
            String arrkey = vallist.get(i);

            int numFilterGroups = mMetaFilterItems.get(arrkey).size();

            for (int j = 0; j < numFilterGroups; j++) {
                int numFilterItems = mMetaFilterItems.get(arrkey).get(j).size();

                for (int k = 0; k < numFilterItems; k++) {
                    mMetaFilterItems.get(arrkey).get(j).get(k).mActive = false;
                }
            }
        }

        // Clear global filters as well
        for (int i = 0; i < mFilterItems.size(); i++) {
            for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                FilterItem filterItem = mFilterItems.get(i).get(j);

                // Retrieve global state
                if (filterItem.mType == FilterItem.Type.PRIMARY) {

                    filterItem.mActive = false;

                    if (bStoreSettings) {
                        App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", filterItem.mId);
                    }
                } else if (filterItem.mType == FilterItem.Type.SECONDARY) {

                    filterItem.mActive = false;

                    if (bStoreSettings) {
                        App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", filterItem.mId);
                    }
                }
            }
        }

        // Rebuild data
        applyFilters();
        // buildIdList must run after applyFilters so the new id list reflects the emptied selector
        // set.
        buildIdList();
        notifyDataUpdate();
    }

    /**
     * Clears all primary filters
     * @param skipFilterItem A reference to the filter item that should be skipped from being cleared
     */
    private void clearPrimaryFilters(@Nullable FilterItem skipFilterItem) {
        // Clear previous settings
        String tablename = getTableName(0);

        EPTable table = getTable(0);
        if (mFilterItems != null) {
            for (int i = 0; i < mFilterItems.size(); i++) {
                for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(i).get(j);

                    // This is a reference comparison, so only the exact tapped item is spared. A
                    // null skip item clears all primary filters.
                    if (filterItem.mType == FilterItem.Type.PRIMARY &&
                            skipFilterItem != filterItem) {

                        filterItem.mActive = false;

                        if (bStoreSettings) {
                            // Remove global state and selectors
                            if (App.data().getUserProfile().ItemExists(tablename, "filter", filterItem.mId)) {
                                // The selector is cleared only when settings are stored and a
                                // profile entry exists.
                                table.clearSelector(filterItem.mId);
                                App.data().getUserProfile().Remove(tablename, "filter", filterItem.mId);
                            }
                        }
                    }
                }
            }
        }

        // Clear additional where clause
        if (table != null) {
            // The IN list is dropped even for the skipped item. processPrimaryFilters reapplies it
            // right after for the tapped filter.
            table.clearAdditionalWhereIn();
        }
    }

    /**
     * Callback message for meta filter item taps
     * @param filterItem The filter item that was tapped
     */
    private void onMetaFilterClick(FilterItem filterItem) {
        // Runs only while a secondary filter is selected. mSelectedSecondaryFilter supplies the
        // field that the value belongs to.
        if (filterItem.mActive) {
            addSelector(mSelectedSecondaryFilter.mId, filterItem);
        } else {
            removeSelector(mSelectedSecondaryFilter.mId, filterItem);
        }

        notifyDataUpdate();
    }

    /**
     * Allows the states of the filters to be saved to the user profile
     * @param tablename The table name where the results are from
     * @param type The type of data to be stored
     * @param filterItem The filter item that's state is to be saved
     */
    private void storeFilterState(String tablename, String type, FilterItem filterItem) {
        if (bStoreSettings) {
            // Add filterid to profile
            UserProfile up = App.data().getUserProfile();
            if (filterItem.mActive) {
                // The stored value is always "true". Restore code checks only that the entry
                // exists, so the value itself does not matter.
                up.AddWithPerm("priv", tablename, type, filterItem.mId, "0", "store", "true");
            } else {
                up.Remove(tablename, type, filterItem.mId);
            }
        }
    }

    /**
     * Gets the filtered list for a specified field name
     * @param tablename The table to grab the list from
     * @param fieldname The field to get the list of
     * @param idList The list to store the filtered results
     */
    protected void getFilteredList(String tablename, String fieldname, ArrayList<String> idList) {
        // retrieve data from proxy/profile
        App.data().getUserProfile().GetFieldArrayFromType(tablename, fieldname, idList);
    }

    /**
     * Gets the filtered list for a specified field name
     * @param tablename The table to grab the list from
     * @param fieldname The field to get the list of
     * @param permfilter The permissions filter to use
     * @param idList The list to store the filtered results
     */
    protected void getFilteredList(String tablename, String fieldname, String permfilter, ArrayList<String> idList) {
        // retrieve data from proxy/profile
        App.data().getUserProfile().GetDistinctFieldArrayFromTypeAndPerm(tablename, fieldname, permfilter, idList);
    }

    /**
     * Fetches the id lists and notifies the owner if the first list is empty
     */
    @Override
    protected void fetchIdList() {
        super.fetchIdList();

        // Only the first id list is checked for emptiness. A drawer interface is required here.
        if ((mIdListList != null) && (mIdListList.size() > 0)) {
            if (mIdListList.get(0).size() == 0) {
                mEpFilterDataSourceInterface.onDataEmpty();
            }
        }
    }

    /**
     * Processes filtered list and adds into the table
     * @param idList The list of ids to restrict the table to
     * @param table The table to apply the list to
     * @param filterName The id of the filter whose state is updated
     * @return True if the list was not empty
     */
    private boolean processIdList(ArrayList<String> idList, EPTable table, String filterName) {
        // An empty list can't form an IN clause. The restriction is dropped, the item is marked
        // inactive and the owner is told there is no data. The result is true only when a
        // non-empty list was applied.
        if (idList.size() == 0) {       // Check if we have any rows to insert into "in()" query
            if (table != null) {
                table.clearAdditionalWhereIn();
                setState(filterName, false);

                // Otherwise we have no valid dataset to show
                mEpFilterDataSourceInterface.onDataEmpty();
                return false;
            }
        } else {
            if (table != null) {
                table.setAdditionalWhereIn(idList);
                setState(filterName, true);
            }
            return true;
        }

        // Reached only for an empty list with a null table. Nothing is changed and the owner is
        // not notified.
        return false; // list was empty and table wasn't valid
    }

    /**
     * Only the first item with a matching id in any group is updated.
     */
    private void setState(String filterName, boolean active) {
        for (int i = 0; i < mFilterItems.size(); i++) {
            for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                if (mFilterItems.get(i).get(j).mId.equals(filterName)) {
                    mFilterItems.get(i).get(j).mActive = active;
                    return;
                }
            }
        }
    }

    /**
     * Callback method for when the Clear button is tapped
     */
    public void onFilterClearClick() {
        if (secondaryFilterShowing()) {
            // Clear all preselected filters
            SelectorSet selset = getTable(0).getCurrentSelectorSet();
            // Only the selected field's selector is cleared. Other fields keep their selections.
            selset.Clear(mSelectedSecondaryFilter.mId);

            if (bStoreSettings) {
                // Remove global state and selectors
                UserProfile up = App.data().getUserProfile();
                up.Remove(getTable(0).getTableName(), "filter", mSelectedSecondaryFilter.mId);
            }

            // Deselect all items for each filter group
            int numFilterGroups = mMetaFilterItems.get(mSelectedSecondaryFilter.mId).size();

            for (int j = 0; j < numFilterGroups; j++) {
                int numFilterItems = mMetaFilterItems.get(mSelectedSecondaryFilter.mId).get(j).size();

                for (int k = 0; k < numFilterItems; k++) {
                    mMetaFilterItems.get(mSelectedSecondaryFilter.mId).get(j).get(k).mActive = false;
                }
            }

            // Clear global filters as well
            for (int i = 0; i < mFilterItems.size(); i++) {
                for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(i).get(j);

                    // Retrieve global state
                    if (filterItem.mType == FilterItem.Type.SECONDARY &&
                        filterItem.mId == mSelectedSecondaryFilter.mId &&
                        filterItem.mActive) {
                        filterItem.mActive = false;
                    }
                }
            }

            // Rebuild data
            applyFilters();
            // Rebuilds from the profile and recomputes ids so the list matches the cleared field.
            buildIdList();
            notifyDataUpdate();
        } else {
            // Clear all filters
            clearAllFilters();
        }
    }

    /**
     * Callback method for when the Back button is tapped
     */
    public void onFilterBackClick() {
        // Set selected secondary filter as null (show default filters)
        setSelectedSecondaryFilter(null);

        notifyDataUpdate();
    }

    /**
     * Callback method to handle when the Done button is pressed
     */
    public void onFilterDoneClick() {
        // Close filter drawer
        if (mEpFilterDataSourceInterface != null) {
            mEpFilterDataSourceInterface.closeFilterDrawer();
        }
        notifyDataUpdate();
    }

    /**
     * Notifies the owner that a table update has taken place
     */
    @CallSuper
    protected void notifyDataUpdate() {
        if (mEpFilterDataSourceInterface != null) {
            mEpFilterDataSourceInterface.onDataUpdate();
        }
    }

    /**
     * Returns if the prefilters are hidden or not
     * @return True if the prefilters are hidden, false if not
     */
    public boolean preFiltersHidden() {
        return mPreFilterHidden;
    }

    /**
     * Returns the prefilter string
     * @return The prefilter string
     */
    public String getPreFilterString() {
        return mPrefilterStr;
    }

    /**
     * Returns the prefilter color for the text
     * @return The prefilter color for the text
     */
    public String getPreFilterColor() {
        // Fixed gray text color for the prefilter text.
        return "#555555";
    }

    /**
     * Excludes certain fields from filtering. Some implementations might need to override this
     * @return The list of field names to exclude, empty by default
     */
    protected ArrayList<String> excludeFieldsFromFiltering() {
        ArrayList<String> idList = new ArrayList<>();
        return idList;
    }

    /**
     * Returns if filters are active or not
     * @return True if filters are active, false if not
     */
    public boolean filtersActive() {
        // This is based on the summary list, so active secondary filters count as well as primary
        // ones.
        return (getCurrentFilters().size() > 0);
    }

    /**
     * Returns the current active primary filter
     * @return The current active primary filter
     */
    public FilterItem getActivePrimaryFilter() {
        if (mFilterItems != null) {
            for (int i = 0; i < mFilterItems.size(); i++) {
                for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(i).get(j);

                    if (filterItem.mType == FilterItem.Type.PRIMARY &&
                        filterItem.mActive) {
                        return filterItem;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the currently active filters
     * @return The string list of currently active filters
     */
    public String getCurrentFilterString() {
        // Set up a new string containing currently active filters
        String filterString = "";

        ArrayList<String> tmp = getCurrentFilters();
        for (int k = 0; k < tmp.size(); k++) {
            if (k != 0) {
                filterString += ", ";
            }
            filterString += tmp.get(k);
        }

        // Check if filter exceeds prettyprint auto resize
        if (filterString.length() > 42) {
            // The summary is capped at 42 characters plus " ...". For example, a 50-character list
            // becomes its first 42 characters followed by " ...".
            filterString = filterString.substring(0, 42);
            filterString += " ...";
        }

        return filterString;
    }

    /**
     * Returns the filtered results
     * @return The ArrayList string list of filtered results
     */
    public ArrayList<String> getCurrentFilters() {
        // Set up a new string containing currently active filters
        ArrayList<String> arr = new ArrayList<>();

        // Populate metadata
        if (mFilterItems != null) {
            // Check each filter
            for (int i = 0; i < mFilterItems.size(); i++) {
                for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                    FilterItem filterItem = mFilterItems.get(i).get(j);
                    String globalid = filterItem.mId;
                    boolean bOn = filterItem.mActive;

                    // Check active filters
                    if (bOn) {
                        // Fixed primary ids map to localized captions. Any other active item is
                        // listed by its selector values.
                        if (globalid.equals("now")) {
                            arr.add(EPLocal.getString(81));
                        } else if (globalid.equals("future")) {
                            arr.add(EPLocal.getString(539));
                        } else if (globalid.equals("like")) {
                            arr.add(EPLocal.getString(310));
                        } else if (globalid.equals("note")) {
                            arr.add(EPLocal.getString(145));
                        } else if (globalid.equals("schedule")) {
                            arr.add(EPLocal.getString(98));
                        } else if (globalid.equals("credit")) {
                            // The credit caption is followed by a configurable tracking caption.
                            arr.add(EPLocal.getString(312) + " " + App.data().getDefine("EP_CREDIT_TRACKING_CAPTION"));
                        } else if (globalid.equals("msg")) {
                            arr.add(EPLocal.getString(292));
                        } else if (globalid.equals("newmsg")) {
                            arr.add(EPLocal.getString(293));;
                        } else {
                            arr.addAll(getCurrentTableFilterArray(filterItem));
                        }
                    }
                }
            }
        }

        return arr;
    }

    /**
     * Gets the field list for the secondary filters
     * @return The field list for the secondary filters
     */
    public ArrayList<String> getTableCountFieldList() {
        ArrayList<String> fieldlist = new ArrayList<>();

        // Check each filter
        for (int i = 0; i < mFilterItems.size(); i++) {
            for (int j = 0; j < mFilterItems.get(i).size(); j++) {
                // Retrieve secondary filter state
                if (mFilterItems.get(i).get(j).mType == FilterItem.Type.SECONDARY &&
                    mFilterItems.get(i).get(j).mActive) {
                    // Check field against filter
                    if (!mFilterItems.get(i).get(j).mId.equals(mSelectedSecondaryFilter.mId)) {
                        // The selected field is left out here and appended last below, so it
                        // always ends the list exactly once.
                        fieldlist.add(mFilterItems.get(i).get(j).mId);
                    }
                }
            }
        }

        // Set field
        String field = mSelectedSecondaryFilter.mId;

        // Special case for agenda day/mae fields
        if (mSelectedSecondaryFilter.mId.equals("day")) {
            // The day filter counts on the "date" field.
            field = "date";
        }
        fieldlist.add(field);

        // Agenda tables also count by "parent".
        if (getTable(0).getTableName().equals("agenda")) {
            // Include parent field as well
            fieldlist.add("parent");
        }

        return fieldlist;
    }

    /**
     * Gets the field list for a secondary filter
     * @param filterItem The filter item to get values for
     * @return The field list for a given secondary filter
     */
    private ArrayList<String> getCurrentTableFilterArray(FilterItem filterItem) {
        ArrayList<String> arr = new ArrayList<>();

        // get all dates and details about the day values
        AgendaTable at = (AgendaTable) App.data().getTable("agenda");
        // The agenda day display list is loaded for every secondary filter, whatever the current
        // table is.
        ArrayList<String> dayDisplayList = new ArrayList<>();
        at.getAgendaDayDisplayList(dayDisplayList);

        // Grab data for field
        String fieldname = filterItem.mId;
        ArrayList<String> valuelist = new ArrayList<>();
        String valstr = getTable(0).getCurrentSelectorSet().GetValue(fieldname);
        EPUtility.ParseURNSubValue(valstr, valuelist);

        // If day, add the selected time-of-day ranges
        if (fieldname.equals("day")) {
            // The "mae" value is split on ';'. An empty value splits into a single empty string,
            // which the next line removes.
            ArrayList<String> meArr = new ArrayList<>(Arrays.asList(getTable(0).getCurrentSelectorSet().GetValue("mae").split(";")));
            // ArrayList.remove removes only the first empty entry.
            meArr.remove("");
            for (int i = 0; i < meArr.size(); i++) {
                if ((meArr.get(i)).equals(AgendaSelectorSet.TIME_MORNING)) {
                    arr.add("Morning");
                } else if ((meArr.get(i)).equals(AgendaSelectorSet.TIME_AFTERNOON)) {
                    arr.add("Afternoon");
                } else if ((meArr.get(i)).equals(AgendaSelectorSet.TIME_EVENING)) {
                    arr.add("Evening");
                }
            }
        } else if (fieldname.equals("date")) {
            ArrayList<String> valuelist2 = new ArrayList<>();
            at.getAgendaDayValueList(valuelist2);

            valstr = getTable(0).getCurrentSelectorSet().GetValue("start");

            if( valstr != null ) {
                String[] daysel = valstr.split(";");
                for (int k = 0; k < daysel.length; k++) {
                    for (int m = 0; m < valuelist2.size(); m++) {
                        // The day values and their display names are parallel lists, so the m-th
                        // value is shown with the m-th display name.
                        if( (valuelist2.get(m)).equals(daysel[k]) ) {
                            arr.add(dayDisplayList.get(m));
                        }
                    }
                }
            }
        } else if (fieldname.equals("loc")) {
            AgendaSelectorSet selset = (AgendaSelectorSet) getTable(0).getCurrentSelectorSet();
            valstr = selset.GetLocDisplayValue();
            // A non-empty location display value replaces the raw selector values in the summary.
            if (valstr.length() > 0) {
                arr.add(valstr);
                return arr;
            }
        }

        // Iterate through valuelist
        for (int i = 0; i < valuelist.size(); i++) {
            if (!valuelist.get(i).isEmpty()) {
                // Date and day values are shown as day of week plus short date. Empty values are
                // skipped.
                if (fieldname.equals("date") || fieldname.equals("day")) {
                    arr.add(EPUtility.ConvertDateToDayOfWeekPlusShortDate(valuelist.get(i)));
                } else {
                    arr.add(valuelist.get(i));
                }
            }
        }

        return arr;
    }

    /**
     * Stores the states of the secondary filters
     * @param tablename The table name where the results are from
     * @param type The type of data to be stored
     * @param fieldname The field name to store in the user profile
     * @param values The values to be stored in the user profile
     */
    protected void storeSecondaryFilterState(String tablename, String type, String fieldname, String values) {
        if (bStoreSettings) {
            // Updated filter, add selected list to userprofile
            UserProfile up = App.data().getUserProfile();

            // An empty value removes the profile entry, so a field with no selections is no longer
            // restored as active.
            if (!values.isEmpty()) {
                up.AddWithPerm("priv", tablename, type, fieldname, "0", "store", values);
            } else {
                up.Remove(tablename, type, fieldname);
            }
        }
    }

    /**
     * Adds a selector to the selector set for a given field
     * @param fieldname The field name to set the selector on
     * @param filterItem The reference to the filter item
     */
    protected void addSelector(String fieldname, FilterItem filterItem) {
        // Parse existing list
        String filterid = filterItem.mId;
        SelectorSet selset = getTable(0).getCurrentSelectorSet();
        String valstr = selset.GetValue(fieldname);
        ArrayList<String> valuelist = new ArrayList<>();
        EPUtility.ParseURNSubValue(valstr, valuelist);
        // One empty entry left by parsing is dropped. The id is then appended without checking
        // whether it is already listed.
        valuelist.remove("");
        valuelist.add(filterid);

        filterItem.mActive = true;

        // Retrieve string value of selected filters
        valstr = EPUtility.CreateURNSubValue(valuelist);

        // Retrieve string value of selected filters
        selset.Add(fieldname, valstr);
        // The value is read back from the selector set, so the profile stores exactly what the set
        // holds.
        valstr = selset.GetValue(fieldname);

        // Add filterid to profile
        storeSecondaryFilterState(getTable(0).getTableName(), "filter", fieldname, valstr);

        // Update filter state
        setSecondaryFilter(fieldname, true);
    }

    /**
     * Removes a selector to the selector set for a given field
     * @param fieldname The field name to set the selector on
     * @param filterItem The reference to the filter item
     */
    protected void removeSelector(String fieldname, FilterItem filterItem) {
        // Parse existing list
        String filterid = filterItem.mId;
        SelectorSet selset = getTable(0).getCurrentSelectorSet();
        String valstr = selset.GetValue(fieldname);
        ArrayList<String> valuelist = new ArrayList<>();
        EPUtility.ParseURNSubValue(valstr, valuelist);
        valuelist.remove(filterid);

        // remove the selector if no more items active
        if (valuelist.size() == 0) {
            selset.Remove(fieldname);
        }

        filterItem.mActive = false;

        // Retrieve string value of selected filters
        valstr = EPUtility.CreateURNSubValue(valuelist);

        // Retrieve string value of selected filters
        selset.Set(fieldname, valstr);

        // Add filterid to profile
        storeSecondaryFilterState(getTable(0).getTableName(), "filter", fieldname, valstr);

        // Check filter state
        if (valstr.equals("")) {
            // Update filter state
            setSecondaryFilter(fieldname, false);
        }
    }

    /**
     * Sets a secondary filter state to a given boolean flag
     * @param fieldname The field name to set the filter state on
     * @param bActive The active flag to set the filter's state at
     */
    protected void setSecondaryFilter(String fieldname, boolean bActive) {
        // Update menu
        List<FilterItem> secondaryFilterItems = mFilterItems.get(mSecondaryFilterIndex);

        // Relies on initFilters having recorded the secondary group's position. The index must
        // point at the group built from setupSecondaryFilters.
        for (int j = 0; j < secondaryFilterItems.size(); j++) {
            FilterItem secondaryFilterItem = secondaryFilterItems.get(j);

            // Found matching filter, update and exit
            if (fieldname.equals(secondaryFilterItem.mId)) {
                secondaryFilterItem.mActive = bActive;
                // Only the first item with this field id is updated.
                break;
            }
        }
    }

    public boolean hasCuratedList() { return false; }
}
