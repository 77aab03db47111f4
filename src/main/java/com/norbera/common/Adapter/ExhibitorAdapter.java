/*
 * Renders exhibitor rows for an expandable list backed by an ExhibitorDataSource, on top of
 * EPExpListAdapter. Group headers take their text from the data source's group titles, while a
 * group with no children renders as an empty FrameLayout tagged "hidden". Each child row is built
 * from that row's ExhibitorData plus the user profile's like and note flags. Preview groups get a
 * preview layout with image and locations, and other groups get a text layout. The adapter passes
 * itself to the preview view factory, and DownloadLibraryUpdate, the only handler callback with a
 * body, refreshes the list.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbera.common.App;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.DataSources.ExhibitorDataSource;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.UserProfileHelper;

import java.util.ArrayList;

public class ExhibitorAdapter extends EPExpListAdapter implements
		DownloadLibraryItem.DownloadLibraryHandler {

	public ExhibitorAdapter(Activity act, EPDataSource inDataSource) {
		super(act, inDataSource);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		Context context = parent.getContext();

		View view = null;

		// if there are no children under this group, no group view should be
		// rendered
		if (getChildrenCount(groupPosition) == 0) {
			FrameLayout frame = new FrameLayout(context);

			frame.setTag("hidden");

			view = frame;
		} else {

			// A view tagged "hidden" is the bare placeholder from an empty group and lacks the
			// header layout, so it is replaced with a fresh group view instead of being filled.
			if (convertView == null
					|| (convertView.getTag() != null && convertView.getTag()
							.equals("hidden"))) {
				convertView = NorbeRaViewFactory.CreateGroupView(context);
			}

			String title = ((ExhibitorDataSource) mDataSource)
					.getGroupTitle(groupPosition);

			view = NorbeRaViewFactory.FillGroupView(context, convertView,
					title, "");

			// The banner color is set on every call because recycled header views come back
			// through this path too.
			view.setBackgroundColor(App.data().defines().BANNER_COLOR);
		}

		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ExhibitorData data = (ExhibitorData) mDataSource.getTableDataMainOnly(
				groupPosition, childPosition);

		String tid = data.GetId();

		boolean bPreview = ((ExhibitorDataSource) mDataSource)
				.isPreviewType(groupPosition);

		boolean bLike = UserProfileHelper.itemExists("exhibitors",
				"like", tid);

		boolean bNote = UserProfileHelper.noteExists("exhibitors", tid);

		View view;

		// Locations are loaded from table 0 only for preview rows with a non-empty id; text rows
		// show whatever location the data object already holds, and each call builds a new view
		// without reusing convertView.
		if (bPreview && tid != null && !tid.equals("")) {

			ArrayList<String> locationlist = new ArrayList<String>();

			((ExhibitorTable) mDataSource.getTable(0)).GetLocationsFromId(tid,
					locationlist);

			data.SetLoc(locationlist);

			view = NorbeRaViewFactory.CreateExhibitorPreviewView(mContext,
					this, data.GetImg(), data.GetTitle(), data.GetLoc(), bNote,
					bLike);
		} else {
			view = NorbeRaViewFactory.CreateExhibitorTextView(mContext,
					data.GetTitle(), data.GetLoc(), bNote, bLike);
		}

		return view;
	}

	/**
	 * A finished download for any url refreshes every visible row, so preview images can be
	 * redrawn once available.
	 */
	@Override
	public void DownloadLibraryUpdate(String url) {
		notifyDataSetChanged();
	}

	@Override
	public void DownloadLibraryUpdatePercent(String url, int percent) {

	}

	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean bRemoveFile) {

	}

	@Override
	public void DownloadLibraryAuthenticationError(String url) {

	}

	@Override
	public void DownloadLibraryPermissionError(String url) {

	}

	@Override
	public void DownloadLibraryFileNotFoundError(String url) {

	}

}
