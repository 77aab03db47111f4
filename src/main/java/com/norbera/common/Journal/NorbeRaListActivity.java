package com.norbera.common.Journal;

import android.view.View;

import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.NorbeRaDefinesActivity;
import com.norbera.common.NorbeRaViewFactory;

/**
 * Base of the screens shown as one expandable list of sections and rows, all open: the subclass
 * counts them (GetNumberOfSections, GetNumberOfRows), names the sections (GetSectionTitle) and
 * builds the rows (DefinesExpListViewItemView); it puts expListView in its view tree (SetHandler).
 */
public abstract class NorbeRaListActivity extends NorbeRaDefinesActivity
        implements DefinesExpListView.DefinesExpListViewHandler
{
    protected DefinesExpListView expListView = null;
    protected String title = "";

    private ExpListAdapter mExpListAdapter = null;

    protected abstract int GetNumberOfSections();

    protected abstract int GetNumberOfRows(int section);

    protected abstract String GetSectionTitle(int section);

    /** A new section header view. */
    public View CreateGroupView(int section, boolean isExpanded)
    {
        return NorbeRaViewFactory.CreateGroupView(this);
    }

    /** Shows the section's title in its header view. */
    public View FillGroupView(int section, View v, boolean isExpanded)
    {
        return NorbeRaViewFactory.FillGroupView(this, v, GetSectionTitle(section));
    }

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        if (expListView != null)
        {
            // Every section is open once the views exist. expListView stays null until the
            // subclass sets it, and then nothing is expanded.
            expListView.ExpandAll();
        }
        return true;
    }

    @Override
    public ExpListAdapter GetExpListViewAdapter()
    {
        if (mExpListAdapter == null)
        {
            // The adapter is created on first request and reused after, so every call hands the
            // list the same adapter.
            mExpListAdapter = new ExpListAdapter(this);
        }
        return mExpListAdapter;
    }

    @Override
    public View DefinesExpListViewGroupItemView(View convertView, int groupPosition, boolean isExpanded)
    {
        // A recycled header is only refilled, not rebuilt, so FillGroupView must set everything a
        // header shows.
        View v = (convertView != null) ? convertView : CreateGroupView(groupPosition, isExpanded);
        return FillGroupView(groupPosition, v, isExpanded);
    }

    @Override
    public int NumDefinesExpListViewGroupItems()
    {
        return GetNumberOfSections();
    }

    @Override
    public int NumDefinesExpListViewItems(int groupPosition)
    {
        return GetNumberOfRows(groupPosition);
    }

    /** Rows act through their own controls. */
    @Override
    public void DefinesExpListViewOnItemClick(View view, int groupPosition, int childPosition)
    {
    }

    /**
     * Long clicks are ignored as well.
     */
    @Override
    public void DefinesExpListViewOnItemLongClick(View view, int groupPosition, int childPosition)
    {
    }
}
