/*
 * Shows credit records in the shared list screen, with the filter drawer closed and locked. The
 * action bar is used as a login prompt: it is hidden once the user is logged in, and tapping it
 * opens the login web page otherwise. The title is resolved once and cached in mTitle.
 */
package com.norbera.common.Activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.norbera.common.Adapter.CreditAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.CreditDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.List;

public class CreditListActivity extends EPListActivity {
	
	private static final String TAG= "CreditListActivity";

	/**
	 * The title comes first from the intent's "title" extra. If that is missing or empty, it comes
	 * from the caption override, which defaults to "Credits". Because the result is cached in
	 * mTitle, later calls skip both lookups.
	 */
	protected String getActivityTitle() {
        if (mTitle == null || mTitle.equals("")) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTitle = extras.getString("title");
            }

            if (mTitle == null || mTitle.equals("")) {
            	mTitle = EPUtility.CaptionOverride("EP_CREDIT_TRACKING_CAPTION", "Credits");
            }
        }

        return mTitle;
	}
	
	protected EPTable getTable() {
		return getDataSource().getTable(0);
	}
	
	protected String getTableName() {
		return getDataSource().getTableName(0);
	}
	
	protected synchronized CreditAdapter getExpListAdapter() {
		if (mExpListAdapter == null) {
			mExpListAdapter = new CreditAdapter(this, getDataSource());
		}
		
		return (CreditAdapter)mExpListAdapter;
	}

	/**
	 * The lazy creation is synchronized. The cast is valid because this is the only place that
	 * assigns a CreditDataSource.
	 */
	protected synchronized CreditDataSource getDataSource() {
		if(mDataSource == null) {
			mDataSource = CreditDataSource.create(this, mUrn, this);
		}
		return (CreditDataSource)mDataSource;
	}
	
    public List<FilterItem> setupMenuFilters() {
    	return null;
    }
    
    /**
     * These filter lists are null because the drawer is locked closed and never shown.
     */
    public List<FilterItem> setupPrimaryFilters() {
    	return null;
    }
    
    public List<FilterItem> setupMyFilters() {
    	return null;
    }
	
	/**
	 * True only when an action bar exists and the user is logged in.
	 */
	public boolean isActionBarHidden() {

		return mActionBar != null &&
			   App.data().getUserProfile().IsLoggedIn();
	}

	public int getActionBarHeight() {
		return 50;
	}

	@Override
	public String getActionBarIcon() {
		return "button_login_xml";
	}

	@Override
	public String getActionBarTitleText() {
		return "";
	}

	@Override
	public String getActionBarText() {
		return "";
	}
	
	@Override
	public String getActionBarCenterText() {
		return EPLocal.getString(136);
	}		

	/**
	 * A tap from a user who is already logged in does nothing.
	 */
	@Override
	public void onActionBarClick() {
		// Go to login page
		UserProfile up = App.data().getUserProfile();
		if(!up.IsLoggedIn()) {
			NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                            "error_logintoaccess");
		}
	}

	/**
	 * Locking the drawer closed also stops the user from swiping it open.
	 */
	@Override
	protected void updateFilterButton() {
		closeFilterDrawer();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * The data source is paused before the superclass so it stops while the activity is still
	 * fully in place.
	 */
	@Override
	protected void onPause() {
		getDataSource().onPause();
		super.onPause();
	}
}
