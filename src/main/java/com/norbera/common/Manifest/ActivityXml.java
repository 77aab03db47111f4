package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of activity_&lt;n&gt;.xml: {@code <activity><Activity name="Speakers" title="..."/></activity>}.
 */
public class ActivityXml extends NorbeRaXml {

    private static final String elemNameArray = "Activity";

    public ActivityXml(String fileNamePath, String name) {
        // The element list holds the single name "Activity".
        super(fileNamePath, name, "activity", Arrays.asList(elemNameArray.split(",")), false);
    }

    /**
     * The title given to an activity; "" when it has none.
     */
    public String GetActivityTitle(String activity) {
        for (int i = 0; i < getNumSubItems(0); i++) {
            NorbeRaElement element = GetElement(i);
            // The first entry with the given name wins; later duplicates are never read.
            if (element.GetAttribute("name").equals(activity)) {
                return element.GetAttribute("title");
            }
        }
        return "";
    }
}
