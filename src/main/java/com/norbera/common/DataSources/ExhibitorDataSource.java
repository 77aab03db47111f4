/*
 * Lists exhibitors grouped by the categories in the manifest, one id list per category in manifest
 * order. Each group is built by setting a "type" value on the active selector set, reading ids
 * from the exhibitors table and then clearing that value. Before the inherited filter setup, a URN
 * with a filter part turns on an override selector set; it is copied into the prefilter map, shown
 * as a label and handed to the table. Group titles and preview flags are looked up by category
 * index and cached.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Manifest.ExhCategoriesXml;
import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExhibitorDataSource extends EPFilterDataSource {
	private ExhCategoriesXml mExhCategoriesXml;
	private Map<Integer, String> mGroupTitleMap = new HashMap<>();
	private Map<Integer, Boolean> mGroupPreviewTypeMap = new HashMap<>();

	/**
	 * Creates an instance and initializes it.
	 */
	public static ExhibitorDataSource create(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		ExhibitorDataSource pDataSource = new ExhibitorDataSource(context, urn, dataSourceInterface);
		pDataSource.init();
		return pDataSource;
	}

	protected ExhibitorDataSource(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		super(context, urn, dataSourceInterface);
	}

	@Override
	public void buildIdList(String searchQuery) {
		prepBuildIdList(searchQuery);

		mIdListList = new ArrayList<>();

		mExhCategoriesXml = App.getManifest().getExhCategoriesXml();

		// one group per exhibitor category
		int num = mExhCategoriesXml.GetNumCategories();
		for (int idx = 0; idx < num; idx++) {
			String category = mExhCategoriesXml.GetTypeName(idx);
			// Uses the override selector set when it is on, and the table's global one otherwise.
			// Clearing "type" below keeps one category from leaking into the next query.
			getSelectorSet().Add("type", category);

			ArrayList<String> list = getTable(0).GetUpperIdList("title");
			// Each group stores its own list object rather than the one the table returned.
			ArrayList<String> copiedList = new ArrayList<>(list);
			Collections.copy(copiedList, list);

			getSelectorSet().Clear("type");

			mIdListList.add(copiedList);
		}
	}

	/**
	 * @return table name corresponding to this tab's table data
	 */
	public String getTableName(int groupPosition) {
		return "exhibitors";
	}

	@Override
	protected String getIdListQuery() {
		return null;
	}

	protected void applyFilters() {
	}

	@Override
	protected void initFilters() {
		// Runs the prefilter setup ahead of the inherited filter setup.
		setupPreFilters();
		super.initFilters();
	}

	protected void setupPreFilters() {
		mPrefilterMap = new HashMap<>();
		mPreFilterHidden = true;

		getTable(0).clearOverrideSelectorSet();

		ArrayList<String> valueList = new ArrayList<>();

		String urnActivity = getTableName(0);
		// URNs naming old_exhibitors are parsed under that activity name instead of the table
		// name.
		if (mUrn != null && mUrn.contains("old_exhibitors")) {
			urnActivity = "old_exhibitors";
		}

		if (mUrn != null && !mUrn.isEmpty() && EPUtility.ParseURN(mUrn, urnActivity, "filter", valueList)) {
			bUseOverrideSelectorSet = true;
			mOverrideSelectorSet[0] = new SelectorSet();
			mOverrideSelectorSet[0].initWithURN(mUrn, getTable(0).filterableFieldList(), true);

			getDisabledMetafilters();

			HashMap<String, SelectorVal> map = mOverrideSelectorSet[0].GetMap();
			for (Iterator<Map.Entry<String, SelectorVal>> it = map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, SelectorVal> pairs = it.next();
				mPrefilterMap.put(pairs.getKey().toString(), pairs.getValue().GetValue().toString());
			}
			// The table's where-in ids are copied into this source's list, then cleared on the
			// table.
			getTable(0).GetWhereIn(mWhereInList);
			getTable(0).clearWhereIn();

			mPreFilterHidden = false;
			mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();

			getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
		}
	}

	public String getGroupTitle(int groupPosition) {
		// Reads mExhCategoriesXml, which buildIdList sets, so this must follow a build. Titles are
		// cached per position.
		if (!mGroupTitleMap.containsKey(groupPosition)) {
			String title = mExhCategoriesXml.GetTypeName(groupPosition);
			mGroupTitleMap.put(groupPosition, title);
		}
		return mGroupTitleMap.get(groupPosition);
	}

	public boolean isPreviewType(int groupPosition) {
		if (!mGroupPreviewTypeMap.containsKey(groupPosition)) {
			boolean preview = mExhCategoriesXml.GetType(groupPosition).equals("preview");
			mGroupPreviewTypeMap.put(groupPosition, preview);
		}
		return mGroupPreviewTypeMap.get(groupPosition);
	}

	private SelectorSet getSelectorSet() {
		return (bUseOverrideSelectorSet && mOverrideSelectorSet.length > 0 ? mOverrideSelectorSet[0] : getTable(0).getGlobalSelectorSet());
	}
}
