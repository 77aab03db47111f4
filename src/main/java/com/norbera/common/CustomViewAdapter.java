package com.norbera.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbera.common.Defines.DefinesListView;

/**
 * List adapter whose rows are counted and built by the screen, through its
 * DefinesListViewHandler callbacks.
 */
public class CustomViewAdapter extends BaseAdapter {
    protected final DefinesListView.DefinesListViewHandler mHandler;

    public CustomViewAdapter(DefinesListView.DefinesListViewHandler handler) {
        mHandler = handler;
    }

    @Override
    public int getCount() {
        return mHandler.NumDefinesListViewItems();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mHandler.DefinesListViewItemView(convertView, parent, position);
    }
}
