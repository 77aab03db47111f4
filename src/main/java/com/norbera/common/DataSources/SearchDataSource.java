package com.norbera.common.DataSources;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.Toast;

import com.norbera.common.Adapter.SearchAdapter;
import com.norbera.common.App;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Manifest.LayoutXml;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Global search across several tables. The tables are searched one after another through a Handler
 * so the activity indicator can show each table's title. The lists mTableList, mTitleList,
 * mIdListList, mTsListList and mMaxList are parallel and share the same index.
 */
public class SearchDataSource extends EPFilterDataSource
{
	private ArrayList<String> mTableList; // List of tables searched
	private ArrayList<Integer> mMaxList;  // List of max number to present 
	
	private ArrayList<String> mTitleList; // List of titles
	private ArrayList<ArrayList<String>> mTsListList = new ArrayList<ArrayList<String>>();
	
	private boolean bPerformingAllIndexSearch = false;
	
	private String mInitWithSearch = "";
	private String mSearchTerm = "";
	private String mLastSearchTerm = "";

	private ArrayList<String> mFindList = new ArrayList<String>();
	private ArrayList<String> mRequiredList = new ArrayList<String>();
	private ArrayList<String> mExcludeList = new ArrayList<String>();
	private boolean bFoundQuotedString = false;
	private static final int MAX_NUMBER_RESULTS = 10;
	
	/**
     * Storage to keep the number of items found in any search queries.
     *
     * Index to array maps to table index/id from mTableList.
     *
     * Log analytics
     */
	private SparseArray<Integer> mNumResultsArray = new SparseArray<Integer>();
	
	private SearchAdapter.SearchInterface mSearchInterface;

	protected SearchDataSource(Context context, String urn,
			SearchAdapter.SearchInterface searchInterface,
			EPFilterDataSource.EPFilterDataSourceInterface pInterface) {
		super(context,urn,pInterface);
		
		mSearchInterface = searchInterface;
	}
	
	/**
	 * Static helper method used to create a new SearchDataSource.  Registers a
	 * DataSourceInterface as the callback hook for fetch completion.
	 * 
	 * @param context
	 * @param urn
	 * @param searchInterface
	 * @param pInterface
	 * @return SearchDataSource
	 */
	public static SearchDataSource create(Context context, String urn, SearchAdapter.SearchInterface searchInterface, EPFilterDataSource.EPFilterDataSourceInterface pInterface)
	{				
		SearchDataSource pDataSource = new SearchDataSource(context, urn, searchInterface, pInterface);
		pDataSource.init();
		return pDataSource;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// The table list must already be built by applyFilters before a pause, or mTableList is
		// null here.
		for (int idx = 0; idx < mTableList.size(); idx++)
		{
			EPTable table = App.data().getTable(mTableList.get(idx));
			table.clearWhereIn();
			table.clearAdditionalWhereIn();
		}
	}

	@Override
	protected String getIdListQuery()
	{
		return null;
	}

	@Override
	public String getTableName(int groupPosition) 
	{
		return (mTableList != null && mTableList.size() > groupPosition) ? mTableList.get(groupPosition) : "";
	}
	
	@Override
	protected void applyFilters() 
	{
		addTables();
	}
	
	/**
     * Returns the number of non-empty id lists currently associated with this search.
     */
	public int GetNumSections()
	{
		int count = 0;
		
		for (int idx = 0; idx < mIdListList.size(); idx++)
		{
			if (mIdListList.get(idx).size() > 0) count ++;
		}
		
		return count;
	}

	private void addTables() 
	{
		if (mTableList == null) mTableList = new ArrayList<String>();
		
		// Only build the table list once
		if (mTableList.size() == 0)
		{
			LayoutXml layoutXml = App.getManifest().getLayoutXml();
			DefinesLayout layout = layoutXml.GetLayout();
			
			
			if (mTitleList == null) mTitleList = new ArrayList<String>();
			
			addSpeakers();
			addAgenda(layout);
			addMedia();
			addExhibitors();
			addMembers();
			addJournal();
			
			// There is one id list and one ts list per table, created only with the table list, so
			// their sizes always match it.
			mIdListList = new ArrayList<List<String>>();
			for (int idx = 0; idx < mTableList.size(); idx++)
			{
				mIdListList.add(new ArrayList<String>());
			}
			
			mTsListList = new ArrayList<ArrayList<String>>();
			for (int idx = 0; idx < mTableList.size(); idx++)
			{
				mTsListList.add(new ArrayList<String>());
			}
			
			// Upper bound of listed results for each table
			if (mMaxList == null) mMaxList = new ArrayList<Integer>();
			
			for (int idx = 0; idx < mTableList.size(); idx++)
			{
				// Every table starts with MAX_NUMBER_RESULTS (10) as its result limit. searchTable
				// raises or lowers the limit per table.
				mMaxList.add(MAX_NUMBER_RESULTS);
			}
		}
	}
	
