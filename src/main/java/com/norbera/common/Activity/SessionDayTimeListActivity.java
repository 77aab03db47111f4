/*
 * Lists sessions for one day, optionally narrowed to a start–stop time window and a set of
 * categories. These values come from the "day", "categoryList", "tsi" and "tei" extras and are
 * read before super.onCreate, so they are already set during it. The search bar is hidden, and the
 * prefilter bar shows the selection as text.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.DataSources.SessionDayTimeDataSource;
import com.norbera.common.Utils.EPUtility;

public class SessionDayTimeListActivity extends SessionTabListActivity
{
	private String[] mCategoryList;
	private String   mDay = "";
	private String   mStart = "";
	private String   mStop = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {
	    	mDay = extras.getString("day");
	        mCategoryList = extras.getStringArray("categoryList");
	    	mStart = extras.getString("tsi");
	    	mStop = extras.getString("tei");
	    }

		super.onCreate(savedInstanceState);
	}

	@Override
	protected SessionDayTimeDataSource getDataSource()
	{
		if (mDataSource == null)
		{
			// Created once; later changes to the day, window or categories do not reach an
			// existing data source.
			mDataSource = SessionDayTimeDataSource.create(this, mUrn, this, mDay, mCategoryList, mStart, mStop);
		}

		return((SessionDayTimeDataSource) mDataSource);
	}
	
    @Override
	protected void setSearchBar()
	{
		mSearchBar.hide();
	}

    @Override
    public boolean isPrefilterBarHidden()
    {
    	return(false);
    }
    
    @Override
    public String getPrefilterBarText()
    {
    	// Appends the time range only when the window differs from the full day, 00:00:00 to
    	// 23:59:59. For example, 09:00:00–12:00:00 with categories [Keynote, Lab] gives "<date> |
    	// <start>-<stop> | Keynote, Lab". A null first category suppresses the category part.
    	String ret = EPUtility.ConvertDateToDayOfWeekPlusShortDate(mDay);
    	if (mStart.equals("00:00:00") == false || mStop.equals("23:59:59") == false)
    	{
    		ret += " | ";
    		ret += EPUtility.GetLocalizedTime2(mStart);
    		ret += "-";
    		ret += EPUtility.GetLocalizedTime2(mStop);
    	}
    	if (mCategoryList != null && mCategoryList.length > 0 && mCategoryList[0] != null)
    	{
    		ret += " | ";
    		for (int idx=0; idx<mCategoryList.length; idx++)
    		{
    			if (idx > 0)
    				ret += ", ";
    			ret += mCategoryList[idx];
    		}
    	}
    	return(ret);
    }
}
