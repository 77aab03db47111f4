package com.norbera.common.View;

/**
 * The kinds of rows the lists and detail pages show.
 */
public class EPItemViews {

    public enum TYPE {
        SPEAKER,
        ATTENDEE,
        SESSION,
        EXHIBITOR,
        MEDIA,
        SEARCH_MORE,
        SESSION_BANNER_SUBSESSION,
        SESSION_BANNER_TRACK,
        SESSION_DETAIL_TITLE,
        SESSION_DETAIL_TIME_LOC,
        SESSION_DETAIL_DESCRIPTION,
        SESSION_DETAIL_HANDOUT,
        DETAIL_COMMENT,
        DETAIL_AD
    }

    /**
     * The row kind of an item of table (speakers, members, agenda, exhibitors, media, mediaext);
     * any other table's items show as media rows. The row kind does not depend on the item id.
     */
    public static TYPE getViewEnum(String table, String id) {
        if (table.equals("speakers")) return TYPE.SPEAKER;
        if (table.equals("members") || table.equals("user")) return TYPE.ATTENDEE;
        if (table.equals("agenda")) return TYPE.SESSION;
        if (table.equals("exhibitors")) return TYPE.EXHIBITOR;
        return TYPE.MEDIA;
    }
}
