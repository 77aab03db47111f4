package com.norbera.common.Manifest;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Data.TableData;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * An event or user-profile SQLite file. The queries come as SQL text from the tables; the
 * overloads with bindArgs take their values as parameters. Column values read as strings ("" for
 * NULL). An ORDER BY field without a table alias is taken from the main table "a" when the query
 * names one.
 */
public class NorbeRaDatabase {
    private static final String TAG = "NorbeRaDatabase";

    /** Below this many free bytes beside the database the app reports low disk space. */
    private static final long MIN_FREE_SPACE = 1024 * 1024;

    /**
     * Matches a query containing "FROM <table> a", case-insensitive and across lines, for example
     * "SELECT ... FROM session a WHERE ...". "FROM session AS a" does not match.
     */
    private static final Pattern MAIN_ALIAS = Pattern.compile("(?is).*\\bFROM\\s+\\w+\\s+a\\b.*");

    /** Set once a database failed for lack of space. */
    public static boolean bDatabaseError_LowDiskSpace = false;

    /** Posted (on the main thread) when a database failed for lack of space. */
    public static class DisplayInsufficientSpaceDialogEvent {
    }

    private final String mDir;
    private final String mName;
    private final boolean bReadOnly;
    private SQLiteDatabase mDb = null;
    private String mPathName = "";

    /**
     * @param dir       folder of the file, null for the current event's folder
     * @param name      file name
     * @param bReadOnly open read-only (the second, auto-complete handle on the event database)
     */
    public NorbeRaDatabase(String dir, String name, boolean bReadOnly) {
        mDir = dir;
        mName = name;
        this.bReadOnly = bReadOnly;
    }

    public boolean OpenFile() {
        // A null dir is resolved at each open, so it follows whatever the current event folder is
        // at that time.
        return openDatabase(bReadOnly, (mDir == null ? FilesUtil.getDir() : mDir) + "/" + mName);
    }

    public boolean OpenFile(String path) {
        return openDatabase(bReadOnly, path);
    }

