package com.norbera.common.Table;

import android.text.TextUtils;

import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of every table of the event database. A subclass names its tables with AddTable: index 0 is
 * the main table (alias "a", keyed by tablePrimaryKey), every further one an index table joined on
 * the key (alias "t&lt;i&gt;") whose field is tablePrimaryDataFieldList[i] (the three field lists
 * run parallel to tableNameList). A further table named like the main one is a self-join: its
 * field is a column of the main table (e.g. agenda.parent) and it lists the related rows'
 * keys under its alternate name (e.g. "children").
 *
 * Queries are narrowed by the current selector set (the override set when one is installed, else
 * the table's own), by where-in id lists and by a where-in SQL condition. The fragment builders
 * (From..., WhereSelectors, WhereIn, ...) append to a caller's String[1] buffer and write values as
 * quoted literals; the queries this class runs itself pass their values as bind arguments.
 */
public abstract class EPTable {
    private static final String TAG = "EPTable";

    /** Separates the low and high end of a range value, e.g. "09:00:00##-##11:59:59". */
    private static final String RANGE = "##-##";
    /** Id lists longer than this are written as literals (SQLite's bind-variable limit). */
    private static final int MAX_BIND_LIST = 900;

    /** What a selector query selects. */
    public enum EPTable_SelectType_e {
        /** The distinct keys of the main table. */
        EPTable_SelectType_Primary
    }

    protected NorbeRaDatabase epDatabase;
    protected String mTableName;

    protected String tablePrimaryKey = "";
    protected String tableSearchField = "";
    protected String tableOrderField = "";
    protected String tableOrderField2 = "";

    protected ArrayList<String> tableNameList = new ArrayList<String>();
    protected ArrayList<String> tablePrimaryDataFieldList = new ArrayList<String>();
    protected ArrayList<String> tableAlternateNameFieldList = new ArrayList<String>();
    protected ArrayList<String> tableOrderByFieldList = new ArrayList<String>();

    protected ArrayList<String> tableQuickSearchFields = new ArrayList<String>();
    protected ArrayList<String> tablePrioritySearchFields = new ArrayList<String>();
    protected ArrayList<String> tableSearchFields = new ArrayList<String>();
    protected ArrayList<String> tableFilterableFieldList = new ArrayList<String>();
    /** Characters that may stand right before a search term (besides the start and a space). */
    protected ArrayList<String> precedingSearchChar = new ArrayList<String>();

    /** Sizes of the row caches a subclass fills with empty data objects. */
    protected int maxRowsToStore = 30;
    protected int searchMaxRowsToStore = 10;
    protected ArrayList<TableData> tableDataList = new ArrayList<TableData>();
    protected ArrayList<TableData> searchTableDataList = new ArrayList<TableData>();

    /** The ids of the last id query, reused while the same query is asked again. */
    protected ArrayList<String> idList = new ArrayList<String>();
    protected String lastIdQuery = null;

    private final SelectorSet mGlobalSelectorSet;
    private SelectorSet[] mOverrideSelectorSet = null;

    private ArrayList<String> mWhereIn = null;
    private ArrayList<String> mAdditionalWhereIn = null;
    private String mWhereInQuery = "";

    /** Bind arguments of the query being built, in text order; null writes literals. */
    private ArrayList<String> mArgs = null;

    protected EPTable(NorbeRaDatabase epdb, String tableName) {
        epDatabase = epdb;
        mTableName = tableName;
        mGlobalSelectorSet = createSelectorSet();
    }

    public abstract TableData createDataObject();

    protected SelectorSet createSelectorSet() {
        return new SelectorSet();
    }

    /** Points the table at another (re)opened database. */
    public void Init(NorbeRaDatabase epdb) {
        epDatabase = epdb;
        ClearCachedResults();
    }

    protected void AddTable(String name) {
        tableNameList.add(name);
    }

    public String getTableName() {
        return mTableName;
    }

    public ArrayList<String> filterableFieldList() {
        return tableFilterableFieldList;
    }

    public ArrayList<String> GetTableSearchFields() {
        return tableSearchFields;
    }

    //---------------------------------------------------------------------------------------------
    // Table layout
    //---------------------------------------------------------------------------------------------

    private String mainTable() {
        // Before AddTable runs, the constructor's table name stands in as the main table.
        return tableNameList.isEmpty() ? mTableName : tableNameList.get(0);
    }

    private boolean isSelfJoin(int i) {
        return tableNameList.get(i).equals(tableNameList.get(0));
    }

    /** Index of the joined table that holds field, -1 when it is a column of the main table. */
    private int joinedIndex(String field) {
        int i = tablePrimaryDataFieldList.indexOf(field);
        // Index 0 is the main table's own field and a self-join field is a main-table column; both
        // give -1 and so alias "a".
        return (i > 0 && i < tableNameList.size() && !isSelfJoin(i)) ? i : -1;
    }

    public String GetTableAliasFromFieldName(String field) {
        int i = joinedIndex(field);
        return i < 0 ? "a" : "t" + i;
    }

    public String GetTableNameFromFieldName(String field) {
        int i = joinedIndex(field);
        return i < 0 ? mainTable() : tableNameList.get(i);
    }

    private String column(String field) {
        return GetTableAliasFromFieldName(field) + "." + field;
    }

    private String joinClause(int i, boolean bInnerJoin) {
        String alias = "t" + i;
        // A self-join matches rows whose field holds this row's key, e.g. children by parent. An
        // index table matches on the key itself.
        String on = alias + "." + (isSelfJoin(i) ? tablePrimaryDataFieldList.get(i) : tablePrimaryKey);
        return (bInnerJoin ? " INNER JOIN " : " LEFT OUTER JOIN ") + tableNameList.get(i) + " " + alias
            + " ON " + on + " = a." + tablePrimaryKey;
    }

    private int numJoinable() {
        // Entries beyond the shorter of the two lists are never joined.
        return Math.min(tableNameList.size(), tablePrimaryDataFieldList.size());
    }

    private ArrayList<String> selectorFields() {
        // A copy, so callers may add fields without changing the selector set.
        return new ArrayList<String>(getCurrentSelectorSet().GetMap().keySet());
    }

    //---------------------------------------------------------------------------------------------
    // Query fragments (appended to query[0])
    //---------------------------------------------------------------------------------------------

    public void From(String table, String[] query) {
        // Writes no leading space, so the query so far must end with one; the trailing space lets
        // "WHERE" follow directly.
        query[0] += "FROM " + table + " a ";
    }

    /** The main table and every joined table, self-joins included. */
    public void FromAll(String[] query) {
        query[0] += " FROM " + mainTable() + " a";
        for (int i = 1; i < numJoinable(); i++) {
            // All joins are outer, so rows without index entries are still returned.
            query[0] += joinClause(i, false);
        }
        query[0] += " ";
    }

    /** Joins the tables the current selectors need, or every index table with bJoinAll. */
    public void FromSelected(String[] query, boolean bJoinAll) {
        ArrayList<String> fields = selectorFields();
        if (bJoinAll) {
            // bJoinAll replaces the selector fields rather than adding to them.
            fields = new ArrayList<String>(tablePrimaryDataFieldList);
        }
        JoinSpecifiedTables(fields, query, false);
    }

    /** Joins the index tables of the given fields (once each). */
    public void JoinSpecifiedTables(ArrayList<String> fieldList, String[] query, boolean bInnerJoin) {
        // Marks joined tables so two fields of one index table add a single join.
        boolean[] joined = new boolean[tableNameList.size()];
        for (String field : fieldList) {
            int i = joinedIndex(field);
            if (i > 0 && !joined[i]) {
                joined[i] = true;
                query[0] += joinClause(i, bInnerJoin);
            }
        }
        query[0] += " ";
    }

    /**
     * "SELECT a.*" plus, per joined table, its values ","-joined under the field's (alternate)
     * name; for a self-join the keyField values of the related rows.
     */
    public void SelectAllConcat(String[] query, String keyField) {
        query[0] += "SELECT a.*";
        for (int i = 1; i < numJoinable(); i++) {
            String field = tablePrimaryDataFieldList.get(i);
            String name = (i < tableAlternateNameFieldList.size() && tableAlternateNameFieldList.get(i).length() > 0)
                ? tableAlternateNameFieldList.get(i) : field;
            // GROUP_CONCAT needs the GROUP BY of GroupBy; without it all rows collapse into one. A
            // self-join lists keyField of the related rows.
            query[0] += ", GROUP_CONCAT(DISTINCT t" + i + "." + (isSelfJoin(i) ? keyField : field) + ") AS " + name;
        }
        query[0] += " ";
    }

    public void SelectCount(String[] query) {
        // Replaces the buffer rather than appending, so it has to come first.
        query[0] = "SELECT COUNT(*)";
    }

    public void GroupBy(String[] query) {
        query[0] += " GROUP BY a." + tablePrimaryKey + " ";
    }

    public void OrderBy(String[] query) {
        query[0] += " ORDER BY a." + tableOrderField + " ASC ";
    }

    /** fieldExpr IN ('v1','v2',...) */
    public void InSpecifiedField(String[] query, ArrayList<String> list, String fieldExpr) {
        query[0] += fieldExpr + " IN (" + literalList(list) + ") ";
    }

    /**
     * Appends the test of the column written just before: " = 'value' ", or " BETWEEN 'low' AND
     * 'high' " for a range value "low##-##high" (field names that column).
     */
    public void BuildEqOrRange(String field, String value, String[] query) {
        query[0] += valueTest(value == null ? "" : value, true);
    }

    private static String quote(String value) {
        // Doubled single quotes keep the value inside its literal; null becomes ''.
        return "'" + (value == null ? "" : value).replace("'", "''") + "'";
    }

    private String literalList(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(i > 0 ? "," : "").append(quote(values.get(i)));
        }
        return sb.toString();
    }

    /** A value: "?" (collected as a bind argument) while this table builds its own query, else a literal. */
    private String lit(String value, boolean embed) {
        // In bind mode every "?" is added to mArgs as its text is written. Fragments must
        // therefore be appended in final text order, or values bind to the wrong placeholder.
        if (embed || mArgs == null) {
            return quote(value);
        }
        mArgs.add(value == null ? "" : value);
        return "?";
    }

    private String valueTest(String value, boolean embed) {
        // Splits at the first "##-##". "09:00:00##-##11:59:59" gives BETWEEN '09:00:00' AND
        // '11:59:59', which includes both ends.
        int sep = value.indexOf(RANGE);
        if (sep >= 0) {
            return " BETWEEN " + lit(value.substring(0, sep), embed) + " AND "
                + lit(value.substring(sep + RANGE.length()), embed) + " ";
        }
        return " = " + lit(value, embed) + " ";
    }

    /** column matches the selector value: one of its ";"-separated values or ranges. */
    private String condition(String column, String value, boolean embed) {
        ArrayList<String> values = new ArrayList<String>();
        EPUtility.ParseURNSubValue(value == null ? "" : value, values);
        // A single value needs no parentheses. Several are OR-ed in parentheses so the AND with
        // other selectors binds around the whole group.
        if (values.size() == 1) {
            return column + valueTest(values.get(0), embed);
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            sb.append(i > 0 ? " OR " : "").append(column).append(valueTest(values.get(i), embed));
        }
        return sb.append(") ").toString();
    }

    private static boolean hasWhere(String query) {
        // Looks only for the word with a space on each side, ignoring case, anywhere in the text.
        return query.toUpperCase(Locale.US).contains(" WHERE ");
    }

    public boolean WhereSelectors(String[] query, boolean includeWhere) {
        return WhereSelectors(query, includeWhere, null, true);
    }

    /**
     * Appends one condition per selector of the current set (only those of fieldList when it is
     * given), AND-ed, after "WHERE" with includeWhere; isValueEmbedded writes the values as
     * literals. False when nothing was written.
     */
    boolean WhereSelectors(String[] query, boolean includeWhere, ArrayList<String> fieldList, boolean isValueEmbedded) {
        StringBuilder sb = new StringBuilder();
        // The map's iteration order sets both the condition order and the order of their bind
        // arguments.
        for (Map.Entry<String, SelectorVal> entry : getCurrentSelectorSet().GetMap().entrySet()) {
            String field = entry.getKey();
            if (fieldList != null && !fieldList.contains(field)) {
                continue;
            }
            sb.append(sb.length() > 0 ? " AND " : "").append(condition(column(field), entry.getValue().GetValue(), isValueEmbedded));
        }
        if (sb.length() == 0) {
            return false;
        }
        // The buffer is untouched when false is returned.
        query[0] += (includeWhere ? " WHERE " : " ") + sb + " ";
        return true;
    }

    /**
     * Appends the where-in restrictions (id list, additional id list, where-in condition), after
     * "WHERE" when includeWhere is set or the query has no WHERE yet, else after "AND".
     */
    public void WhereIn(String[] query, boolean includeWhere) {
        whereIn(query, includeWhere, true);
    }

    private void whereIn(String[] query, boolean includeWhere, boolean embed) {
        StringBuilder sb = new StringBuilder();
        appendIn(sb, mWhereIn, embed);
        appendIn(sb, mAdditionalWhereIn, embed);
        if (mWhereInQuery.length() > 0) {
            sb.append(sb.length() > 0 ? " AND " : "").append("(").append(mWhereInQuery).append(")");
        }
        if (sb.length() > 0) {
            // includeWhere forces "WHERE" even when the query already has one.
            query[0] += ((includeWhere || !hasWhere(query[0])) ? " WHERE " : " AND ") + sb + " ";
        }
    }

    private void appendIn(StringBuilder sb, List<String> ids, boolean embed) {
        if (ids == null) {
            return;
        }
        sb.append(sb.length() > 0 ? " AND " : "").append("a.").append(tablePrimaryKey).append(" IN (");
        // More than MAX_BIND_LIST ids are written as literals even in bind mode, so they add no
        // arguments.
        if (embed || mArgs == null || ids.size() > MAX_BIND_LIST) {
            sb.append(literalList(ids));
        } else {
            for (int i = 0; i < ids.size(); i++) {
                sb.append(i > 0 ? "," : "").append(lit(ids.get(i), false));
            }
        }
        sb.append(")");
    }

    /** Appends " AND <selectors>" (bind arguments) when the selectors write anything. */
    private void andSelectors(String[] query) {
        if (SelectorsEmpty()) {
            return;
        }
        // The " AND " is added first so its bind arguments follow it in text order. If the
        // selectors wrote nothing, the query is restored to avoid a dangling AND.
        String before = query[0];
        query[0] += " AND ";
        int length = query[0].length();
        WhereSelectors(query, false, null, false);
        if (query[0].length() == length) {
            query[0] = before;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Selectors
    //---------------------------------------------------------------------------------------------

    public SelectorSet getGlobalSelectorSet() {
        return mGlobalSelectorSet;
    }

    /** The override set when one is installed, else the table's own. */
    public SelectorSet getCurrentSelectorSet() {
        // While an override is installed, every selector read and write goes to it, not to the
        // table's own set.
        return isOverrideSelectorSetSet() ? mOverrideSelectorSet[0] : mGlobalSelectorSet;
    }

    /** Installs the caller's holder; its element 0 is the set used until cleared. */
    public void SetOverrideSelectorSet(SelectorSet[] selectorSet) {
        // The array itself is kept, so replacing its element 0 later changes the set in use
        // without another call.
        mOverrideSelectorSet = selectorSet;
    }

    public void clearOverrideSelectorSet() {
        mOverrideSelectorSet = null;
    }

    public boolean isOverrideSelectorSetSet() {
        return mOverrideSelectorSet != null && mOverrideSelectorSet.length > 0 && mOverrideSelectorSet[0] != null;
    }

    public void AddSelector(String field, String value) {
        getCurrentSelectorSet().Add(field, value);
    }

    public void setSelectorValue(String field, String value) {
        // Same as AddSelector.
        getCurrentSelectorSet().Add(field, value);
    }

    public void clearSelector(String field) {
        getCurrentSelectorSet().Remove(field);
    }

    public boolean isSelectorSet(String field) {
        return getCurrentSelectorSet().GetValue(field) != null;
    }

    /** The selector value of field, "" when it has none. */
    public String GetSelectorValue(String field) {
        String value = getCurrentSelectorSet().GetValue(field);
        return value == null ? "" : value;
    }

    public boolean SelectorsEmpty() {
        return getCurrentSelectorSet().Empty();
    }

    //---------------------------------------------------------------------------------------------
    // Where-in restrictions
    //---------------------------------------------------------------------------------------------

    /** Limits queries to these ids; null or an empty list lifts the limit. */
    public void setWhereIn(ArrayList<String> ids) {
        // Copied, so later changes to the caller's list do not change the restriction.
        mWhereIn = (ids == null || ids.isEmpty()) ? null : new ArrayList<String>(ids);
    }

    public void clearWhereIn() {
        mWhereIn = null;
    }

    public boolean isWhereInSet() {
        return mWhereIn != null;
    }

    /** A copy of the where-in ids (empty when none). */
    public ArrayList<String> getWhereIn() {
        return mWhereIn == null ? new ArrayList<String>() : new ArrayList<String>(mWhereIn);
    }

    /** Appends the where-in ids to out. */
    public void GetWhereIn(ArrayList<String> out) {
        if (mWhereIn != null) {
            out.addAll(mWhereIn);
        }
    }

    /** A second id limit, applied together with the where-in ids. */
    public void setAdditionalWhereIn(ArrayList<String> ids) {
        mAdditionalWhereIn = (ids == null || ids.isEmpty()) ? null : new ArrayList<String>(ids);
    }

    public void clearAdditionalWhereIn() {
        mAdditionalWhereIn = null;
    }

    public boolean isAdditionalWhereInSet() {
        return mAdditionalWhereIn != null;
    }

    public ArrayList<String> getAdditionalWhereIn() {
        return mAdditionalWhereIn == null ? new ArrayList<String>() : new ArrayList<String>(mAdditionalWhereIn);
    }

    /** An SQL condition on alias "a" added to the where-in restrictions, e.g. " a.sessionid IN () ". */
    public void SetWhereInQuery(String condition) {
        // Trimmed; an empty string means no condition.
        mWhereInQuery = (condition == null) ? "" : condition.trim();
    }

    public void ClearWhereInQuery() {
        mWhereInQuery = "";
    }

    //---------------------------------------------------------------------------------------------
    // Caches
    //---------------------------------------------------------------------------------------------

    /** Forgets the last id query, so the next one runs again. */
    public void ClearCachedResults() {
        // GetIdListBlankLast then runs its next query even when the text is unchanged.
        lastIdQuery = null;
    }

    /** Forgets the cached ids and replaces the cached rows with empty ones. */
    public void clearTableData() {
        ClearCachedResults();
        // Only existing slots are replaced, so the cache keeps its size. A null data object leaves
        // the old row in place.
        for (int i = 0; i < tableDataList.size(); i++) {
            TableData data = createDataObject();
            if (data != null) {
                tableDataList.set(i, data);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Running queries
    //---------------------------------------------------------------------------------------------

    private void beginArgs() {
        mArgs = new ArrayList<String>();
    }

    private String[] endArgs() {
        // Resets mArgs so later fragment builders write literals again. Every beginArgs must be
        // paired with this.
        String[] args = (mArgs == null) ? new String[0] : mArgs.toArray(new String[0]);
        mArgs = null;
        return args;
    }

    private ArrayList<String> runList(String sql, String[] args) {
        ArrayList<String> list = new ArrayList<String>();
        if (epDatabase == null) {
            LogUtil.e(TAG, mTableName + ": no database");
        } else if (!epDatabase.GetList(sql, args, list)) {
            LogUtil.e(TAG, mTableName + ": query failed: " + sql);
        }
        return list;
    }

    /**
     * For subclass queries: "SELECT select FROM main a WHERE (condition)" narrowed by the current
     * selectors and the where-ins, then tail (e.g. GROUP BY / ORDER BY). args holds the
     * condition's bind arguments on entry and every bind argument of the query on return.
     */
    protected String SelectedQuery(String select, String condition, ArrayList<String> args, String tail) {
        // The caller's list becomes the bind list. The condition's arguments must already be in
        // it, because the condition text precedes the selectors and where-ins.
        mArgs = args;
        String[] query = { "SELECT " + select + " FROM " + mainTable() + " a" };
        FromSelected(query, false);
        // An empty condition becomes (1), which is always true, so the AND clauses that follow
        // stay valid.
        query[0] += " WHERE (" + (condition.length() > 0 ? condition : "1") + ")";
        andSelectors(query);
        whereIn(query, false, false);
        query[0] += " " + tail;
        mArgs = null;
        return query[0];
    }

    /** "SELECT a.key FROM main a" narrowed by the selectors and where-ins, grouped by key (bind mode). */
    private String[] keyQuery(ArrayList<String> extraJoinFields) {
        // Call only between beginArgs and endArgs; the selectors and where-ins add bind arguments.
        String[] query = { "SELECT a." + tablePrimaryKey + " " };
        From(mainTable(), query);
        ArrayList<String> fields = selectorFields();
        fields.addAll(extraJoinFields);
        JoinSpecifiedTables(fields, query, false);
        WhereSelectors(query, true, null, false);
        whereIn(query, false, false);
        // Grouping by key collapses the duplicate rows that joins produce.
        GroupBy(query);
        return query;
    }

    /** Runs an SQL query built by the caller (e.g. from BuildIdListQuery); the ids of column 0. */
    public List<String> getIdList(String query) {
        return runList(query, null);
    }

    /** The query of the selected ids ordered by orderField (values as literals). */
    public String BuildIdListQuery(String orderField) {
        // Values are literals because only the text is returned, with no arguments to bind.
        String[] query = { "SELECT a." + tablePrimaryKey + " " };
        From(mainTable(), query);
        ArrayList<String> fields = selectorFields();
        fields.add(orderField);
        JoinSpecifiedTables(fields, query, false);
        WhereSelectors(query, true);
        WhereIn(query, false);
        GroupBy(query);
        if (orderField != null && orderField.length() > 0) {
            query[0] += " ORDER BY " + column(orderField) + " COLLATE NOCASE";
        }
        return query[0];
    }

    /** The selected ids ordered by field, case-insensitively. */
    public ArrayList<String> GetUpperIdList(String field) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add(field);
        beginArgs();
        String[] query = keyQuery(fields);
        // UPPER makes the order case-insensitive.
        query[0] += " ORDER BY UPPER(" + column(field) + ")";
        return runList(query[0], endArgs());
    }

    /**
     * The selected ids ordered by the three fields, rows with a blank field after the others; the
     * list is kept and returned again while the query stays the same.
     */
    public ArrayList<String> GetIdListBlankLast(String orderField, String subOrderField, String thirdOrderField) {
        ArrayList<String> fields = new ArrayList<String>();
        for (String field : new String[] { orderField, subOrderField, thirdOrderField }) {
            if (field != null && field.length() > 0) {
                fields.add(field);
            }
        }
        beginArgs();
        String[] query = keyQuery(fields);
        for (int i = 0; i < fields.size(); i++) {
            String col = column(fields.get(i));
            // Blank or NULL gives 1, so those rows sort after the others for each field in turn.
            query[0] += (i == 0 ? " ORDER BY " : ", ") + "CASE WHEN " + col + " IS NULL OR " + col + " = '' THEN 1 ELSE 0 END, " + col;
        }
        String[] args = endArgs();
        // The key holds the bound values too, so the same text with other values runs again.
        String key = query[0] + "\n" + TextUtils.join("\n", args);
        if (!key.equals(lastIdQuery)) {
            lastIdQuery = key;
            idList = runList(query[0], args);
        }
        // The cached list itself is returned, so a caller changing it changes the cache.
        return idList;
    }

    /** The distinct values of field among the selected rows, ascending. */
    public ArrayList<String> getValueListFromCurrentSelectors(String field) {
        ArrayList<String> fields = selectorFields();
        fields.add(field);
        beginArgs();
        String[] query = { "SELECT DISTINCT " + column(field) + " FROM " + mainTable() + " a" };
        JoinSpecifiedTables(fields, query, false);
        WhereSelectors(query, true, null, false);
        whereIn(query, false, false);
        // ORDER BY 1 means the first selected column.
        query[0] += " ORDER BY 1";
        return runList(query[0], endArgs());
    }

    /** Every distinct non-empty value of field (in its own table), ascending. */
    public ArrayList<String> GetDistinctValueListAsc(String field) {
        // Reads the field's own table directly, without selectors or where-ins, and unqualified.
        return runList("SELECT DISTINCT " + field + " FROM " + GetTableNameFromFieldName(field) + " WHERE " + field
            + " IS NOT NULL AND " + field + " <> '' ORDER BY " + field + " ASC", null);
    }

    /** Every distinct non-empty value of field, in ascending order (day tabs and day indexes agree). */
    public ArrayList<String> GetDistinctValueList(String field) {
        return GetDistinctValueListAsc(field);
    }

    /** The display name of a field value: the search field of the main-table row holding it, else the value. */
    public String GetFullNameFromFieldItem(String field, String value) {
        // Fields of index tables, and tables without a search field, return the value unchanged.
        if (epDatabase == null || joinedIndex(field) >= 0 || tableSearchField.length() == 0) {
            return value;
        }
        String name = epDatabase.GetValue("SELECT a." + tableSearchField + " FROM " + mainTable() + " a WHERE a."
            + field + " = ? LIMIT 1", new String[] { value });
        // An empty name falls back to the value.
        return name.length() > 0 ? name : value;
    }

    /** The distinct non-empty values of field for the row id. */
    public boolean GetValueListForId(String field, String id, ArrayList<String> out) {
        if (epDatabase == null) {
            return false;
        }
        ArrayList<String> fields = new ArrayList<String>();
        fields.add(field);
        String[] query = { "SELECT DISTINCT " + column(field) + " FROM " + mainTable() + " a" };
        JoinSpecifiedTables(fields, query, false);
        // JoinSpecifiedTables ends the text with a space, so "WHERE" is appended without one. No
        // selectors or where-ins apply.
        query[0] += "WHERE a." + tablePrimaryKey + " = ?";
        ArrayList<String> values = new ArrayList<String>();
        boolean ok = epDatabase.GetList(query[0], new String[] { id }, values);
        for (String value : values) {
            // Empty values are dropped; the result reflects only whether the query ran.
            if (value.length() > 0) {
                out.add(value);
            }
        }
        return ok;
    }

    /** The main-table columns of row id. */
    public boolean GetTableDataMainOnly(String id, TableData data) {
        if (epDatabase == null || data == null || id == null) {
            return false;
        }
        return epDatabase.GetItem("SELECT a.* FROM " + mainTable() + " a WHERE a." + tablePrimaryKey + " = ?",
            new String[] { id }, data);
    }

    /** Row id with the values of its index tables (see SelectAllConcat). */
    public boolean GetTableData(String id, TableData data) {
        // Without index tables the plain main-table query is enough.
        if (numJoinable() <= 1) {
            return GetTableDataMainOnly(id, data);
        }
        if (epDatabase == null || data == null || id == null) {
            return false;
        }
        String[] query = { "" };
        SelectAllConcat(query, tablePrimaryKey);
        FromAll(query);
        query[0] += "WHERE a." + tablePrimaryKey + " = ? ";
        GroupBy(query);
        return epDatabase.GetItem(query[0], new String[] { id }, data);
    }

    public boolean GetItemFromId(String id, TableData data) {
        return GetTableData(id, data);
    }

    /**
     * Fills the caller's data objects (at most list.size()) with the rows of ids, a ","-joined id
     * list (ids may be in single quotes: 'a','b'); with bUseSelectors only selected rows.
     */
    public int GetListFromIds(String ids, ArrayList<TableData> list, boolean bUseSelectors) {
        if (epDatabase == null || ids == null) {
            return 0;
        }
        ArrayList<String> idValues = new ArrayList<String>();
        for (String id : ids.split(",")) {
            id = id.trim();
            // Strips one pair of quotes and undoes doubled quotes, as in BlocksTable.
            if (id.length() > 1 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            if (id.length() > 0) {
                idValues.add(id);
            }
        }
        // Rows fill the caller's objects, so an empty list can take nothing.
        if (idValues.isEmpty() || list.isEmpty()) {
            return 0;
        }
        beginArgs();
        String[] query = { "" };
        SelectAllConcat(query, tablePrimaryKey);
        FromAll(query);
        query[0] += "WHERE a." + tablePrimaryKey + " IN (";
        for (int i = 0; i < idValues.size(); i++) {
            query[0] += (i > 0 ? "," : "") + lit(idValues.get(i), false);
        }
        query[0] += ") ";
        if (bUseSelectors) {
            andSelectors(query);
        }
        GroupBy(query);
        if (tableOrderField.length() > 0) {
            // Without an order field, the row order is whatever the database returns.
            query[0] += " ORDER BY a." + tableOrderField;
        }
        // Returns the number of objects filled.
        return epDatabase.GetItemList(query[0], endArgs(), list);
    }

    public int GetNumItems() {
        return epDatabase == null ? 0 : epDatabase.GetNumItems("SELECT COUNT(*) FROM " + mainTable());
    }

    //---------------------------------------------------------------------------------------------
    // Selector counts (filter menus)
    //---------------------------------------------------------------------------------------------

    /**
     * Appends "SELECT DISTINCT a.key FROM ..." of the rows the current selectors select, also
     * narrowed to toField = fromValue when fromValue is not empty and, with bUseWhereIn, by the
     * where-ins. fieldList names further fields whose tables are joined.
     */
    public void SelectorQuery(String[] query, String toField, String fromValue, ArrayList<String> fieldList,
                              EPTable_SelectType_e selectType, boolean bUseWhereIn) {
        // Writes literals only, so GetNumItemIdsFromSelector can nest the text and run it without
        // arguments.
        ArrayList<String> fields = selectorFields();
        if (fieldList != null) {
            fields.addAll(fieldList);
        }
        fields.add(toField);
        query[0] += "SELECT DISTINCT a." + tablePrimaryKey + " FROM " + mainTable() + " a";
        JoinSpecifiedTables(fields, query, false);
        WhereSelectors(query, true);
        if (fromValue != null && fromValue.length() > 0) {
            // hasWhere, because WhereSelectors may have written nothing.
            query[0] += (hasWhere(query[0]) ? " AND " : " WHERE ") + condition(column(toField), fromValue, true);
        }
        if (bUseWhereIn) {
            WhereIn(query, false);
        }
    }

    /** How many rows the current selectors select when toField is also set to fromValue. */
    public int GetNumItemIdsFromSelector(String toField, String fromValue, ArrayList<String> fieldList) {
        if (epDatabase == null) {
            return 0;
        }
        String[] query = new String[1];
        SelectCount(query);
        query[0] += " FROM (";
        SelectorQuery(query, toField, fromValue, fieldList, EPTable_SelectType_e.EPTable_SelectType_Primary, true);
        // Counts distinct keys, so rows repeated by joins count once.
        query[0] += ") AS cnt";
        return epDatabase.GetNumItems(query[0]);
    }

    //---------------------------------------------------------------------------------------------
    // Time queries (date "YYYY-MM-DD", times "HH:MM[:SS]", compared as text)
    //---------------------------------------------------------------------------------------------

    /** " AND <selectors>" (literals) when useSelectors, then the where-ins. */
    private void timeRestrictions(String[] query, boolean useSelectors) {
        // Literal mode; the time builders return text only.
        if (useSelectors && !SelectorsEmpty()) {
            String before = query[0];
            query[0] += " AND ";
            int length = query[0].length();
            WhereSelectors(query, false);
            if (query[0].length() == length) {
                query[0] = before;
            }
        }
        WhereIn(query, false);
    }

    private String[] selectedFrom(String select, boolean useSelectors) {
        String[] query = { select + " " };
        // Tables are joined only when selectors apply. Either way the text ends with a space
        // before "WHERE".
        if (useSelectors) {
            FromSelected(query, false);
        }
        return query;
    }

    /** Rows (with their index values) on dateVal that run at some time between startVal and stopVal. */
    public String BuildTimeConcurrentQuery(String dateField, String dateVal, String startField, String startVal,
                                           String stopField, String stopVal, boolean useSelectors) {
        String[] query = { "" };
        SelectAllConcat(query, tablePrimaryKey);
        FromAll(query);
        // Strict overlap: a row from 10:00 to 11:00 is not concurrent with a window from 11:00 to
        // 12:00.
        query[0] += "WHERE a." + dateField + " = " + quote(dateVal) + " AND a." + startField + " < " + quote(stopVal)
            + " AND a." + stopField + " > " + quote(startVal) + " ";
        timeRestrictions(query, useSelectors);
        GroupBy(query);
        // wrapped, so an ORDER BY appended by the database refers to the result's columns
        return "SELECT a.* FROM (" + query[0] + ") a";
    }

    /** Ids of the rows whose startField lies in [startVal, stopVal). */
    public String BuildTimeSearchQueryForIds(String startField, String startVal, String stopField, String stopVal,
                                             boolean useSelectors) {
        String[] query = selectedFrom("SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a", useSelectors);
        // Tests startField at or after startVal and stopField before stopVal.
        query[0] += "WHERE a." + startField + " >= " + quote(startVal) + " AND a." + stopField + " < " + quote(stopVal) + " ";
        timeRestrictions(query, useSelectors);
        // Wrapped in IN, so the outer result holds each key once and selects only the key column.
        return "SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a WHERE a." + tablePrimaryKey + " IN (" + query[0] + ")";
    }

    /** Ids of the rows running at timeVal (startField <= timeVal < stopField). */
    public String BuildInTimeSearchQueryForIds(String startField, String stopField, String timeVal, boolean useSelectors) {
        String[] query = selectedFrom("SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a", useSelectors);
        // Half-open: a row ending exactly at timeVal is not running.
        query[0] += "WHERE a." + startField + " <= " + quote(timeVal) + " AND a." + stopField + " > " + quote(timeVal) + " ";
        timeRestrictions(query, useSelectors);
        return "SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a WHERE a." + tablePrimaryKey + " IN (" + query[0] + ")";
    }

    /** Count of the selected rows running at some time between startVal and stopVal. */
    public String BuildConcurrentTimeCountQuery(String startField, String startVal, String stopField, String stopVal) {
        String[] query = selectedFrom("SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a", true);
        query[0] += "WHERE a." + startField + " < " + quote(stopVal) + " AND a." + stopField + " > " + quote(startVal) + " ";
        timeRestrictions(query, true);
        GroupBy(query);
        // Grouped first, so the count is of distinct keys.
        return "SELECT COUNT(*) FROM (" + query[0] + ")";
    }

    //---------------------------------------------------------------------------------------------
    // Search
    //---------------------------------------------------------------------------------------------

    /** Terms arrive made safe for a quoted literal (EPUtility.ConditionSearchTermForQuery); undone for binding. */
    private static String bindTerm(String term) {
        // E.g. "it''s" becomes "it's"; once bound, the doubled quote would be matched literally.
        return term == null ? "" : term.replace("''", "'");
    }

    private static String likeEscape(String term) {
        // Backslash goes first so later escapes are not doubled; "50%_off" becomes "50\%\_off".
        return term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** The term starts a word of one of the fields (at the start, after a space or a preceding search char). */
    private String termMatch(String term, ArrayList<String> fields) {
        String escaped = likeEscape(bindTerm(term));
        ArrayList<String> starts = new ArrayList<String>();
        starts.add(" ");
        starts.addAll(precedingSearchChar);
        StringBuilder sb = new StringBuilder("(");
        for (String field : fields) {
            String col = column(field);
            // Each field adds one bind argument for "starts with" plus one per start character.
            // SQLite's LIKE ignores case only for ASCII letters.
            sb.append(sb.length() > 1 ? " OR " : "").append(col).append(" LIKE ").append(lit(escaped + "%", false)).append(" ESCAPE '\\'");
            for (String start : starts) {
                sb.append(" OR ").append(col).append(" LIKE ").append(lit("%" + likeEscape(start) + escaped + "%", false)).append(" ESCAPE '\\'");
            }
        }
        return sb.append(")").toString();
    }

    /** True when every term is one word, as the word index (dataindex) holds them. */
    public boolean WillRunDataIndexSearch(ArrayList<String> find, ArrayList<String> required, ArrayList<String> exclude) {
        if (find == null || find.isEmpty()) {
            return false;
        }
        ArrayList<String> terms = new ArrayList<String>(find);
        if (required != null) {
            terms.addAll(required);
        }
        if (exclude != null) {
            terms.addAll(exclude);
        }
        for (String term : terms) {
            // A blank term or one holding a space cannot match a single indexed word.
            if (term == null || term.trim().length() == 0 || term.trim().contains(" ")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Word search: appends to outIds (skipping ids it holds) at most max ids, from offset, of the rows
     * where every find and required term starts a word of one of searchFields (bQuickSearch: the
     * quick-search fields) and no exclude term does; limited to whereIn when given, to the current
     * selectors with bUseSelectors. Rows matching the first term in a priority field come first,
     * then, with bUseOrderBy, the order field. Returns the number of ids added; err[0] (when given)
     * tells why nothing could be searched.
     */
    public int GetTableSearch(ArrayList<String> find, ArrayList<String> required, ArrayList<String> exclude,
                              List<String> outIds, ArrayList<String> whereIn, String[] err, ArrayList<String> searchFields,
                              int max, int offset, boolean bQuickSearch, boolean bUseSelectors, boolean bUseOrderBy) {
        // bQuickSearch, or no search fields given, uses the quick-search fields.
        ArrayList<String> fields = (bQuickSearch || searchFields == null) ? tableQuickSearchFields : searchFields;
        ArrayList<String> terms = new ArrayList<String>();
        if (find != null) {
            terms.addAll(find);
        }
        if (required != null) {
            terms.addAll(required);
        }
        // err is set only here and when the query fails.
        if (epDatabase == null || fields.isEmpty() || terms.isEmpty()) {
            if (err != null) {
                err[0] = "GetTableSearch: nothing to search in " + mTableName;
            }
            return 0;
        }
        beginArgs();
        String[] query = { "SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a" };
        if (bUseSelectors) {
            FromSelected(query, false);
        }
        query[0] += " WHERE ";
        for (int i = 0; i < terms.size(); i++) {
            query[0] += (i > 0 ? " AND " : "") + termMatch(terms.get(i), fields);
        }
        if (exclude != null) {
            for (String term : exclude) {
                query[0] += " AND NOT " + termMatch(term, fields);
            }
        }
        if (whereIn != null) {
            query[0] += " AND a." + tablePrimaryKey + " IN (";
            for (int i = 0; i < whereIn.size(); i++) {
                // Over MAX_BIND_LIST ids they are written as literals; otherwise each is bound in
                // order.
                query[0] += (i > 0 ? "," : "") + lit(whereIn.get(i), whereIn.size() > MAX_BIND_LIST);
            }
            query[0] += ")";
        }
        if (bUseSelectors) {
            andSelectors(query);
        }
        // The table's own where-ins come after the selectors, matching the order of their bind
        // arguments.
        whereIn(query, false, false);
        GroupBy(query);
        String order = "";
        if (!tablePrioritySearchFields.isEmpty()) {
            // Placeholders here follow those of the WHERE in the text, so their arguments are
            // collected last.
            order = "CASE WHEN " + termMatch(terms.get(0), tablePrioritySearchFields) + " THEN 0 ELSE 1 END";
        }
        if (bUseOrderBy && tableOrderField.length() > 0) {
            order += (order.length() > 0 ? ", " : "") + column(tableOrderField) + " COLLATE NOCASE";
        }
        if (order.length() > 0) {
            query[0] += " ORDER BY " + order;
        }
        // max and offset count rows of this query, before ids already in outIds are skipped.
        query[0] += " LIMIT " + max + " OFFSET " + offset;
        ArrayList<String> ids = new ArrayList<String>();
        if (!epDatabase.GetList(query[0], endArgs(), ids) && err != null) {
            err[0] = "GetTableSearch: query failed in " + mTableName;
        }
        int added = 0;
        for (String id : ids) {
            // An id already in outIds is skipped, so the count added may be below the rows found.
            if (!outIds.contains(id)) {
                outIds.add(id);
                added++;
            }
        }
        return added;
    }

    /**
     * Appends to out at most max ids, from offset, of the selected rows whose field i equals term i
     * (ignoring case) or, for a ","-joined list such as an exhibitor's booths, holds it as one item.
     */
    public int GetExactTableSearch(ArrayList<String> fields, ArrayList<String> terms, ArrayList<String> out,
                                   int max, int offset) {
        int num = Math.min(fields.size(), terms.size());
        if (epDatabase == null || num == 0) {
            return 0;
        }
        beginArgs();
        String[] query = { "SELECT a." + tablePrimaryKey + " FROM " + mainTable() + " a" };
        FromSelected(query, false);
        query[0] += " WHERE ";
        for (int i = 0; i < num; i++) {
            String col = column(fields.get(i));
            String term = bindTerm(terms.get(i));
            // The list is normalised and wrapped in commas. "A1, B2" becomes ",A1,B2," and matches
            // "%,B2,%"; items are compared whole, not by prefix.
            query[0] += (i > 0 ? " AND " : "") + "(" + col + " = " + lit(term, false) + " COLLATE NOCASE OR ',' || REPLACE("
                + col + ", ', ', ',') || ',' LIKE " + lit("%," + likeEscape(term) + ",%", false) + " ESCAPE '\\')";
        }
        andSelectors(query);
        whereIn(query, false, false);
        GroupBy(query);
        query[0] += " LIMIT " + max + " OFFSET " + offset;
        int before = out.size();
        // Appended without checking for ids already in out.
        epDatabase.GetList(query[0], endArgs(), out);
        return out.size() - before;
    }
}
