/*
 * Keeps the user's profile rows in a local SQLite database and exchanges them with the event
 * server. Most writes go through Put, which replaces the row with the same (eptable, type, tid,
 * idx) key and marks it for sending unless its perm is 'system'. SyncNow runs on this instance's
 * single background thread. It flips waiting rows to sending, posts them with the saved 'since'
 * stamp, applies the reply in one transaction and only then marks the sent rows done. Login stores
 * the user id and session as system rows that later requests read. Results reach registered
 * handlers through posts to the main thread, and StartSyncing drives TimerUpdate on a repeating
 * delay.
 */
package com.norbera.common;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manager.MessageNotificationMgr;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Table.UserTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.View.EPImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own store, userprofile.db in the event folder: rows (table, type, tid, idx) = val
 * with a permission, an operation (store/remove), a time stamp and a sync state, plus the
 * attendee directory tables user and messaging. Logs in and syncs the rows with the event
 * server's user-profile interface (EP_USERPROFILE_URL; protocol in formats.md).
 */
public class UserProfile {
    private static final String TAG = "UserProfile";

    public static final String DB_NAME = "userprofile.db";

    /** Failure codes passed to UserProfileSyncFailure. */
    public static final int UP_ERR_INVALID_USER = 1001;
    public static final int UP_ERR_INVALID_PASS = 1002;
    public static final int UP_ERR_USERPASS_NOT_SET = 1003;
    public static final int UP_ERR_INACTIVE_USER = 1004;
    public static final int UP_ERR_AUTH = 1005;
    public static final int UP_ERR_TIMEOUT = 1010;
    public static final int UP_ERR_INVALID_TIME = 1011;
    public static final int UP_ERR_SERVER = 1035;

    /**
     * Key passed to App.data() to read the stored user name and password in Login.
     */
    private static final String UDENT = "urn:norbera:udent:userprofile";
    private static final String PERM_SYSTEM = "system";
    /**
     * Each server request may take up to 20000 ms (20 s) before HttpConnection gives up.
     */
    private static final int HTTP_TIMEOUT_MS = 20000;

    private static final int SYNC_TODO = 0;
    private static final int SYNC_DONE = 1;
    private static final int SYNC_SENDING = 2;

    /**
     * Same order as ROW and as every SELECT ROW cursor, so cursor column i and COLUMNS[i] name the
     * same field. SyncNow and ApplyItems rely on this to move rows to and from JSON, where
     * position 0 travels as "table".
     */
    private static final String[] COLUMNS = {"eptable", "type", "tid", "idx", "val", "perm", "oper", "ts"};
    private static final String ROW = "eptable,type,tid,idx,val,perm,oper,ts";

    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public interface UserProfileHandler {
        public void UserProfileUpdate(UserProfileItem item);

        public void UserProfileSyncSuccess();

        public void UserProfileSyncFailure(int responseCode, String message);
    }

    /**
     * Stays null when the file could not be opened. Query and Exec then return null and false, so
     * reads come back empty and writes report failure instead of throwing.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Filled lazily by GetTable and then reused.
     */
    private UserTable mUserTable = null;
    /**
     * Copy-on-write, so the main-thread loops in the Notify methods can iterate while other
     * threads register or unregister.
     */
    private final CopyOnWriteArrayList<UserProfileHandler> mHandlers = new CopyOnWriteArrayList<UserProfileHandler>();
    /**
     * One background thread per instance, so login, logout and sync requests run strictly in the
     * order queued and never overlap on this instance.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Held only in memory and not written to the database.
     */
    private String mUrlSchemeData = "";
    /**
     * Wall time when Sync last queued a request. TimerUpdate measures the query rate from it, and
     * the starting 0 lets the first timer tick after login sync at once.
     */
    private long mLastSyncMs = 0;
    /**
     * Set by StartSyncing and cleared by Shutdown. While it is non-null the timer runnable keeps
     * rescheduling itself every mTimerMs.
     */
    private Handler mTimerHandler = null;
    private int mTimerMs = 0;
    private final MessageNotificationMgr mMessageNotificationMgr = new MessageNotificationMgr();

