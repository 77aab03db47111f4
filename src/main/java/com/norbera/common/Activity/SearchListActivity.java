/*
 * Runs searches and shows the results in an expandable list. The activity passes itself to
 * SearchDataSource and SearchAdapter as the callback that shows and hides the progress indicator
 * and refreshes the list. A starting term comes from the "search" intent extra. After that, the
 * search bar's ok and cancel buttons set the term and either run the search or reset it. Which
 * sections are expanded is recorded per section in onPause and reapplied by expandAll, but only
 * while the number of sections is unchanged.
 */
package com.norbera.common.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.norbera.common.Adapter.SearchAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SearchDataSource;
import com.norbera.common.Defines.DefinesActivityIndicatorView;
import com.norbera.common.R;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.List;

public class SearchListActivity extends EPListActivity implements SearchAdapter.SearchInterface
{
	/**
	 * Keeps the empty default when the intent has no extras; an extras bundle without a "search"
	 * key sets it to null instead.
	 */
	private String            mInitWithSearch = "";
	/**
	 * One entry per section, in section order: 1 means expanded, 0 means collapsed.
	 * SaveExpandState writes it and expandAll reads it; while it is empty, expandAll simply
	 * expands every group.
	 */
	private ArrayList<Integer> expandState = new ArrayList<Integer>(); 

	// Activity indicator
	private DefinesActivityIndicatorView mActivityIndicatorView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The data source is created here on first use, through getDataSource, and receives the
		// term before any search runs.
		Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    	mInitWithSearch = extras.getString("search");
	    
