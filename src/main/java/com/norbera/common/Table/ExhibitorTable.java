package com.norbera.common.Table;

import com.norbera.common.App;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.ExhCategoriesXml;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * Exhibitors (table exhibitors): keyed by orgid, grouped by type (their category, filterable), with
 * their booths in location (","-joined maps.roomname values). The categories' order and kind
 * ("preview" with images, or "text") come from the event's exhcategories XML.
 */
public class ExhibitorTable extends EPTable {
    private static final String TYPE_TEXT = "text";

    protected ExhibitorTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        // A word that follows "-" or "(" in a title, as in "(Acme)", is also treated as a word
        // start, the same as in SpeakerTable.
        precedingSearchChar.add("-");
        precedingSearchChar.add("(");

        tablePrimaryKey = "orgid";
        tableSearchField = "title";
        tableOrderField = "title";

        tableQuickSearchFields.add("title");
        tablePrioritySearchFields.add("title");

        tableSearchFields.add("title");
        tableSearchFields.add("type");
        tableSearchFields.add("description");
        tableSearchFields.add("location");

        tableFilterableFieldList.add("type");

        // The first loop below preallocates one ExhibitorData per stored row, so 50 objects, and
        // the second adds searchMaxRowsToStore more for search results.
        maxRowsToStore = 50;

        AddTable(tableName);
        // These three lists each get one entry for the table just added: its key, no alternate
        // name and no extra ordering.
        tablePrimaryDataFieldList.add("orgid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++) {
            tableDataList.add(new ExhibitorData());
        }
        for (int i = 0; i < searchMaxRowsToStore; i++) {
            searchTableDataList.add(new ExhibitorData());
        }
    }

    @Override
    public TableData createDataObject() {
        return new ExhibitorData();
    }

    private static ExhCategoriesXml categoriesXml() {
        return App.getManifest() == null ? null : App.getManifest().getExhCategoriesXml();
    }

    /**
     * Appends the category names in display order (the exhcategories XML, else the types found in
     * the table, alphabetically); returns the list's size.
     */
    public int GetCategoriesByPosition(ArrayList<String> typeList) {
        ExhCategoriesXml xml = categoriesXml();
        // A missing manifest, a missing XML, or an XML with no categories all fall back to the
        // types stored in the table.
        int num = (xml == null) ? 0 : xml.GetNumCategories();
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                typeList.add(xml.GetTypeName(i));
            }
        } else if (epDatabase != null) {
            // Empty types are left out and each type appears once. The return value also counts
            // any entries typeList held before the call.
            epDatabase.GetList("SELECT DISTINCT a.type FROM " + tableNameList.get(0) + " a WHERE a.type <> '' ORDER BY a.type",
                new String[0], typeList);
        }
        return typeList.size();
    }

    /** The kind of a category: "preview" or "text" (the default). */
    public String GetCategoryType(String category) {
        ExhCategoriesXml xml = categoriesXml();
        if (xml != null) {
            for (int i = 0; i < xml.GetNumCategories(); i++) {
                // An entry whose kind is empty is skipped, so a later entry for the same name or
                // the "text" default is used instead.
                if (xml.GetTypeName(i).equals(category) && xml.GetType(i).length() > 0) {
                    return xml.GetType(i);
                }
            }
        }
        return TYPE_TEXT;
    }

    /**
     * Appends, for the selected exhibitors ordered by title (at most max, all when max &lt; 0),
     * their id, booth list and category kind; returns how many.
     */
    public int GetIdsLocationsCatTypes(ArrayList<String> idList, ArrayList<String> locationList,
                                       ArrayList<String> catTypeList, int max) {
        if (epDatabase == null) {
            return 0;
        }
        // Both queries share this tail so that their rows line up by index. A max of 0 returns no
        // rows, and a negative max returns all of them.
        String tail = "GROUP BY a.orgid ORDER BY UPPER(a.title)" + (max >= 0 ? " LIMIT " + max : "");
        ArrayList<String> args = new ArrayList<String>();
        String sql = SelectedQuery("a.orgid, a.location", "", args, tail);
        // The count comes from the id query, and types.get(i) belongs to idList entry i only
        // because both queries select, group and order alike.
        int num = epDatabase.GetTwoLists(sql, args.toArray(new String[0]), idList, locationList);

        ArrayList<String> types = new ArrayList<String>();
        args = new ArrayList<String>();
        sql = SelectedQuery("a.type", "", args, tail);
        epDatabase.GetList(sql, args.toArray(new String[0]), types);
        for (int i = 0; i < num; i++) {
            // If there are fewer types than ids, "" is used for the missing ones, which gives
            // "text".
            catTypeList.add(GetCategoryType(i < types.size() ? types.get(i) : ""));
        }
        return num;
    }

    /** Appends the booths of exhibitor id; returns how many. */
    public int GetLocationsFromId(String id, ArrayList<String> locList) {
        if (epDatabase == null) {
            return 0;
        }
        String location = epDatabase.GetValue("SELECT a.location FROM " + tableNameList.get(0) + " a WHERE a.orgid = ?",
            new String[] { id });
        int num = 0;
        // For example, "A12, B3,," yields "A12" and "B3" and returns 2, because blank parts are
        // skipped.
        for (String booth : location.split(",")) {
            if (booth.trim().length() > 0) {
                locList.add(booth.trim());
                num++;
            }
        }
        return num;
    }
}
