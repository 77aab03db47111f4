package com.norbera.common.Activity;

import com.norbera.common.DataSources.FilterItem;

import java.util.List;

/**
 * Base of the lists of items the user has kept (starred, noted): the list is the user's own, so
 * it has neither filters nor a search bar.
 */
public abstract class HistoryListActivity extends EPListActivity
{
    @Override
    public List<FilterItem> setupMyFilters()
    {
        return null;
    }

    @Override
    protected void setSearchBar()
    {
        mSearchBar.hide();
    }
}
