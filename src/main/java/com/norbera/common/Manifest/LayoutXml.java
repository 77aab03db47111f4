/*
 * Wraps the layout XML, whose entries are "Tab" elements. It looks up a tab's title by activity
 * name, by position, or for the favorites entry. It also builds a DefinesLayout from the root
 * element the first time one is asked for.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Defines.DefinesLayout;

import java.util.Arrays;

public class LayoutXml extends NorbeRaXml {

    /**
     * Split on commas, this single name gives a one-element list.
     */
    private static final String elemNameArray = "Tab";

    LayoutXml(String fileNamePath, String name) {
        super(fileNamePath, name, "Layout", Arrays.asList(LayoutXml.elemNameArray.split(",")),
                false);
    }

    private DefinesLayout definesLayout = null;

    /**
     * Built once from the root element and cached, so later calls return the same object.
     */
    public synchronized DefinesLayout GetLayout() {
        if (definesLayout == null) {
            definesLayout = new DefinesLayout(new NorbeRaElement(elem));
        }

        return definesLayout;
    }

    /**
     * A tab matches when its activity equals the argument, or when it is a LaunchURN tab whose url
     * equals the argument. The first match wins, and an empty string means none matched.
     */
    public String getLayoutTitle(String activity) {   //Iterates layout.xml looking for given activity then returns the title
        String activityTitle = "";

        for (int i = 0; i < getNumSubItems(0); i++) {
            if (getElem(i) != null) {
                if ((getElem(i).getAttribute("activity").equals(activity)) ||
                        ((getElem(i).getAttribute("activity").equals("LaunchURN")) &&
                                (getElem(i).getAttribute("url").equals(activity)))) {
                    return getElem(i).getAttribute("title");
                }
            }
        }

        return activityTitle;
    }

    /**
     * An index at or beyond the number of tabs, or a null element, gives an empty string.
     */
    public String getLayoutTitlebyIndex(int index) {
        String title = "";

        if ((index < getNumSubItems(0)) &&
                (getElem(index) != null)) {
            title = getElem(index).getAttribute("title");
        }

        return title;
    }

    /**
     * The title comes back through the one-element array. A LaunchURN tab with the favorites urn
     * comes first, and otherwise the EmailNotes tab's title is used. The result is false only when
     * that fallback is empty.
     */
    public boolean getFavoritesTitle(String[] title) {
        boolean bResult = true;

        for (int i = 0; i < getNumSubItems(0); i++) {
            if ((getElem(i) != null) &&
                    (getElem(i).getAttribute("activity").equals("LaunchURN")) &&
                    (getElem(i).getAttribute("url").equals("urn:norbera:all:favorites::"))) {
                title[0] = getElem(i).getAttribute("title");
                return true;
            }
        }

        title[0] = getLayoutTitle("EmailNotes");
        if (title[0].equals("")) bResult = false;

        return bResult;
    }


}
