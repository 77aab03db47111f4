/*
 * SessionDayTimeDataSource limits agenda sessions to one day, a start/stop time window and an
 * optional list of categories. Its setupPreFilters hides the prefilter, turns on where-in mode and
 * installs a fresh AgendaSelectorSet as the override. It picks the sort order and sets the parent
 * and categoryid selectors. It then calls SearchTimeIds, which leaves mWhereInList as the ids used
 * for the where-in query.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Table.AgendaTable;

import java.util.HashMap;

public class SessionDayTimeDataSource extends SessionTabDataSource
{
	private String mDay = "";
	private String[] mCategoryList;
	private String mStart = "";
	private String mStop = "";
	
	protected SessionDayTimeDataSource(Context context, String urn,
			EPFilterDataSourceInterface pInterface, String day,
			String[] categoryList, String start, String stop) 
	{
		super(context, urn, pInterface);
		mDay = day;
		mCategoryList = categoryList;
		mStart = start;
		mStop = stop;
	}

	/**
	 * Static helper method used to create a new SessionDayTimeDataSource.  Registers a
	 * EPFilterDataSourceInterface as the callback hook for fetch completion.
	 * 
	 * @param context
	 * @param urn
	 * @param pInterface
	 * @param day
	 * @param categoryList
	 * @param start
	 * @param stop
	 * @return SessionDayTimeDataSource
	 */
	public static SessionDayTimeDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface pInterface, String day, String[] categoryList, String start, String stop)
	{				
		SessionDayTimeDataSource pDataSource = new SessionDayTimeDataSource(context, urn, pInterface, day, categoryList, start, stop);
		pDataSource.init();
		return pDataSource;
	}
	
	@Override
	public boolean preFiltersHidden()
	{
		// The day/time prefilter is never shown.
		return true;
	}
	
	@Override
	protected void setupPreFilters() 
	{
			// The list is emptied so that only ids added by SearchTimeIds below are used.
			bUseWhereIn = true;
			mWhereInList.clear();
			
			this.getTable(0).clearWhereIn();
			mPrefilterMap = new HashMap<String, String>();
			mPreFilterHidden = true;
			
			this.getTable(0).clearOverrideSelectorSet();
			
			bStoreSettings = false;
			
			this.bUseOverrideSelectorSet = true;
			
			mOverrideSelectorSet[0] = new AgendaSelectorSet();
			this.getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
		
			
			String second = "sessnum";
			String third = "title";

			// The default order is sessnum then title; the define value "Title" swaps the two.
			String sort = App.data().getDefine("EP_SESSION_ORDERING");
			if (sort.equals("Title")) 
			{
				second = "title";
				third = "sessnum";
			}
			
			/*
			 * Query only subsessions if a specific filter has been selected, otherwise
			 * only show parent sessions.
			 */
			AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
			FilterItem item = getActivePrimaryFilter();
			// With an active primary filter the parent selector is cleared so subsessions are
			// included; otherwise parent is set to "".
			if (item != null)
			{
				agendaTable.clearSelector("parent");
			}
			else
			{
				agendaTable.AddSelector("parent", "");
			}
			
			// A categoryid selector that is already set takes precedence; this code only adds its
			// own when that value is empty.
			String catStr = agendaTable.GetSelectorValue("categoryid");

			if (mCategoryList != null)
			{
				//Selecting appropriate selector values for category
				String cValStr = "";
				int length = mCategoryList.length;
				// Only the first entry is checked for null. For example, {"12","15"} is joined to
				// "12;15".
				if (mCategoryList[0] != null)
				{
					for (int idx=0;idx < length;idx++)
					{
			    		if (idx != 0) cValStr += ";";
			    		cValStr += mCategoryList[idx];
					}
					
					if (catStr.length() == 0) {
						agendaTable.AddSelector("categoryid", cValStr);
					}
				}
				
			    if (cValStr.length() == 0 && catStr.length() == 0)
			    {
			    	agendaTable.clearSelector("categoryid");
			    }
			}

			// Results are ordered by start, then by the chosen second and third fields.
			agendaTable.SearchTimeIds(mDay, mStart, mStop, "start", second, third, mWhereInList, true);

            // The category selector is removed after the search, whether it was set here or
            // before.
            agendaTable.clearSelector("categoryid");
						
			if (mWhereInList.size() > 0) 
			{
			}
	}

}
