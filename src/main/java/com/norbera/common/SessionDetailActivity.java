/*
 * Shows the detail of a session or, when the "table" extra names another table, of an item in that
 * table. BeforeActivityCreated works out the table, the item id and the title, then creates the
 * data source. BuildActivityAfterViewsCreated puts a title header above an expandable list. That
 * list's SessionDetailAdapter draws the rows and also handles taps and long presses on them.
 * onResume rebuilds the rows so that changes made on other screens show up. OnHandoutButtonClick
 * toggles the schedule, credit and like states, and the other handout buttons open screens built
 * from the session's agenda row. The static helpers read and change the user's agenda/schedule and
 * agenda/credit rows through UserProfileHelper.
 */
package com.norbera.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.Adapter.EPDetailAdapter;
import com.norbera.common.DataSources.EPDetailDataSource;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesHandoutButton;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPItemViews;

import java.util.ArrayList;

/**
 * A session's detail (extra "uid", or the URN urn:norbera:all:agenda:id:&lt;id&gt;): the rows of its
 * SessionDetailDataSource (banner, title, time and place, handout buttons, description, comment,
 * ad, speakers) drawn by an EPDetailAdapter; its handout buttons act on the session. With extra
 * "table" (speakers, members, exhibitors) it shows that table's item the same way: its row,
 * description and sessions. A tapped speaker or session opens its detail, an exhibitor's own row
 * its booths on the map. The static helpers keep the user's schedule and credits.
 */