        // Set the initial search term
        getDataSource().setInitialSearch(mInitWithSearch);
	}	
	
    /**
     * Running data-source tasks are stopped before the expansion snapshot is taken.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Shutdown any running tasks
    	getDataSource().onPause();
    	
    	// Save the expanded state
    	SaveExpandState();
    }
    
	/**
	 * Replaces the snapshot with the current state of each section. For example, three sections
	 * with only the first and last open give [1, 0, 1]. If the list view does not exist yet, the
	 * previous snapshot is kept.
	 */
	public void SaveExpandState()
	{
		if (mExpListView != null)
		{
			this.expandState.clear();
			int numGroups = ((SearchDataSource)mDataSource).GetNumSections();
			for (int idx=0; idx<numGroups; idx++)
				this.expandState.add(mExpListView.isGroupExpanded(idx) ? 1 : 0);	
		}
	}
	
	/**
	 * Overrides {@link EPListActivity#buildIdListOnResume()}.
	 * 
	 * Always returns {@code false} so the id list is not rebuilt on resume.
	 * 
	 * @return {@code false}
	 */
	@Override
	protected boolean buildIdListOnResume()
	{
		return(false);
	}
	
	@Override
	protected boolean focusOnSearch()
	{
		return true;
	}

	@Override
	protected String getActivityTitle()
	{
		// Tries each source in turn until one gives a non-empty title: the cached mTitle, the
		// "title" extra, the layout title for mUrn, then a localized string. The result is cached
		// in mTitle.
		if (mTitle == null || mTitle.equals(""))
			mTitle = this.getIntent().getExtras().getString("title");
	
		// If title is still empty, use the layout title
		if (mTitle == null || mTitle.equals(""))
	    	mTitle = App.getManifest().getLayoutXml().getLayoutTitle(mUrn);

	    // Last ditch effort
		if (mTitle == null || mTitle.equals(""))
			mTitle = EPLocal.getString(102);
	
		return mTitle;
	}
	
	@Override
	protected EPTable getTable()
	{
		// getTableName here always returns an empty string, so this yields null unless a subclass
		// returns a real name.
		return (!getTableName().equals("")) ? EPTableFactory.getTable(getTableName()) : null;
	}
	
	@Override
	protected String getTableName()
	{
		return "";
	}

	@Override
	protected SearchAdapter getExpListAdapter()
	{
		// Built once, using the lazily created data source and this activity as its
		// SearchInterface.
		if (mExpListAdapter == null)
			mExpListAdapter = new SearchAdapter(this, getDataSource(), this);
			
		return((SearchAdapter) mExpListAdapter);
	}
	
	@Override
	protected SearchDataSource getDataSource()
	{
		// Created once on first call, using whatever mUrn holds at that moment. Every later call
		// returns the same instance.
		if (mDataSource == null)
			mDataSource = SearchDataSource.create(this, mUrn, this, this);
		return((SearchDataSource)mDataSource) ;
	}
	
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
	public List<FilterItem> setupMyFilters()
	{
		// Offers two primary filters, "like" and "note", each with its own icon. The menu and
		// primary filter setups both return null.
		ArrayList<FilterItem> myFilters = new ArrayList<FilterItem>();
		
		myFilters.add(new FilterItem("like", EPLocal.getString(310), R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
		myFilters.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
		
		return myFilters;
	}
	
	@Override
	protected boolean blockManifestUpdatePrompt()
	{
		return(true);
	}

	@Override
	protected boolean showFullSearch()
	{
		return(true);
	}
	
	/**
	 * Builds a new WebView on each call. It holds static HTML describing multiple-term,
	 * quoted-phrase and minus-exclusion search syntax.
	 */
	@Override
	protected View getEmptyView()
	{
        // Build the webview
        WebView wv = new WebView(this);

        // Build the HTML to show
        String html = 
        		"<div style='margin:20px;margin-bottom:5px;margin-top:5px;height:100%%; width:90%%; font-family:HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,sans-serif;'>\n" +
        		"        <div style='font-size:1.2em;'>Search Tips</div>\n" +
        		"        <div style='margin-top:12px'>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>Multiple terms: term1 term2</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;red apples</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results with all terms like:</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Fructose levels in <strong>red</strong> and green <strong>apples</strong></em></div>\n" +
        		"        </div>\n" +
        		"        <div style='margin-top:12px'>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-:20px;'>Precise match in quotes: \"term1 term2\"</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"red apples\"</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results matching exactly like:</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Anthocyanin biosynthesis in <strong>red apples</strong></em></div>\n" +
        		"        </div>\n" +
        		"        <div style='margin-top:12px'>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>Exclude a term with -: term1 -term2</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;apples -red</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results containing <em>apples</em> but not <em>red</em>:</div>\n" +
        		"        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Malic acid in green <strong>apples</strong></em></div>\n" +
        		"        </div>\n" +
        		"        </div>";

        // Load the HTML    
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        return wv;
	}

	@Override
	protected View getAdditionalViews()
	{
		// The indicator exists only once this has run. Until then, showActivityIndicator and
		// hideActivityIndicator do nothing because of their null checks.
		mActivityIndicatorView = new DefinesActivityIndicatorView();
		mActivityIndicatorView.SetHeader(EPLocal.getString(103));
		mActivityIndicatorView.SetLabel("");
	    return(mActivityIndicatorView.BuildView(this));
	}
	    
	@Override
	public void showActivityIndicator(String title)
	{
		if (mActivityIndicatorView != null)
		{
			mActivityIndicatorView.SetLabel(title);
			mActivityIndicatorView.SetVisible(true);
		}
	}
	
	@Override
	public void hideActivityIndicator()
	{
		if (mActivityIndicatorView != null)
		{
			mActivityIndicatorView.SetVisible(false);
		}
	}
	
	@Override
	public void updateList(boolean expandAll)
	{
		// Refreshes the filter button and action bar, then tells the adapter its data changed.
		// Expansion is applied afterwards, so groups match the new sections.
		updateFilterButton();
		
		// Update the actionbar
		if (mActionBar != null)
			mActionBar.UpdateActionBar();
		getExpListAdapter().notifyDataSetChanged();
		
		if (expandAll == true)
			expandAll();
	}
	
	@Override
	public void onActionBarClick()
	{
		// The id list is rebuilt before the no-argument updateList redraws from it.
		super.onActionBarClick();
		
		// Rebuild the idlist
		getDataSource().buildIdList();
		updateList();
		mActionBar.UpdateActionBar();
	}
	
	@Override
    public int onSearchBarButtonClick(String buttonName, String searchTerm)
	{
        // "cancel" clears both the term and the search parameters, then redraws. "ok" stores the
        // term and starts a search. Any other name does nothing. The result is always 0.
        if (buttonName.equals("cancel"))
        {
            // Reset canceled search
        	getDataSource().setSearchTerm("");
        	getDataSource().resetSearchParameters();
            updateList();
        }
        else if (buttonName.equals("ok"))
        {
            // User has pressed the ok button
        	getDataSource().setSearchTerm(searchTerm);
        	getDataSource().search();
        }
        return(0);
    }
	
	@Override
	protected void expandAll()
	{
		// Restores the snapshot only when its length equals the current section count. For
		// example, 3 saved entries against 4 sections falls back to expanding everything, as does
		// an empty snapshot.
		if (mExpListView != null && mExpListView != null)
		{
			if (this.expandState.size() == 0)
				super.expandAll();
			else
			{
				int numGroups = ((SearchDataSource)mDataSource).GetNumSections();
				if (this.expandState.size() != numGroups)
					super.expandAll();
				else
					for (int idx=0; idx<numGroups; idx++)
					{
						if (this.expandState.get(idx) == 1)
							mExpListView.expandGroup(idx);
						else
							mExpListView.collapseGroup(idx);
					}
			}
		}
	}
}
