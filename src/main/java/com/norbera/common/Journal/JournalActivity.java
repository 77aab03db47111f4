package com.norbera.common.Journal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesRelativeView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.NorbeRaDefinesActivity;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the journal as an expandable list: one group per volume, one row per issue. Row views,
 * clicks and counts all read live from the journal manager, so the list follows whatever that
 * manager holds after each update.
 */
public class JournalActivity extends NorbeRaDefinesActivity implements DefinesExpListView.DefinesExpListViewHandler, View.OnClickListener, JournalManager.JournalManagerHandler,  DefinesActionBarView.DefinesActionBarViewHandler
{
	/**
	 * Both maps are filled on resume by the journal manager from the user's liked and noted media
	 * ids. Rows test them by value (issue URL), not by key.
	 */
	Map<String, String> issueLikeUrlMap = new HashMap<String, String>();
	Map<String, String> issueNoteUrlMap = new HashMap<String, String>();
	
	// info from caller
    private String urn = "";   
    
    // define Views
    private DefinesExpListView expListView = null;
    private ExpListAdapter expListViewAdapter = null;
    private int numListViewItems = 0;
    /**
     * Group ids that were collapsed at the last pause; starts empty so the first resume expands
     * every group.
     */
    private long[] collapsedIds = new long[0];
    

    
    
	protected boolean BuildAgendaIdList()
	{
		return true;
	}
	
