/*
 * Shows the favorites list on top of HistoryListActivity, using a FavoriteDataSource instead of a
 * table, with no filters and no action bar. The header's right button becomes an email action.
 * Pressing it builds JSON for all notes, wraps that JSON in a URN and launches it. On a successful
 * launch it adds one to an export counter in the user profile.
 */
package com.norbera.common.Activity;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.norbera.common.App;
import com.norbera.common.DataSources.FavoriteDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.EmailNotes;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

import java.util.List;

public class FavoriteListActivity extends HistoryListActivity
{
	@Override
	protected String getActivityTitle()
	{
		// mTitle may already hold the "title" extra read by NorbeRaActivity.onCreate. Each check
		// fills it only while it is still null or empty, so the first non-empty source wins: the
		// intent extra, then the manifest layout title for "Favorites", then the literal. The
		// result stays in mTitle for later calls.
		if (mTitle == null || mTitle.equals(""))
		{
			mTitle = getIntent().getStringExtra("title");
		}
		if (mTitle == null || mTitle.equals(""))
		{
			mTitle = App.getManifest().getLayoutXml().getLayoutTitle("Favorites");
		}

		if (mTitle == null || mTitle.equals(""))
		{
			mTitle = "Notes and Stars";
		}
		return mTitle;
	}

	@Override
	public boolean isActionBarHidden()
	{
		return true;
	}
	
	/**
	 * No table or table name is given; the rows come from the FavoriteDataSource returned by
	 * getDataSource.
	 */
	@Override
	protected EPTable getTable()
	{
		return null;
	}

	
	@Override
	protected String getTableName()
	{
		return null;
	}
	
	@Override
	protected FavoriteDataSource getDataSource()
	{
		// Built on the first call from mUrn and reused after that; the downcast relies on
		// mDataSource having been assigned here.
		if(mDataSource == null)
		{
			mDataSource = FavoriteDataSource.create(this, mUrn, this);
		}
		return (FavoriteDataSource)mDataSource;
	}


	/**
	 * Both filter lists are null, so this screen offers no menu or primary filters.
	 */
	@Override
	public List<FilterItem> setupMenuFilters()
	{
		return null;
	}

	@Override
	public List<FilterItem> setupPrimaryFilters()
	{
		return null;
	}

	@Override
	protected void updateFilterButton()
	{
		// Without the action bar the filter button is not available, so the drawer is
		// closed before it is locked and an email button is set instead.
		closeFilterDrawer();
		mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
		mTitleButtonHeaderView.SetButtonTxt("email", EPLocal.getString(35),
				DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
	}


	/**
	 * Runs three steps in a chain, and each failure is logged with err[0]. The one-element arrays
	 * act as out-parameters for the JSON, the URN and the error text. Returns true only when the
	 * URN launched, and only then is the export count incremented; onClick ignores the result.
	 */
	boolean EmailNotes()
	{
		boolean retval = false;
		
		EmailNotes email = new EmailNotes();
		String[] json = new String[1];
		String[] err = new String[1];
		if (email.BuildAllJSON(json, err))
		{
			String[] urn = new String[1];
			if (email.BuildURN("favorites", App.data().getDefine("EP_EMAIL_REPORT_TITLE"), json[0], urn, err, false))
			{
				if (NorbeRaLaunchFactory.LaunchURN(this, urn[0]))
				{
					UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "all", "favorites");
					retval = true;
				}	
				else
				{
					// On a launch failure the URN itself is logged, since no error text comes
					// back.
					LogUtil.e("FavoritesListActivity", urn[0]);
				}
				
			}
			else
			{
				LogUtil.e("FavoritesListActivity", "BuildURN failed: " + err[0]);
			}
		}
		else
		{
			LogUtil.e("FavoritesListActivity", "BuildAllJSON failed: " + err[0]);
		}
		
		
		return retval;
	}
	
	@Override
	  public void onClick(View v)
	  {
		// The "email" tag is the one set on the header button in updateFilterButton; any other tag
		// goes to the inherited handler.
		if (v.getTag().equals("email"))
		{
			EmailNotes();
		}
		else
		{
			super.onClick(v);
		}
	}

	private void sendEmail()
	{
		Intent intent = NorbeRaLaunchFactory.CreateIntent(this, "urn:norbera:all:emailnotes::", null);
		startActivityForResult(intent, 0);
	}



}
