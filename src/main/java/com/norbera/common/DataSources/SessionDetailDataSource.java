package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.MessageInfo;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPItemViews;

import java.util.ArrayList;

/**
 * Rows of a detail screen. A session's: group 0 ("agenda", every row the session's id): the track or
 * sub-session banner, title, time and location, handout buttons, description, the latest comment
 * when commenting is on and there is one, and an ad when the event has an ad feed. Group 1
 * ("speakers"): one row per speaker. Comments are the user's profile items
 * ("agenda", "comment", session id, idx, "store", text). A speaker's, member's or exhibitor's: its
 * own row and description, then its sessions (group "agenda").
 */
public class SessionDetailDataSource extends EPDetailDataSource {
    private static final String TAG = "SessionDetailDataSource";

    private UserProfileItem mLastComment = null;

    /**
     * Creates an instance for the session and builds its rows.
     */
    public static SessionDetailDataSource create(Context context, String urn, String tid) {
        return create(context, urn, "agenda", tid);
    }

    /**
     * Creates an instance for the item of the table (agenda, speakers, members, exhibitors) and
     * builds its rows.
     */
    public static SessionDetailDataSource create(Context context, String urn, String table, String tid) {
        SessionDetailDataSource pDataSource = new SessionDetailDataSource(context, urn, table, tid);
        pDataSource.init();
        pDataSource.buildIdList();
        return pDataSource;
    }

    protected SessionDetailDataSource(Context context, String urn, String table, String tid) {
        super(context, urn, table, tid);
    }

    @Override
    public void buildIdList(String searchQuery) {
        clearRows();
        if (!mDetailTable.equals("agenda")) {
            buildItemRows();
            return;
        }

        AgendaTable agendaTable = (AgendaTable) App.data().getTable(mDetailTable);
        AgendaData agendaData = new AgendaData();
        if (!agendaTable.GetTableData(mDetailId, agendaData)) {
            LogUtil.e(TAG, "No session " + mDetailId);
            return;
        }

        addGroup(mDetailTable);
        String parent = agendaData.GetParentId();
        if (parent != null && parent.length() > 0) {
            addRow(mDetailId, EPItemViews.TYPE.SESSION_BANNER_SUBSESSION);
        } else {
            addRow(mDetailId, EPItemViews.TYPE.SESSION_BANNER_TRACK);
        }
        addRow(mDetailId, EPItemViews.TYPE.SESSION_DETAIL_TITLE);
        addRow(mDetailId, EPItemViews.TYPE.SESSION_DETAIL_TIME_LOC);
        addRow(mDetailId, EPItemViews.TYPE.SESSION_DETAIL_HANDOUT);
        addRow(mDetailId, EPItemViews.TYPE.SESSION_DETAIL_DESCRIPTION);
        if (App.data().getDefine("EP_USERPROFILE_ENABLE_COMMENTING").equals("true") && fetchComments() > 0) {
            addRow(mDetailId, EPItemViews.TYPE.DETAIL_COMMENT);
        }
        if (App.data().getDefine("AD_URL").length() > 0) {
            addRow(mDetailId, EPItemViews.TYPE.DETAIL_AD);
        }

        ArrayList<String> speakerIds = new ArrayList<>();
        agendaTable.GetIndexList(mDetailId, "personid", speakerIds);
        speakerIds.remove("");
        if (speakerIds.size() > 0) {
            addGroup("speakers");
            for (String speakerId : speakerIds) {
                addRow(speakerId, EPItemViews.TYPE.SPEAKER);
            }
        }
    }

    /**
     * The rows of a speaker, member or exhibitor: its row, its description, then the sessions
     * that name it in the agenda's speaker or exhibitor index.
     */
    private void buildItemRows() {
        EPTable table = App.data().getTable(mDetailTable);
        if (table == null || !table.GetTableDataMainOnly(mDetailId, table.createDataObject())) {
            LogUtil.e(TAG, "No " + mDetailTable + " item " + mDetailId);
            return;
        }
        addGroup(mDetailTable);
        addRow(mDetailId, EPItemViews.getViewEnum(mDetailTable, mDetailId));
        addRow(mDetailId, EPItemViews.TYPE.SESSION_DETAIL_DESCRIPTION);

        String field = mDetailTable.equals("speakers") ? "personid" : mDetailTable.equals("exhibitors") ? "orgid" : "";
        ArrayList<String> sessionIds = new ArrayList<>();
        if (field.length() > 0) {
            String index = App.data().getTable("agenda").GetTableNameFromFieldName(field);
            App.getManifest().getDatabase().GetList("SELECT a.sessionid FROM agenda a JOIN " + index
                    + " i ON i.sessionid = a.sessionid WHERE i." + field + " = ? ORDER BY a.date, a.start",
                    new String[] {mDetailId}, sessionIds);
        }
        if (sessionIds.size() > 0) {
            addGroup("agenda");
            for (String sessionId : sessionIds) {
                addRow(sessionId, EPItemViews.TYPE.SESSION);
            }
        }
    }

    /**
     * Reads the session's comments again.
     * @return the number of comments
     */
    public int fetchComments() {
        mLastComment = null;
        int count = 0;
        ArrayList<UserProfileItem> items = new ArrayList<>();
        String[] err = new String[1];
        if (App.data().getUserProfile().GetItemsOrderByIdx(mDetailTable, "comment", mDetailId, items, err)) {
            for (UserProfileItem item : items) {
                if (item.GetOper().equals("store") && item.GetVal().length() > 0) {
                    count++;
                    mLastComment = item;
                }
            }
        } else {
            LogUtil.e(TAG, "fetchComments: " + err[0]);
        }
        return count;
    }

    /**
     * @return the latest comment (from the last fetchComments) as a message of the user, or null
     */
    public MessageInfo getMessageInfo() {
        if (mLastComment == null) {
            return null;
        }
        UserProfile up = App.data().getUserProfile();
        UserData userData = new UserData();
        String first = "";
        String last = "";
        String image = "";
        if (up.GetUserDataFromId(up.GetMyId(), userData)) {
            first = userData.GetFirst();
            last = userData.GetLast();
            image = userData.GetImage();
        }
        int ts = 0;
        try {
            ts = Integer.parseInt(mLastComment.GetTS());
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "Comment without a time stamp");
        }
        return new MessageInfo(mLastComment.GetVal(), (first + " " + last).trim(), first, last, image, ts, 0,
                true, true, false, false);
    }
}