	@Override
	protected boolean HasHandler()
	{
		// implement callbacks
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView defv)
	{
		Context context = getBaseContext();
		// outer relative layout holding the list
		DefinesRelativeView defvRel = new DefinesRelativeView();

		// build the inner layout
		DefinesLinearView defvLin = new DefinesLinearView(false);

		expListView = new DefinesExpListView();
		expListView.SetHandler( this);
		defvLin.AddDefinesView(expListView);
		defvRel.AddDefinesView( defvLin, context);

		return defvRel;
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
        try {
        	
        	Intent intent = this.getIntent();
        	Bundle bundle = intent.getExtras();
        	if (bundle!=null)
        	{
                urn = bundle.getString("url");
                if (urn==null)
                {
                	urn = "";
                }
        	}
        } 
        catch (Exception e) 
        {
            LogUtil.e("JournalActivity", "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
        
       // register this activity with the journal manager
		App.data().getJournalManager(this);

		return true;
	}
	
	
	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		return true;
	}

	// Override DefinesExpListViewHandler
	@Override
	public void CallDidYouKnow(Context context, int iPosition)
	{}
	
	@Override
	public ExpListAdapter GetExpListViewAdapter()
	{
		// create the adapter for the expandable list view DefinesView
		if (expListViewAdapter == null)
		{
			expListViewAdapter = new ExpListAdapter(this);
		}
		return expListViewAdapter;
	}

	@Override
	public View DefinesExpListViewGroupItemView(View convertView, int groupPosition, boolean isExpanded)
	{
		View ret = null;
		// get up the data for the group
		JournalManager journalManager = App.data().getJournalManager(this);
		
		String[] volTitle = new String[1];
	    String[] volYear = new String[1];
		if (journalManager.GetVolumes(groupPosition, volTitle, volYear))
		{
			View vg = convertView;

			if (vg == null)
			{
				vg = NorbeRaViewFactory.CreateGroupView(getBaseContext());
			}

			ret = NorbeRaViewFactory.FillGroupView(getBaseContext(), vg, volTitle[0]);
		}
		else
		{
			LogUtil.e("JournalActivity", "Unable to get volume.");
			// An empty placeholder view keeps the list from getting a null view when the volume
			// lookup fails.
			ret = new View(this);
		}

		return ret;
	}

	@Override
	public View DefinesExpListViewItemView(View convertView, int groupPosition, int childPosition, boolean isLastChild)
	{
		View ret = null;

		JournalManager journalManager = App.data().getJournalManager(this);
		
		
		
		String[] issueTitle = new String[1];
	    String[] issueUrl = new String[1];
	    String[] issueImage = new String[1];
	    String[] feedIcons = new String[1];
		// The one-element arrays are out-parameters filled by GetIssue; their contents are read
		// only when it returns true.
		if (journalManager.GetIssue(groupPosition,childPosition, issueTitle,issueUrl,issueImage,feedIcons))
		{
			boolean showLike = false;
			if (issueLikeUrlMap.containsValue(issueUrl[0]))
			{
				showLike = true;
			}
			boolean showNote = false;
			if (issueNoteUrlMap.containsValue(issueUrl[0]))
			{
				showNote = true;
			}
			// Reuses the recycled row view when the list passes one in, and builds a new one only
			// when it doesn't.
			View iv = (convertView == null) ? NorbeRaViewFactory.CreateIssueItemView(this):convertView;
			// An icon flag of "0" marks an issue that can't be opened; its image is blanked here
			// and a click on it only shows a message.
			if (feedIcons[0].equals("0"))
			{
				issueImage[0] = "";
			}
			ret = NorbeRaViewFactory.FillIssueItemView(this, iv, issueImage[0] ,issueTitle[0], feedIcons[0], showLike, showNote);
		}
		else
		{
			LogUtil.e("JournalActivity", "Unable to get issue.");
			ret = new View(this);
		}
		return ret;
	}

	@Override
	public void DefinesExpListViewOnItemClick(View view, int groupPosition, int childPosition)
	{
		boolean ok = false;	
		// launch item at indexPos
		JournalManager journalManager = App.data().getJournalManager(this);
		
		String[] issueTitle = new String[1];
	    String[] issueUrl = new String[1];
	    String[] issueImage = new String[1];
	    String[] feedIcons = new String[1];
		if (journalManager.GetIssue(groupPosition,childPosition, issueTitle,issueUrl,issueImage,feedIcons))
		{
			// Only issues whose icon flag isn't "0" launch; every other case, including a failed
			// lookup, falls through to the toast.
			if (!feedIcons[0].equals("0"))
			{
				NorbeRaLaunchFactory.LaunchIssueActivity(this, groupPosition, childPosition);
				ok = true;
			}
		}
		
		if (!ok)
		{
			Toast.makeText(JournalActivity.this, EPLocal.getString(291), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void DefinesExpListViewOnItemLongClick(View view, int groupPosition, int childPosition)
	{
		// Nothing to do onItemLongClick
	}

	@Override
	public int NumDefinesExpListViewGroupItems()
	{
		return GetNumberofSections();
	}

	@Override
	public int NumDefinesExpListViewItems(int section)
	{
		return GetNumberOfRows(section);
	}
	
	// Define Handler Functions - End

	private void UpdateList()
	{
		// call the adapter update
		GetExpListViewAdapter().notifyDataSetChanged();
	}

	// return the number of sections
	private int GetNumberofSections()
	{
		JournalManager journalManager = App.data().getJournalManager(this);
		
		return journalManager.GetNumVolumes();
	}

	// return the number of rows in a section
	private int GetNumberOfRows(int section)
	{
		JournalManager journalManager = App.data().getJournalManager(this);
		return journalManager.GetNumIssues(section);
	}
	
	@Override
	public boolean isActionBarHidden ()
	{
		// If user not logged in then do not hide action bar
		return App.data().getUserProfile().IsLoggedIn();
	}
	
	@Override
	public String getActionBarTitleText()
	{
		return "";
	}

	@Override
	public String getActionBarText()
	{
		return "";
	}
	
	@Override
	public String getActionBarCenterText()
	{
		return EPLocal.getString(136);
	}
	
	@Override
	public String getActionBarIcon()
	{
		return "button_login_xml";
	}
	
	@Override
	public void onActionBarClick()
	{
		// If user not logged in launch webview
		UserProfile up = App.data().getUserProfile();
		if(!up.IsLoggedIn())
		{
			// set the NorbeRaWebView URn
			String strUrl = "urn:norbera:all:webview:link:login_login.html";
			String strMessage = "error_logintoaccess";
			// show the web view
			NorbeRaLaunchFactory.LaunchEPWebActivity(this, strUrl, strMessage);
		}
		
		return;
	}
	
	@Override
	public int getActionBarHeight()
	{
		return 50;
	}
	
    public void UserProfileSyncSuccess()
    {
    	UpdateList();
    }
    
	@Override
	public void JournalManagerUpdate()
	{
		// numListViewItems is used to detect when the initial data is downloaded
		// to make the initial call to expand all 
		if (numListViewItems == 0)
		{
			numListViewItems = GetExpListViewAdapter().getGroupCount();
			if (numListViewItems!=0)
			{
				expListView.ExpandAll();
			}
		}
		UpdateList();
	}
	
	@Override
	public void JournalManagerFailed()
	{
		Toast.makeText(this, EPLocal.getString(149), Toast.LENGTH_LONG).show();
	}

	@Override
	public void JournalManagerAuthRequired()
	{
		Toast.makeText(this, EPLocal.getString(150), Toast.LENGTH_LONG).show();
	}

    @Override
    public void onStart()
    {
              // Expands every group on each start; the following resume then re-collapses the
              // groups saved in collapsedIds.
              super.onStart();
              // ensure all are expanded on start
              expListView.ExpandAll();
    }
	
	@Override
	public void onResume()
	{
		// super.onResume runs twice in this method; take care before adding work to the base class
		// resume.
		super.onResume();
		// restore the collapsed groups saved on pause
		restoreCollapsedState(collapsedIds);

        LogUtil.i("JournalActivity", "Resuming JournalActivity.");

		super.onResume();

		JournalManager journalManager = App.data().getJournalManager(this);
		
    	// Like and note markers are rebuilt only once volumes exist; on an empty journal the maps
    	// keep their old contents.
    	if (journalManager.GetNumVolumes()!=0)
    	{
    		UserProfile mUserProfile = App.data().getUserProfile();
    	
    		ArrayList<String> mediaIdArray = new ArrayList<String>();
    	
    		// fill mediaIdArray with the user's liked and noted media ids and map them to issues
    		issueLikeUrlMap.clear();
    		if (mUserProfile.GetFieldArrayFromType("mediaext", "like", mediaIdArray) > 0)
    			journalManager.FindIssuesWithIds(mediaIdArray, issueLikeUrlMap);
    	
    		// The list is shared by both lookups, so it must be cleared so note ids don't include
    		// the liked ones.
    		mediaIdArray.clear();
    		issueNoteUrlMap.clear();
    		if (mUserProfile.GetFieldArrayFromType("mediaext", "note", mediaIdArray) > 0)
    			journalManager.FindIssuesWithIds(mediaIdArray, issueNoteUrlMap);

    	}
    	
		// let the journal manager resume
		journalManager.OnResume();
		
		// Update to set the icons and edit views.
		UpdateList();
	}

	@Override
	public void onPause()
    {
		// call super method
		super.onPause();
		// save collapsed ids
		collapsedIds = getCollapsedIds();
    }
	
	@Override
	public void onDestroy()
    {
		// call super method
		super.onDestroy();
		// now unbind the parent view
		EPUtility.UnbindDrawables(expListView.GetView());
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// Call super
        super.onSaveInstanceState(outState);
        
        // Here we save the collapsed ids into a long array in a bundle
		collapsedIds = getCollapsedIds();
        // The restored array feeds restoreCollapsedState on restore; onResume later uses
        // collapsedIds from the latest pause.
        outState.putLongArray("CollapsedIds", collapsedIds);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// get the collapse ids
		long[] idsLong = state.getLongArray("CollapsedIds");
		if (idsLong != null)
		{
			// here we check if there is the collapsed id long array defined
			// and then call restore collapsed state
			restoreCollapsedState(idsLong);
		}
	}
    
  //FUNCTIONS FOR MAINTAINING EXPANDED/COLLAPSED STATE OF LIST GROUPS
  	//
  	// This function will return an Array of long ints representing the group ids
  	// of all the collapsed groups in the expandable list view.  This allows us to maintain
  	// the state of the list across pause/resume and instance state restore.
  	private long[] getCollapsedIds(){
  		
  		long[] idsLong = null;
  		ExpandableListAdapter expListAdap = GetExpListViewAdapter();
  		// check the adapter
  		if (expListAdap != null) {
  			//Build an ArrayList of the collapsed group ids, then convert it to a long array
  			//for the instance state bundle.
  			ArrayList<Long> ids = new ArrayList<Long>();
  			for (int i = 0; i < expListAdap.getGroupCount(); i++) {
  				if (!expListView.GetLv().isGroupExpanded(i)) {
  					ids.add(expListAdap.getGroupId(i));
  				}
  			}
  			idsLong = toLongArray(ids);
  		}

  		return idsLong;
  	}
  	
  	//This function collapses all list groups whose ids are in the collapsedIds array
  	//and explicitly expands all other groups.
  	private void restoreCollapsedState(long[] collapsedIdsLong) {
  		
  		if (collapsedIdsLong != null) {     
  			
  			ExpandableListView expLv = expListView.GetLv();
  			
  			//refresh the adapter so the group views exist before collapsing/expanding
  			GetExpListViewAdapter().notifyDataSetChanged();
  			
  			ExpandableListAdapter expLvAdapter = GetExpListViewAdapter();
  			if (expLvAdapter != null) {
  				// Also sets numListViewItems, so a later JournalManagerUpdate no longer does its
  				// first-data expand-all.
  				numListViewItems = GetExpListViewAdapter().getGroupCount();
  				for (int i=0; i < numListViewItems; i++) {
  					long id = expLvAdapter.getGroupId(i);
  					if (inArray(collapsedIdsLong, id)) {
  						expLv.collapseGroup(i);
  					} else {
  						expLv.expandGroup(i);
  						}
  				}
  			}
  		}
  	}
  	
  	/**
  	 * Linear scan; the array holds only collapsed group ids, so it stays small.
  	 */
  	private static boolean inArray (long[] a, long i) {
  		boolean ret = false;
  		
  		for (long element: a) {
  			if (element == i) {
  				ret = true;
  				break;
  			}
  		}
  		return ret;
  	}
  	
  	private static long[] toLongArray(List<Long> list) {
  	    long[] ret = new long[list.size()];
  	    int i = 0;
  	    for (Long e : list) { 
  	        ret[i++] = e.longValue(); 
  	    }
  	    return ret;
  	}

}
