package com.norbera.common.Table;

import android.database.MatrixCursor;
import android.widget.AlphabetIndexer;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The attendee directory of the network (table user of userprofile.db, filled from the event's
 * discoverable data): keyed by userid, listed by name. Users whose state is "hide" are left out of
 * the list, except the logged-in user.
 */
public class UserTable extends EPTable {
    /**
     * The leading space gives a first section for names that sort before "A".
     */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Left out of the list when not empty (set while the list is filtered). */
    private String mMyId = "";

    public UserTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        tablePrimaryKey = "userid";
        tableSearchField = "name";
        tableOrderField = "name";

        tableQuickSearchFields.add("name");
        tablePrioritySearchFields.add("last");
        tableSearchFields.add("name");
        tableSearchFields.add("first");
        tableSearchFields.add("last");

        AddTable(tableName);
        tablePrimaryDataFieldList.add("userid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");
    }

    @Override
    public TableData createDataObject() {
        return new UserData();
    }

    public void SetMyId(String id) {
        // An empty id turns the exclusion off.
        mMyId = (id == null) ? "" : id;
    }

    /** column of the listed users of confid, ordered by orderField (case ignored). */
    private ArrayList<String> listedUsers(String confid, String column, String orderField) {
        ArrayList<String> values = new ArrayList<String>();
        if (epDatabase == null) {
            return values;
        }
        ArrayList<String> args = new ArrayList<String>();
        // A null confid matches only rows whose confid is empty.
        args.add(confid == null ? "" : confid);
        // Hidden users are still listed when they are the logged-in user. That user's id comes
        // from the profile, not from mMyId.
        args.add(App.data().getUserProfile().GetMyId());
        String condition = "a.confid = ? AND (a.state <> 'hide' OR a.userid = ?)";
        // This exclusion applies even when mMyId is the logged-in user.
        if (mMyId.length() > 0) {
            condition += " AND a.userid <> ?";
            args.add(mMyId);
        }
        // The network's message filters (NetworkActivity's popover): senders of my messages, or of new ones
        UserProfile up = App.data().getUserProfile();
        // When both filters are set, only senders of new messages are listed.
        if (up.ItemExists(tableNameList.get(0), "filter", "msg") || up.ItemExists(tableNameList.get(0), "filter", "newmsg")) {
            boolean newOnly = up.ItemExists(tableNameList.get(0), "filter", "newmsg");
            condition += " AND a.userid IN (SELECT tid FROM userprofile WHERE eptable = ? AND type = ? AND oper = ?"
                + (newOnly ? " AND perm = ?)" : ")");
            // The arguments must follow the placeholder order: confid, own id, the optional mMyId,
            // then these values and perm.
            args.addAll(Arrays.asList("message", "from", "store"));
            if (newOnly) args.add("nfrom");
        }
        // orderField is placed into the SQL directly, so it must be a column name. GROUP BY keeps
        // one row per user.
        String sql = SelectedQuery(column, condition, args, "GROUP BY a.userid ORDER BY UPPER(a." + orderField + ")");
        epDatabase.GetList(sql, args.toArray(new String[0]), values);
        return values;
    }

    /** Replaces userList with the ids of the listed users of confid, ordered by orderField. */
    public void getUserIdList(String confid, String orderField, ArrayList<String> userList) {
        userList.clear();
        userList.addAll(listedUsers(confid, "a.userid", orderField));
    }

    /** A letter index over the listed users' names (in the order of getUserIdList by "name"). */
    public AlphabetIndexer GetAlphabetIndexer(String confid) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "name" });
        // This is the same query that getUserIdList runs with "name", so the index sections line
        // up with list positions.
        for (String name : listedUsers(confid, "a.name", "name")) {
            cursor.addRow(new Object[] { name });
        }
        return new AlphabetIndexer(cursor, 0, ALPHABET);
    }

    /** The user userid of event confid. */
    public boolean GetTableDataMainOnly(String confid, String userid, UserData data) {
        if (epDatabase == null) {
            return false;
        }
        // The row must match both confid and userid. Without a database the method returns false.
        return epDatabase.GetItem("SELECT a.* FROM " + tableNameList.get(0) + " a WHERE a.confid = ? AND a.userid = ?",
            new String[] { confid, userid }, data);
    }
}
