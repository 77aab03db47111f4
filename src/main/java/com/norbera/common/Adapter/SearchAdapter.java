/*
 * Presents global search results grouped by table over a SearchDataSource that keeps one id list
 * per group. Each group shows up to its getMaxListItem rows, plus a trailing "more" row once that
 * limit is reached. Tapping the "more" row raises the limit by five, reruns the index search for
 * that group, and asks the host through SearchInterface to show progress and refresh. A regular
 * tap opens a detail activity. A long press toggles a like in the user profile, or a schedule
 * entry for agenda items, and redraws the list. When no group has results, no groups are reported
 * at all.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.DataSources.SearchDataSource;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesTextView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.ToastHandler;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPItemViews;

public class SearchAdapter extends EPExpListAdapter implements
		ActivityIndicatorInterface, ToastHandler {

	/**
	 * Callback into the hosting screen for refreshing the list and showing or hiding progress
	 * while a group is searched again.
	 */
	public interface SearchInterface {

		public void updateList(boolean bHeaderAfter);

		public void showActivityIndicator(String Title);

		public void hideActivityIndicator();

	}

	private static final String TAG = "GlobalSearchAdapter";
	/**
	 * Typed copy of the data source also handed to super, so search-specific methods are called
	 * without casting.
	 */
	private SearchDataSource mDataSource;
	private Context mContext;
	private Activity mActivity;
	private SearchInterface mSearchInterface;

	public SearchAdapter(Activity activity, SearchDataSource dataSource,
			SearchInterface SearchInterface) {

		super(activity, dataSource);

		mActivity = activity;
		// The base context is used to build every header and the "more" view.
		mContext = mActivity.getBaseContext();
		mDataSource = dataSource;
		mSearchInterface = SearchInterface;
	}

	@Override
	public int getGroupCount() {
		// Reports zero groups when every group is empty, so no headers appear for an empty search.
		return totalChildrenAllGroups() == 0 ? 0 : super.getGroupCount();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view;
		// if there are no children under this group, no group view should be
		// rendered
		if (getChildrenCount(groupPosition) == 0) {
			view = new FrameLayout(mContext);
		} else {
			String title = mDataSource.getGroupTitle(groupPosition);

			view = NorbeRaViewFactory.CreateGroupView(mContext);
			// The header shows the result count, with "+" when the count equals the current limit;
			// for example 5 ids with a limit of 5 shows "5+".
			String info = "" + mDataSource.getIdListItem(groupPosition).size();
			if (mDataSource.getIdListItem(groupPosition).size() == mDataSource
					.getMaxListItem(groupPosition))
				info = mDataSource.getIdListItem(groupPosition).size() + "+";
			view = NorbeRaViewFactory.FillGroupView(mContext, view, title,
					info);
		}
		return view;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Fewer results than the limit shows them all; otherwise limit + 1 rows are reported, the
		// extra one being the "more" row, so 5 ids with a limit of 5 give 6 children.
		int numRows = mDataSource.getIdListItem(groupPosition).size();

		if (numRows < mDataSource.getMaxListItem(groupPosition))
			return numRows;
		else
			return mDataSource.getMaxListItem(groupPosition) + 1;
	}

	@Override
	public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition) {
		// The child at index equal to the limit is the "more" row; every other child's view type
		// depends on its table and id.
		if (childPosition == mDataSource.getMaxListItem(groupPosition))
			return EPItemViews.TYPE.SEARCH_MORE;
		else
			return EPItemViews.getViewEnum(
					mDataSource.getTableName(groupPosition),
					mDataSource.getId(groupPosition, childPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int arg2,
			long arg3) {

		// <><><><><><><><><><><><><><><><><><>
		// long hold click
		// <><><><><><><><><><><><><><><><><><>

		long packedPosition = arg3;

		// The long-click id is an expandable list packed position, decoded into group and child
		// indexes.
		int childPosition = ExpandableListView
				.getPackedPositionChild(packedPosition);
		int groupPosition = ExpandableListView
				.getPackedPositionGroup(packedPosition);

		LogUtil.i(TAG, "onChildLongClick(" + groupPosition + ", "
				+ childPosition + ")");

		String table = mDataSource.getTableName(groupPosition);
		String id = mDataSource.getId(groupPosition, childPosition);

		// Long presses on the "more" row do nothing.
		if (childPosition != mDataSource.getMaxListItem(groupPosition)) {
			if (table.equals("mediaext") || table.equals("media")
					|| table.equals("speakers")
					|| table.equals("members")
					|| table.equals("exhibitors")) {
				// For these tables a long press toggles the "like" entry for the id in the user
				// profile.
				if (App.data().getUserProfile()
						.ItemExists(table, "like", id))
					App.data().getUserProfile()
							.Remove(table, "like", id);
				else
					App.data()
							.getUserProfile()
							.Add(table, "like", id, "0",
									"store", id);
			} else if (table.equals("agenda")) {
				// Agenda items toggle their schedule entry instead of a like.
				if (SessionDetailActivity.ScheduleSessionExists(id))
					SessionDetailActivity.ScheduleSessionRemove(id);
				else
					SessionDetailActivity.ScheduleSessionAdd(id);
			}
			// Redraws the list so the like or schedule state shows at once.
			notifyDataSetChanged();
		}

		return true;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, View v,
			final int groupPosition, final int childPosition, long id) {

		String table = mDataSource.getTableName(groupPosition);
		String tid = mDataSource.getId(groupPosition, childPosition);

		// The "more" row raises the limit by five, for example from 5 to 10, before the group is
		// searched again with the new limit.
		if (childPosition == mDataSource.getMaxListItem(groupPosition)) {
			mDataSource.setMaxListItem(groupPosition,
					mDataSource.getMaxListItem(groupPosition) + 5);

			// <><><><><><><><><><><><><><><><><>
			// run search on index
			// <><><><><><><><><><><><><><><><><>

			mDataSource.searchIndex(groupPosition);

			mSearchInterface.showActivityIndicator(mDataSource
					.getGroupTitle(groupPosition));
			// The list is refreshed right away and the host is told to show progress titled with
			// the group name.
			mSearchInterface.updateList(false);
			return true;
		}

		// The detail screen receives the whole id list of the group along with the chosen id.
		return NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, table,
				tid, mDataSource.getIdListItem(groupPosition), null);
	}

	@Override
	public int totalChildrenAllGroups() {

		int Count = 0;

		// Sums result counts across every group; getGroupCount relies on this to hide all headers.
		for (int i = 0; i < mDataSource.getIdListSize(); i++)
			Count += mDataSource.getIdListItem(i).size();

		return Count;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void displayToast(String Message, View anchor) {
	}

	@Override
	public void startActivityIndicator(String Title) {
	}

	@Override
	public void stopActivityIndicator() {
	}

	/**
	 * Builds a "more" row with a fixed icon and the localized string numbered 319, laid out
	 * horizontally with fixed id 1000 and drawn at 40% opacity.
	 */
	protected View createMoreView() {

		LinearLayout lv = new LinearLayout(mContext);
		lv.setPadding(EPUtility.DP(10), EPUtility.DP(10), EPUtility.DP(10), EPUtility.DP(10));
		lv.setId(1000);
		lv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		DefinesImageView icon = new DefinesImageView();
		icon.SetDimensions(EPUtility.DP(50), EPUtility.DP(50));
		icon.SetImage("images/tab_findprogram_sta_b@2x");
		lv.addView(icon.BuildView(mContext));

		DefinesTextView tv = new DefinesTextView();
		tv.SetBackgroundColor(Color.TRANSPARENT);
		tv.SetTextSize(26);
		tv.SetText(EPLocal.getString(319));

		lv.addView(tv.BuildView(mContext));

		lv.setAlpha(0.4f);

		return lv;
	}
}