public class SessionDetailActivity extends BaseDetailActivity
        implements DefinesHandoutButton.DefinesHandoutButtonHandler
{
    private static final String TAG = "SessionDetailActivity";

    /**
     * Id of the shown item in mTable; stays "" when neither the "uid" extra nor a single-id URN
     * supplies one.
     */
    private String mTid = "";
    /**
     * Defaults to "agenda"; replaced by the "table" extra before the URN is parsed.
     */
    private String mTable = "agenda";
    private SessionDetailDataSource mDataSource = null;
    private SessionDetailAdapter mAdapter = null;
    private ExpandableListView mListView = null;

    //---------------------------------------------------------------------------------------------
    // The user's schedule and credits
    //---------------------------------------------------------------------------------------------

    public static boolean ScheduleSessionExists(String tid)
    {
        return UserProfileHelper.SessionIdInSchedule(tid);
    }

    public static void ScheduleSessionAdd(String tid)
    {
        // Adds tid as an agenda/schedule item; the schedule handout button calls this when the
        // session is not yet scheduled.
        UserProfileHelper.itemAdd(null, "agenda", "schedule", tid);
    }

    public static void ScheduleSessionRemove(String tid)
    {
        // Removes tid's agenda/schedule item; the schedule handout button calls this when the
        // session is already scheduled.
        UserProfileHelper.itemRemove("agenda", "schedule", tid);
    }

    /** True when the user has claimed the session's credit. */
    public static boolean CreditSessionExists(String tid)
    {
        return UserProfileHelper.itemExists("agenda", "credit", tid);
    }

    //---------------------------------------------------------------------------------------------
    // Screen
    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        // The table is read first because the ParseURN call below matches the URN against mTable.
        if (getIntent().getStringExtra("table") != null)
        {
            mTable = getIntent().getStringExtra("table");
        }
        String uid = getIntent().getStringExtra("uid");
        // A "uid" extra takes precedence over the URN.
        if (uid != null)
        {
            mTid = uid;
        }
        else
        {
            ArrayList<String> values = new ArrayList<String>();
            // The URN must carry exactly one id; a URN listing several ids leaves mTid empty.
            if (EPUtility.ParseURN(mUrn, mTable, "id", values) && values.size() == 1)
            {
                mTid = values.get(0);
            }
        }
        // The title falls back in order: the activity title for non-agenda tables ("speakers"
        // gives Speakers, "members" gives Members, any other table gives Expo), then the layout's
        // Agenda title, then localized string 91.
        if (mTitle.equals("") && !mTable.equals("agenda"))
        {
            mTitle = App.data().defines().getActivityTitle(mTable.equals("speakers") ? "Speakers"
                    : mTable.equals("members") ? "Members" : "Expo");
        }
        if (mTitle.equals(""))
        {
            mTitle = App.getManifest().getLayoutXml().getLayoutTitle("Agenda");
        }
        if (mTitle.equals(""))
        {
            mTitle = EPLocal.getString(91);
        }
        // Created only after mTable and mTid are settled, since it is built for that table and id.
        mDataSource = SessionDetailDataSource.create(this, mUrn, mTable, mTid);
        return true;
    }

    @Override
    protected boolean HasHandler()
    {
        return false;
    }

    @Override
    protected DefinesView SetHandler(DefinesView definesView)
    {
        return null;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(mTitle);
        layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

        mAdapter = new SessionDetailAdapter(this, mDataSource);
        mListView = new ExpandableListView(this);
        // The group views are empty frames and the indicator is hidden, so a collapsed group would
        // have no visible control; that is why every group is expanded here and again after each
        // refresh.
        mListView.setGroupIndicator(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(mAdapter);
        mListView.setOnItemLongClickListener(mAdapter);
        // A height of 0 with weight 1 makes the list fill the space left under the header.
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(layout);
        ExpandAll();

        MarkViewed();
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Handout states (schedule, like, note, comments) may have changed on another screen
        if (mAdapter != null)
        {
            // mAdapter is null until the views are built, so a resume before then skips the
            // refresh. The id list is rebuilt before notifying because the group count may change,
            // and that is also why the groups are expanded again afterwards.
            mDataSource.buildIdList();
            mAdapter.notifyDataSetChanged();
            ExpandAll();
        }
    }

    private void ExpandAll()
    {
        // Uses mAdapter and mListView, so it must only run after BuildActivityAfterViewsCreated
        // has set them.
        for (int idx = 0; idx < mAdapter.getGroupCount(); idx++)
        {
            mListView.expandGroup(idx);
        }
    }

    /**
     * A handout button of the session: schedule, credit and like toggle (the new state is
     * returned); notes, map, nearme, share and comment open their screens.
     */
    @Override
    public int OnHandoutButtonClick(String name, int index, int itemIndex)
    {
        UserProfile up = App.data().getUserProfile();
        // Toggles return the new state: 1 when the item is now set, 0 when it was removed.
        if (name.equals("schedule"))
        {
            if (ScheduleSessionExists(mTid))
            {
                ScheduleSessionRemove(mTid);
                return 0;
            }
            ScheduleSessionAdd(mTid);
            return 1;
        }
        if (name.equals("credit"))
        {
            if (CreditSessionExists(mTid))
            {
                up.Remove("agenda", "credit", mTid);
                return 0;
            }
            // The credit is stored through AddWithPerm with "privt", while CreditSessionExists
            // reads the same agenda/credit row back.
            up.AddWithPerm("privt", "agenda", "credit", mTid, "0", "store", mTid);
            return 1;
        }
        if (name.equals("like"))
        {
            UserProfileHelper.togglePrimaryField(this, "agenda", "like", mTid);
            // The state is read back after the toggle, so the returned value matches what is
            // stored.
            return UserProfileHelper.itemExists("agenda", "like", mTid) ? 1 : 0;
        }

        AgendaData agendaData = new AgendaData();
        // The session's agenda row is loaded from the agenda table whatever mTable is; map, nearme
        // and comment use it.
        App.data().getTable("agenda").GetTableData(mTid, agendaData);
        if (name.equals("notes"))
        {
            NorbeRaLaunchFactory.LaunchURN(this, EPUtility.CreateURN("agenda", "note", mTid));
        }
        else if (name.equals("map"))
        {
            NorbeRaLaunchFactory.LaunchMapEPWebIntent(this,
                    EPUtility.CreateURN("mapview", "location", agendaData.GetLocation()), null);
        }
        else if (name.equals("nearme"))
        {
            ArrayList<TableData> nearSessions = new ArrayList<TableData>();
            // getNearMeList fills nearSessions; the third list is passed only to satisfy the call
            // and is discarded.
            EPUtility.getNearMeList(agendaData, nearSessions, new ArrayList<ArrayList<String>>());
            ArrayList<String> ids = new ArrayList<String>();
            for (TableData session : nearSessions)
            {
                ids.add(session.GetId());
            }
            // All nearby session ids go into one URN; with none found, nothing opens.
            if (ids.size() > 0)
            {
                NorbeRaLaunchFactory.LaunchURN(this, EPUtility.CreateURN("agenda", "id", ids));
            }
        }
        else if (name.equals("share"))
        {
            NorbeRaLaunchFactory.LaunchURN(this, EPUtility.CreateURN("share", "session", mTid));
        }
        else if (name.equals("comment"))
        {
            NorbeRaLaunchFactory.LaunchCommentsActivity(this, "agenda", mTid, agendaData.GetTitle());
        }
        // The other buttons open screens and return index unchanged, so the button's state is not
        // toggled.
        return index;
    }

    @Override
    protected String GetTable()
    {
        return mTable;
    }

    @Override
    protected String GetUid()
    {
        return mTid;
    }

    /**
     * The session's rows. Web content of the description reports its loading through the window's
     * progress indicator; its placeholders are filled by the session's data manager.
     */
    private static class SessionDetailAdapter extends EPDetailAdapter
    {
        SessionDetailAdapter(Activity activity, EPDetailDataSource dataSource)
        {
            super(activity, dataSource);
        }

        /** The detail's groups show no header: an empty frame for each. */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // An empty frame is returned for each group, so the groups show no header.
            return new FrameLayout(mContext);
        }

        @Override
        public void startActivityIndicator(String msg)
        {
            // The message is not shown; only the window's indeterminate progress indicator is
            // switched.
            mActivity.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void stopActivityIndicator()
        {
            mActivity.setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void displayToast(String message, View anchor)
        {
            // The anchor is ignored; the message is shown as a short toast.
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Another item's row (a session's speaker, a speaker's session) opens its detail; an
         * exhibitor's own row shows its booths on the exhibitors' map.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            String table = mDataSource.getTableName(groupPosition);
            String tid = mDataSource.getId(groupPosition, childPosition);
            // An exhibitor row opens the map at the exhibitor's location, with the "exhibitors"
            // data source, instead of a detail screen.
            if (getChildEnum(groupPosition, childPosition) == EPItemViews.TYPE.EXHIBITOR)
            {
                Bundle extras = new Bundle();
                extras.putString("dataSource", "exhibitors");
                NorbeRaLaunchFactory.LaunchMapEPWebIntent(mActivity, EPUtility.CreateURN("mapview", "location",
                        ((ExhibitorData) mDataSource.getTableData(groupPosition, childPosition)).GetLoc()), extras);
                return true;
            }
            // A row whose id equals the shown item's id returns false without opening anything;
            // otherwise the result is whether the detail screen was launched.
            return !tid.equals(mTid) && NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, table, tid, null, null);
        }

        @Override
        public boolean HashCodeStandardReplace(ArrayList<String> orig, ArrayList<String> repl)
        {
            // Placeholder replacement is passed on to the data manager when one is set; the method
            // returns true either way.
            if (dataMgr != null)
            {
                dataMgr.HashCodeStandardReplace(orig, repl);
            }
            return true;
        }
    }
}
