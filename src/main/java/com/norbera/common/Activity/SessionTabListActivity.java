package com.norbera.common.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.Defines.DefinesAgendaTabBar;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.View.AgendaTabBar;

import java.util.List;

/**
 * List of the agenda's sessions, limited by the screen's URN: urn:norbera:all:agenda:id:&lt;id&gt;|...,
 * agenda:filter:&lt;field&gt;=&lt;values&gt;, agenda:schedule, agenda:morning|afternoon|evening,
 * agenda:credit, agenda:day:&lt;date|all&gt;, or a venue, map or location; no URN lists them all.
 * A row of day tabs above the list shows one day at a time.
 */
public class SessionTabListActivity extends EPListActivity implements AgendaTabBar.AgendaTabBarListener
{
    private DefinesAgendaTabBar mTabBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The day tabs go right above the list's frame
        View listFrame = (View) mExpListView.getParent();
        ViewGroup layout = (ViewGroup) listFrame.getParent();
        mTabBar = new DefinesAgendaTabBar(this, getDataSource(), this);
        layout.addView(mTabBar.BuildView(this), layout.indexOfChild(listFrame));
    }

    /** Shows the tapped day's sessions. */
    @Override
    public void onTabClick(int index)
    {
        getDataSource().setCurrentTab(index);
        updateList();
    }

    @Override
    public void updateList(boolean bExpandAll)
    {
        super.updateList(bExpandAll);
        if (mTabBar != null)
        {
            mTabBar.GetTabBar().updateTabs();
        }
    }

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
