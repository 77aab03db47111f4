/*
 * Keeps names and values in two parallel lists that add appends together, so one index reads one
 * pair; duplicate names stay as separate entries.
 */
package com.norbera.common.Manifest;

import java.util.ArrayList;

/**
 * The name/value pairs of a defines file, in file order.
 */
public class DefinesValues {

    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<String> mValues = new ArrayList<>();

    void add(String name, String value) {
        mNames.add(name);
        mValues.add(value);
    }

    public int getNumValuesItems() {
        return mNames.size();
    }

    /**
     * An index outside 0..getNumValuesItems()-1 throws from ArrayList.
     */
    public String getValuesName(int index) {
        return mNames.get(index);
    }

    public String getValuesValue(int index) {
        return mValues.get(index);
    }
}
