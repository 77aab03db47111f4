package com.norbera.common.Journal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.norbera.common.Defines.DefinesExpListView;

/**
 * Expandable list adapter whose groups and rows are counted and built by the screen, through its
 * DefinesExpListViewHandler callbacks.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {
    private final DefinesExpListView.DefinesExpListViewHandler mHandler;

    public ExpListAdapter(DefinesExpListView.DefinesExpListViewHandler handler) {
        mHandler = handler;
    }

    @Override
    public int getGroupCount() {
        return mHandler.NumDefinesExpListViewGroupItems();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mHandler.NumDefinesExpListViewItems(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return mHandler.DefinesExpListViewGroupItemView(convertView, groupPosition, isExpanded);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return mHandler.DefinesExpListViewItemView(convertView, groupPosition, childPosition, isLastChild);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
