/*
 * Fetches the attendee's session ids from the registration system and adds the missing ones to the
 * local schedule. Run first checks that the feature is configured and a fetch is due, then builds
 * parallel lists of form field names and values. It signs in with the logged-in user's id and
 * session, or else with the stored schedule credentials. Fetch posts the form on a background
 * thread and adds each new id as an agenda/schedule row. Notify then reports on the UI thread
 * whether anything changed. The executor and the last-run time are static, so every instance
 * shares them; bForce belongs to each instance.
 */
package com.norbera.common;

import android.app.Activity;

import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the attendee's sessions from the event's registration system (EP_ICS_URL) into the
 * schedule (user profile rows agenda/schedule/<id>), as the logged-in user or with the schedule
 * credentials (urn:norbera:udent:ics). A screen that implements IcsManager.IcsManagerHandler is
 * told when the schedule changed.
 */
public class RemoteScheduleManager {
    private static final String TAG = "RemoteScheduleManager";

    /** Least time between two fetches that are not forced. */
    private static final long MIN_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * Credential key for the schedule account, read through getUsername/getPassword only when no
     * user is logged in.
     */
    private static final String UDENT = "urn:norbera:udent:ics";

    /**
     * One worker thread for all instances, so fetches run one at a time in the order they were
     * queued and never on the UI thread.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Start time of the last queued fetch, shared by all instances; at 0 the first unforced Run is
     * always due.
     */
    private static long sLastRunMs = 0;

    private final Activity mActivity;
    /**
     * When true, the next Run ignores MIN_INTERVAL_MS; cleared once a fetch is queued.
     */
    private boolean bForce;

    public RemoteScheduleManager(Activity activity, boolean bForce) {
        mActivity = activity;
        this.bForce = bForce;
    }

    /** A new schedule screen: its first Run fetches whatever the last fetch's time. */
    public void onCreate() {
        bForce = true;
    }

    /** Fetches the remote schedule in the background when it is set up and due. */
    public void Run() {
        String url = App.data().getDefine("EP_ICS_URL");
        if (url.length() == 0 || App.data().getDefine("EP_ICS_ENABLED").equals("Disabled")) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: if the last fetch was queued 180000 ms ago, 180000 < 300000, so an unforced Run
        // returns here.
        if (!bForce && now - sLastRunMs < MIN_INTERVAL_MS) {
            return;
        }

        UserProfile up = App.data().getUserProfile();
        // names[i] pairs with values[i] as one form field, so the two lists must always grow
        // together.
        ArrayList<String> names = new ArrayList<String>(Arrays.asList("confid", "interface", "action"));
        ArrayList<String> values = new ArrayList<String>(Arrays.asList(App.data().getCurrentConfid(), "schedule", "get"));
        if (up.IsLoggedIn()) {
            names.addAll(Arrays.asList("userid", "session"));
            values.addAll(Arrays.asList(up.GetMyId(), up.GetSession()));
        } else {
            String user = App.data().getUsername(UDENT);
            // No stored schedule username means there is nothing to sign in with, so nothing is
            // sent.
            if (user.length() == 0) {
                return;
            }
            String pass = App.data().getPassword(UDENT);
            names.addAll(Arrays.asList("username", "password"));
            values.addAll(Arrays.asList(user, pass == null ? "" : pass));
        }
        // This return and the earlier ones leave bForce and sLastRunMs untouched, so the next Run
        // tries again at once.
        if (!ConnectivityUtil.isOnline()) {
            return;
        }
        bForce = false;
        // The time is recorded when the fetch is queued, not when it succeeds, so a failed fetch
        // still waits out the interval.
        sLastRunMs = now;
        Fetch(url, names, values);
    }

    private void Fetch(final String url, final ArrayList<String> names, final ArrayList<String> values) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean bChanged = false;
                try {
                    JSONObject data = UserProfile.PostForm(url, names, values);
                    JSONArray sessions = data.optJSONArray("sessions");
                    UserProfile up = App.data().getUserProfile();
                    for (int i = 0; sessions != null && i < sessions.length(); i++) {
                        String id = sessions.optString(i);
                        // Ids that are empty or already scheduled are skipped, so running the
                        // fetch again adds no duplicates.
                        if (id.length() > 0 && !up.ItemExists("agenda", "schedule", id)) {
                            up.Add("agenda", "schedule", id, "0", "store", id);
                            bChanged = true;
                        }
                    }
                    LogUtil.i(TAG, "Remote schedule: " + (sessions == null ? 0 : sessions.length()) + " sessions");
                } catch (UserProfile.UPException e) {
                    // Rows added before the failure stay, and bChanged still reports them to
                    // Notify.
                    LogUtil.e(TAG, "Remote schedule failed: " + e.code + " " + e.getMessage());
                }
                Notify(bChanged);
            }
        });
    }

    private void Notify(final boolean bChanged) {
        // Only an activity that implements the handler is told; it is called even when nothing
        // changed, with false.
        if (!(mActivity instanceof IcsManager.IcsManagerHandler)) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((IcsManager.IcsManagerHandler) mActivity).IcsManagerUpdated(bChanged);
            }
        });
    }
}