    /**
     * Opens an existing database file (never creates one).
     */
    public synchronized boolean openDatabase(boolean readOnly, String path) {
        // Any earlier handle is closed first. If the new path fails, the object is left closed.
        close();
        if (path == null || !new File(path).isFile()) {
            LogUtil.e(TAG, "Database file does not exist: " + path);
            return false;
        }
        try {
            mDb = SQLiteDatabase.openDatabase(path, null,
                    readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
            // mPathName changes only on a successful open, so a failed open keeps the earlier
            // path.
            mPathName = path;
            return true;
        } catch (SQLiteException e) {
            failed("open " + path, e);
            return false;
        }
    }

    public synchronized void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public String GetDBPathName() {
        return mPathName;
    }

    /**
     * Opens the database if needed and checks that it is a sound SQLite file with tables, and that
     * its folder has room left.
     */
    public synchronized boolean checkDatabase() {
        // Opens from dir and name, not from a path once given to OpenFile(path).
        if (mDb == null && !OpenFile()) {
            return false;
        }
        File dir = new File(mPathName).getParentFile();
        // MIN_FREE_SPACE is 1024 * 1024 = 1048576 bytes. A folder whose space cannot be measured
        // reads as 0 and so reports low space.
        if (dir != null && dir.getUsableSpace() < MIN_FREE_SPACE) {
            LogUtil.e(TAG, "Low disk space beside " + mPathName);
            reportLowDiskSpace();
            return false;
        }
        // quick_check(1) reports at most one problem, and a sound file answers a single "ok" row.
        return isSound(mDb);
    }

    public static boolean checkDatabaseWithPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // Opened read-only and closed in finally, so checking neither changes the file nor
            // keeps it open.
            return isSound(db);
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "checkDatabaseWithPath " + path + ": " + e.getLocalizedMessage());
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static boolean isSound(SQLiteDatabase db) {
        // try-with-resources closes both cursors. A database with no table counts as unsound.
        try (Cursor check = db.rawQuery("PRAGMA quick_check(1)", null);
             Cursor tables = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table'", null)) {
            boolean ok = check.moveToFirst() && "ok".equalsIgnoreCase(check.getString(0));
            return ok && tables.moveToFirst() && tables.getInt(0) > 0;
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "Database check failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    private void failed(String what, SQLiteException e) {
        LogUtil.e(TAG, what + " (" + mName + "): " + e.getLocalizedMessage());
        // Only a full disk or a disk I/O error counts as low space. Other errors are only logged.
        if (e instanceof SQLiteFullException || e instanceof SQLiteDiskIOException) {
            reportLowDiskSpace();
        }
    }

    private static void reportLowDiskSpace() {
        // Nothing in this class ever clears this flag once it is set.
        bDatabaseError_LowDiskSpace = true;
        // Posting through the main looper lets main-thread subscribers get the event whatever
        // thread failed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DisplayInsufficientSpaceDialogEvent());
            }
        });
    }

    /**
     * Callers must close the returned cursor. Null means the database is not open or the SQL
     * failed.
     */
    private synchronized Cursor query(String sql, String[] bindArgs) {
        if (mDb == null) {
            LogUtil.e(TAG, "Database not open (" + mName + ")");
            return null;
        }
        try {
            return mDb.rawQuery(sql, bindArgs);
        } catch (SQLiteException e) {
            failed("query " + sql, e);
            return null;
        }
    }

    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        // NULL reads as "", so NULL and an empty string cannot be told apart.
        return value == null ? "" : value;
    }

    private static String orderBy(String sql, String... fields) {
        StringBuilder order = new StringBuilder();
        boolean aliased = MAIN_ALIAS.matcher(sql).matches();
        for (String field : fields) {
            // Null or blank fields are skipped. If every field is blank, the result is "" and no
            // ORDER BY is added.
            if (field == null || field.trim().isEmpty()) {
                continue;
            }
            order.append(order.length() == 0 ? " ORDER BY " : ", ");
            // With "FROM session a", the fields "title" and "b.start" give " ORDER BY a.title,
            // b.start". A dotted field keeps its own alias.
            order.append(aliased && !field.contains(".") ? "a." + field.trim() : field.trim());
        }
        return order.toString();
    }

    public synchronized boolean Execute(String sql) {
        if (mDb == null) {
            LogUtil.e(TAG, "Database not open (" + mName + ")");
            return false;
        }
        try {
            // Runs one statement and returns none of its rows.
            mDb.execSQL(sql);
            return true;
        } catch (SQLiteException e) {
            failed("execute " + sql, e);
            return false;
        }
    }

    public String GetValue(String sql) {
        return GetValue(sql, null);
    }

    /**
     * Column 0 of the first row; "" when there is none.
     */
    public String GetValue(String sql, String[] bindArgs) {
        Cursor cursor = query(sql, bindArgs);
        if (cursor == null) {
            return "";
        }
        try {
            return cursor.moveToFirst() ? text(cursor, 0) : "";
        } finally {
            cursor.close();
        }
    }

    public boolean GetList(String sql, ArrayList<String> list) {
        return GetList(sql, list, false);
    }

    public boolean GetList(String sql, String[] bindArgs, ArrayList<String> list) {
        return fillList(sql, bindArgs, list, false);
    }

    /**
     * Appends column 0 of every row; bUnique skips values the list already holds. False on an SQL
     * error.
     */
    public boolean GetList(String sql, ArrayList<String> list, boolean bUnique) {
        return fillList(sql, null, list, bUnique);
    }

    public boolean GetList(String sql, String orderField, ArrayList<String> list, boolean bUnique) {
        // The order clause is appended to the end of sql, so sql must not already end in ORDER BY
        // or LIMIT.
        return fillList(sql + orderBy(sql, orderField), null, list, bUnique);
    }

    public boolean GetList(String sql, String orderField1, String orderField2, String orderField3,
                           ArrayList<String> list, boolean bUnique) {
        return fillList(sql + orderBy(sql, orderField1, orderField2, orderField3), null, list, bUnique);
    }

    private boolean fillList(String sql, String[] bindArgs, List<String> list, boolean bUnique) {
        Cursor cursor = query(sql, bindArgs);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                String value = text(cursor, 0);
                // bUnique also checks values the list held before the call, and each check scans
                // the whole list.
                if (!bUnique || !list.contains(value)) {
                    list.add(value);
                }
            }
            return true;
        } finally {
            cursor.close();
        }
    }

    public int GetTwoLists(String sql, ArrayList<String> list1, ArrayList<String> list2) {
        return GetTwoLists(sql, null, list1, list2);
    }

    /**
     * Appends columns 0 and 1 of every row; returns the row count.
     */
    public int GetTwoLists(String sql, String[] bindArgs, ArrayList<String> list1, ArrayList<String> list2) {
        return fillColumns(sql, bindArgs, list1, list2);
    }

    /**
     * Appends columns 0 to 4 of every row; returns the row count.
     */
    public int GetFiveLists(String sql, ArrayList<String> list1, ArrayList<String> list2, ArrayList<String> list3,
                            ArrayList<String> list4, ArrayList<String> list5) {
        return fillColumns(sql, null, list1, list2, list3, list4, list5);
    }

    @SafeVarargs
    private final int fillColumns(String sql, String[] bindArgs, List<String>... lists) {
        Cursor cursor = query(sql, bindArgs);
        if (cursor == null) {
            return 0;
        }
        try {
            int rows = 0;
            while (cursor.moveToNext()) {
                for (int column = 0; column < lists.length; column++) {
                    // A list beyond the query's columns gets "" for each row, so all lists grow by
                    // the row count.
                    lists[column].add(column < cursor.getColumnCount() ? text(cursor, column) : "");
                }
                rows++;
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /**
     * Puts column 0 of every row as key and column 1 (else column 0) as value; returns the row count.
     */
    public int GetMap(String sql, Map<String, String> map) {
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int rows = 0;
            while (cursor.moveToNext()) {
                // A repeated key keeps the later row's value, while the count still includes every
                // row.
                map.put(text(cursor, 0), text(cursor, cursor.getColumnCount() > 1 ? 1 : 0));
                rows++;
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /**
     * The value of a COUNT(...) query, else the number of rows.
     */
    public int GetNumItems(String sql) {
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // Any "COUNT(" in the text with exactly one result row returns its column 0. A grouped
            // COUNT giving several rows returns the row count instead.
            if (sql.toUpperCase().contains("COUNT(") && cursor.getCount() == 1 && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public boolean GetItem(String sql, TableData data) {
        return GetItem(sql, null, data);
    }

    /**
     * Fills data from the first row; false when there is none.
     */
    public boolean GetItem(String sql, String[] bindArgs, TableData data) {
        Cursor cursor = query(sql, bindArgs);
        if (cursor == null) {
            return false;
        }
        try {
            // Only the first row is used, and data.Init decides success.
            return cursor.moveToFirst() && data.Init(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills the caller's data objects in place, row i into list[startIndex + i], at most count rows
     * and no further than the list's end; returns the number filled.
     */
    public int GetItemList(String sql, String orderField, int startIndex, int count,
                           ArrayList<? extends TableData> list) {
        return fillItems(sql + orderBy(sql, orderField), null, startIndex, count, list);
    }

    public int GetItemList(String sql, String[] bindArgs, ArrayList<? extends TableData> list) {
        // Fills from index 0 up to the list's current size. The list is never extended.
        return fillItems(sql, bindArgs, 0, list.size(), list);
    }

    private int fillItems(String sql, String[] bindArgs, int startIndex, int count,
                          ArrayList<? extends TableData> list) {
        Cursor cursor = query(sql, bindArgs);
        if (cursor == null) {
            return 0;
        }
        try {
            int filled = 0;
            // A row whose Init fails is skipped and uses no slot, so the next row fills the same
            // object. startIndex skips no rows: the first row goes into list[startIndex].
            while (filled < count && startIndex + filled < list.size() && cursor.moveToNext()) {
                if (list.get(startIndex + filled).Init(cursor)) {
                    filled++;
                }
            }
            return filled;
        } finally {
            cursor.close();
        }
    }

    /**
     * Appends every row as a map of column name to value.
     */
    public int GetItemList(String sql, ArrayList<Map<String, String>> list) {
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int rows = 0;
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    // Duplicate column names, such as id from two joined tables, keep the later
                    // column's value.
                    row.put(cursor.getColumnName(column), text(cursor, column));
                }
                list.add(row);
                rows++;
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /**
     * Appends one new object of prototype's class per row; returns the number appended; on failure
     * the reason goes into err[0].
     */
    @SuppressWarnings("unchecked")
    public <T extends TableData> int GetItemList2(String sql, ArrayList<T> list, T prototype, String[] err) {
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            err[0] = "query failed: " + sql;
            return 0;
        }
        int rows = 0;
        try {
            while (cursor.moveToNext()) {
                // The prototype's class needs an accessible no-argument constructor. An item whose
                // Init fails is dropped.
                T item = (T) prototype.getClass().getDeclaredConstructor().newInstance();
                if (item.Init(cursor)) {
                    list.add(item);
                    rows++;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A creation failure stops the loop. Items appended before it stay in the list and are
            // counted.
            err[0] = "cannot create " + prototype.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static ContentValues values(List<String> fields, List<String> values) {
        ContentValues contentValues = new ContentValues();
        // Names or values beyond the shorter list are dropped.
        for (int i = 0; i < fields.size() && i < values.size(); i++) {
            contentValues.put(fields.get(i), values.get(i));
        }
        return contentValues;
    }

    /**
     * Inserts a row with the fields and the key fields; false when it fails (e.g. the key exists).
     */
    public synchronized boolean InsertItem(String table, ArrayList<String> fields, ArrayList<String> values,
                                           ArrayList<String> keyFields, ArrayList<String> keyValues) {
        if (mDb == null) {
            return false;
        }
        ContentValues row = values(fields, values);
        // Key fields go in after the plain fields, so a name in both takes the key value.
        row.putAll(values(keyFields, keyValues));
        try {
            // insertOrThrow turns a constraint failure, such as an existing key, into an exception
            // that failed() logs.
            return mDb.insertOrThrow(table, null, row) != -1;
        } catch (SQLiteException e) {
            failed("insert into " + table, e);
            return false;
        }
    }

    /**
     * Sets the fields of the rows whose key fields have the key values; true when a row changed.
     */
    public synchronized boolean UpdateItem(String table, ArrayList<String> fields, ArrayList<String> values,
                                           ArrayList<String> keyFields, ArrayList<String> keyValues) {
        if (mDb == null) {
            return false;
        }
        StringBuilder where = new StringBuilder();
        // For example, key fields id and type give "id=? AND type=?", with the key values bound in
        // that order. No key fields gives an empty where, which updates every row.
        for (int i = 0; i < keyFields.size(); i++) {
            where.append(i == 0 ? "" : " AND ").append(keyFields.get(i)).append("=?");
        }
        try {
            // Field and key names go into the SQL as they are, and only the values are bound. A
            // result above 0 means at least one row changed.
            return mDb.update(table, values(fields, values), where.toString(),
                    keyValues.toArray(new String[0])) > 0;
        } catch (SQLiteException e) {
            failed("update " + table, e);
            return false;
        }
    }
}
