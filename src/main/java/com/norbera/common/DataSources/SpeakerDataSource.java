package com.norbera.common.DataSources;

import android.content.Context;

/**
 * Speaker list in one group ordered by last name, with the filter drawer's filters and search.
 * Subclasses list another table of people by overriding getTableName.
 */
public class SpeakerDataSource extends EPFilterDataSource {

    protected SpeakerDataSource(Context context, String urn, EPFilterDataSourceInterface dataSourceInterface) {
        super(context, urn, dataSourceInterface);
    }

    @Override
    protected String getIdListQuery() {
        return getTable(0).BuildIdListQuery("lastname");
    }

    @Override
    public void buildIdList(String searchQuery) {
        prepBuildIdList(searchQuery);
        applyPreFilters();
        fetchIdList();
        // The table is shared by every screen, so the search restriction is not left on it.
        finishBuildIdList();
    }

    /**
     * @return table name corresponding to this tab's table data
     */
    @Override
    public String getTableName(int groupPosition) {
        return "speakers";
    }
}
