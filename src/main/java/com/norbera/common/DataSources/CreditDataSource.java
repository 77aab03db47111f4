/*
 * Lists credits kept in the user profile in two groups, unsynced and synced, and shows only the
 * groups that have ids. getSection maps the group positions seen by the view to list indexes. The
 * source registers with the user profile on construction and on resume and unregisters on pause.
 * Each successful sync rebuilds the lists on the UI thread.
 */
package com.norbera.common.DataSources;

import android.app.Activity;
import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.UserProfile;

import java.util.ArrayList;

public class CreditDataSource extends EPFilterDataSource implements UserProfile.UserProfileHandler {
	private Activity mActivity;

	/**
	 * Creates an instance and initializes it.
	 */
	public static CreditDataSource create(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		CreditDataSource pDataSource = new CreditDataSource(context, urn, dataSourceInterface);
		pDataSource.init();
		return pDataSource;
	}

	protected CreditDataSource(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
		super(context, urn, dataSourceInterface);
		// The context must be an Activity, because sync callbacks use it to post work to the UI
		// thread.
		mActivity = ((Activity)context);
		App.data().getUserProfile().Register(this);
	}

	@Override
	protected String getIdListQuery() {
		return null;
	}

	/**
	 * @return table name corresponding to this tab's table data
	 */
	public String getTableName(int groupPosition) {
		return "agenda";
	}

	@Override
	protected void applyFilters() {
	}

	@Override
	public int getGroupCount() {
		int cnt = 0;
		for (int idx = 0; idx < mIdListList.size(); idx++) {
			if (mIdListList.get(idx).size() > 0) {
				cnt += 1;
			}
		}
		return cnt;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int index = getSection(groupPosition);

		return mIdListList.get(index).size();
	}

	/**
	 * Maps a visible group position to its list index by skipping empty lists; with sizes [0, 3],
	 * position 0 maps to index 1. A position with no match falls back to 0.
	 */
	public int getSection(int index) {
		int cnt = 0;
		for (int idx = 0; idx < mIdListList.size(); idx++) {
			if (mIdListList.get(idx).size() > 0) {
				if (cnt == index) {
					return idx;
				} else {
					cnt += 1;
				}
			}
		}
		return 0;
	}

	public void clearIdList() {
		for (int idx = 0; idx < mIdListList.size(); idx++) {
			mIdListList.get(idx).clear();
		}
	}

	@Override
	public void buildIdList(String searchQuery) {
		prepBuildIdList(searchQuery);
		// group 0: unsynced credits, group 1: synced credits
		if (mIdListList.size() == 0) {
			mIdListList.add(new ArrayList<String>());
			mIdListList.add(new ArrayList<String>());
		}

		clearIdList();

		UserProfile up = App.data().getUserProfile();

		// Removals and stores both land in group 0, removals first. The lists were cleared above,
		// so rebuilds do not accumulate ids.
		up.GetUnSyncedIds("agenda", "credit", "remove", mIdListList.get(0), false);
		up.GetUnSyncedIds("agenda", "credit", "store", mIdListList.get(0), false);

		up.GetSyncedIds("agenda", "credit", mIdListList.get(1), false);

		notifyDataUpdate();
	}

	@Override
	public void UserProfileSyncSuccess() {
		// Runs the rebuild on the activity's UI thread instead of the thread that delivered the
		// callback.
		mActivity.runOnUiThread(new UPRunnable());
	}

	public class UPRunnable implements Runnable {
		public void run() {
			buildIdList("");
		}
	}

	@Override
	public void UserProfileUpdate(UserProfileItem item) {
	}

	@Override
	public void UserProfileSyncFailure(int errCode, String errMsg) {
	}

	@Override
	public void onPause() {
		App.data().getUserProfile().UnRegister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again so sync rebuilds resume after a pause.
		App.data().getUserProfile().Register(this);
	}
}
