package com.norbera.common.Activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.Adapter.ExhibitorAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.AttendeeDataSource;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.ExhibitorDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.MediaDataSource;
import com.norbera.common.DataSources.SpeakerDataSource;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesPrefilterBarView;
import com.norbera.common.Defines.DefinesSearchBarView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List of a table's items (speakers, members, exhibitors, media) in the filter drawer shell:
 * header with the filter button, a bar of the active filters (tap clears them), the list's
 * prefilter bar, a search bar, and the expandable list. The table is the "table" extra or the
 * activity of the URN (e.g. urn:norbera:all:exhibitors:filter:...). Subclasses list other data by
 * overriding getDataSource, getExpListAdapter, getTableName and getActivityTitle.
 */
public class EPListActivity extends EPFilterDrawerActivity
        implements DefinesActionBarView.DefinesActionBarViewHandler,
                   DefinesSearchBarView.DefinesSearchBarViewHandler,
                   DefinesPrefilterBarView.DefinesPrefilterBarViewHandler
{
    private static final String TAG = "EPListActivity";
    private static final String FILTER_TAG = "results:filter";

    protected EPFilterDataSource mDataSource = null;
    protected EPExpListAdapter mExpListAdapter = null;
    protected ExpandableListView mExpListView = null;
    protected DefinesTitleButtonHeaderView mTitleButtonHeaderView = null;
    protected DefinesActionBarView mActionBar = null;
    protected DefinesSearchBarView mSearchBar = null;

    private String mTable = null;
    private View mPrefilterBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mTitleButtonHeaderView.SetTitle(getActivityTitle());
        // before BuildView: the header builds only the buttons set by then
        updateFilterButton();
        layout.addView(mTitleButtonHeaderView.BuildView(this));

        // Shown or hidden by isActionBarHidden each time the list updates
        mActionBar = new DefinesActionBarView(this);
        layout.addView(mActionBar.BuildView(this));

        mPrefilterBar = new DefinesPrefilterBarView(this).BuildView(this);
        layout.addView(mPrefilterBar);

        mSearchBar = new DefinesSearchBarView(this, showFullSearch());
        layout.addView(mSearchBar.BuildView(this));
        setSearchBar();
        if (focusOnSearch())
        {
            mSearchBar.SetFocus(true);
        }

        FrameLayout listFrame = new FrameLayout(this);
        mExpListView = new ExpandableListView(this);
        mExpListView.setGroupIndicator(null);
        EPExpListAdapter adapter = getExpListAdapter();
        mExpListView.setAdapter(adapter);
        mExpListView.setOnChildClickListener(adapter);
        mExpListView.setOnItemLongClickListener(adapter);
        listFrame.addView(mExpListView);
        View emptyView = getEmptyView();
        if (emptyView != null)
        {
            listFrame.addView(emptyView);
            mExpListView.setEmptyView(emptyView);
        }
        View additionalViews = getAdditionalViews();
        if (additionalViews != null)
        {
            listFrame.addView(additionalViews);
        }
        layout.addView(listFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        ((ViewGroup) findViewById(R.id.content)).addView(layout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (buildIdListOnResume())
        {
            getDataSource().onResume();
        }
        updateList();
    }

    //---------------------------------------------------------------------------------------------
    // What is listed
    //---------------------------------------------------------------------------------------------

    /**
     * @return the "title" extra, else the event's title of the table's screen
     */
    protected String getActivityTitle()
    {
        if (mTitle == null || mTitle.equals(""))
        {
            String table = getTableName();
            String name = table.equals("speakers") ? "Speakers" : table.equals("members") ? "Members"
                    : table.equals("exhibitors") ? "Expo" : "Media";
            mTitle = App.data().defines().getActivityTitle(name);
        }
        return mTitle;
    }

    protected EPTable getTable()
    {
        return getDataSource().getTable(0);
    }

    /**
     * @return the "table" extra, else the URN's activity
     */
    protected String getTableName()
    {
        if (mTable == null)
        {
            mTable = getIntent().getStringExtra("table");
            if (mTable == null)
            {
                String[] activity = new String[1];
                EPUtility.ParseURNForTypeAndActivity(mUrn, activity, new String[1], new ArrayList<String>());
                mTable = activity[0].equals("old_exhibitors") ? "exhibitors" : activity[0];
            }
        }
        return mTable;
    }

    @Override
    protected synchronized EPFilterDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            String table = getTableName();
            if (table.equals("speakers"))
            {
                // SpeakerDataSource has no create(); its protected constructor is reached through
                // an anonymous subclass, then initialised as the create() methods do
                SpeakerDataSource speakers = new SpeakerDataSource(this, mUrn, this) {};
                speakers.init();
                mDataSource = speakers;
            }
            else if (table.equals("members"))
            {
                mDataSource = AttendeeDataSource.create(this, mUrn, this);
            }
            else if (table.equals("exhibitors"))
            {
                mDataSource = ExhibitorDataSource.create(this, mUrn, this);
            }
            else
            {
                mDataSource = MediaDataSource.create(this, mUrn, this);
            }
        }
        return mDataSource;
    }

    protected synchronized EPExpListAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            if (getDataSource() instanceof ExhibitorDataSource)
            {
                mExpListAdapter = new ExhibitorAdapter(this, getDataSource());
            }
            else
            {
                mExpListAdapter = new EPExpListAdapter(this, getDataSource());
            }
        }
        return mExpListAdapter;
    }

    //---------------------------------------------------------------------------------------------
    // Hooks
    //---------------------------------------------------------------------------------------------

    /** True when the list is built again each time the screen comes back. */
    protected boolean buildIdListOnResume()
    {
        return true;
    }

    /** True when the search bar takes the keyboard focus at start. */
    protected boolean focusOnSearch()
    {
        return false;
    }

    /** True when the search bar searches this list; false when it opens the search screen. */
    protected boolean showFullSearch()
    {
        return false;
    }

    /** Shown instead of the list when it is empty; null for none. */
    protected View getEmptyView()
    {
        return null;
    }

    /** Shown over the list (e.g. an activity indicator); null for none. */
    protected View getAdditionalViews()
    {
        return null;
    }

    /** Sets up the search bar once it is built. */
    protected void setSearchBar()
    {
        mSearchBar.SetHint(EPLocal.getString(102));
    }

    /**
     * The header's filter button: it shows whether filters are active; the drawer is locked when
     * the list has no filters.
     */
    protected void updateFilterButton()
    {
        if (getDataSource().getNumFilterGroups() == 0)
        {
            closeFilterDrawer();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        String img = getDataSource().filtersActive() ? "menuab_filter_xml" : "menuab_filter_inv_xml";
        mTitleButtonHeaderView.SetButtonImg(FILTER_TAG, img, DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
    }

    /** Expands every group. */
    protected void expandAll()
    {
        for (int idx = 0; idx < getExpListAdapter().getGroupCount(); idx++)
        {
            mExpListView.expandGroup(idx);
        }
    }

    public void updateList()
    {
        updateList(true);
    }

    /**
     * Shows the data source's current rows, filters and prefilter.
     */
    public void updateList(boolean bExpandAll)
    {
        updateFilterButton();
        if (mActionBar != null)
        {
            mActionBar.UpdateActionBar();
        }
        mPrefilterBar.setVisibility(isPrefilterBarHidden() ? View.GONE : View.VISIBLE);
        getExpListAdapter().notifyDataSetChanged();
        if (bExpandAll)
        {
            expandAll();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.filter_clear)
        {
            getDataSource().onFilterClearClick();
        }
        else if (v.getId() == R.id.filter_back)
        {
            getDataSource().onFilterBackClick();
        }
        else if (v.getId() == R.id.filter_done)
        {
            getDataSource().onFilterDoneClick();
        }
        else if (FILTER_TAG.equals(v.getTag()))
        {
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
        else
        {
            super.onClick(v);
        }
    }

    //---------------------------------------------------------------------------------------------
    // EPFilterDataSourceInterface
    //---------------------------------------------------------------------------------------------

    public List<FilterItem> setupMenuFilters()
    {
        return null;
    }

    public List<FilterItem> setupPrimaryFilters()
    {
        return null;
    }

    /** The user's starred and noted items. */
    public List<FilterItem> setupMyFilters()
    {
        ArrayList<FilterItem> myFilters = new ArrayList<FilterItem>();
        myFilters.add(new FilterItem("like", EPLocal.getString(310), R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        myFilters.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
        return myFilters;
    }

    public void onFilterMenuClick(String filterId)
    {
        closeFilterDrawer();
    }

    public void onDataUpdate()
    {
        // the drawer shows the filters' new states (or the chosen group's items)
        mFilterListAdapter.notifyDataSetChanged();
        updateList();
    }

    public void onDataEmpty()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Action bar: the active filters; a tap clears them
    //---------------------------------------------------------------------------------------------

    public boolean isActionBarHidden()
    {
        return !getDataSource().filtersActive();
    }

    public int getActionBarHeight()
    {
        return 40;
    }

    public String getActionBarTitleText()
    {
        return EPLocal.getString(540) + ": ";
    }

    public String getActionBarText()
    {
        return getDataSource().getCurrentFilterString();
    }

    public String getActionBarCenterText()
    {
        return "";
    }

    public String getActionBarIcon()
    {
        return "delete_x_b_xml";
    }

    public void onActionBarClick()
    {
        getDataSource().clearAllFilters();
        updateList();
    }

    //---------------------------------------------------------------------------------------------
    // Search bar
    //---------------------------------------------------------------------------------------------

    /** The bar opens the search screen. */
    public void onSearchBarSelect(String term)
    {
        NorbeRaLaunchFactory.launchSearchActivity(this, term, null);
    }

    /** "ok" searches this list for the term, "cancel" shows it whole again. */
    public int onSearchBarButtonClick(String button, String term)
    {
        boolean bSearch = button.equals("ok") && term.length() > 0;
        getDataSource().setSearching(bSearch, bSearch ? term : "");
        getDataSource().buildIdList(bSearch ? term : "");
        updateList();
        return 0;
    }

    /**
     * While a full search's term is typed: up to five words of the event's index (of this list's
     * table, or of all) that complete its last word, shown under the field.
     */
    public int onSearchBarButtonKeyInput(String term)
    {
        ArrayList<String> words = new ArrayList<String>();
        if (showFullSearch() && term.trim().length() > 0 && !term.endsWith(" "))
        {
            ArrayList<String> keywords = new ArrayList<String>(Arrays.asList(term.trim().toLowerCase().split("\\s+")));
            DataIndexTable dataIndex = (DataIndexTable) App.data().getTable("dataindex");
            dataIndex.AutoComplete(getTableName(), keywords.get(keywords.size() - 1), keywords, null, words,
                    new String[1]);
        }
        mSearchBar.SetSuggestions(words);
        return words.size();
    }

    //---------------------------------------------------------------------------------------------
    // Prefilter bar: what the URN restricts the list to
    //---------------------------------------------------------------------------------------------

    public boolean isPrefilterBarHidden()
    {
        return getDataSource().preFiltersHidden();
    }

    public String getPrefilterBarText()
    {
        return getDataSource().getPreFilterString();
    }

    public String getPrefilterBarColor()
    {
        return getDataSource().getPreFilterColor();
    }
}
