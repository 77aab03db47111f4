/*
 * Supplies exhibitor rows to a list in one of two modes fixed at construction: grouped under
 * category headers, or a single flat list sorted by booth location. Update clears the old content
 * and refills the id lists from either the search results or the current query. InitTableData then
 * lays out null placeholders that match those ids. Row objects are built only when GetRowData
 * first asks for them, using the exhibitors table and the user profile's note and like flags. In
 * flat mode an exhibitor with several locations becomes one row per location.
 */
package com.norbera.common;

import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListDataSource extends DataSource
{
    /**
     * True when a header field name was given. It decides which of the two collection sets below
     * exists; the other set stays null.
     */
    protected boolean bUseHeaders = false;
    protected String headerFieldName;

    /**
     * Header mode: one section object per non-empty category, with rowDataIDs and rowData holding
     * that section's ids and lazily built rows at matching indexes.
     */
    protected ArrayList<TableData> sectionData;
    protected ArrayList<ArrayList<String>> rowDataIDs;
    protected ArrayList<ArrayList<TableData>> rowData;

    /**
     * Flat mode: rowDataList holds lazily built rows indexed like rowDataByLocList.
     */
    protected ArrayList<String> rowDataIDsList;
    protected ArrayList<TableData> rowDataList;

    /**
     * Every table lookup in this class uses this fixed name; the constructor's tableName parameter
     * goes only to the parent.
     */
    private final String tableName = "exhibitors";
    private final String catType = "categoryType";

    /**
     * One row of the flat list: an exhibitor id paired with a single location string.
     */
    private class ExhibitorListItem
    {
        public String idStr;
        public String loc;

        public ExhibitorListItem(String idStr, String loc, String type)
        {
            this.idStr = idStr;
            this.loc = loc;
        }
    }

    /**
     * Orders items by the integer value of loc; ArrangeByLocation uses it only when every location
     * passed EPUtility.IsNumber.
     */
    private class NumCompare implements Comparator<ExhibitorListItem>
    {
        @Override
        public int compare(ExhibitorListItem eli1, ExhibitorListItem eli2)
        {
            int num1 = Integer.parseInt(eli1.loc);
            int num2 = Integer.parseInt(eli2.loc);
            return ((num1==num2)?0 : ((num1<num2)?-1:1));
        }
    }

    private AlphaCompare2 alphaCompare2 = new AlphaCompare2();
    private NumCompare numCompare = new NumCompare();


    /**
     * Booth-style ordering. A digit prefix compares numerically and the rest compares
     * case-insensitively, so 9B sorts before 10A, and 12 sorts before 12A because an empty
     * remainder counts as "0". If either location starts with a non-digit, the whole strings are
     * compared case-insensitively instead. Every tie is broken by exhibitor title, which costs a
     * table lookup per comparison.
     */
    private class AlphaCompare2 implements Comparator<ExhibitorListItem>
    {
        public int compare(ExhibitorListItem eli1, ExhibitorListItem eli2)
        {
            boolean bAlphaStart      = false;
            int     alphaStartIndex1 = 0;
            // Stops at the first non-digit. For an all-digit string the index ends at the length;
            // an empty loc leaves it at 0 without setting bAlphaStart.
            for(alphaStartIndex1=0; alphaStartIndex1 < eli1.loc.length(); alphaStartIndex1++)
            {
                if((eli1.loc.charAt(alphaStartIndex1) < '0') || (eli1.loc.charAt(alphaStartIndex1) > '9'))
                {
                    if(alphaStartIndex1 == 0)
                    {
                        bAlphaStart = true;
                    }
                    break;
                }
            }
            if(!bAlphaStart)
            {
                int alphaStartIndex2 = 0;
                for(alphaStartIndex2=0; alphaStartIndex2 < eli2.loc.length(); alphaStartIndex2++)
                {
                    if((eli2.loc.charAt(alphaStartIndex2) < '0') || (eli2.loc.charAt(alphaStartIndex2) > '9'))
                    {
                        if(alphaStartIndex2 == 0)
                        {
                            bAlphaStart = true;
                        }
                        break;
                    }
                }
                if(bAlphaStart)
                {
                    int countCompare = eli1.loc.compareToIgnoreCase(eli2.loc);
                    if (countCompare == 0 )
                    {
                        String title1 = GetExhibitorTitle(eli1.idStr);
                        String title2 = GetExhibitorTitle(eli2.idStr);
                        countCompare = title1.compareTo(title2);
                    }

                    return countCompare;
                }
                else
                {
                    int rangeStart1;
                    int rangeStart2;

                    try
                    {
                        // An index of 0 here means an empty loc, which ranks as -1, ahead of any
                        // number.
                        rangeStart1 = (alphaStartIndex1 == 0) ? -1 : Integer.parseInt(eli1.loc.substring(0,alphaStartIndex1));
                        rangeStart2 = (alphaStartIndex2 == 0) ? -1 : Integer.parseInt(eli2.loc.substring(0, alphaStartIndex2));
                    }
                    catch(NumberFormatException e)
                    {
                        // A digit prefix too long for an int, such as 12345678901, lands here.
                        // Both prefixes then count as 0 and the remainders decide.
                        LogUtil.e("Expo-ListDataSource","NumberFormatException: " + e.getLocalizedMessage());
                        rangeStart1 = 0;
                        rangeStart2 = 0;
                    }

                    if(rangeStart1 == rangeStart2)
                    {
                        String alphaString1 = eli1.loc.substring(alphaStartIndex1,eli1.loc.length());
                        if(alphaString1.length() == 0)
                        {
                            alphaString1 = "0";
                        }
                        String alphaString2 = eli2.loc.substring(alphaStartIndex2,eli2.loc.length());
                        if(alphaString2.length() == 0)
                        {
                            alphaString2 = "0";
                        }
                        int alphaCompare = alphaString1.compareToIgnoreCase(alphaString2);
                        if(alphaCompare == 0)
                        {
                            String title1 = GetExhibitorTitle(eli1.idStr);
                            String title2 = GetExhibitorTitle(eli2.idStr);
                            alphaCompare = title1.compareTo(title2);
                        }
                        return alphaCompare;
                    }
                    else if (rangeStart1 < rangeStart2)
                    {
                        return -1;
                    }
                    else
                    {
                        return 1;
                    }
                }
            }
            else
            {
                // loc1 starts with a non-digit, so the whole strings compare case-insensitively;
                // B5 sorts after 12 because '1' is below 'b'.
                int compareAlphanumeric = eli1.loc.compareToIgnoreCase(eli2.loc);
                if(compareAlphanumeric == 0)
                {
                    String title1 = GetExhibitorTitle(eli1.idStr);
                    String title2 = GetExhibitorTitle(eli2.idStr);
                    compareAlphanumeric = title1.compareTo(title2);
                }
                return compareAlphanumeric;
            }
        }
    }

    /**
     * Flat-mode items, sorted by ArrangeByLocation and indexed by GetNumRows and GetRowData.
     */
    private ArrayList<ExhibitorListItem> rowDataByLocList = null;

    /**
     * headerFieldName must not be null, and an empty one selects flat mode. Only the collections
     * for the chosen mode are allocated, so every method checks bUseHeaders before touching them.
     */
    public  ListDataSource(String tableName, String headerFieldName, boolean bUseSelectorSet)
    {
        super(tableName, bUseSelectorSet);
        rowDataIDsList  = null;
        rowDataList     = null;
        rowDataByLocList = null;

        sectionData     = null;
        rowDataIDs      = null;
        rowData         = null;

        this.headerFieldName = headerFieldName;
        bUseHeaders = (this.headerFieldName.length() > 0);

        if(bUseHeaders)
        {
            sectionData = new ArrayList<TableData>();
            rowDataIDs  = new ArrayList<ArrayList<String>>();
            rowData     = new ArrayList<ArrayList<TableData>>();
        }
        else
        {
            rowDataIDsList  = new ArrayList<String>();
            rowDataList     = new ArrayList<TableData>();
            rowDataByLocList = new ArrayList<ExhibitorListItem>();
        }
    }

    /**
     * Returns an empty string when the id is not found in the table.
     */
    private String GetExhibitorTitle(String idStr)
    {
        ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);
        String title = "";
        TableData tempExhibitorData = new ExhibitorData();
        if(exhibitorsTable.GetTableDataMainOnly(idStr, tempExhibitorData))
        {
            ExhibitorData ed = (ExhibitorData)tempExhibitorData;
            title = ed.GetTitle();
        }
        return title;
    }

    /**
     * The order matters: old ids and rows are cleared first, then ids are gathered, and only then
     * are placeholders sized to them.
     */
    public void Update()
    {
        ClearData();
        if(mSearching)
        {
            UpdateFromSearch();
        }
        else
        {
            UpdateFromQuery();
        }
        InitTableData();
    }

    /**
     * Header mode walks the categories in position order and keeps, for each one, only the ids
     * found in the search results. With no results at all, the sections stay empty.
     */
    protected void UpdateFromSearch()
    {
        if(!bUseHeaders)
        {
            UpdateList(true);
        }
        else
        {
            if(searchIdList.size() == 0)
            {
                return;
            }

            ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);

            ArrayList<String> typeList = new ArrayList<String>();

            int categoryCount = exhibitorsTable.GetCategoriesByPosition(typeList);

            for(int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++)
            {
                String catName = typeList.get(categoryIndex);
                // The type selector is removed right after the fetch, so each category's fetch
                // sees only its own type.
                exhibitorsTable.AddSelector("type", catName);
                ArrayList<String> tableIDList = exhibitorsTable.GetUpperIdList("title");
                exhibitorsTable.clearSelector("type");

                int count = tableIDList.size();

                ArrayList<String> rowIDs = new ArrayList<String>();

                for(int i = 0; i < count; i++)
                {
                    if(IDInSearchResults(tableIDList.get(i)))
                    {
                        rowIDs.add(tableIDList.get(i));
                    }
                }

                // Categories with no matching ids get no section, which keeps section indexes
                // aligned with rowDataIDs.
                if(rowIDs.size() > 0)
                {
                    rowDataIDs.add(rowIDs);

                    // Each section records its header value, its row count as text, and the
                    // category type that GetRowType and GetItemData read later.
                    ExhibitorData sectionDataObj = new ExhibitorData();
                    sectionDataObj.Set(headerFieldName, catName);
                    sectionDataObj.Set("ChildCount", "" + rowIDs.size());
                    String categoryType = exhibitorsTable.GetCategoryType(catName);
                    sectionDataObj.Set(this.catType, categoryType);
                    sectionData.add(sectionDataObj);
                }
            }
        }
    }

    /**
     * Unlike the search path, this narrows the table with the where-in list and, when enabled, a
     * selector override before reading the categories.
     */
    protected void UpdateFromQuery()
    {
        if(!bUseHeaders)
        {
            UpdateList(false);
        }
        else
        {
            rowDataIDs = new ArrayList<ArrayList<String>>();

            ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);

            // A null whereInList clears any where-in restriction left on the shared table by an
            // earlier call.
            if(whereInList != null)
            {
                exhibitorsTable.setWhereIn(whereInList);
            }
            else
            {
                exhibitorsTable.clearWhereIn();
            }

            // Requires curSelectorSet to hold at least one element; its first set is combined with
            // the table's current selectors and installed as an override.
            if(bUseSelectorSet)
            {
                SelectorSet[]overrideSelectorSet = new SelectorSet[1];
                overrideSelectorSet[0] = curSelectorSet[0].Copy();
                overrideSelectorSet[0].Merge(exhibitorsTable.getCurrentSelectorSet());
                exhibitorsTable.SetOverrideSelectorSet(overrideSelectorSet);
            }
            ArrayList<String> typeList = new ArrayList<String>();

            int categoryCount = exhibitorsTable.GetCategoriesByPosition(typeList);

            for(int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++)
            {
                String catName = typeList.get(categoryIndex);
                exhibitorsTable.AddSelector("type", catName);
                ArrayList<String> tableIDList = exhibitorsTable.GetUpperIdList("title");
                exhibitorsTable.clearSelector("type");

                if(tableIDList.size() != 0)
                {
                    // Stored as a separate list because ClearData clears each stored inner list in
                    // place.
                    ArrayList<String> array = new ArrayList<String>(tableIDList);
                    Collections.copy(array, tableIDList);
                    rowDataIDs.add(array);

                    ExhibitorData sectionDataObj = new ExhibitorData();
                    sectionDataObj.Set(headerFieldName, catName);
                    sectionDataObj.Set("ChildCount", "" + array.size());
                    String categoryType = exhibitorsTable.GetCategoryType(catName);
                    sectionDataObj.Set(this.catType, categoryType);
                    sectionData.add(sectionDataObj);
                }
            }
        }
    }

    /**
     * Inner id lists are emptied before the outer list; ClearTableData then drops the built rows.
     */
    public void ClearData()
    {
        if(bUseHeaders)
        {
            sectionData.clear();
            for(int i=0; i< rowDataIDs.size(); i++)
            {
                rowDataIDs.get(i).clear();
            }
            rowDataIDs.clear();
        }
        else
        {
            rowDataIDsList.clear();
            rowDataByLocList.clear();
        }
        ClearTableData();
    }

    /**
     * Flat mode always reports one section that holds every row.
     */
    public int GetNumSections()
    {
        if(bUseHeaders)
        {
            return sectionData.size();
        }
        else
        {
            return 1;
        }
    }

    public TableData GetSection(int index)
    {
        if(bUseHeaders)
        {
            if(index >= 0 && index < sectionData.size())
            {
                return sectionData.get(index);
            }
        }
        return null;
    }

    /**
     * Returns 1 for rows in a section whose category type is "text", otherwise 0; flat mode always
     * gives 0.
     */
    public int GetRowType(int section, int row)
    {
        return ( bUseHeaders && section >= 0 && section < sectionData.size() && sectionData.get(section).Get(catType).equals("text") ) ? 1 : 0;
    }

    /**
     * In flat mode the section argument is ignored and every row is counted.
     */
    public int GetNumRows(int section)
    {
        if(bUseHeaders)
        {
            if(rowDataIDs != null && section < rowDataIDs.size() )
                return rowDataIDs.get(section).size();
            else
                return 0;
        }
        else
        {
            return rowDataByLocList.size();
        }
    }

    /**
     * The argument order is row first, then section. A null slot is built on first access and
     * cached, so later calls return the same object; indexes past the end give null.
     */
    public TableData GetRowData(int row, int section)
    {
        if(bUseHeaders)
        {
            if(section >= 0 && section < rowData.size())
            {
                if(row >= 0 && row < rowData.get(section).size())
                {
                    if (rowData.get(section).get(row) == null)
                    {
                        rowData.get(section).set(row, GetItemData(rowDataIDs.get(section).get(row), section));
                    }
                    return rowData.get(section).get(row);
                }
            }
        }
        else
        {
            if(row < rowDataList.size())
            {
                if ( rowDataList.get(row) == null )
                    rowDataList.set(row, GetItemDataByIndex(row));

                return rowDataList.get(row);
            }
        }
        return null;
    }

    /**
     * Fills in the main exhibitor record and all its locations, and copies the section's category
     * type. Note and Like are set to "1" only when the user profile has them; otherwise those
     * fields stay unset.
     */
    protected TableData GetItemData(String idStr, int section)
    {
        ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);
        TableData exhibitorData = new ExhibitorData();
        exhibitorsTable.GetTableDataMainOnly( idStr, exhibitorData );
        ArrayList<String> locList = new ArrayList<String>();
        exhibitorsTable.GetLocationsFromId(idStr, locList);
        ((ExhibitorData)exhibitorData).SetLoc(locList);

        exhibitorData.Set(catType, sectionData.get(section).Get(catType));

        if( UserProfileHelper.noteExists(tableName, idStr) )
        {
            exhibitorData.Set("Note", "1");
        }

        if( UserProfileHelper.itemExists(tableName, "like", idStr ) )
        {
            exhibitorData.Set("Like", "1");
        }

        return exhibitorData;
    }
    /**
     * Unlike GetItemData, the row carries only the single location of its list item, so an
     * exhibitor at 12 and 14A yields two rows with one location each. The category type is always
     * "text".
     */
    protected TableData GetItemDataByIndex(int index)
    {
        ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);
        TableData exhibitorData = new ExhibitorData();
        String idStr = rowDataByLocList.get(index).idStr;
        exhibitorsTable.GetTableDataMainOnly( idStr, exhibitorData );
        ArrayList<String> locList = new ArrayList<String>();
        locList.add(rowDataByLocList.get(index).loc);
        ((ExhibitorData)exhibitorData).SetLoc(locList);

        exhibitorData.Set(catType, "text");

        if( UserProfileHelper.noteExists(tableName, idStr) )
        {
            exhibitorData.Set("Note", "1");
        }

        if( UserProfileHelper.itemExists(tableName, "like", idStr ) )
        {
            exhibitorData.Set("Like", "1");
        }

        return exhibitorData;
    }

    /**
     * Used by both search and query in flat mode; the only difference between them is
     * ArrangeByLocation's filter.
     */
    protected void UpdateList(boolean bUseSearch)
    {
        ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable(tableName);

        if(bUseSelectorSet)
        {
            SelectorSet[]overrideSelectorSet = new SelectorSet[1];
            overrideSelectorSet[0] = curSelectorSet[0].Copy();
            overrideSelectorSet[0].Merge(exhibitorsTable.getCurrentSelectorSet());
            exhibitorsTable.SetOverrideSelectorSet(overrideSelectorSet);
        }

        ArrayList <String> idList = new ArrayList<String>();
        ArrayList <String> locationList = new ArrayList<String>();
        ArrayList <String> catTypeList = new ArrayList<String>();

        // Fills three parallel lists, with each exhibitor's id, location and category type at the
        // same index.
        exhibitorsTable.GetIdsLocationsCatTypes(idList, locationList, catTypeList, -1);

        ArrangeByLocation(idList, locationList, catTypeList, bUseSearch);
    }

    /**
     * A comma-separated location such as "12,14A" yields two items, "12" and "14A", for the same
     * exhibitor, and an empty location still yields one item. A single non-numeric location
     * anywhere switches the whole list to AlphaCompare2; otherwise NumCompare sorts by value.
     */
    protected void ArrangeByLocation(ArrayList<String> idList, ArrayList<String> locationAr, ArrayList<String> catTypes, boolean bUseSearch)
    {
        boolean bAlphanumeric = false;
        int listCount = idList.size();

        for(int i = 0; i < listCount; i++)
        {
            if(bUseSearch == false || IDInSearchResults(idList.get(i)))
            {
                String location = locationAr.get(i);

                if(location.length() == 0)
                {
                    ExhibitorListItem item = new ExhibitorListItem(idList.get(i), location, catTypes.get(i));
                    rowDataByLocList.add( item );
                }
                else
                {
                    String[] EpLocAr = location.split(",");
                    for(int j=0; j< EpLocAr.length; j++)
                    {
                        ExhibitorListItem item = new ExhibitorListItem(idList.get(i), EpLocAr[j], catTypes.get(i));
                        rowDataByLocList.add( item );
                    }
                }
                // The test checks the unsplit location string.
                if(bAlphanumeric == false && EPUtility.IsNumber(location) == false)
                {
                    bAlphanumeric = true;
                }
            }
        }
        if(bAlphanumeric == true)
        {
            Collections.sort(rowDataByLocList, alphaCompare2);
        }
        else
        {
            Collections.sort(rowDataByLocList, numCompare);
        }
    }

    /**
     * Drops only the built rows; the id lists are kept for InitTableData to size against.
     */
    protected void ClearTableData()
    {
        if(bUseHeaders)
        {
            int j=0;
            for(j=0; j< rowData.size(); j++)
            {
                rowData.get(j).clear();
            }
            rowData.clear();
        }
        else
        {
            rowDataList.clear();
        }
    }

    /**
     * Creates one null placeholder per id, so sections holding 3 and 5 ids get lists of 3 and 5
     * nulls, which GetRowData fills on demand.
     */
    protected void InitTableData()
    {
        ClearTableData();
        if(bUseHeaders)
        {
            int j, k;
            rowData.ensureCapacity( rowDataIDs.size() );
            for(j=0; j< rowDataIDs.size(); j++)
            {
                ArrayList<TableData> rowDataTemp = new ArrayList<TableData>( rowDataIDs.get(j).size() );
                for(k=0; k< rowDataIDs.get(j).size(); k++)
                {
                    // rows are loaded lazily in GetRowData
                    rowDataTemp.add( null );
                }
                rowData.add(rowDataTemp);
            }
        }
        else
        {
            int totalCount = rowDataByLocList.size();
            rowDataList.ensureCapacity(totalCount);
            for(int i = 0; i < totalCount; i++)
            {
                rowDataList.add(null);
            }
        }
    }
}
