/*
 * Day schedule source with one filter group and no table or query of its own; its role is routing
 * filter clicks. Enabled MENU items are passed to the generic interface by id. PRIMARY items go to
 * the schedule interface and close the filter drawer.
 */
package com.norbera.common.DataSources;

import android.content.Context;

public class DayScheduleDataSource extends EPFilterDataSource {
	private static final String TAG = "DayScheduleDataSource";

	protected DayScheduleDataSourceInterface mDayScheduleDataSourceInterface;

	public interface DayScheduleDataSourceInterface {
		void onFilterItem(FilterItem filterItem);
	}

	/**
	 * Public constructor with no create factory; nothing in this class calls init.
	 */
	public DayScheduleDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface dataSourceInterface, DayScheduleDataSourceInterface dayScheduleDataSourceInterface) {
		super(context, urn, dataSourceInterface);
		mDayScheduleDataSourceInterface = dayScheduleDataSourceInterface;
	}

	@Override
	protected String getIdListQuery() {
		return "";
	}

	@Override
	public String getTableName(int groupPosition) {
		return "";
	}

	@Override
	public void onFilterClick(int groupPosition, int childPosition) {
		FilterItem filterItem = getFilterItem(groupPosition, childPosition);
		// Disabled items, and SECONDARY or META items, fall through without any callback.
		if (filterItem.bEnabled) {
			if (filterItem.mType == FilterItem.Type.MENU) {
				if (mEpFilterDataSourceInterface != null) {
					mEpFilterDataSourceInterface.onFilterMenuClick(filterItem.mId);
				}
			} else if (filterItem.mType == FilterItem.Type.PRIMARY) {
				mDayScheduleDataSourceInterface.onFilterItem(filterItem);
				mEpFilterDataSourceInterface.closeFilterDrawer();
			}
		}
	}

	@Override
	public int getNumFilterGroups() {
		return 1;
	}

	protected void applyFilters() {}

	public void applyPreFilters() {
	}

	protected void restoreFilters() {
	}
}
