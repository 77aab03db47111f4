package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.View.EPItemViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the detail screens' data sources: one item (table and id) shown as rows. Each group
 * reads one table; each row has an id in that table and the kind of view that shows it, so a row
 * of the item itself carries the item's own id.
 */
public abstract class EPDetailDataSource extends EPDataSource {
    protected String mDetailTable;
    protected String mDetailId;

    /** Per group: its table, and the view kind of each row (parallel to mIdListList). */
    protected List<String> mGroupTableList = new ArrayList<>();
    protected List<List<EPItemViews.TYPE>> mRowTypeList = new ArrayList<>();

    protected EPDetailDataSource(Context context, String urn, String table, String tid) {
        super(context, urn);
        mDetailTable = table;
        mDetailId = tid;
        bDetailType = true;
    }

    public String getDetailId() {
        return mDetailId;
    }

    public String getDetailTable() {
        return mDetailTable;
    }

    /**
     * @return the kind of view of the row
     */
    public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition) {
        return mRowTypeList.get(groupPosition).get(childPosition);
    }

    /**
     * @return the group's table; the item's table before the rows are built
     */
    @Override
    public String getTableName(int groupPosition) {
        return groupPosition < mGroupTableList.size() ? mGroupTableList.get(groupPosition) : mDetailTable;
    }

    /**
     * Empties the rows before a rebuild.
     */
    protected void clearRows() {
        mIdListList = new ArrayList<>();
        mGroupTableList.clear();
        mRowTypeList.clear();
    }

    /**
     * Starts a new group of rows read from the table.
     */
    protected void addGroup(String table) {
        mIdListList.add(new ArrayList<String>());
        mGroupTableList.add(table);
        mRowTypeList.add(new ArrayList<EPItemViews.TYPE>());
    }

    /**
     * Adds a row to the last group.
     */
    protected void addRow(String id, EPItemViews.TYPE type) {
        int group = mIdListList.size() - 1;
        mIdListList.get(group).add(id);
        mRowTypeList.get(group).add(type);
    }

    @Override
    protected void initFilters() {
    }

    @Override
    protected void applyFilters() {
    }

    @Override
    protected String getIdListQuery() {
        return null;
    }
}