	void addAgenda(DefinesLayout layout)
	{
		mTableList.add("agenda");
		String title = layout.GetLayoutTitleFromActivityName("Agenda");
		// An empty layout title, or the literal "Program", is replaced by a localized string.
		if (title.equals("") || title.equals("Program")) title = EPLocal.getString(91);
		mTitleList.add(title);
	}
	
	private void addSpeakers() 
	{
		mTableList.add("speakers");
		
		String title = App.data().defines().getActivityTitle("Speakers");
		mTitleList.add(title);
	}

	private void addExhibitors() 
	{
		mTableList.add("exhibitors");
		
		String title = App.data().defines().getActivityTitle("Expo");
		mTitleList.add(title);
	}
	
	private void addMedia()
	{
		mTableList.add("media");
		
		String mediaTitle = App.data().defines().getActivityTitle("Media");
		mTitleList.add(mediaTitle);
	}
	
	private void addMembers()
	{
		mTableList.add("members");
		
		String title = App.data().defines().getActivityTitle("Members");
		mTitleList.add(title);
	}
	
	private void addJournal()
	{
		mTableList.add("mediaext");
		
		mTitleList.add("Articles");
	}

	/**
	 * Sets the initial search term.
	 * 
	 * @param search
	 */
	public void setInitialSearch(String search)
	{
		mInitWithSearch = search;
	}
	
	/**
	 * The changing search term as user makes it more specific
	 * @param search
	 */
	public void setSearchTerm(String search)
	{
		mSearchTerm = search;
		// A new term invalidates the per-table result counts collected for analytics.
		mNumResultsArray.clear();
	}
	
	public String getSearchTerm()
	{
		return mSearchTerm;
	}
	
	@Override
	public void buildIdList() 
	{
		clearWhereInList();
		if (!getSearchTerm().trim().equals(""))
		{
			search();
		}
	}
	
	public void search()
	{
		// This clears every table's results and resets each limit to 10 before any new search
		// starts.
		resetSearchParameters();
		
		if (!mSearchTerm.trim().equals(""))
		{
			prepSearch(mSearchTerm);
			
			bPerformingAllIndexSearch = true;
			mSearchInterface.showActivityIndicator(mTitleList.get(0));
			// Message 0 starts a chain. Each completed table schedules the next index in
			// runSearchTableComplete until all tables are done.
			mSearchHandler.sendEmptyMessage(0);
		}
		else
		{
			for (int idx = 0; idx < mIdListList.size(); idx++)
			{
				mIdListList.get(idx).clear();
			}
			mSearchInterface.updateList(true);
		}
	}
	
	public void resetSearchParameters()
	{
		for (int idx = 0; idx < mTableList.size(); idx++)
		{
			mMaxList.set(idx, MAX_NUMBER_RESULTS);
			mIdListList.get(idx).clear();
		}
		mSearchInterface.updateList(true);
	}
	
	private void prepSearch(String search)
	{
		mSearchTerm = search;
		// The term is parsed again only when it changes, so repeated searches with the same term
		// reuse the previous find, exclude and required lists.
		if (!mLastSearchTerm.equals(mSearchTerm))
		{
			scanSearchTerm(mSearchTerm);
			mLastSearchTerm = mSearchTerm;
		}
	}
	
	private void scanSearchTerm(String search)
	{
		String term = search;
		mFindList.clear();
		mExcludeList.clear();
		mRequiredList.clear();
		bFoundQuotedString = false;
		
		// pull out any quoted search strings first
		// find all strings w/in quotes and remove them from parsing list
		Pattern p = Pattern.compile("\"([^\"]*)\"");
	    Matcher m = p.matcher(search);
	    while (m.find())  
	    {
	    	mFindList.add(m.group(1));
	    	
	    	bFoundQuotedString = true;
	    }
	    
	    for (int i = 0; i < mFindList.size(); i++) 
	    {
	    	term = term.replace("\"" + mFindList.get(i) + "\"", "");
	    	
	    	mFindList.set(i, EPUtility.ConditionSearchTermForQuery(mFindList.get(i)));
	    }
	    
	    String[] array = term.split(" ");
	    for (int a = 0; a < array.length; a++) 
	    {
	    	if (array[a].startsWith("-")) 
	    	{
	    		String val = array[a].substring(1);
	    		
	    		
	    		// A lone "-" yields an empty value, which is ignored. Empty pieces from repeated
	    		// spaces are skipped the same way.
	    		if (val.length() > 0)
	    		{
	    			mExcludeList.add(EPUtility.ConditionSearchTermForQuery(val));
	    		}
	    	}
	    	else 
	    	{
	    		String val = array[a];
	    		if (val.length() > 0)
	    		{
	    			mFindList.add(EPUtility.ConditionSearchTermForQuery(val));
	    		}
	    	}
	    }
	}
	
