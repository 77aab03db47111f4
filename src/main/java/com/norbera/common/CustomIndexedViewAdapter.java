package com.norbera.common;

import android.widget.SectionIndexer;

import com.norbera.common.Defines.DefinesListView;

/**
 * List adapter of CustomViewAdapter's kind that also gives the list's section index (the fast
 * scroll letters) from the screen's DefinesIndexedListViewHandler.
 */
public class CustomIndexedViewAdapter extends CustomViewAdapter implements SectionIndexer {
    private final DefinesListView.DefinesIndexedListViewHandler mIndexedHandler;

    public CustomIndexedViewAdapter(DefinesListView.DefinesIndexedListViewHandler handler) {
        super(handler);
        mIndexedHandler = handler;
    }

    @Override
    public Object[] getSections() {
        return mIndexedHandler.DefinesIndexedListViewSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mIndexedHandler.DefinesIndexedListViewPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mIndexedHandler.DefinesIndexedListViewSectionForPosition(position);
    }
}