    /**
     * Runs TimerUpdate and then posts itself again. Reading mTimerHandler into a local means a
     * Shutdown during TimerUpdate ends the loop instead of reposting.
     */
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            TimerUpdate();
            Handler handler = mTimerHandler;
            if (handler != null) {
                handler.postDelayed(this, mTimerMs);
            }
        }
    };

    /** Server error: code and message for UserProfileSyncFailure. */
    static class UPException extends Exception {
        /**
         * One of the UP_ERR_ codes or a numeric code taken from a server failure reply.
         */
        final int code;

        UPException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Opens userprofile.db in the current event folder and creates the three tables if they are
     * missing. The userprofile primary key over (eptable, type, tid, idx) is what lets INSERT OR
     * REPLACE in Put and ApplyItems overwrite a value in place.
     */
    public UserProfile() {
        String path = FilesUtil.getDir() + "/" + DB_NAME;
        try {
            mDb = SQLiteDatabase.openOrCreateDatabase(path, null);
            mDb.execSQL("CREATE TABLE IF NOT EXISTS userprofile (eptable TEXT NOT NULL, type TEXT NOT NULL, "
                    + "tid TEXT NOT NULL, idx TEXT NOT NULL, val TEXT, perm TEXT, oper TEXT, ts TEXT, "
                    + "sync INTEGER DEFAULT 0, PRIMARY KEY (eptable, type, tid, idx))");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS user (confid TEXT, userid TEXT, first TEXT, last TEXT, "
                    + "image TEXT, name TEXT, state TEXT)");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS messaging (confid TEXT, userid TEXT, eptable TEXT, "
                    + "tid TEXT, ts TEXT, val TEXT)");
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "Unable to open " + path + ": " + e.getLocalizedMessage());
            // With no database every later query returns nothing, so the uid check below finds ""
            // and the SetSystem write fails quietly.
            mDb = null;
        }
        // The install id is generated only when no uid row exists, so it survives restarts and is
        // sent as "uid" with every server request.
        if (GetSystem("uid").length() == 0) {
            SetSystem("uid", UUID.randomUUID().toString());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Static helpers
    ////////////////////////////////////////////////////////////////////////////////////

    /** Seconds since 1970 (UTC), as text. */
    public static String GetTime() {
        // Integer division drops the milliseconds, so 1234567890987 ms gives "1234567890". Time
        // stamps are stored as text, so queries use CAST(ts AS INTEGER) to order them; text order
        // would put "999" after "1000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String LastTsDiscKey() {
        // The key includes the current conference id, so each event keeps its own marker in the
        // main settings.
        return "urn:norbera:" + App.data().getCurrentConfid() + ":userprofile:disc:ts";
    }

    /** Course time stamp of the discoverable data last copied into user and messaging ("0" = never). */
    public static String GetLastTsDisc() {
        String ts = SettingsHelper.getMainSettingString(LastTsDiscKey());
        // An unset setting reads as "", which is reported as "0".
        return ts.length() == 0 ? "0" : ts;
    }

    public static void SetLastTsDisc(String ts) {
        SettingsHelper.setMainSettingString(LastTsDiscKey(), ts);
    }

    /**
     * Turns SQL NULL or a missing argument into "", so result lists hold no null and the NOT NULL
     * key columns accept the value.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Rows
    ////////////////////////////////////////////////////////////////////////////////////

    private synchronized Cursor Query(String sql, String... args) {
        // Synchronized on this, like Exec, so statements from the executor thread and from callers
        // do not interleave. Returns null when there is no database or the SQL fails, and callers
        // must close the cursor they get.
        if (mDb == null) {
            return null;
        }
        try {
            return mDb.rawQuery(sql, args);
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "Query failed: " + sql + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns false on a missing database or an SQL error. The error is only logged, so callers
     * that ignore the result carry on.
     */
    private synchronized boolean Exec(String sql, Object... args) {
        if (mDb == null) {
            return false;
        }
        try {
            mDb.execSQL(sql, args);
            return true;
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "Execute failed: " + sql + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    /** Column 0 of every row appended to list; returns the number of rows. */
    private int QueryList(List<String> list, String sql, String... args) {
        Cursor c = Query(sql, args);
        if (c == null) {
            return 0;
        }
        try {
            int n = 0;
            while (c.moveToNext()) {
                // A NULL column is listed as "".
                list.add(nz(c.getString(0)));
                n++;
            }
            return n;
        } finally {
            c.close();
        }
    }

    private String QueryValue(String sql, String... args) {
        ArrayList<String> list = new ArrayList<String>();
        // Takes only column 0 of the first row. It is "" when no row matches and also when the
        // value is empty or NULL, so callers such as GetMyId cannot tell these apart.
        return QueryList(list, sql, args) > 0 ? list.get(0) : "";
    }

    /** Every row as a map of column name to value; the list is cleared first. */
    private int QueryMaps(ArrayList<Map<String, String>> list, String sql, String... args) {
        // Clearing first means the result holds only this query's rows. Values pass through nz, so
        // a NULL column reads as "".
        list.clear();
        Cursor c = Query(sql, args);
        if (c == null) {
            return 0;
        }
        try {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), nz(c.getString(i)));
                }
                list.add(row);
            }
        } finally {
            c.close();
        }
        return list.size();
    }

    /** Fills items from the rows, creating items past the list's end when bGrow. */
    private int QueryItems(List<? super UserProfileItem> list, boolean bGrow, String sql, String... args) {
        Cursor c = Query(sql, args);
        if (c == null) {
            return 0;
        }
        try {
            int n = 0;
            while (c.moveToNext()) {
                // Items already in the list are reused and filled again through their TableData
                // Init. Without bGrow the loop stops at the list's size: a list of 3 items with 5
                // matching rows fills 3 and returns 3.
                if (n < list.size()) {
                    ((TableData) list.get(n)).Init(c);
                } else if (bGrow) {
                    UserProfileItem item = new UserProfileItem();
                    item.Init(c);
                    list.add(item);
                } else {
                    break;
                }
                n++;
            }
            return n;
        } finally {
            c.close();
        }
    }

    private UserProfileItem QueryItem(String sql, String... args) {
        ArrayList<UserProfileItem> list = new ArrayList<UserProfileItem>();
        // Returns the first matching row as a new item, or null when none matches.
        return QueryItems(list, true, sql, args) > 0 ? list.get(0) : null;
    }

    private boolean Exists(String sql, String... args) {
        Cursor c = Query(sql, args);
        if (c == null) {
            return false;
        }
        try {
            // True when the query yields at least one row.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Writes one row (replacing the row of the same table/type/tid/idx). */
    private boolean Put(String perm, String table, String type, String tid, String idx, String ts, String oper, String val) {
        // System values are written as already synced, so SyncNow leaves them out. Any other perm
        // is marked SYNC_TODO, so a value rewritten while a sync is in flight is queued again
        // instead of being marked done by that sync.
        boolean bLocal = PERM_SYSTEM.equals(perm);
        return Exec("INSERT OR REPLACE INTO userprofile (" + ROW + ",sync) VALUES (?,?,?,?,?,?,?,?,?)",
                nz(table), nz(type), nz(tid), nz(idx), nz(val), nz(perm), nz(oper), nz(ts),
                bLocal ? SYNC_DONE : SYNC_TODO);
    }

    private String GetSystem(String type) {
        // System values live at eptable 'system', tid '' and idx '0', and the lookup has no oper
        // filter.
        return QueryValue("SELECT val FROM userprofile WHERE eptable='system' AND type=? AND tid='' AND idx='0'", type);
    }

    private void SetSystem(String type, String val) {
        // Each call refreshes the row's time stamp.
        Put(PERM_SYSTEM, "system", type, "", "0", GetTime(), "store", val);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Write
    ////////////////////////////////////////////////////////////////////////////////////

    public boolean Add(String table, String type, String tid, String idx, String oper, String val) {
        // Writes perm "priv" with the current time, and oper is written as given.
        return Put("priv", table, type, tid, idx, GetTime(), oper, val);
    }

    /** Add with the time stamp given. */
    public boolean Add(String table, String type, String tid, String idx, String ts, String oper, String val) {
        return Put("priv", table, type, tid, idx, ts, oper, val);
    }

    /**
     * With perm "system" this behaves like AddWithSystem, and the row is not sent.
     */
    public boolean AddWithPerm(String perm, String table, String type, String tid, String idx, String oper, String val) {
        return Put(perm, table, type, tid, idx, GetTime(), oper, val);
    }

    public boolean AddWithPrivate(String table, String type, String tid, String val) {
        // Both AddWithPrivate forms write perm "privt" and oper "store"; this shorter one fixes
        // idx at "0".
        return AddWithPrivate(table, type, tid, "0", val);
    }

    public boolean AddWithPrivate(String table, String type, String tid, String idx, String val) {
        return Put("privt", table, type, tid, idx, GetTime(), "store", val);
    }

    /** A local value that is never sent to the server. */
    public boolean AddWithSystem(String table, String type, String tid, String val) {
        return Put(PERM_SYSTEM, table, type, tid, "0", GetTime(), "store", val);
    }

    /** Adds the number val to the stored number. */
    public boolean Increment(String table, String type, String tid, String idx, String val) {
        // Reads the row with the 4-argument GetItem, which also returns a removed row; its empty
        // val fails to parse and counts as 0. For example, a stored "4" plus val "3" writes "7"
        // under the stored perm, and with no row the result is "3" under "privt". A non-numeric
        // val writes nothing and returns false.
        UserProfileItem item = GetItem(table, type, tid, idx);
        long count = 0;
        String perm = "privt";
        if (item != null) {
            perm = item.GetPerm();
            try {
                count = Long.parseLong(item.GetVal());
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "Increment: not a number: " + item.GetVal());
            }
        }
        try {
            count += Long.parseLong(val);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "Increment: not a number: " + val);
            return false;
        }
        return Put(perm, table, type, tid, idx, GetTime(), "store", String.valueOf(count));
    }

    /**
     * Marks the rows removed (kept until the removal is synced); local rows are deleted. False when
     * there was nothing to remove.
     */
    public boolean Remove(String table, String type, String tid) {
        return RemoveRows("eptable=? AND type=? AND tid=?", table, type, tid);
    }

    public boolean Remove(String table, String type, String tid, String idx) {
        return RemoveRows("eptable=? AND type=? AND tid=? AND idx=?", table, type, tid, idx);
    }

    private synchronized boolean RemoveRows(String where, String... args) {
        // Only keys that still have a stored row count. With none, nothing changes and false comes
        // back.
        if (!Exists("SELECT 1 FROM userprofile WHERE oper='store' AND " + where, args)) {
            return false;
        }
        // System rows are never sent, so they are deleted outright and need no removal marker.
        Exec("DELETE FROM userprofile WHERE perm='system' AND " + where, (Object[]) args);
        // Every other matching row becomes a removal marker: oper 'remove', empty val, a new time
        // stamp and SYNC_TODO. SyncNow sends it and deletes it once the server reply is applied.
        return Exec("UPDATE userprofile SET oper='remove', val='', ts=?, sync=" + SYNC_TODO + " WHERE " + where,
                Concat(GetTime(), args));
    }

    private static Object[] Concat(String first, String[] rest) {
        // Puts the time stamp first to match the ts=? placeholder that comes before the WHERE
        // arguments. For example, ("123", ["t","a","b"]) becomes ["123","t","a","b"].
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /** Sets the photo of user id in the attendee directory (my own row is added when missing). */
    public void AddUserPhoto(String id, String url) {
        SetUserField(id, "image", url);
    }

    public void AddUserState(String id, String state) {
        SetUserField(id, "state", state);
    }

    /**
     * Only AddUserPhoto and AddUserState call this, with "image" and "state", so the column name
     * joined into the SQL is one of those. Existing rows are updated for any user, but a missing
     * row is created only for my own id.
     */
    private synchronized void SetUserField(String id, String column, String value) {
        if (id == null || id.length() == 0) {
            return;
        }
        if (!Exists("SELECT 1 FROM user WHERE userid=?", id)) {
            if (!IsMyId(id)) {
                return;
            }
            String first = GetSystem("first");
            String last = GetSystem("last");
            // Uses the first and last names saved at login. The name column is both joined and
            // trimmed, so "Ann" and "" give "Ann". A new row starts with state 'avail' before the
            // update below sets the field.
            Exec("INSERT INTO user (confid, userid, first, last, image, name, state) VALUES (?,?,?,?,'',?,'avail')",
                    App.data().getCurrentConfid(), id, first, last, (first + " " + last).trim());
        }
        Exec("UPDATE user SET " + column + "=? WHERE userid=?", nz(value), id);
    }

    /** My own contact card (MECARD). */
    public void AddMyContactInfo(String mecard) {
        AddWithPrivate("contact", "mycard", "", "0", mecard);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Read
    ////////////////////////////////////////////////////////////////////////////////////

    public boolean ItemExists(String table, String type, String tid) {
        // Removal markers do not count, so an item removed locally reads as absent before the
        // removal is synced.
        return Exists("SELECT 1 FROM userprofile WHERE eptable=? AND type=? AND tid=? AND oper='store'", table, type, tid);
    }

    public boolean ItemExists(String table, String type, String tid, String idx) {
        return Exists("SELECT 1 FROM userprofile WHERE eptable=? AND type=? AND tid=? AND idx=? AND oper='store'",
                table, type, tid, idx);
    }

    public boolean ItemExistsWithPerm(String perm, String table, String type, String tid) {
        return Exists("SELECT 1 FROM userprofile WHERE perm=? AND eptable=? AND type=? AND tid=? AND oper='store'",
                perm, table, type, tid);
    }

    public boolean ItemExistsAtLeastOne(String table, String type, ArrayList<String> tids) {
        // Stops at the first tid found, and an empty list gives false.
        for (String tid : tids) {
            if (ItemExists(table, type, tid)) {
                return true;
            }
        }
        return false;
    }

    /** The latest stored row of table/type/tid (any idx); null when none or removed. */
    public UserProfileItem GetItem(String table, String type, String tid) {
        return QueryItem("SELECT " + ROW + " FROM userprofile WHERE eptable=? AND type=? AND tid=? AND oper='store' "
                + "ORDER BY CAST(ts AS INTEGER) DESC LIMIT 1", table, type, tid);
    }

    public UserProfileItem GetItem(String table, String type, String tid, String idx) {
        // Has no oper filter, so unlike the 3-argument form this also returns a removal marker,
        // whose val is "".
        return QueryItem("SELECT " + ROW + " FROM userprofile WHERE eptable=? AND type=? AND tid=? AND idx=?",
                table, type, tid, idx);
    }

    public UserProfileItem GetItemWithPerm(String table, String type, String tid, String perm) {
        // Also has no oper filter, so a removed row with that perm can be the one returned.
        return QueryItem("SELECT " + ROW + " FROM userprofile WHERE eptable=? AND type=? AND tid=? AND perm=? "
                + "ORDER BY CAST(ts AS INTEGER) DESC LIMIT 1", table, type, tid, perm);
    }

    /** Appends the tid of every stored row of table/type; returns how many. */
    public int GetFieldArrayFromType(String table, String type, ArrayList<String> list) {
        // Lists the oldest first. A tid appears once per idx, so it can repeat.
        return QueryList(list, "SELECT tid FROM userprofile WHERE eptable=? AND type=? AND oper='store' "
                + "ORDER BY CAST(ts AS INTEGER)", table, type);
    }

    public int GetDistinctFieldArrayFromType(String table, String type, ArrayList<String> list) {
        return QueryList(list, "SELECT DISTINCT tid FROM userprofile WHERE eptable=? AND type=? AND oper='store'",
                table, type);
    }

    public int GetDistinctFieldArrayFromTypeAndPerm(String table, String type, String perm, ArrayList<String> list) {
        return QueryList(list, "SELECT DISTINCT tid FROM userprofile WHERE eptable=? AND type=? AND perm=? "
                + "AND oper='store'", table, type, perm);
    }

    public int GetDistinctFieldArrayFromTypeAndTid(String table, String type, String tid, ArrayList<String> list) {
        // Yields the given tid once or nothing, so the count works as an existence test.
        return QueryList(list, "SELECT DISTINCT tid FROM userprofile WHERE eptable=? AND type=? AND tid=? "
                + "AND oper='store'", table, type, tid);
    }

    /** Distinct tids, newest first, with their latest time stamps. */
    public int GetDistinctFieldArrayFromTypeOrderedByTs(String table, String type, ArrayList<String> idList,
                                                        ArrayList<String> tsList) {
        // Wraps the single type in a list for the multi-type form.
        return GetDistinctFieldArrayFromTypesOrderedByTs(table, new ArrayList<String>(Arrays.asList(type)), idList, tsList);
    }

    public int GetDistinctFieldArrayFromTypesOrderedByTs(String table, ArrayList<String> types, ArrayList<String> idList,
                                                         ArrayList<String> tsList) {
        // No types means no rows, answered without a query.
        if (types.isEmpty()) {
            return 0;
        }
        // Builds one placeholder per type. For example, types ["like","note"] give "?,?" with args
        // [table, "like", "note"].
        StringBuilder in = new StringBuilder();
        String[] args = new String[types.size() + 1];
        args[0] = table;
        for (int i = 0; i < types.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i + 1] = types.get(i);
        }
        // Grouping by tid with MAX of the numeric ts yields each tid once with its newest stamp,
        // and ORDER BY 2 DESC sorts on that maximum.
        Cursor c = Query("SELECT tid, MAX(CAST(ts AS INTEGER)) FROM userprofile WHERE eptable=? AND type IN ("
                + in + ") AND oper='store' GROUP BY tid ORDER BY 2 DESC", args);
        if (c == null) {
            return 0;
        }
        try {
            int n = 0;
            while (c.moveToNext()) {
                idList.add(nz(c.getString(0)));
                tsList.add(nz(c.getString(1)));
                n++;
            }
            return n;
        } finally {
            c.close();
        }
    }

    /** Fills the items of list (at most list.size()) with the stored rows of table; returns how many. */
    public int GetItemArrayFromTable(String table, ArrayList<TableData> list) {
        // bGrow is false, so only items already in the list are filled and any extra rows are
        // ignored.
        return QueryItems(list, false, "SELECT " + ROW + " FROM userprofile WHERE eptable=? AND oper='store' "
                + "ORDER BY CAST(ts AS INTEGER)", table);
    }

    public boolean GetItemsOrderByIdx(String table, String type, String tid, ArrayList<UserProfileItem> list, String[] err) {
        // err needs at least one slot and is written only here. The method returns true even when
        // the query itself fails or finds nothing.
        if (mDb == null) {
            err[0] = "userprofile.db not open";
            return false;
        }
        // Items are filled from index 0 and the list grows as needed without being cleared. Order
        // is numeric idx and then text, so "2" comes before "10". Removal markers are included,
        // since oper is not tested.
        QueryItems(list, true, "SELECT " + ROW + " FROM userprofile WHERE eptable=? AND type=? AND tid=? "
                + "ORDER BY CAST(idx AS INTEGER), idx", table, type, tid);
        return true;
    }

    /** The latest row of table/type/tid as a map (list cleared first); returns 0 or 1. */
    public int GetLastItem(String table, String type, String tid, ArrayList<Map<String, String>> list) {
        // Has no oper filter, so the newest row may be a removal marker.
        return QueryMaps(list, "SELECT " + ROW + " FROM userprofile WHERE eptable=? AND type=? AND tid=? "
                + "ORDER BY CAST(ts AS INTEGER) DESC LIMIT 1", table, type, tid);
    }

    /**
     * The ids of table with a like or a note, and per id "like"/null, "note"/null and (when indexes
     * is given) the comma-separated idx list of its notes or null.
     */
    public void GetLikesAndNotes(String table, ArrayList<String> ids, ArrayList<String> likes, ArrayList<String> notes,
                                 ArrayList<String> indexes) {
        // Rows sorted by tid fill this map once per tid in that order. Each entry holds the like
        // marker, the note marker and the joined note indexes.
        LinkedHashMap<String, String[]> found = new LinkedHashMap<String, String[]>();
        // Notes with an empty val do not count, while likes count whatever their val.
        Cursor c = Query("SELECT tid, type, idx FROM userprofile WHERE eptable=? AND type IN ('like','note') "
                + "AND oper='store' AND (type='like' OR val<>'') ORDER BY tid, CAST(idx AS INTEGER)", table);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String tid = nz(c.getString(0));
                String[] entry = found.get(tid);
                if (entry == null) {
                    entry = new String[3];
                    found.put(tid, entry);
                }
                if ("like".equals(c.getString(1))) {
                    entry[0] = "like";
                } else {
                    entry[1] = "note";
                    // Note indexes join in numeric idx order, so notes at idx 10 and 2 give
                    // "2,10".
                    entry[2] = (entry[2] == null) ? nz(c.getString(2)) : entry[2] + "," + nz(c.getString(2));
                }
            }
        } finally {
            c.close();
        }
        // The lists are appended to, not cleared, and stay aligned by position. A tid with only a
        // like gets null for its note and index.
        for (Map.Entry<String, String[]> e : found.entrySet()) {
            ids.add(e.getKey());
            likes.add(e.getValue()[0]);
            notes.add(e.getValue()[1]);
            if (indexes != null) {
                indexes.add(e.getValue()[2]);
            }
        }
    }

    public boolean GetUserDataFromId(String id, UserData data) {
        // False when the database is missing, no row matches, or UserData.Init rejects the row.
        Cursor c = Query("SELECT * FROM user WHERE userid=?", nz(id));
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && data.Init(c);
        } finally {
            c.close();
        }
    }

    /** The stored contact cards (maps of the row's columns). */
    public int GetContacts(ArrayList<Map<String, String>> list) {
        // The own card is stored as type 'mycard' by AddMyContactInfo, so it is not in this list.
        return QueryMaps(list, "SELECT " + ROW + " FROM userprofile WHERE eptable='contact' AND type='mecard' "
                + "AND oper='store' ORDER BY tid");
    }

    /** The contact card whose idx is id. */
    public int GetContact(String id, ArrayList<Map<String, String>> list) {
        // id is matched against idx, not tid.
        return QueryMaps(list, "SELECT " + ROW + " FROM userprofile WHERE eptable='contact' AND type='mecard' "
                + "AND idx=? AND oper='store'", nz(id));
    }

    public int GetMyContactInfo(ArrayList<Map<String, String>> list) {
        return QueryMaps(list, "SELECT " + ROW + " FROM userprofile WHERE eptable='contact' AND type='mycard' "
                + "AND oper='store'");
    }

    /** Everything scanned (URNs, web links, contact cards), newest first. */
    public int GetScannedHistory(ArrayList<Map<String, String>> list) {
        // Matches type 'scanned' in any table.
        return QueryMaps(list, "SELECT " + ROW + " FROM userprofile WHERE type='scanned' AND oper='store' "
                + "ORDER BY CAST(ts AS INTEGER) DESC");
    }

    /** The tids of table/type rows with operation oper not yet synced; bClear empties list first. */
    public int GetUnSyncedIds(String table, String type, String oper, List<String> list, boolean bClear) {
        // sync<>SYNC_DONE covers both rows waiting and rows in a request now. Ids are appended to
        // what the list already holds unless bClear is set.
        if (bClear) {
            list.clear();
        }
        return QueryList(list, "SELECT tid FROM userprofile WHERE eptable=? AND type=? AND oper=? AND sync<>"
                + SYNC_DONE, table, type, oper);
    }

    public int GetSyncedIds(String table, String type, List<String> list, boolean bClear) {
        if (bClear) {
            list.clear();
        }
        // The counterpart of GetUnSyncedIds: stored rows the server has confirmed.
        return QueryList(list, "SELECT tid FROM userprofile WHERE eptable=? AND type=? AND oper='store' AND sync="
                + SYNC_DONE, table, type);
    }

    /** Number of stored rows of the user's own data (system rows not counted). */
    public int GetUserProfileItems() {
        String n = QueryValue("SELECT COUNT(*) FROM userprofile WHERE perm<>'system' AND oper='store'");
        // COUNT(*) returns one row, so "" appears only when the query could not run and is read as
        // 0.
        return n.length() == 0 ? 0 : Integer.parseInt(n);
    }

    /** The attendee directory (table user of userprofile.db). */
    public synchronized UserTable GetTable() {
        // Opens the same userprofile.db through NorbeRaDatabase as a second handle and caches the
        // table. When opening fails, null is returned and the next call tries again.
        if (mUserTable == null) {
            NorbeRaDatabase db = new NorbeRaDatabase(null, DB_NAME, false);
            if (db.OpenFile()) {
                mUserTable = new UserTable(db, "user");
            }
        }
        return mUserTable;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Session
    ////////////////////////////////////////////////////////////////////////////////////

    public String GetMyId() {
        // Reads the 'user'/'id' row that LoginAsync writes with perm system; it is "" when logged
        // out.
        return QueryValue("SELECT val FROM userprofile WHERE eptable='user' AND type='id' AND idx='0' AND oper='store'");
    }

    public boolean IsMyId(String id) {
        String myId = GetMyId();
        // An empty stored id matches nothing, so this is false for every id while logged out.
        return myId.length() > 0 && myId.equals(id);
    }

    /** The install's own id (made once per event). */
    public String GetUID() {
        return GetSystem("uid");
    }

    public boolean IsLoggedIn() {
        // Needs both an id and a session. SyncNow clears the session on an authorization error,
        // which makes this false while the id stays.
        return GetMyId().length() > 0 && GetSession().length() > 0;
    }

    /** The session the server gave at login ("" when logged out). */
    String GetSession() {
        return GetSystem("session");
    }

    /** Seconds between syncs the server asked for (0 = not given). */
    public int GetQueryRate() {
        try {
            // An empty or non-numeric value gives 0, which TimerUpdate raises to the application
            // minimum.
            return Integer.parseInt(GetSystem("query_rate"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void StoreURLSchemeData(String data) {
        mUrlSchemeData = nz(data);
    }

    public String GetURLSchemeData() {
        return mUrlSchemeData;
    }

    public void Register(UserProfileHandler handler) {
        if (handler != null) {
            // addIfAbsent means a handler registered twice is told once, and null is ignored.
            mHandlers.addIfAbsent(handler);
        }
    }

    public void UnRegister(UserProfileHandler handler) {
        mHandlers.remove(handler);
    }

    /** Logs in with the user name and password stored for the user profile. */
    public void Login() {
        // Missing credentials are still reported through the main-thread handlers, and no request
        // is made.
        String user = nz(App.data().getUsername(UDENT));
        String pass = nz(App.data().getPassword(UDENT));
        if (user.length() == 0 || pass.length() == 0) {
            NotifyFailure(UP_ERR_USERPASS_NOT_SET, "Username or password not set");
            return;
        }
        LoginAsync("login", new String[]{"username", "password"}, new String[]{user, pass});
    }

    /** Logs in with the token URL (<service>://...) an SSO page returned. */
    public void Login(String tokenUrl) {
        String service = nz(Uri.parse(nz(tokenUrl)).getScheme());
        if (service.length() == 0) {
            NotifyFailure(UP_ERR_AUTH, "Invalid login token");
            return;
        }
        LoginAsync("login_token", new String[]{"service", "token"}, new String[]{service, tokenUrl});
    }

    private void LoginAsync(final String action, final String[] names, final String[] values) {
        // Runs on the executor and reports through NotifySuccess or NotifyFailure rather than a
        // return value.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = Request(action, names, values);
                    String userId = data.optString("userid");
                    // A success reply without a userid is treated as a server error, and nothing
                    // is stored.
                    if (userId.length() == 0) {
                        throw new UPException(UP_ERR_SERVER, "No user id in the reply");
                    }
                    String prevId = GetMyId();
                    // When a different user logs in on this install, every non-system row is
                    // deleted and since is reset to "0". The next sync then asks for all of the
                    // new user's data instead of changes after the old user's stamp.
                    if (prevId.length() > 0 && !prevId.equals(userId)) {
                        LogUtil.i(TAG, "Another user logged in: dropping the data of " + prevId);
                        Exec("DELETE FROM userprofile WHERE perm<>'system'");
                        SetSystem("since", "0");
                    }
                    // Written with perm system, so SyncNow leaves the id out of what it sends.
                    Put(PERM_SYSTEM, "user", "id", "", "0", GetTime(), "store", userId);
                    // Fields missing from the reply are stored as "" through optString, and an
                    // empty session keeps IsLoggedIn false.
                    SetSystem("session", data.optString("session"));
                    SetSystem("query_rate", data.optString("query_rate"));
                    SetSystem("first", data.optString("first"));
                    SetSystem("last", data.optString("last"));
                    LogUtil.i(TAG, "Logged in as " + userId);
                    NotifySuccess();
                } catch (UPException e) {
                    NotifyFailure(e.code, e.getMessage());
                }
            }
        });
    }

    /**
     * Logs out: the user's own rows, id and session are deleted here (the install's own system
     * values stay) and the server is told in the background.
     */
    public void Logout() {
        // The id and session are read before the delete below removes them, because the logout
        // request needs them.
        final String[] values = {GetMyId(), GetSession()};
        // Deletes all non-system rows, the id row and the session and since values. uid, first,
        // last, query_rate and other system values stay.
        Exec("DELETE FROM userprofile WHERE perm<>? OR (eptable='user' AND type='id') "
                + "OR (eptable='system' AND type IN ('session','since'))", PERM_SYSTEM);
        // Without a session the server is not told.
        if (values[1].length() == 0) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request("logout", new String[]{"userid", "session"}, values);
                } catch (UPException e) {
                    LogUtil.w(TAG, "Logout: " + e.code + " " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the rows not yet synced and takes the server's changes; mode "disc" also refreshes the
     * attendee directory. Does nothing while logged out.
     */
    public void Sync(final String mode) {
        // Login is checked here and again in SyncNow, because a logout can run between queuing and
        // execution.
        if (!IsLoggedIn()) {
            LogUtil.i(TAG, "Sync(" + mode + "): not logged in");
            return;
        }
        // Stamped when the sync is queued, not when it finishes, so TimerUpdate's rate check
        // counts from the request.
        mLastSyncMs = System.currentTimeMillis();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SyncNow(mode);
            }
        });
    }

    private void SyncNow(String mode) {
        if (!IsLoggedIn()) {
            return;
        }
        JSONArray items = new JSONArray();
        // Marking and reading happen under one lock, so no Put or RemoveRows can slip between
        // them. Rows still SYNC_SENDING from a dropped reply are selected too and sent again.
        synchronized (this) {
            Exec("UPDATE userprofile SET sync=" + SYNC_SENDING + " WHERE sync=" + SYNC_TODO + " AND perm<>'system'");
            Cursor c = Query("SELECT " + ROW + " FROM userprofile WHERE sync=" + SYNC_SENDING);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < COLUMNS.length; i++) {
                            // Each row becomes a JSON object keyed by the COLUMNS names, with
                            // eptable renamed to "table".
                            row.put(i == 0 ? "table" : COLUMNS[i], nz(c.getString(i)));
                        }
                        items.put(row);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "SyncNow: " + e.getLocalizedMessage());
                } finally {
                    c.close();
                }
            }
        }
        String myId = GetMyId();
        String session = GetSession();
        try {
            // The request runs outside the lock, so local writes can continue while it is open.
            JSONObject data = Request("sync",
                    new String[]{"userid", "session", "mode", "since", "items"},
                    new String[]{myId, session, mode, GetSystem("since"), items.toString()});
            ArrayList<UserProfileItem> updated = new ArrayList<UserProfileItem>();
            synchronized (this) {
                // If a logout or another login changed the id or session meanwhile, the reply
                // belongs to the old session and is discarded without touching the rows.
                if (!myId.equals(GetMyId()) || !session.equals(GetSession())) {
                    LogUtil.i(TAG, "Sync(" + mode + "): session ended, reply dropped");
                    return;
                }
                // The reply is applied inside one transaction, which is rolled back if an
                // exception escapes before setTransactionSuccessful.
                mDb.beginTransaction();
                try {
                    ApplyItems(data.optJSONArray("items"), updated);
                    if (mode.equals("disc")) {
                        ApplyDirectory(data.optJSONArray("users"), data.optJSONArray("messaging"));
                    }
                    // Only rows that were SENDING become done. A row rewritten during the request
                    // is back at SYNC_TODO and stays queued.
                    Exec("UPDATE userprofile SET sync=" + SYNC_DONE + " WHERE sync=" + SYNC_SENDING);
                    // Deletes the removal markers confirmed by this sync, and also removals
                    // received from the server, which ApplyItems wrote as done.
                    Exec("DELETE FROM userprofile WHERE oper='remove' AND sync=" + SYNC_DONE);
                    // The server's ts becomes since for the next request, so the server sends back
                    // only changes made after it.
                    if (data.has("ts")) {
                        SetSystem("since", data.optString("ts"));
                    }
                    if (data.has("query_rate")) {
                        SetSystem("query_rate", data.optString("query_rate"));
                    }
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
            LogUtil.i(TAG, "Sync(" + mode + "): sent " + items.length() + ", received " + updated.size());
            // Handlers hear about each received row after the commit and outside the lock.
            for (UserProfileItem item : updated) {
                NotifyUpdate(item);
                NotifyMessage(item);
            }
            NotifySuccess();
        } catch (UPException e) {
            // A failed request returns the in-flight rows to SYNC_TODO, so the next sync sends
            // them again.
            Exec("UPDATE userprofile SET sync=" + SYNC_TODO + " WHERE sync=" + SYNC_SENDING);
            if (e.code == UP_ERR_AUTH) {
                // An authorization error clears the session, so IsLoggedIn turns false and timer
                // syncs stop until a new login.
                SetSystem("session", "");
            }
            NotifyFailure(e.code, e.getMessage());
        }
    }

    /** Stores the server's rows (a row changed here and not yet sent wins). */
    private void ApplyItems(JSONArray rows, ArrayList<UserProfileItem> updated) {
        // A null array applies nothing. Each server row is read by the COLUMNS names, with "table"
        // for eptable, and a missing field becomes "".
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            String[] vals = new String[COLUMNS.length];
            for (int k = 0; k < COLUMNS.length; k++) {
                vals[k] = row.optString(k == 0 ? "table" : COLUMNS[k]);
            }
            // A local row with the same key that is still waiting or being sent wins: the server's
            // version is skipped and not reported.
            if (Exists("SELECT 1 FROM userprofile WHERE eptable=? AND type=? AND tid=? AND idx=? AND sync<>"
                    + SYNC_DONE, vals[0], vals[1], vals[2], vals[3])) {
                continue;
            }
            // Written as SYNC_DONE, so it is not sent back to the server.
            Exec("INSERT OR REPLACE INTO userprofile (" + ROW + ",sync) VALUES (?,?,?,?,?,?,?,?," + SYNC_DONE + ")",
                    (Object[]) vals);
            // A one-row MatrixCursor with the COLUMNS layout lets UserProfileItem.Init read the
            // values exactly as it would read a database row.
            MatrixCursor c = new MatrixCursor(COLUMNS);
            c.addRow(vals);
            c.moveToFirst();
            UserProfileItem item = new UserProfileItem();
            item.Init(c);
            c.close();
            updated.add(item);
        }
    }

    /** Replaces the attendee directory and the other users' messaging rows. */
    private void ApplyDirectory(JSONArray users, JSONArray messaging) {
        String confid = App.data().getCurrentConfid();
        // A missing users array keeps the current directory. A present one, even an empty one,
        // replaces it completely.
        if (users != null) {
            Exec("DELETE FROM user");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null) {
                    Exec("INSERT INTO user (confid, userid, first, last, image, name, state) VALUES (?,?,?,?,?,?,?)",
                            confid, u.optString("userid"), u.optString("first"), u.optString("last"),
                            u.optString("image"), u.optString("name"), u.optString("state"));
                }
            }
        }
        if (messaging != null) {
            // My own messaging rows are kept, and everyone else's are replaced.
            Exec("DELETE FROM messaging WHERE userid<>?", GetMyId());
            for (int i = 0; i < messaging.length(); i++) {
                JSONObject m = messaging.optJSONObject(i);
                if (m != null) {
                    Exec("INSERT INTO messaging (confid, userid, eptable, tid, ts, val) VALUES (?,?,?,?,?,?)",
                            confid, m.optString("userid"), m.optString("eptable"), m.optString("tid"),
                            m.optString("ts"), m.optString("val"));
                }
            }
        }
    }

    /**
     * POSTs action with the common fields to EP_USERPROFILE_URL and returns the JSON of a success
     * reply.
     */
    private JSONObject Request(String action, String[] names, String[] values) throws UPException {
        // Common fields come first, then the action's own names and values, paired by position.
        ArrayList<String> postNames = new ArrayList<String>(Arrays.asList(
                "confid", "interface", "action", "uid", "os", "time"));
        ArrayList<String> postValues = new ArrayList<String>(Arrays.asList(
                App.data().getCurrentConfid(), "userprofile", action, GetUID(), "android", GetTime()));
        postNames.addAll(Arrays.asList(names));
        postValues.addAll(Arrays.asList(values));
        return PostForm(App.data().getDefine("EP_USERPROFILE_URL"), postNames, postValues);
    }

    /**
     * POSTs the form to url (on this thread) and returns the JSON data of a success reply
     * (ResponseXml form); a failure reply or a network error throws UPException with its code.
     */
    static JSONObject PostForm(String url, List<String> names, List<String> values) throws UPException {
        // Errors map to codes: a timeout or unreachable host gives UP_ERR_TIMEOUT, while other I/O
        // errors and unparsable replies give UP_ERR_SERVER.
        if (url == null || url.length() == 0) {
            throw new UPException(UP_ERR_SERVER, "No server URL");
        }
        String body;
        try {
            // The reply body is the first "connData" entry of the HttpConnection result.
            body = HttpConnection.Request(url, HttpConnection.FormBody(names, values), "", "", HTTP_TIMEOUT_MS)
                    .get("connData").get(0);
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            throw new UPException(UP_ERR_TIMEOUT, "Unable to reach the server");
        } catch (IOException e) {
            throw new UPException(UP_ERR_SERVER, "Server error: " + e.getMessage());
        }

        ResponseXml response = new ResponseXml();
        try {
            if (!response.Parse(new ByteArrayInputStream(body.getBytes("UTF-8")))) {
                throw new UPException(UP_ERR_SERVER, "Invalid server response");
            }
        } catch (IOException e) {
            throw new UPException(UP_ERR_SERVER, "Invalid server response");
        }
        String data = response.GetData().trim();
        if (!response.IsSuccess()) {
            // On a failure reply the data holds the error code, so "1002" becomes
            // UP_ERR_INVALID_PASS. Non-numeric data falls back to UP_ERR_SERVER, and the reply's
            // message is passed on.
            int code;
            try {
                code = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                code = UP_ERR_SERVER;
            }
            throw new UPException(code, response.GetMsg());
        }
        try {
            // An empty success reply becomes an empty object, so the callers' optString reads
            // return "".
            return new JSONObject(data.length() == 0 ? "{}" : data);
        } catch (JSONException e) {
            throw new UPException(UP_ERR_SERVER, "Invalid server data");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Timer
    ////////////////////////////////////////////////////////////////////////////////////

    /** Calls TimerUpdate every ms milliseconds on handler. */
    public void StartSyncing(Handler handler, int ms) {
        // Stopping the previous loop first keeps a single timer. The first tick comes after ms,
        // and handler must not be null.
        Shutdown();
        mTimerMs = ms;
        mTimerHandler = handler;
        handler.postDelayed(mTimerRunnable, ms);
    }

    /** Syncs when logged in and online, and rows wait or the query rate has passed. */
    public void TimerUpdate() {
        if (!IsLoggedIn() || !ConnectivityUtil.isOnline()) {
            return;
        }
        // The server's rate in seconds is raised to the application minimum and turned into
        // milliseconds. With a rate of 60 above the minimum this gives 60000, and with no rate the
        // minimum alone applies.
        long rateMs = Math.max(GetQueryRate(), ApplicationData.APPPLICATION_MIN_QUERY_RATE) * 1000L;
        boolean bWaiting = Exists("SELECT 1 FROM userprofile WHERE sync=" + SYNC_TODO + " AND perm<>'system'");
        // Waiting rows sync at the next tick whatever the rate. Otherwise a sync is queued once
        // rateMs has passed since the last queued one.
        if (bWaiting || System.currentTimeMillis() - mLastSyncMs >= rateMs) {
            Sync("normal");
        }
    }

    /** Stops the sync timer. */
    public void Shutdown() {
        Handler handler = mTimerHandler;
        // Clearing the field before removing callbacks also stops a tick that is already running
        // from posting itself again.
        mTimerHandler = null;
        if (handler != null) {
            handler.removeCallbacks(mTimerRunnable);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Handlers (told on the main thread)
    ////////////////////////////////////////////////////////////////////////////////////

    private void NotifySuccess() {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                // Handlers run on the main thread in the order they were registered.
                for (UserProfileHandler handler : mHandlers) {
                    handler.UserProfileSyncSuccess();
                }
            }
        });
    }

    private void NotifyFailure(final int code, final String message) {
        // Logged on the calling thread, while the handlers get the code and message on the main
        // thread.
        LogUtil.e(TAG, "Failure " + code + ": " + message);
        sMain.post(new Runnable() {
            @Override
            public void run() {
                for (UserProfileHandler handler : mHandlers) {
                    handler.UserProfileSyncFailure(code, message);
                }
            }
        });
    }

    /**
     * A new message from another user (not blocked): the message notification, which opens the
     * conversation. Each message is notified once (the server may send a row again).
     */
    private void NotifyMessage(final UserProfileItem item) {
        // The key combines tid and idx, so a resent row with the same key is not notified twice.
        String id = "message:" + item.GetTid() + ":" + item.GetIdx();
        // Only stored rows of table 'message', type 'from' and perm 'nfrom' qualify, and senders
        // marked as blocked are skipped.
        if (!item.GetTable().equals("message") || !item.GetType().equals("from") || !item.GetPerm().equals("nfrom")
                || !item.GetOper().equals("store") || UserProfileHelper.isUserBlocked(this, item.GetTid())
                || UserProfileHelper.hasBeenNotified(this, id)) {
            return;
        }
        // Marked before posting, so a later sync that delivers the same row finds it already
        // notified.
        UserProfileHelper.markNotified(this, id);
        final UserData sender = new UserData();
        // The sender's name and image come from the attendee directory, looked up on this thread
        // before the post.
        GetUserDataFromId(item.GetTid(), sender);
        sMain.post(new Runnable() {
            @Override
            public void run() {
                // The notification's link is the messaging URN built from the sender's tid.
                mMessageNotificationMgr.MessageNotification(sender.GetName(), item.GetVal(),
                        EPImageView.GetBitmap(sender.GetImage(), null), EPUtility.CreateURN("messaging", "id", item.GetTid()));
            }
        });
    }

    /**
     * Each item goes to every registered handler on the main thread; SyncNow calls NotifyMessage
     * for it separately.
     */
    private void NotifyUpdate(final UserProfileItem item) {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                for (UserProfileHandler handler : mHandlers) {
                    handler.UserProfileUpdate(item);
                }
            }
        });
    }
}