	public Handler mSearchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) 
		{
			runSearchTable(msg.what);
		}		
	};
	
	private void runSearchTable(int tableIndex)
	{
		if (tableIndex < mTableList.size())
		{
			// An index past the end of the table list is ignored, which also ends the search
			// chain.
			int numResults = searchTable(tableIndex, mSearchTerm, mIdListList.get(tableIndex));
			runSearchTableComplete(tableIndex, numResults);
		}
	}
	
	private int searchTable(int tableIndex, String search, List<String> idList)
	{
		EPTable table = EPTableFactory.getTable(mTableList.get(tableIndex));
		DataIndexTable dataIndexTable = (DataIndexTable) App.data().getTable("dataindex");

		
		boolean bWhereInList = retrieveWhereInListForFilterState(tableIndex);
		
		// An override selector set applies only when exactly one table is searched and that table
		// has selectors.
		bUseOverrideSelectorSet = (mTableList.size() == 1 && !table.getCurrentSelectorSet().Empty());
		
		// Order results for all tables except "agenda" & "media"
		boolean bUseOrderBy = (mTableList.get(tableIndex).equals("agenda") || mTableList.get(tableIndex).equals("media")) ? false : true;
		
		boolean bResetParent = false;

		// Subsessions appear only in an agenda-only search. The "parent" selector is removed here
		// and restored after the query.
		if (showSubsessions() && table.GetSelectorValue("parent").equals("true")) 
		{
		    bResetParent = true;
		    table.clearSelector("parent");
		}
		
		//Having a local list to keep track of exactly retrieved search results
		ArrayList<String> exactSearchList = new ArrayList<String>();
		
		if (dataIndexTable.DataIndexExists(mTableList.get(tableIndex)) && table.WillRunDataIndexSearch(mFindList, mRequiredList, mExcludeList))
		{
			//Lower casing all find and exclusion terms, given as typed: the data index quotes them itself
			ArrayList<String> lcFind = new ArrayList<String>();
			for (int idx = 0; idx < mFindList.size(); idx++)
				lcFind.add(mFindList.get(idx).replace("''", "'").toLowerCase());
			ArrayList<String> lcExclude = new ArrayList<String>();
			for (int idx = 0; idx < mExcludeList.size(); idx++)
				lcExclude.add(mExcludeList.get(idx).replace("''", "'").toLowerCase());

			// Terms are lowercased for the data index search. The final argument depends on
			// whether the search term contained a quoted phrase.
			dataIndexTable.ExactSearch(mTableList.get(tableIndex), lcFind,lcExclude,exactSearchList,bWhereInList ? mWhereInList : null, true,false, !bFoundQuotedString);
		}
		
		
		//Taking a snapshot of how many elements were in idList before search results are updated
		int preSearchNumber = mIdListList.get(tableIndex).size();
		if (exactSearchList.size()>0)
		{
			// Only the part past the results already shown is appended. For example, with 10
			// shown, a limit of 20 and 25 exact hits, entries 10 to 20 are added.
			if (exactSearchList.size() >= (preSearchNumber + mMaxList.get(tableIndex)))
				mIdListList.get(tableIndex).addAll(exactSearchList.subList(preSearchNumber, mMaxList.get(tableIndex)));
			else if (exactSearchList.size() > mIdListList.get(tableIndex).size())
				mIdListList.get(tableIndex).addAll(exactSearchList.subList(preSearchNumber, exactSearchList.size()));
		}
		else
		{
			//Passing local bWhereInList as set by retrieveWhereInListForFilterState()
			table.GetTableSearch(mFindList, mRequiredList, mExcludeList, mIdListList.get(tableIndex), bWhereInList ? mWhereInList : null, null, table.GetTableSearchFields(), mMaxList.get(tableIndex), 0, false, bUseOverrideSelectorSet, bUseOrderBy);
		}
		
		// When fewer results than the limit come back, the limit becomes the count plus one. When
		// the limit is reached, it is set to the count.
		int newSearchResult = mIdListList.get(tableIndex).size();
		if (newSearchResult < mMaxList.get(tableIndex))
		{
			mMaxList.set(tableIndex, mIdListList.get(tableIndex).size() + 1);
		}
		else
		{
			mMaxList.set(tableIndex, mIdListList.get(tableIndex).size());
		}
		
		if (bResetParent)
		{
			table.AddSelector("parent", "");
		}
		table.ClearWhereInQuery();
		
		return mIdListList.get(tableIndex).size();
	}
	
	/**
	 * Called as search actually completes.
	 * Note: may result in a cascading search call if we are presenting
	 * all table indices simultaneously.
	 * @param index
	 * @param numResults
	 */
	private void runSearchTableComplete(int index, int numResults)
	{
		// Counts are keyed by table index. trackSearch sums them into one global analytics event.
		mNumResultsArray.append(index, numResults);
		
		if (bPerformingAllIndexSearch)
		{
			int i = index+1;
			if (i < mTableList.size())
			{
				mSearchInterface.showActivityIndicator(mTitleList.get(i));
				searchIndex(i);
			}
			else
			{
				bPerformingAllIndexSearch = false;
				trackSearch();
				mSearchInterface.hideActivityIndicator();
				mSearchInterface.updateList(true);

                //If we found "0" results we should warn the user about it
                int size = 0;
                // A localized message is shown only when every table returned nothing.
                for (int idx=0; idx<mIdListList.size();idx++)
                {
                    if (mIdListList.get(idx).size()>0)
                        size++;
                }

                if (size==0)
                {
                    Toast.makeText(mContext, EPLocal.getString(78), Toast.LENGTH_LONG).show();
                }
			}
		}
		else
		{
			trackSearch();
			mSearchInterface.hideActivityIndicator();
			mSearchInterface.updateList(false);
		}
	}
	
	private void trackSearch()
    {
        UserProfile up = App.data().getUserProfile();

        String table = "global";
        int count = 0;

        for (int i=0;i<mNumResultsArray.size();i++)
        {
            int key = mNumResultsArray.keyAt(i);
            count += mNumResultsArray.get(key);
        }

        UserProfileHelper.trackSearch(up, table, count, mSearchTerm);
    }
	
	/**
	 * Starts a search of a particular index.
	 * Has a slight (10ms) delay to allow the activity indicator time to draw
	 * @param index
	 */
	public void searchIndex(int index)
	{
		// The 10 ms delay lets the indicator for the next table draw before the search blocks the
		// thread.
		mSearchHandler.sendEmptyMessageDelayed(index, 10);
	}
	
	protected boolean showSubsessions() 
	{
		return (mTableList.size() == 1 && mTableList.get(0).equals("agenda")); 
	}
	
	public boolean retrieveWhereInListForFilterState(int tableIndex) {	
		// This resets to no where-in list. Only an active primary filter turns it on, and it then
		// loads ids and timestamps from the user profile for this table.
		setUseWhereInList(false);

		
		//Get the active primary filter 
		FilterItem filterItem = getActivePrimaryFilter();
			
		if (filterItem != null)  
		{			
			UserProfile up = App.data().getUserProfile();
			String tableName = getTableName(tableIndex);

			String id = filterItem.mId;				

			// Fill the list of IDs used in the WHERE IN clause,
			// along with the matching ts list
			ArrayList<String> tsList = mTsListList.get(tableIndex);
			clearWhereInList(); // this table's ids only, as the profile holds them now
			up.GetDistinctFieldArrayFromTypeOrderedByTs(tableName, id, mWhereInList, tsList);
			
			// Use the IDs found via a WHERE IN query for fetch
			bUseWhereIn = true;
		} 
		return bUseWhereIn;
	}
	
	@Override
	protected List<FilterItem> setupSecondaryFilters() 
	{
		return null;
	}

	public int getIdListSize()
	{
		return mIdListList.size();
	}
	
	public List<String> getIdListItem(int groupIdx)
	{
		return mIdListList.get(groupIdx);
	}
	
	public String getGroupTitle(int groupPosition)
	{
		return mTitleList.get(groupPosition);
	}

	public int getMaxListItem(int idx) 
	{
		return mMaxList.get(idx);
	}

	public void setMaxListItem(int idx, int val)
	{
		mMaxList.set(idx, val);
	}
}
