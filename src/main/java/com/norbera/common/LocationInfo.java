package com.norbera.common;

/**
 * One pin on a map: the item (or items) at a location, its link and the user's marks on it.
 * x and y are map pixel coordinates kept as strings, as they go straight into the map page.
 */
public class LocationInfo {
    public String title = "";
    public String subtitle = "";
    public String link = "";
    public String location = "";
    public String x = "";
    public String y = "";
    public String table = "";
    public String tid = "";
    public boolean starred;
    public boolean note;
    public boolean scheduled;
    public boolean cme;

    /**
     * Strings stay "" and every mark stays false, so fields are never null unless a null is
     * assigned.
     */
    public LocationInfo() {
    }

    /**
     * Arguments are stored as given; a null passes straight through to the field.
     */
    public LocationInfo(String title, String subtitle, String link, String location, String x, String y,
                        String table, String tid, boolean starred, boolean note, boolean scheduled, boolean cme) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.location = location;
        this.x = x;
        this.y = y;
        this.table = table;
        this.tid = tid;
        this.starred = starred;
        this.note = note;
        this.scheduled = scheduled;
        this.cme = cme;
    }
}
