/*
 * Base class for the list data sources. It keeps ids grouped as lists of strings, one list per
 * group, and loads table rows for a group and child position on demand. Subclasses supply the
 * table name, the id query and the filter setup; init sets filters up and applies them, and
 * buildIdList refills the id lists. A pause flag makes the next resume re-run init before
 * rebuilding. Loaded row objects are cached by table name plus id through weak references, and
 * search results replace the id lists with a single group.
 */
package com.norbera.common.DataSources;

import android.content.Context;
import android.support.annotation.CallSuper;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.EPTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EPDataSource {

	protected Context mContext;
	protected String mUrn = "";

	public boolean bDetailType = false;
	/**
	 * Stays true once set, so every resume after the first pause re-runs init.
	 */
	protected boolean bOnPauseCalled = false;
	protected boolean bUseWhereIn = false; // indicates if data is to be limited to ids that are in the Where-in List
	protected ArrayList<String> mWhereInList = new ArrayList<>();
	protected boolean bUseOverrideSelectorSet = false;
	protected SelectorSet[] mOverrideSelectorSet = new SelectorSet[1];
	protected boolean bSearching = false;
	protected String sCurrentSearchQuery = "";
	protected boolean bAutoSearching = false;
	protected ArrayList<String> mSearchIdList = null;
	/**
	 * The outer list is the group and each inner list holds that group's child ids, in display
	 * order.
	 */
	protected List<List<String>> mIdListList = new ArrayList<>();
	/**
	 * Keys join the table name and the id directly, so table "agenda" with id "12" becomes
	 * "agenda12". Values may be cleared by the collector and are then reloaded.
	 */
	protected Map<String, WeakReference<TableData>> mTableIdDataMap = new HashMap<>();
	private Map<String, WeakReference<TableData>> mTableIdMainOnlyDataMap = new HashMap<>();

	/**
	 * Construct object with context and urn.
	 */
	protected EPDataSource(Context context, String urn) {
		mContext = context;
		mUrn = urn;
	}

	@CallSuper
	protected void init() {
		initFilters();
		applyFilters();
	}

	public void onResume() {
		if (bOnPauseCalled) {
			// Filters need to be re-initialized
			init();
		}
		buildIdList();
	}

	public void onPause() {
		bOnPauseCalled = true;
	}

	protected abstract void initFilters();

	protected abstract void applyFilters();

	protected abstract String getIdListQuery();

	/**
	 * @return table name corresponding to this tab's table data
	 */
	public abstract String getTableName(int groupPosition);

	public int getGroupCount() {
		return mIdListList.size();
	}

	public int getChildrenCount(int groupPosition) {
		return mIdListList.get(groupPosition).size();
	}

	protected void fetchIdList() {
		// For group data sources that have only 1 group, need to reimplement for other types
		String query = getIdListQuery();
		// A null query leaves the current lists untouched, so subclasses that return null can fill
		// mIdListList themselves. Otherwise the lists are replaced with one group.
		if(query != null) {
			mIdListList = new ArrayList<>();
			mIdListList.add(getTable(0).getIdList(query));
		}
	}

	public void buildIdList() {
		buildIdList("");
	}

	public void buildIdList(String searchQuery) {
		fetchIdList();
	}

	public EPTable getTable(int groupPosition) {
		return App.data().getTable(getTableName(groupPosition));
	}

	public String getId(int groupPosition, int childPosition) {
		// A child position past the end of its group yields an empty string rather than an
		// exception.
		return (mIdListList != null && mIdListList.get(groupPosition).size() > childPosition ? (String) mIdListList.get(groupPosition).get(childPosition) : "").toString();
	}

	public TableData getTableData(int groupPosition, int childPosition) {
		String id = getId(groupPosition, childPosition);
		String table = getTableName(groupPosition);
		TableData tableData;
		// An entry is reused only while its referent is still alive. Otherwise a new object is
		// created, filled from the table and cached again.
		if (mTableIdDataMap.containsKey(table + id) && mTableIdDataMap.get(table + id).get() != null) {
			tableData = mTableIdDataMap.get(table + id).get();
		} else {
			EPTable epTable = getTable(groupPosition);
			tableData = epTable.createDataObject();
			epTable.GetTableData(id, tableData);
			mTableIdDataMap.put(table + id, new WeakReference<>(tableData));
		}
		return tableData;
	}

	public TableData getTableDataMainOnly(int groupPosition, int childPosition) {
		String id = getId(groupPosition, childPosition);
		String table = getTableName(groupPosition);
		TableData tableData;
		// Reuses a cached full object when there is one; main-only objects are cached apart so a
		// later full load does not get one.
		if (mTableIdDataMap.containsKey(table + id) && mTableIdDataMap.get(table + id).get() != null) {
			tableData = mTableIdDataMap.get(table + id).get();
		} else if (mTableIdMainOnlyDataMap.containsKey(table + id) && mTableIdMainOnlyDataMap.get(table + id).get() != null) {
			tableData = mTableIdMainOnlyDataMap.get(table + id).get();
		} else {
			EPTable epTable = getTable(groupPosition);
			tableData = epTable.createDataObject();
			epTable.GetTableDataMainOnly(id, tableData);
			mTableIdMainOnlyDataMap.put(table + id, new WeakReference<>(tableData));
		}
		return tableData;
	}

	public ArrayList<String> getSearchResults() {
		return mSearchIdList;
	}

	public void setSearchResults(ArrayList<String> results) {
		// The search list is created on first use. The results list passed in is itself added as
		// the only group, while mSearchIdList keeps a separate copy of its contents.
		if (mSearchIdList == null) {
			mSearchIdList = new ArrayList<>();
		}
		mSearchIdList.clear();
		mSearchIdList.addAll(results);
		mIdListList.clear();
		mIdListList.add(results);
		bSearching = true;
	}

	public boolean getSearching() {
		return bSearching;
	}

	public void setSearching(boolean bSearch, String currentSearchQuery) {
		bSearching = bSearch;
		sCurrentSearchQuery = currentSearchQuery;
	}

	public void setAutoSearching(boolean bAutoSearch) {
		bAutoSearching = bAutoSearch;
	}

	public boolean getAutoSearching() {
		return bAutoSearching;
	}

	public String getUrn() { return mUrn; }

	public boolean useSelectorSet() {
		return bUseOverrideSelectorSet;
	}

	public void setUseSelectorSet(boolean bUseSelectorSet) {
		bUseOverrideSelectorSet = bUseSelectorSet;
	}

	public ArrayList<String> getWhereInList() {
		return mWhereInList;
	}

	public void setUseWhereInList(boolean bUseWhereInList) {
		bUseWhereIn = bUseWhereInList;
	}

	public void clearWhereInList() {
		mWhereInList.clear();
	}

	public boolean isWhereInSet() {
		return bUseWhereIn;
	}

}
