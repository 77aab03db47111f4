package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the day schedule: a scheduled session (from its agenda row) or a personal meeting
 * (a "pschedule" user profile item: type = date, tid = start, idx = stop, val = the JSON written
 * by JsonString). Two items are equal when id, date, start and stop match.
 */
public class DateTimeItem {
    private static final String TAG = "DateTimeItem";

    private String mId = "";
    private String mDate = "";
    private String mStart = "";
    private String mStop = "";
    private String mTitle = "";
    private String mLocation = "";
    private String mNotes = "";
    private String mColor = "";

    public DateTimeItem(AgendaData agendaData) {
        mId = nonNull(agendaData.GetId());
        mDate = nonNull(agendaData.GetDate());
        mStart = nonNull(agendaData.GetStart());
        mStop = nonNull(agendaData.GetStop());
        mTitle = nonNull(agendaData.GetTitle());
        mLocation = nonNull(agendaData.GetLocation());
    }

    public DateTimeItem(UserProfileItem item) {
        mDate = nonNull(item.GetType());
        mStart = nonNull(item.GetTid());
        mStop = nonNull(item.GetIdx());
        String val = item.GetVal();
        if (val != null && val.length() > 0) {
            try {
                JSONObject json = new JSONObject(val);
                mTitle = json.optString("title");
                mLocation = json.optString("location");
                mNotes = json.optString("notes");
                mColor = json.optString("color");
            } catch (JSONException e) {
                LogUtil.e(TAG, "Invalid personal schedule entry: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The value stored with a personal meeting.
     */
    public static String JsonString(String title, String location, String notes, String url, String color,
                                    String icon, String editable) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("location", location);
            json.put("notes", notes);
            json.put("url", url);
            json.put("color", color);
            json.put("icon", icon);
            json.put("editable", editable);
        } catch (JSONException e) {
            LogUtil.e(TAG, "JsonString: " + e.getLocalizedMessage());
        }
        return json.toString();
    }

    public String GetId() { return mId; }

    public String GetDate() { return mDate; }

    public String GetStart() { return mStart; }

    public String GetStop() { return mStop; }

    public String GetTitle() { return mTitle; }

    public String GetLocation() { return mLocation; }

    public String GetNotes() { return mNotes; }

    public String GetColor() { return mColor; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateTimeItem)) {
            return false;
        }
        DateTimeItem other = (DateTimeItem) o;
        return mId.equals(other.mId) && mDate.equals(other.mDate) && mStart.equals(other.mStart)
                && mStop.equals(other.mStop);
    }

    @Override
    public int hashCode() {
        return (mId + "|" + mDate + "|" + mStart + "|" + mStop).hashCode();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
