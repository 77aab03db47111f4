/*
 * Base for screens with a right-edge filter drawer that lists a subclass's filter data source in
 * an always-expanded list. onCreate inflates the drawer layout, wires the Done, Back and Clear
 * labels to this activity's click handler, and hooks the adapter in as the child-click listener.
 * While the drawer is open the keyboard is hidden and focus is blocked for the layout's
 * descendants. Closing the drawer clears the selected secondary filter, reattaches the adapter and
 * restores focus. Back closes an open drawer before any other back handling happens.
 */
package com.norbera.common.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Adapter.FilterListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;

public abstract class EPFilterDrawerActivity extends NorbeRaActivity
												implements EPFilterDataSource.EPFilterDataSourceInterface,
																	  DrawerListener,
																	  OnClickListener {
	protected FilterListAdapter mFilterListAdapter;
	protected ExpandableListView mDrawerListView;
	protected DrawerLayout mDrawerLayout;
	protected TextView mDoneTv;
	protected TextView mBackTv;
	protected TextView mFilterTitleTv;
		
	/**
	 * Called from onCreate, so subclasses must be able to return a data source before their own
	 * onCreate body continues.
	 */
	protected abstract EPFilterDataSource getDataSource();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter_drawer);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// This focus mode is the normal state. onDrawerOpened blocks focus and onDrawerClosed
		// restores this value.
		mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mDrawerLayout.addDrawerListener(this);

		mFilterTitleTv = (TextView) mDrawerLayout.findViewById(R.id.filter_title);

		mDoneTv = (TextView) mDrawerLayout.findViewById(R.id.filter_done);
		mDoneTv.setText(EPLocal.getString(26));
		mDoneTv.setTextColor(App.data().defines().BANNER_COLOR);
		mDoneTv.setOnClickListener(this);

		mBackTv = (TextView) mDrawerLayout.findViewById(R.id.filter_back);
		// Back and Done show the same text. showFilterBack and showFilterDone decide which one is
		// visible.
		mBackTv.setText(EPLocal.getString(26));
		mBackTv.setOnClickListener(this);
		mBackTv.setTextColor(App.data().defines().BANNER_COLOR);

		TextView clearTv = (TextView) mDrawerLayout.findViewById(R.id.filter_clear);
		clearTv.setOnClickListener(this);
		clearTv.setTextColor(App.data().defines().BANNER_COLOR);

		// Create our expandable list view
		mDrawerListView = (ExpandableListView) findViewById(R.id.drawer_list_view);
		mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView p, View v, int i, long id) {
				// Returning true consumes the group click, so groups never collapse.
				return true; //Always expanded
			}
		});


		mDrawerListView.setDivider(null);

		mFilterListAdapter = new FilterListAdapter(getDataSource());
		mDrawerListView.setAdapter(mFilterListAdapter);
		// The adapter handles child clicks as well as supplying the rows.
		mDrawerListView.setOnChildClickListener(mFilterListAdapter);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// The keyboard is hidden so it does not cover the drawer or keep input focus behind it.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

		// Block focus on the layout's descendants while the drawer is open
		mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		// Clearing the secondary filter and setting the adapter again returns the list to its
		// top-level filters the next time the drawer opens.
		getDataSource().setSelectedSecondaryFilter(null);
		mDrawerListView.setAdapter(mFilterListAdapter);
		mFilterListAdapter.notifyDataSetChanged();

		mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

	public void closeFilterDrawer() {
		mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}

	public void showFilterBack() {
		mDoneTv.setVisibility(View.GONE);
		mBackTv.setVisibility(View.VISIBLE);
	}

	public void showFilterDone() {
		mDoneTv.setVisibility(View.VISIBLE);
		mBackTv.setVisibility(View.GONE);
	}
	
	/**
	 * An open right drawer takes the back press, so the activity is not left while it is showing.
	 */
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		super.onClick(v);
	}
}
