package com.norbera.common.Adapter;

import android.app.Activity;

import com.norbera.common.DataSources.CreditDataSource;
import com.norbera.common.Utils.EPLocal;

/**
 * The sessions claimed for credit: those not yet sent to the server, then those sent. Empty
 * groups are hidden by the data source, so a shown group is mapped to its list first.
 */
public class CreditAdapter extends EPExpListAdapter {

    /** Header string of each list of the data source: unsent, sent. */
    private static final int[] GROUP_TITLES = {562, 563};

    public CreditAdapter(Activity activity, CreditDataSource dataSource) {
        super(activity, dataSource);
    }

    @Override
    protected int getDataGroup(int groupPosition) {
        return ((CreditDataSource) mDataSource).getSection(groupPosition);
    }

    @Override
    protected String getGroupTitle(int groupPosition) {
        return EPLocal.getString(GROUP_TITLES[getDataGroup(groupPosition)]);
    }
}
