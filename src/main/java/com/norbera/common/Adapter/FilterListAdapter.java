/*
 * Drives a filter drawer as an expandable list over an EPFilterDataSource: each group is a divider
 * that expands itself, and each child is a filter row. Rows are styled from their FilterItem:
 * track items show a colored swatch, others an optional icon, and META items show a match count
 * and a gray background when active. A META count of -1 means not yet computed. It is computed
 * during rendering by installing an override selector set on table 0, counting matching ids, then
 * restoring the prior override state, and the result is cached in the item. Child clicks go to the
 * data source's onFilterClick.
 */
package com.norbera.common.Adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.LocFilterItem;
import com.norbera.common.DataSources.TimeFilterItem;
import com.norbera.common.DataSources.TrackFilterItem;
import com.norbera.common.R;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class FilterListAdapter extends BaseExpandableListAdapter implements
		android.widget.ExpandableListView.OnChildClickListener {

	private EPFilterDataSource mDataSource;

	public FilterListAdapter(EPFilterDataSource inDataSource) {
		mDataSource = inDataSource;
	}

	@Override
	public int getGroupCount() {
		int testCount = mDataSource.getNumFilterGroups();
		return testCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int testCount = mDataSource.getNumFilterItems(groupPosition);
		return testCount;
	}

	/**
	 * Reports the adapter as non-empty regardless of how many groups exist.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getGroup(int groupPosition) {

		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	/**
	 * Each render expands its own group so filter rows always show, and the divider is inflated
	 * fresh without reusing convertView.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		((ExpandableListView) parent).expandGroup(groupPosition);
		convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_divider, parent, false);

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		FilterItem filterItem = mDataSource.getFilterItem(groupPosition,
				childPosition);

		// A recycled view is reused only if it carries the SECONDARY tag set right after
		// inflation; anything else is inflated again.
		if (convertView == null || convertView.getTag() == null
				|| !convertView.getTag().equals(FilterItem.Type.SECONDARY)) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.drawer_filter_item, parent, false);
			convertView.setTag(FilterItem.Type.SECONDARY);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView count = (TextView) convertView.findViewById(R.id.count);
		ImageView carrot = (ImageView) convertView.findViewById(R.id.carrot);
		View track = convertView.findViewById(R.id.track);

		// Base text colors; META rows may recolor these once their count is known.
		if (!filterItem.bEnabled) {
			title.setTextColor(Color.GRAY);
			count.setTextColor(Color.GRAY);
		} else {
			title.setTextColor(Color.BLACK);
			count.setTextColor(Color.BLACK);
		}

		// Track items replace the icon with the track view, whose background must be a
		// GradientDrawable for the cast and recolor to work.
		if (filterItem instanceof TrackFilterItem) {
			icon.setVisibility(View.GONE);
			track.setVisibility(View.VISIBLE);

			GradientDrawable background = (GradientDrawable) track
					.getBackground();
			int color = ((TrackFilterItem) filterItem).mColor;
			background.setColor(color);
		} else {
			track.setVisibility(View.GONE);
			if (filterItem.mDrawable > 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(filterItem.mDrawable);

			} else {

				// Without a drawable the icon is hidden, except for venue map
				// items
				boolean bFlag = true;
				// A venue-map LocFilterItem keeps its icon visible even without a drawable; every
				// other item hides it.
				if (filterItem instanceof LocFilterItem) {
					if (((LocFilterItem) filterItem).mLocType == LocFilterItem.LocMapType.mt_venue_map)
						bFlag = false;
				}
				if (bFlag)
					icon.setVisibility(View.GONE);
			}
		}

		title.setText(filterItem.mTitle);

		// Disabled items are tinted gray, active ones show the image's own colors, and inactive
		// ones are tinted black.
		if (!filterItem.bEnabled)
			icon.setColorFilter(Color.GRAY);
		else if (filterItem.mActive)
			icon.clearColorFilter();
		else
			icon.setColorFilter(Color.BLACK);

		if (filterItem.mType == FilterItem.Type.META) {

			if (filterItem.mActive) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			carrot.setVisibility(View.GONE);
			count.setVisibility(View.VISIBLE);

			// The count is computed only while mCount is -1; storing the result in the item makes
			// later renders skip this costly block.
			if (filterItem.mCount == -1) {
				// meta_field is the id of the secondary filter currently selected, and field_value
				// is this row's id; together they name the selector this row counts.
				String meta_field = ((FilterItem) mDataSource
						.getSelectedSecondaryFilter()).mId;
				String field_value = filterItem.mId;
				ArrayList<String> fieldList = mDataSource
						.getTableCountFieldList();
				boolean bRemoveDate = false;
				boolean bRemoveLocation = false;
				// For the "day" filter with item "mae", counting switches to field "start" with
				// the item's mTimeValue, and "date" is dropped from the count field list.
				if (meta_field.equals("day") && field_value.equals("mae")) {
					meta_field = "start";
					field_value = ((TimeFilterItem) filterItem).mTimeValue;
					fieldList.remove("date");
					bRemoveDate = true;
				} else if (meta_field.equals("day")) {
					// Other day items count against "date" using the item id as value.
					meta_field = "date";
					bRemoveDate = true;
				} else if (meta_field.equals("loc")) {
					bRemoveLocation = true;
					boolean isVenue = ((LocFilterItem) filterItem).mLocType == LocFilterItem.LocMapType.mt_venue ? true
							: false;
					if (isVenue) {
						field_value = ((LocFilterItem) filterItem).mFieldValue;
					} else {
						field_value = ((LocFilterItem) filterItem).mFieldValue;
						if (((LocFilterItem) filterItem).mLocType == LocFilterItem.LocMapType.mt_venue_map) {

							icon.setVisibility(View.VISIBLE);
							icon.setImageResource(0);
						}
					}
				}

				// Save off the override
				boolean bOverrideSelectorSet = mDataSource.getTable(0)
						.isOverrideSelectorSetSet();
				// Whether an override was already set is remembered, along with a copy of the
				// current selector set that is reinstalled as the override afterwards in that
				// case.
				SelectorSet OriginalSelectorSet = mDataSource.getTable(0)
						.getCurrentSelectorSet().Copy();

				// Set the override
				SelectorSet CurrentSelectorSet = mDataSource.getTable(0)
						.getCurrentSelectorSet().Copy();
				// Wrapped in a one-element array because SetOverrideSelectorSet takes an array.
				SelectorSet[] SelectorSetCount = { CurrentSelectorSet };

				// The row's own field is removed so the count is not narrowed by the current
				// selection in the same group; date-like groups drop all four date fields, and
				// location groups drop "loc".
				SelectorSetCount[0].Remove(meta_field);
				if (bRemoveDate) {
					SelectorSetCount[0].Remove("date");
					SelectorSetCount[0].Remove("start");
					SelectorSetCount[0].Remove("mae");
					SelectorSetCount[0].Remove("day");
				}
				if (bRemoveLocation)
					SelectorSetCount[0].Remove("loc");

				// Agenda counts get a "parent" selector with an empty value when none is present.
				if (mDataSource.getTableName(0).equals("agenda")) { // Add parent=, if needed
					boolean bFound = false;
					for (int i = 0; i < SelectorSetCount[0].Num(); i++)
						if (SelectorSetCount[0].GetField(i).equals(
								"parent"))
							bFound = true;
					if (!bFound)
						SelectorSetCount[0].Add("parent", "");
				}

				// Add all fields of SelectorSetCount that are not yet in
				// fieldList
				for (int i = 0; i < SelectorSetCount[0].Num(); i++) {
					if (!fieldList.contains(SelectorSetCount[0].GetField(i)))
						fieldList.add(SelectorSetCount[0].GetField(i));
				}

				// fieldList now holds every selector field, and the edited override must be
				// installed before GetNumItemIdsFromSelector so the count applies it.
				mDataSource.getTable(0).SetOverrideSelectorSet(
						SelectorSetCount);
				filterItem.mCount = mDataSource
						.getTable(0)
						.GetNumItemIdsFromSelector(meta_field, field_value,
								fieldList);

				// Clear the override
				if (bOverrideSelectorSet) {
					// Reinstalls the saved selector set when an override existed before; otherwise
					// the temporary override is cleared so table 0 returns to its prior state.
					SelectorSetCount[0] = OriginalSelectorSet;
					mDataSource.getTable(0).SetOverrideSelectorSet(
							SelectorSetCount);
				} else
					mDataSource.getTable(0).clearOverrideSelectorSet();
			}

			// A zero count grays the row like a disabled item.
			if ((filterItem.mCount == 0) || !filterItem.bEnabled) {
				title.setTextColor(Color.GRAY);
				count.setTextColor(Color.GRAY);
			} else {
				title.setTextColor(Color.BLACK);
				count.setTextColor(Color.BLACK);
			}

			count.setText("" + filterItem.mCount);
		} else {
			// Only SECONDARY rows show the carrot; non-META rows never show a count.
			if (filterItem.mType == FilterItem.Type.SECONDARY)
				carrot.setVisibility(View.VISIBLE);
			else
				carrot.setVisibility(View.GONE);

			convertView.setBackgroundColor(Color.TRANSPARENT);
			count.setVisibility(View.GONE);
		}

		// if this is the Agenda screen and has selector:now / future
		// and agenda does NOT have days within this range, we gray out

		if (filterItem.mId == "now") {
			// The "now" item is grayed when today's date in conference time is not one of the
			// agenda's days; table 0 must be an AgendaTable here.
			String date = EPTime.GetDateTime(EPTime.LOC_CONF,
					EPTime.FORMAT_YYYY_MM_DD);
			ArrayList<String> days = ((AgendaTable) mDataSource.getTable(0))
					.GetDays();

			if (!days.contains(date))
				title.setTextColor(Color.GRAY);
		} else if (filterItem.mId == "future") {
			String date = EPTime.GetDateTime(EPTime.LOC_CONF,
					EPTime.FORMAT_YYYY_MM_DD);

			ArrayList<String> days = ((AgendaTable) mDataSource.getTable(0))
					.GetDays();
			// The last entry of GetDays is taken as the final agenda day, so an empty day list
			// makes get(-1) throw; a today later than that day grays the "future" item.
			String lastDay = days.get(days.size() - 1);

			// if today's date > last day in agenda, then we are past those days
			// and gray it out
			if (EPUtility.CompareDate2(date, lastDay) > 0)
				title.setTextColor(Color.GRAY);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Returning true marks the click as handled.
		mDataSource.onFilterClick(groupPosition, childPosition);
		return true;
	}

}
