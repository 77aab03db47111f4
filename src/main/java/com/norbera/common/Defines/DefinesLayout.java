package com.norbera.common.Defines;

import com.norbera.common.Manifest.NorbeRaElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * The tabs of the app (layout_0.xml): one entry per Tab element, in file order, with its title,
 * icon base name (img), name, url and activity. A missing attribute reads "".
 */
public class DefinesLayout {

    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<String> imgs = new ArrayList<String>();
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> urls = new ArrayList<String>();
    private final ArrayList<String> activities = new ArrayList<String>();

    /** @param elem the layout file's root element */
    public DefinesLayout(NorbeRaElement elem) {
        Element root = (elem == null) ? null : elem.GetElement();
        if (root == null) return;
        NodeList tabs = root.getElementsByTagName("Tab");
        for (int idx = 0; idx < tabs.getLength(); idx++) {
            NorbeRaElement tab = new NorbeRaElement((Element) tabs.item(idx));
            titles.add(tab.GetAttribute("title"));
            imgs.add(tab.GetAttribute("img"));
            names.add(tab.GetAttribute("name"));
            urls.add(tab.GetAttribute("url"));
            activities.add(tab.GetAttribute("activity"));
        }
    }

    public int GetNumLayoutItems() {
        return titles.size();
    }

    public String GetLayoutTitle(int index) {
        return Get(titles, index);
    }

    public String GetLayoutImg(int index) {
        return Get(imgs, index);
    }

    public String GetLayoutName(int index) {
        return Get(names, index);
    }

    public String GetLayoutURL(int index) {
        return Get(urls, index);
    }

    public String GetLayoutActivity(int index) {
        return Get(activities, index);
    }

    /** Title of the first tab that opens activity; "" when none does. */
    public String GetLayoutTitleFromActivityName(String activity) {
        int index = activities.indexOf(activity);
        return (index < 0) ? "" : titles.get(index);
    }

    /** Puts a tab in front of the others. */
    public void InsertLayoutItem(String name, String title, String img, String activity, String url) {
        names.add(0, name);
        titles.add(0, title);
        imgs.add(0, img);
        activities.add(0, activity);
        urls.add(0, url);
    }

    private static String Get(ArrayList<String> list, int index) {
        return (index >= 0 && index < list.size()) ? list.get(index) : "";
    }
}
