package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's starred and noted items ("Notes and Stars"): one group per table that has any,
 * newest first. There is no filter drawer for this list.
 */
public class FavoriteDataSource extends EPFilterDataSource {
    private static final String[] TABLES = {"agenda", "speakers", "members", "exhibitors", "media"};
    private static final String[] ACTIVITIES = {"Agenda", "Speakers", "Members", "Expo", "Media"};

    /** Table and title of each shown group, parallel to mIdListList. */
    private List<String> mTableList = new ArrayList<>();
    private List<String> mTitleList = new ArrayList<>();

    /**
     * Creates an instance and initializes it.
     */
    public static FavoriteDataSource create(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
        FavoriteDataSource pDataSource = new FavoriteDataSource(context, urn, dataSourceInterface);
        pDataSource.init();
        return pDataSource;
    }

    protected FavoriteDataSource(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
        super(context, urn, dataSourceInterface);
    }

    @Override
    protected void initFilters() {
        mFilterItems = new ArrayList<>();
    }

    @Override
    protected void applyFilters() {
    }

    @Override
    protected void restoreFilters() {
    }

    @Override
    protected String getIdListQuery() {
        return null;
    }

    @Override
    public void buildIdList(String searchQuery) {
        mIdListList = new ArrayList<>();
        mTableList.clear();
        mTitleList.clear();

        UserProfile up = App.data().getUserProfile();
        ArrayList<String> types = new ArrayList<>();
        types.add("like");
        types.add("note");
        for (int idx = 0; idx < TABLES.length; idx++) {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> tsList = new ArrayList<>();
            up.GetDistinctFieldArrayFromTypesOrderedByTs(TABLES[idx], types, ids, tsList);
            if (ids.size() > 0) {
                mIdListList.add(ids);
                mTableList.add(TABLES[idx]);
                mTitleList.add(getActivityTitle(idx));
            }
        }

        if (mIdListList.size() == 0 && mEpFilterDataSourceInterface != null) {
            mEpFilterDataSourceInterface.onDataEmpty();
        }
        notifyDataUpdate();
    }

    private String getActivityTitle(int tableIdx) {
        String title = App.data().defines().getActivityTitle(ACTIVITIES[tableIdx]);
        // Without a title of its own, the agenda takes the localized one, as in the search list.
        if (title.equals("") && TABLES[tableIdx].equals("agenda")) {
            title = EPLocal.getString(91);
        }
        return title;
    }

    /**
     * @return table name of the group; "" before the list is built
     */
    @Override
    public String getTableName(int groupPosition) {
        return groupPosition < mTableList.size() ? mTableList.get(groupPosition) : "";
    }

    public String getGroupTitle(int groupPosition) {
        return mTitleList.get(groupPosition);
    }
}
