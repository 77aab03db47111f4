package com.norbera.common;

/**
 * What one message (or comment) row shows: the text, the sender's names and photo, the time and
 * how the row is laid out. Filled by MessagingActivity and SessionDetailDataSource, read by
 * NorbeRaViewFactory.FillMessageItemView.
 */
public class MessageInfo {
    /**
     * The fields are public and mutable, so a row can be adjusted after construction.
     */
    public String msg;
    public String name;
    public String firstName;
    public String lastName;
    public String photoUrl;
    /** Time stamp as stored with the message. */
    public int ts;
    /** Row of the message in its list. */
    public int index;
    public boolean isMyMessage;
    /** True when the photo sits left of the text. */
    public boolean posLeft;
    public boolean isNew;
    public boolean hasDropShadow;

    /**
     * Every argument is stored as given, in declaration order. Nothing is checked, so any null or
     * index passes straight through to the view factory.
     */
    public MessageInfo(String msg, String name, String firstName, String lastName, String photoUrl, int ts,
                       int index, boolean isMyMessage, boolean posLeft, boolean isNew, boolean hasDropShadow) {
        this.msg = msg;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoUrl = photoUrl;
        this.ts = ts;
        this.index = index;
        this.isMyMessage = isMyMessage;
        this.posLeft = posLeft;
        this.isNew = isNew;
        this.hasDropShadow = hasDropShadow;
    }
}
