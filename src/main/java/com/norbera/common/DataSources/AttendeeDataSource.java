/*
 * Attendee list source that reuses the speaker data source's behaviour but reads from the
 * "members" table. Instances come from create, which constructs and then initializes. init runs
 * the parent setup and then applies filters once more.
 */
package com.norbera.common.DataSources;

import android.content.Context;

public class AttendeeDataSource extends SpeakerDataSource {
	private static final String TAG = "AttendeeDataSource";

	/**
	 * Creates an instance and initializes it.
	 */
	public static AttendeeDataSource create(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		AttendeeDataSource pDataSource = new AttendeeDataSource(context, urn, dataSourceInterface);
		pDataSource.init();
		return pDataSource;
	}

	@Override
	public void init() {
		super.init();
		applyFilters();
	}

	protected AttendeeDataSource(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		super(context, urn, dataSourceInterface);
	}

	/**
	 * @return table name corresponding to this tab's table data
	 */
	@Override
	public String getTableName(int groupPosition) {
		return "members";
	}
}
