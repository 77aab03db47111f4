/*
 * Builds SQL text against a dataindex word table to search, exclude and autocomplete across
 * agenda, speakers, exhibitors, media and members rows, each stored under an integer eptable code.
 * Searching agenda also reaches speakers, exhibitors and media rows through their tid2 column,
 * with the requested table's rows matched by tid. ExactSearch blanks stop words, then narrows an
 * id list one keyword at a time. AutoComplete first narrows by all but the last keyword, then
 * suggests completions of the last one, falling back to one-edit variants. Search queries go to
 * acDatabase once SetAutoCompleteDatabase has set it, otherwise to epDatabase.
 */
package com.norbera.common.Table;

import android.text.TextUtils;

import com.norbera.common.Data.DefinesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DataIndexTable extends EPTable {
	/**
	 * When non-null, GetDataindexDb sends every search, stop-word and autocomplete query here
	 * instead of epDatabase.
	 */
	protected NorbeRaDatabase acDatabase = null;
	/**
	 * Per-table JSON arrays of field names, built lazily by SetupTableFieldsMaps on the first
	 * GetAssociativeJSON call.
	 */
	protected HashMap<String, String> tableFieldsMap = null;
	protected HashMap<String, String> assocTableFieldsMap = null;
	
    /**
     * Caches DataIndexExists answers by table name, so later calls for the same table skip the
     * query.
     */
    protected HashMap<String, Boolean> dataIndexExists = new HashMap<String, Boolean>();
    
	/**
	 * Codes stored in dataindex.eptable; GetTableEnum maps table names to them and gives -1 for
	 * any other name.
	 */
	final protected int AgendaTableEnum = 0;
	final protected int SpeakersTableEnum = 1;
	final protected int ExhibitorsTableEnum = 2;
	final protected int MediaTableEnum = 3;
	final protected int MembersTableEnum = 4;
	
	DataIndexTable(NorbeRaDatabase epDatabase, String dbName) {
		super(epDatabase, dbName);
		tablePrimaryKey = "";
	}

	@Override
	public TableData createDataObject() {
		return new DefinesData();
	}
	
	public void SetAutoCompleteDatabase(NorbeRaDatabase acDB) {
		if (acDB != null) {
			acDatabase = acDB;
			acDatabase.Execute("PRAGMA case_sensitive_like=ON;");
		}
	}

	/**
	 * For "agenda" this gives {"agenda":[4 agenda fields], "speakers":[5 fields], "exhibitors":[4
	 * fields], "media":[2 fields]}. For "speakers" it gives
	 * {"speakers":["lastname","firstname","title","org"]}, because the first table reads
	 * assocTableFieldsMap and the rest read tableFieldsMap. An unknown name yields {"name":null}.
	 */
	public String GetAssociativeJSON(String table) {
		String sJSON = "";
		
		if (tableFieldsMap == null)
			SetupTableFieldsMaps();
		
		ArrayList<String> tables = new ArrayList<String>();
		GetAssociativeTables(table, tables);
		
		sJSON = "{";
		for (int i = 0; i < tables.size(); i++) {
			String tableFields = "";
			if (i > 0) {
				tableFields = tableFieldsMap.get(tables.get(i));
				sJSON += ", ";
			}
			else
				tableFields = assocTableFieldsMap.get(tables.get(i));
			
			sJSON +=  "\"";
			sJSON += tables.get(i);
			sJSON += "\"" + ":" + tableFields;
		}
		sJSON += "}";
		
		return sJSON;
	}
	
	public boolean DataIndexExists(String table) {
		boolean bExists;		
	
		// A cached false is also reused, so a table that had no rows when first checked keeps
		// reporting false.
		if (dataIndexExists.containsKey(table)) 
	        bExists = dataIndexExists.get(table).booleanValue();
	    else {
			// LIMIT 1 stops at the first row for this table's code; an unknown table queries
			// eptable=-1.
			String cmd = "SELECT * FROM dataindex WHERE eptable=" + GetTableEnum(table) + " LIMIT 1 OFFSET 0";
			ArrayList<String> temp = new ArrayList<String>();
			epDatabase.GetList(cmd, temp);
			if (temp.size() > 0)
				bExists = true;
			else
				bExists = false;
			dataIndexExists.put(table, bExists);
	    }
		
		return bExists;
	}
	
	/**
	 * Appends to sql[0] conditions that drop every tid holding an excluded word. The first table
	 * is matched on tid; the remaining tables are matched on tid2 inside a single OR group. For
	 * agenda this gives "tid NOT IN (... eptable=0 AND word IN (w) GROUP BY tid) AND tid NOT IN
	 * (SELECT DISTINCT tid2 as tid ... word IN (w) AND (eptable=1 OR eptable=2 OR eptable=3) GROUP
	 * BY tid2)".
	 */
	protected void CreateExcludeQuery(ArrayList<String> exclude, ArrayList<String> tables, String[] sql) {
		ArrayList<String> words = new ArrayList<String>();
		for (int i = 0; i < exclude.size(); i++)
			words.add(EPUtility.ConditionSearchTermForQuery(exclude.get(i)));
		String sWhereIn = EPUtility.CreateSeparatedString(words, ",", true);
		
		for (int i = 0; i < tables.size(); i++) {
			int tableEnum = GetTableEnum(tables.get(i));
			if (i == 0) {
				sql[0] += "tid NOT IN (SELECT DISTINCT tid FROM dataindex WHERE eptable=" + tableEnum;
				sql[0] += " AND word IN (";
				sql[0] += sWhereIn;
				sql[0] += ") GROUP BY tid)";
			}
			else if (i == 1) {
				sql[0] += " AND tid NOT IN (SELECT DISTINCT tid2 as tid FROM dataindex WHERE word IN (";
				sql[0] += sWhereIn;
				sql[0] += ") AND (eptable=" + tableEnum;
			}
			else {
				sql[0] +=  " OR eptable=" + tableEnum;
			}
		}
		// Closes the OR group and the subquery opened at index 1, so it applies only when that
		// branch was written.
		if (tables.size() > 1)
			sql[0] += ") GROUP by tid2)";
	}
	
	/**
	 * Writes into sql[0] a query for the distinct tids matching one keyword. The query is a UNION
	 * of one subquery per table: the first is matched on tid, and associated tables on tid2
	 * limited to their leading associative fields. A non-empty idList restricts each branch.
	 * bAnalogues false drops rows whose freq is 0. bOrder adds the eptable and field columns and
	 * sorts the union.
	 */
	protected void CreateAssociativeQuery(String keyword, ArrayList<String> exclude, String table, 
			ArrayList<String> idList, ArrayList<String> whereIn, String[] sql,
			boolean bOrder, boolean bAssociative, boolean bAnalogues) {

		ArrayList<String> tables = new ArrayList<String>();
		
		if (bAssociative)
			GetAssociativeTables(table, tables);
		else
			tables.add(table);
		
		String sWhereIn = EPUtility.CreateSeparatedString(idList, ",", true);

		sql[0] = "SELECT DISTINCT tid FROM (";
		
		for (int i = 0; i < tables.size(); i++) {
			if (i > 0)
				sql[0] += " UNION ";
			
			String tableClause = "";
			// The eptable filter is dropped only when the requested table is null or empty, which
			// leaves every code eligible.
			if (table != null && !table.equals("")) {
				int tableEnum = GetTableEnum(tables.get(i));
				tableClause += " eptable='";
				tableClause += tableEnum;
				tableClause += "' AND ";
			}
			if (i == 0)
			{
				if (bOrder) 
					sql[0] += "SELECT DISTINCT tid, eptable, field FROM dataindex WHERE " + tableClause;
				else
					sql[0] += "SELECT DISTINCT tid FROM dataindex WHERE " + tableClause;
					
				sql[0] += " word='";
				// Doubling single quotes keeps the keyword inside its SQL string literal.
				String sKeyword = keyword.replace("'", "''");
				sql[0] += sKeyword;
				sql[0] += "'";
				if (idList.size() > 0) {
					sql[0] += " AND tid IN (";
					sql[0] += sWhereIn;
					sql[0] += ")";
				}
				
				if (!bAnalogues)
					sql[0] += " AND freq<>0 ";
				
				sql[0] += " GROUP BY tid"; 
			}
			else {
				if (bOrder) 
					sql[0] += "SELECT DISTINCT tid2 as tid, eptable, field FROM dataindex WHERE " + tableClause;
				else
					sql[0] += "SELECT DISTINCT tid2 as tid FROM dataindex WHERE " + tableClause;
				sql[0] += " tid2 <> '' AND word='";
				String sKeyword = keyword.replace("'", "''");
				sql[0] += sKeyword;
				sql[0] += "'";

				// For example, speakers has 4 associative fields, so this adds " AND (field=0 OR
				// field=1 OR field=2 OR field=3)"; a count of 0 adds no field filter.
				int fieldCount = GetAssocTableFieldCount(tables.get(i));
				if (fieldCount > 0) {
					sql[0] +=  " AND (";
					for (int idx = 0; idx < fieldCount; idx++) {
						if (idx > 0)
							sql[0] += " OR ";
						sql[0] += "field=";
						sql[0]+= idx;
					}
					sql[0] += ")";
				}
				
				if (idList.size() > 0) {
					sql[0] += " AND tid2 IN (";
					sql[0] += sWhereIn;
					sql[0] += ")";
				}
				
				if (!bAnalogues)
					sql[0] += " AND freq<>0 ";
				
				sql[0] += " GROUP BY tid2"; 
			}
		}
		
		// The ORDER BY follows the last UNION branch inside the derived table, which is aliased
		// tid.
		if (bOrder)
			sql[0] += " ORDER BY eptable, MIN(field)) as tid";
		else
			sql[0] += ") as tid";
		
		
		// Tracks whether WHERE has been written yet, so the whereIn condition is joined with AND
		// after the exclusions.
		boolean bUseWhere = true;
		if (exclude.size() > 0) {
			bUseWhere = false;
			sql[0] += " WHERE ";	
			CreateExcludeQuery(exclude, tables, sql);
		}

		// A null whereIn adds no filter, while an empty list writes "tid IN ()", which matches no
		// row.
		if (whereIn != null) {
			sql[0] += bUseWhere ? " WHERE " : " AND ";
					
			if (whereIn.size() > 0) {
				String sWhereIn2 = EPUtility.CreateSeparatedString(whereIn, ",", true);
				sql[0] += "tid IN (";
				sql[0] += sWhereIn2;
				sql[0] += ")";
			}
			else
				sql[0] += "tid IN ()";
		}
	}

	// returns the number of elements in the idlist
	
	public int ExactSearch(String table, ArrayList<String> keywords, ArrayList<String> exclude, ArrayList<String> idList,
			ArrayList<String> whereIn, boolean bOrder, boolean bAssociative, boolean bAnalogues) {

		// Stop words are blanked in this copy rather than removed, so the caller's list is
		// untouched and the loop below skips the blanks.
		ArrayList<String> keywords2 = new ArrayList<String>(); 
		keywords2.addAll(keywords);
				
		if (keywords.size() > 0) {
			ArrayList<String> stopWords = new ArrayList<String>();
			// Builds one "?" per keyword, e.g. "?,?,?" for three, bound from the keyword array in
			// the call below.
			String keywordsWhereIn = TextUtils.join(",", Collections.nCopies(keywords.size(), "?"));
			
			// check stop words to exclude them from the search
			String sql = "SELECT word FROM dataindex_stopwords WHERE word IN (";
			sql += keywordsWhereIn;
			sql += ") GROUP BY word";
			this.GetDataindexDb().GetList(sql, keywords.toArray(new String[0]), stopWords);
			// Every occurrence of each stop word is blanked; if all keywords are stop words, no
			// query runs and idList is returned unchanged.
			for (int i = 0; i < stopWords.size(); i++) {
				for (int j = 0; j < keywords2.size(); j++) {
					if (keywords2.get(j).equals(stopWords.get(i))) 
						keywords2.set(j, "");
				}
			}
		}
		
		boolean bFirst = true;
		for (int i = 0; i < keywords2.size(); i++) {
			if (keywords2.get(i).length() != 0) {
				String[] sql = new String[1];
				CreateAssociativeQuery(keywords2.get(i), exclude, table, idList, whereIn, sql, bOrder, bAssociative, bAnalogues);
				// Each keyword narrows the previous idList (AND semantics); once it is empty,
				// later keywords are skipped and the result stays empty. The first keyword
				// searched (stop words are skipped) starts from the caller's idList.
				if (bFirst || idList.size() > 0) {
					bFirst = false;
					idList.clear();
					this.GetDataindexDb().GetList(sql[0], idList, false);
				}
			}
		}
		
		return idList.size();
	}
	
	public int ExactSearch2(String table, ArrayList<String> keywords, ArrayList<String> exclude, String[] query,
			boolean bAssociative, boolean bAnalogues) {
		
		// Starts from an empty id list, so the first keyword searches the table without an id
		// filter; later keywords are restricted by the previous result.
		ArrayList<String> idList = new ArrayList<String>();	
		ArrayList<String> keywords2 = new ArrayList<String>(); 
		keywords2.addAll(keywords);
		
		if (keywords.size() > 0) {
			ArrayList<String> stopWords = new ArrayList<String>();
			String keywordsWhereIn = TextUtils.join(",", Collections.nCopies(keywords.size(), "?"));
			
			// check stop words to exclude them from the search
			String sql = "SELECT word FROM dataindex_stopwords WHERE word IN (";
			sql += keywordsWhereIn;
			sql += ") GROUP BY word";
			this.GetDataindexDb().GetList(sql, keywords.toArray(new String[0]), stopWords);
			for (int i = 0; i < stopWords.size(); i++) {
				for (int j = 0; j < keywords2.size(); j++) {
					if (keywords2.get(j).equals(stopWords.get(i))) 
						keywords2.set(j, "");
				}
			}
		}
		
		for (int i = 0; i < keywords2.size(); i++) {
			if (keywords2.get(i).length() != 0) {
				String[] sql = new String[1];
				CreateAssociativeQuery(keywords2.get(i), exclude, table, idList, null, sql, false, bAssociative, bAnalogues);
				idList.clear();
				// query[0] ends up with the SQL of the last keyword searched and is left as passed
				// in when every keyword is a stop word.
				query[0] = sql[0];
				this.GetDataindexDb().GetList(sql[0], idList, false);
			}
		}
		return idList.size();
	}
	
	/**
	 * Produces every edit-distance-one variant over the letters a to z: n deletions, n-1
	 * transpositions, 26n alterations and 26(n+1) insertions. For "cat" (n=3) that is 3+2+78+104 =
	 * 187 entries, duplicates included, since an alteration to the same letter repeats the word.
	 * Quotes are doubled in each variant because it is later embedded in SQL.
	 */
	protected void DisturbWord(String word, ArrayList<String> result) {
		// disturb a word into a series of related words

		// deletions
		for (int i = 0; i < word.length(); i++) {
			String temp2 = (word.substring(0, i) + word.substring(i + 1)).replace("'", "''");
			result.add(temp2);
		}
		
		// transpositions
		for (int i = 0; i < word.length()-1; i++) {
			String temp2 = (word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2)).replace("'", "''");
			result.add(temp2);
		}
		
		// alterations and insertions
		for (char j = 'a'; j <= 'z'; j++) {
			// alterations
			for (int i = 0; i < word.length(); i++) {
				String temp2 = (word.substring(0, i) + j + word.substring(i + 1)).replace("'", "''");
				result.add(temp2);
			}
			
			// insertions
			for (int i = 0; i < word.length() + 1; i++) {
				String temp2 = (word.substring(0, i) + j + word.substring(i)).replace("'", "''");
				result.add(temp2);
			}
		}
	}
	
	/**
	 * Returns SQL listing at most maxWords (5) words, ranked by summed freq. A single entry in
	 * keywordList becomes a prefix match (LIKE 'kw%'); several entries, such as DisturbWord
	 * output, become an exact IN list.
	 */
	protected String BuildAutocompleteQuery(String table, ArrayList<String> keywordList, 
			ArrayList<String> keywords, ArrayList<String> idList) {
		int maxWords = 5;
		int tableEnum = GetTableEnum(table);
		
		boolean bTableSpecified = false;
		if (table != null && !table.isEmpty())
			bTableSpecified = true;
				
    	String[] cmd = {"SELECT DISTINCT word, SUM(freq) FROM dataindex"};

    	// With a table given, GetAssociativeFieldQueryStr supplies the WHERE clause covering the
    	// table and its associates.
    	if (table.length() > 0) {
    		cmd[0] += this.GetAssociativeFieldQueryStr(table);
    		cmd[0] += " AND ";
    	}
    	else
    		cmd[0] += " WHERE ";
    	
    	if (keywordList.size() == 1) {
        	cmd[0] += "word LIKE '";
        	String sKeyword = keywordList.get(0).replace("'", "''");
        	cmd[0] += sKeyword;
        	cmd[0] += "%'";
    	}
    	else {
    		String sWhereIn = EPUtility.CreateSeparatedString(keywordList, ",", true);
    		cmd[0] += "word IN (";
    		cmd[0] += sWhereIn;
    		cmd[0] += ")";
    	}
    	
		if (idList.size() > 0) {
			String sWhereIn = EPUtility.CreateSeparatedString(idList, ",", true);
			cmd[0] += " AND ((tid IN (";
			cmd[0] += sWhereIn;
			cmd[0] += ") ";
			
			// For agenda this gives " AND ((tid IN (ids)  AND eptable=0) OR (tid2 IN (ids) AND
			// eptable<>0))"; without a table only the tid IN part remains.
			if (bTableSpecified) {
    			cmd[0] += " AND eptable=" + tableEnum + ") OR (tid2 IN (";
    			cmd[0] += sWhereIn;
    			cmd[0] += ") AND eptable<>" + tableEnum;
    		}
			cmd[0] += "))";
		}
		
    	cmd[0] += " GROUP BY word ORDER BY SUM(freq) DESC LIMIT "  + String.valueOf(maxWords);
    	cmd[0] += " OFFSET 0";
    	
    	return cmd[0];
	}

	
	/**
	 * Returns how many suggestions were added to wordList, and 0 with err[0] set when both
	 * attempts find nothing or a query fails. pIdList is not read here.
	 */
	public int AutoComplete(String table, String keyword, 
			ArrayList<String> keywords, ArrayList<String> pIdList, ArrayList<String> wordList, String[] err) {
		ArrayList<String> idList = new ArrayList<String>();
		
		// Earlier words narrow the ids with analogues allowed and no associative tables. If they
		// match nothing, idList stays empty and the suggestion query has no id filter.
		if (keywords.size() > 1) {	
			// limit results to match intermediate words
			ArrayList<String> noExclusion = new ArrayList<String>();
			ArrayList<String> keywords2 = new ArrayList<String>();
			for (int i = 0; i < keywords.size() - 1; i++)
				keywords2.add(keywords.get(i));
			ExactSearch(table, keywords2, noExclusion, idList, null, false, false, true);
		}		
		
		ArrayList<String> keywordList = new ArrayList<String>();
		keywordList.add(keyword);
		
    	String cmd[] = {BuildAutocompleteQuery(table, keywordList, keywords, idList)};
    	
    	boolean bResult = this.GetDataindexDb().GetList(cmd[0], wordList, true);
    	if (bResult) {
    		if (wordList.size() > 0) {
    			return wordList.size();
    		}
    		else {
    			// try disturbing the current word if no results
    			ArrayList<String> edits = new ArrayList<String>();
    			DisturbWord(keyword, edits);
    			
    			String cmd2[] = {BuildAutocompleteQuery(table, edits, keywords, idList)};

    			bResult = this.GetDataindexDb().GetList(cmd2[0], wordList, true);
    			if (bResult) {
    	    		if (wordList.size() > 0) {
    	    			return wordList.size();
    	    		}
    	    		// A misspelling query that runs but returns no rows falls through to the final
    	    		// return 0.
    	    		err[0] = "GetList misspelled failed";
    			}
    			else
    			{
    				err[0] = "GetList misspelled error";
    				return 0;
    			}
    		}
    	}
    	else {
    		err[0] = "GetList autocomplete failed";
    		return 0;
    	}

    	return 0;
	}

	/**
	 * Any name outside the five known tables maps to -1; a null name throws, because equals is
	 * called on it.
	 */
	protected int GetTableEnum(String tableName) {
		return (tableName.equals("agenda") ? AgendaTableEnum : 
			(tableName.equals("speakers") ? SpeakersTableEnum :
			(tableName.equals("exhibitors") ? ExhibitorsTableEnum :
			(tableName.equals("media") ? MediaTableEnum :
			(tableName.equals("members") ? MembersTableEnum : -1)))));
	}
	
	/**
	 * Counts the indexed fields of a table searched directly; the values match the lengths of the
	 * tableFieldsMap arrays, and null or unknown names give 0.
	 */
	protected int GetTableFieldCount(String tableName) {
		int i = 0;
		
		if (tableName != null) {
			if (tableName.equals("agenda"))
				i = 4;
			else if (tableName.equals("speakers"))
				i = 5;
			else if (tableName.equals("exhibitors"))
				i = 4;
			else if (tableName.equals("media"))
				i = 2;
			else if (tableName.equals("members"))
				i = 5;
		}
		
		return i;
	}
	
	/**
	 * Counts the leading field indices that count when a table is reached as an associate; 0 adds
	 * no field filter in CreateAssociativeQuery.
	 */
	protected int GetAssocTableFieldCount(String tableName) {
		int i = 0;
		
		if (tableName != null) {
			if (tableName.equals("agenda"))
				i = 0;
			else if (tableName.equals("speakers"))
				i = 4;
			else if (tableName.equals("exhibitors"))
				i = 1;
			else if (tableName.equals("media"))
				i = 1;
			else if (tableName.equals("members"))
				i = 0;
		}
		
		return i;
	}
	
	/**
	 * Appends to the list without clearing it, requested table first, because callers treat index
	 * 0 as the tid-matched table and later entries as tid2-matched.
	 */
	protected void GetAssociativeTables(String tableName, ArrayList<String> tables) {
		
		tables.add(tableName);
		
		if (tableName.equals("agenda")) {
			tables.add("speakers");
			tables.add("exhibitors");
			tables.add("media");
		}
	}
	
	/**
	 * For agenda this returns " WHERE ((eptable=0) OR (epTable=1 AND tid2 <> '' AND (field=0 OR
	 * field=1 OR field=2 OR field=3)) OR (epTable=2 AND tid2 <> '' AND (field=0)) OR (epTable=3
	 * AND tid2 <> '' AND (field=0)))". For speakers it is just " WHERE ((eptable=1))".
	 */
	protected String GetAssociativeFieldQueryStr(String tableName) {
		String queryStr = "";
		
		ArrayList<String> tables = new ArrayList<String>();
		GetAssociativeTables(tableName, tables);
		
		for (int i = 0; i < tables.size(); i++) {
			int fieldCount;
			if (i == 0) {
				fieldCount = this.GetTableFieldCount(tables.get(i));
				queryStr += " WHERE ((eptable=" + GetTableEnum(tables.get(i));
			}
			else {
				fieldCount = this.GetAssocTableFieldCount(tables.get(i));
				queryStr +=  " OR (epTable=" + GetTableEnum(tables.get(i));
				queryStr += " AND tid2 <> ''";
			}
			
			if (fieldCount > 0 && i > 0) {
				queryStr += " AND (";
				for (int idx = 0; idx < fieldCount; idx++) {
					if (idx > 0)
						queryStr += " OR ";
					queryStr += "field=" + idx;
				}
				queryStr += ")";
			}
			queryStr += ")";
		}
		queryStr += ")";
		
		return queryStr;
	}
	
	/**
	 * Speakers and members share the same arrays in both maps, and the agenda and media arrays are
	 * the same in both maps.
	 */
	protected void SetupTableFieldsMaps() {
		tableFieldsMap = new HashMap<String, String>();
		assocTableFieldsMap = new HashMap<String, String>();
		String tableFields = "";
		
		tableFields = "[\"title\",\"description\",\"sessnum\",\"location\"]";
		tableFieldsMap.put("agenda", tableFields);
		assocTableFieldsMap.put("agenda", tableFields);
		tableFields = "[\"lastname\",\"firstname\",\"title\",\"org\",\"description\"]";
		tableFieldsMap.put("speakers", tableFields);
		tableFieldsMap.put("members", tableFields);
		tableFields = "[\"lastname\",\"firstname\",\"title\",\"org\"]";
		assocTableFieldsMap.put("speakers", tableFields);
		assocTableFieldsMap.put("members", tableFields);
		tableFields = "[\"title\",\"type\",\"description\",\"location\"]";
		tableFieldsMap.put("exhibitors", tableFields);
		tableFields = "[\"title\"]";
		assocTableFieldsMap.put("exhibitors", tableFields);
		tableFields = "[\"name\",\"description\"]";
		tableFieldsMap.put("media", tableFields);
		assocTableFieldsMap.put("media", tableFields);
	}
	
	/**
	 * Prefers the autocomplete database once SetAutoCompleteDatabase has set one.
	 */
	private NorbeRaDatabase GetDataindexDb() {
		return (this.acDatabase != null) ? this.acDatabase : this.epDatabase; 
	}

}
