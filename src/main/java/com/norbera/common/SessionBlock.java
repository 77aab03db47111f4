package com.norbera.common;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * One button of the day schedule: either a block of scheduled sessions (sessionIDs holds their
 * ids) or a personal meeting (sessionIDs empty, id is its index in the meeting list). Start and
 * end are also kept as minutes since midnight; BlocksTable lays the blocks out in columns.
 */
public class SessionBlock {
    /**
     * Public and mutable; it stays empty for a personal meeting.
     */
    public ArrayList<String> sessionIDs = new ArrayList<String>();

    private String mId;
    private String mTitle2;
    private String mColor;
    private String mLocation;
    /**
     * Stays "" until SetCategoryId is called; null is also stored as "".
     */
    private String mCategoryId = "";
    private int mStartInt;
    private int mEndInt;
    /**
     * Until BlocksTable sets them, a block sits alone in the first column.
     */
    private int mColumnIndex = 0;
    private int mColumnWidth = 1;

    /**
     * @param date  the day of the block; blocks are built per day, so it is not kept
     * @param start start time "HH:MM:SS"
     * @param stop  end time "HH:MM:SS"
     */
    public SessionBlock(String id, String date, String title, String start, String stop, String color, String location) {
        mId = id;
        mTitle2 = title;
        // Null color is stored as "", so GetColor never returns null.
        mColor = (color == null ? "" : color);
        mLocation = location;
        mStartInt = EPUtility.TimeSinceMidnight(start);
        mEndInt = EPUtility.TimeSinceMidnight(stop);
    }

    public String GetId() { return mId; }

    public int GetStartInt() { return mStartInt; }

    public int GetEndInt() { return mEndInt; }

    public String GetTitle2() { return mTitle2; }

    public void SetTitle2(String title) { mTitle2 = title; }

    public String GetColor() { return mColor; }

    public void SetColor(String color) { mColor = (color == null ? "" : color); }

    public String GetLocation() { return mLocation; }

    public void SetLocation(String location) { mLocation = location; }

    public String GetCategoryId() { return mCategoryId; }

    public void SetCategoryId(String categoryId) { mCategoryId = (categoryId == null ? "" : categoryId); }

    /** Column the block starts in, counted from 0. */
    public int GetColumnIndex() { return mColumnIndex; }

    public void SetColumnIndex(int index) { mColumnIndex = index; }

    /** Number of columns the block spans. */
    public int GetColumnWidth() { return mColumnWidth; }

    public void SetColumnWidth(int width) { mColumnWidth = width; }
}
