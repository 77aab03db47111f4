package com.norbera.common.Activity;

import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;

import java.util.List;

/**
 * List of the agenda's sessions, limited by the screen's URN: urn:norbera:all:agenda:id:&lt;id&gt;|...,
 * agenda:filter:&lt;field&gt;=&lt;values&gt;, agenda:schedule, agenda:morning|afternoon|evening,
 * agenda:credit, agenda:day:&lt;date|all&gt;, or a venue, map or location; no URN lists them all.
 */
public class SessionTabListActivity extends EPListActivity
{
    @Override
    protected String getActivityTitle()
    {
        if (mTitle == null || mTitle.equals(""))
        {
            mTitle = App.getManifest().getLayoutXml().getLayoutTitle("Agenda");
        }
        if (mTitle.equals(""))
        {
            mTitle = EPLocal.getString(91);
        }
        return mTitle;
    }

    @Override
    protected String getTableName()
    {
        return "agenda";
    }

    @Override
    protected synchronized SessionTabDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            mDataSource = SessionTabDataSource.create(this, mUrn, this);
        }
        return (SessionTabDataSource) mDataSource;
    }

    /** The user's starred, noted and scheduled sessions. */
    @Override
    public List<FilterItem> setupMyFilters()
    {
        List<FilterItem> myFilters = super.setupMyFilters();
        myFilters.add(new FilterItem("schedule", EPLocal.getString(98), R.drawable.menu_schedule_sel, FilterItem.Type.PRIMARY));
        return myFilters;
    }

    /** Says why the list is empty when the URN gives a reason (e.g. an empty schedule). */
    @Override
    public void onDataEmpty()
    {
        String msg = getDataSource().GetOnEmptyMsg();
        if (msg != null && msg.length() > 0)
        {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
