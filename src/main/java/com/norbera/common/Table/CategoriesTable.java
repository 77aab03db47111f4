/*
 * Sets up a table wrapper for category rows, keyed, searched and filtered by name and ordered by
 * position. The constructor pre-fills the inherited data lists with empty CategoriesData objects.
 * Two direct SQL queries return the distinct category names and the row count.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.CategoriesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

public class CategoriesTable extends EPTable {

	private CategoriesData nullData;
	
	protected CategoriesTable(NorbeRaDatabase epDatabase, String dbName){
		super(epDatabase,dbName);
		tablePrimaryKey = "name";

		tableSearchField = "name";
		tableSearchFields.add("name");
		tableQuickSearchFields.add("name");
		tablePrioritySearchFields.add(tableSearchField);
		tableFilterableFieldList.add("name");
		
		tableOrderField = "position";
		// Must be set before the loop below, which creates exactly this many (30) empty
		// CategoriesData slots in tableDataList.
		maxRowsToStore = 30;
		
		nullData = new CategoriesData();
		nullData.Init(null);
		
		AddTable("categories");
		tablePrimaryDataFieldList.add("categoryid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		for(int i =0;i<maxRowsToStore; i++)
			tableDataList.add(new CategoriesData());
		for(int i =0;i<searchMaxRowsToStore; i++)
			searchTableDataList.add(new CategoriesData());
	}
	
	@Override
	public TableData createDataObject() {
		return new CategoriesData();
	}
	
	public boolean GetCategories(ArrayList<String> list) {
		// GROUP BY name collapses repeated names into one entry, so the list holds each name once.
		String sql = "SELECT name FROM categories GROUP BY name ORDER BY position";
		return epDatabase.GetList(sql, list, false);
	}

	
	public int GetNumCategories() {
		ArrayList<String> cntList = new ArrayList<String>();
		String sqlitecommand = "SELECT COUNT(*) as cnt FROM categories";
		epDatabase.GetList(sqlitecommand, cntList, false);
		
		// COUNT(*) yields a single row, so only the first entry is read; an empty list, such as
		// after a failed query, gives 0.
		return (cntList.size() > 0 ? Integer.parseInt(cntList.get(0)) : 0);
	}
	
}
