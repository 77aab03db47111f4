package com.norbera.common;

import java.util.ArrayList;

/**
 * Older base of the list and map data sources: the table it reads, an optional selector set of
 * its own, and the id lists that narrow it (where-in ids, search results, metafilter ids).
 */
public class DataSource {
    protected String mTableName;
    protected boolean bUseSelectorSet;
    /** One-element holder, handed to EPTable.SetOverrideSelectorSet; set when bUseSelectorSet. */
    protected SelectorSet[] curSelectorSet = new SelectorSet[1];

    protected boolean mSearching = false;
    protected boolean mFiltering = false;
    protected ArrayList<String> searchIdList = new ArrayList<String>();
    /** Null (no restriction) until a caller narrows the source to these ids. */
    protected ArrayList<String> whereInList = null;
    protected ArrayList<String> metafilterList = null;

    public DataSource(String tableName, boolean bUseSelectorSet) {
        mTableName = tableName;
        this.bUseSelectorSet = bUseSelectorSet;
        if (bUseSelectorSet) {
            curSelectorSet[0] = new SelectorSet();
        }
    }

    /**
     * True when the id is among the current search results.
     */
    protected boolean IDInSearchResults(String id) {
        return searchIdList.contains(id);
    }
}
