/*
 * Parses the Define elements into a name-to-value map for lookups and an ordered DefinesValues
 * list, and caches one Defines built from them. A successful reparse rebuilds both and drops that
 * cache, while a failed one keeps the previous contents.
 */
package com.norbera.common.Manifest;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reader of defines_&lt;n&gt;.xml: {@code <Defines><Define name="X" value="v"/>...</Defines>}.
 */
public class DefinesXml extends NorbeRaXml {

    private static final String elemNameArray = "Define";

    private final Map<String, String> mDefineMap = new HashMap<>();
    private DefinesValues mValues = new DefinesValues();
    private Defines mDefines = null;

    public DefinesXml(String fileNamePath, String name) {
        super(fileNamePath, name, "Defines", Arrays.asList(elemNameArray.split(",")), false);
    }

    @Override
    public synchronized boolean parseXmlFile(InputStream is, boolean bClose) {
        boolean bResult = super.parseXmlFile(is, bClose);
        if (bResult) {
            // A fresh list is built and swapped in at the end, so a DefinesValues already handed
            // out by getValues() is never changed.
            DefinesValues values = new DefinesValues();
            mDefineMap.clear();
            for (int i = 0; i < getNumSubItems(0); i++) {
                NorbeRaElement define = GetElement(i);
                values.add(define.GetAttribute("name"), define.GetAttribute("value"));
                // On a duplicate name the map keeps the last value, while the list keeps every
                // entry.
                mDefineMap.put(define.GetAttribute("name"), define.GetAttribute("value"));
            }
            mValues = values;
            // Defines copies values into final fields when built, so it is dropped here to be
            // rebuilt from the new ones.
            mDefines = null;
        }
        return bResult;
    }

    /**
     * The value of a define; "" for an unknown name.
     */
    public synchronized String getDefine(String defineName) {
        String value = mDefineMap.get(defineName);
        return value == null ? "" : value;
    }

    public synchronized DefinesValues getValues() {
        return mValues;
    }

    public synchronized Defines getDefines() {
        if (mDefines == null) {
            mDefines = new Defines(this);
        }
        return mDefines;
    }
}
