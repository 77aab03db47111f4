/*
 * Shows users as an indexed list of ids and opens a profile or a message thread for the tapped
 * entry. The intent's "urn" decides the mode. A network prefilter URN limits the list to message
 * senders, either all of them or only those with new messages, under a fixed prefilter bar. Any
 * other URN builds an action bar, a search bar and a filter popover, and can pre-press a message
 * filter. UpdateList and GetPrefilterData refill the shared userList, which the list callbacks
 * index by position. The flag set in onActivityResult is consumed by the filter re-press in
 * onResume.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;

import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesEPPopoverView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesPrefilterBarView;
import com.norbera.common.Defines.DefinesRelativeView;
import com.norbera.common.Defines.DefinesSearchBarView;
import com.norbera.common.Defines.DefinesSeparatorView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.UserTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.View.AttendeeItemView;
import com.norbera.common.View.EPListItemHandler;

import java.util.ArrayList;

public class NetworkActivity extends NorbeRaDefinesActivity
								implements DefinesListView.DefinesIndexedListViewHandler,
										   DefinesSearchBarView.DefinesSearchBarViewHandler,
										   PopoverView.PopoverViewHandler,
											DefinesActionBarView.DefinesActionBarViewHandler,
											DefinesPrefilterBarView.DefinesPrefilterBarViewHandler,
											UserProfile.UserProfileHandler,
											EPListItemHandler
{	
	// Static data items
	private  static final int 	RESULT_EPMESSAGE_ACTIVITY 	= 20;
	private static final String TAG						    = "NetworkActivity";
	private static ArrayList<Integer> preFiltered = null;
	
	// Private data items
	private AlphabetIndexer			alphaIndexer;
	private static ArrayList<Integer> indexArray = new ArrayList<Integer>();
	/**
	 * Comes from the "title" extra, else the layout title for "Network", else the literal
	 * "Network", so it is never null once BeforeActivityCreated has run.
	 */
	private String 					title				    = "";
    /**
     * Starts as localized string 282; outside prefilter mode SetHandler may replace it with the
     * caption override, and the search overlay reuses it.
     */
    private String                  hint                    = "";
	/**
	 * Assigned only in UpdateList's full-list branch; the early call from BeforeActivityCreated
	 * runs that branch, so row binding, search and onDestroy find it set in both modes.
	 */
	private UserTable               userTable               = null;
	protected String			  	table					= "user";
	/**
	 * Set by onActivityResult for the messaging request code and cleared at the end of onResume,
	 * so it is true only during the filter re-press that follows a conversation.
	 */
	private boolean					bReturningFromMessageView = false;
	/**
	 * True for a network prefilter URN; switches the list source to message senders, bypasses the
	 * alphabet index and replaces the action bar, search bar and popover with the prefilter bar.
	 */
	private boolean 				bPrefilter 				= false;
	private boolean 				bUseSelectorSet 		= false;
	private SelectorSet				selectorSet 			= null;
	private String 					mPrefilterStr			= "";
	// UI controls
	private DefinesEPPopoverView   	popover                 = null;
    private DefinesActionBarView    actionBar               = null;

	private DefinesSearchBarView	searchBar               = null;
	private DefinesPrefilterBarView prefilterBar			= null;
	protected DefinesListView		definesListView 		= null;
    private CustomIndexedViewAdapter listViewAdapter        = null;
	
	// User ids shown in the list
	protected ArrayList<String> userList  = new ArrayList<String>();
	
	/**
	 * Reads the title and urn extras, fills in fallbacks, then loads the list. That load runs
	 * before SetHandler can set bPrefilter, so it always takes the full-table path and assigns
	 * userTable and alphaIndexer.
	 */
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		try
		{
			// A missing extras bundle makes getString throw; the catch only logs, and the checks
			// below still leave title non-null.
			Bundle extras = getIntent().getExtras();
			title = extras.getString("title");
			mUrn =  extras.getString("urn");
			
			if ( title == null )
				title = "";
			
			if ( mUrn == null )
				mUrn = "";
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
		}
		
		// Set title
		if (title.equals("")) title = App.getManifest().getLayoutXml().getLayoutTitle("Network");
		if (title.equals("")) title = "Network";
		
		// Setup our hint text for search overlay etc
		hint = EPLocal.getString(282);
		
		// Get the user list
		UpdateList();
		indexArray.add( 0 );
		
		return true;
	}
	
	/**
	 * Fetched from the user profile on each call rather than cached; UpdateList stores the result
	 * in userTable.
	 */
	public UserTable GetUserTable() {
		UserTable userTable = App.data().getUserProfile().GetTable();
		return userTable;
	}
	
	// Request data refresh here
	@Override
	public void onResume() {
		super.onResume();
	
		NorbeRaLaunchFactory.LaunchUserProfileLogin(this);
		
		// Paired with UnRegister in onPause, so UserProfileUpdate callbacks arrive only while the
		// screen is resumed.
		App.data().getUserProfile().Register(this);
		UpdateList();
		
		// See if a popover is active and needs to be reset
    	String[] nameList = new String[3];
    	
    	// Re-applies each active primary filter except the profile shortcut, so the reloaded list
    	// matches the popover. Example: with "newmsg" active, PopoverButtonPress("newmsg", true)
    	// runs again, and null slots in nameList are skipped.
    	if ( (popover != null) && popover.GetPopover().GetActivePrimaryFilter(nameList)) {
    		for (int idx = 0; idx < nameList.length; ++idx) {
    			if ( (nameList[idx] != null) && !nameList[idx].equals("myprofile"))
    				PopoverButtonPress(nameList[idx], true);
    		}
    	}
    	// Only this re-press after a conversation lets go of the new-message filter
    	bReturningFromMessageView = false;
    	
		if ( actionBar != null )
			actionBar.UpdateActionBar();
		
		// Needed in prefilter mode, where UpdateList refills userList without notifying the
		// adapter.
		GetListViewAdapter().notifyDataSetChanged();
	}
	
	// Create the activity
	protected DefinesView SetHandler(DefinesView parentView) 
	{
		// Builds the view tree and picks the mode from mUrn. A network filter URN keeps the full
		// list but pre-presses a popover button. A network prefilter URN switches to the sender
		// list. Anything else builds the plain filterable list.
		ArrayList<String> lFilterNameList 		= null;
		ArrayList<String> lFilterValueList 		= null;
        ArrayList<String> 	FilterIconList 		= null;
       	ArrayList<Boolean>  FilterApplicableList 	= null;
        ArrayList<String> splitURN 				= new ArrayList<String>();
        boolean			  bSetFilter			= false;
        // See what URN we have and pre-process it. If no URN all is good.
        if ( mUrn != null ) 
        {
        	// We have a filter URN. Parse it.
        	if ( EPUtility.ParseURN(mUrn, "network", "filter", splitURN) ) 
        	{
        		// splitURN keeps the URN's remaining parts; they are read once the popover exists.
        		bSetFilter = true;
        	}
        	else
        	{
        		// Repeats prefilterSetup's state changes and then refetches the sender list
        		// through GetPrefilterData, replacing what prefilterSetup loaded.
        		if ( EPUtility.ParseURN(mUrn, "network", "prefilter", splitURN) ) 
        		{
        			prefilterSetup(splitURN);
        			bUseSelectorSet = true;
        			selectorSet 	= new SelectorSet();
        			bPrefilter = true;
        			selectorSet.initWithURN(mUrn, GetUserTable().filterableFieldList());
        			mPrefilterStr = EPLocal.getString(540) + ": ";
        			// Only "msg" and "newmsg" add a label; any other prefilter keeps the bare
        			// prefix.
        			if ( splitURN.get(0).equals("msg"))
        				mPrefilterStr = mPrefilterStr + EPLocal.getString(292);
        			else if ( splitURN.get(0).equals("newmsg"))
        				mPrefilterStr = mPrefilterStr + EPLocal.getString(293);
        			GetPrefilterData();
        		}
        	}
        }

		Context context = getBaseContext();
		int bgColor          = Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR);
        DefinesRelativeView	mainRelLayout	= new DefinesRelativeView();
		DefinesLinearView mainVerLayout = new DefinesLinearView(false);
		
		// Add the title bar
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(title);
		mainVerLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
        
        // Prefilter mode gets the fixed bar instead of the action and search bars, so actionBar
        // and searchBar stay null.
        if ( bPrefilter ){
        	prefilterBar = new DefinesPrefilterBarView(this);
        	prefilterBar.BuildView(this);
        	mainVerLayout.AddDefinesView(prefilterBar);
        }
        else {
        	// Add the action bar
        	actionBar = new DefinesActionBarView(this);
        	mainVerLayout.AddDefinesView(actionBar);
        
        	// Add the search bar
        	searchBar = new DefinesSearchBarView(this, false);
        	hint = EPUtility.CaptionOverride("EP_CAPTION_QK_NETWORK", hint);
        	searchBar.SetHint(hint);
        	searchBar.SetFocus(false);

        	mainVerLayout.AddDefinesView(searchBar);
        }
        
        // Setup the list view
        mainVerLayout.AddDefinesView(new DefinesSeparatorView());
        definesListView = new DefinesListView();
        definesListView.SetBackgroundColor(bgColor);
        definesListView.SetHandler(this);
        definesListView.SetSeparator(false);
        definesListView.SetScrollFast(true);
        
        mainVerLayout.AddDefinesView(definesListView);

        // Add the main view
        mainRelLayout.AddDefinesView(mainVerLayout, context);
        
        // Setup the filter list
        int bNetworkButtonState = 0;
        
        // If we have a prefilter do not build the filter list
        if ( !bPrefilter ){
        	// Build the filter list
        	lFilterNameList = new ArrayList<String>();
        	// The three built-in entries line up by index across the name, label and icon lists;
        	// FillFilters then receives all four lists, with the applicability list still empty.
        	lFilterNameList.add("msg");
        	lFilterNameList.add("newmsg");
        	lFilterNameList.add("myprofile");

        	lFilterValueList = new ArrayList<String>();
        	lFilterValueList.add(EPLocal.getString(292));
        	lFilterValueList.add(EPLocal.getString(293));
        	lFilterValueList.add(EPLocal.getString(294));

        	FilterIconList = new ArrayList<String>();
        	FilterIconList.add("menu_messages");
        	FilterIconList.add("menu_messages");
        	FilterIconList.add("menu_profile");

        	FilterApplicableList = new ArrayList<Boolean>();
    	    EPPopoverView.FillFilters(table, lFilterNameList, lFilterValueList, FilterIconList, FilterApplicableList);

    		// Placed using the title header's height, and given bSetFilter so it is built knowing
    		// a URN filter follows.
    		popover = new DefinesEPPopoverView( this, 
    				lFilterNameList,
    				lFilterValueList,
    				FilterIconList,
    				FilterApplicableList,
    				2,
    				lFilterNameList.size(), 
    				mDefinesTitleButtonHeaderView.GetHeight(),
    				table, bSetFilter,
    				this);

    		mainRelLayout.AddDefinesView(popover, context);

    		// Set the filter button state
    		SetFilterButton();
        	
    		// See if we need to set popover buttons from URN
    		if ( bSetFilter ) {
    			// Only a one-part URN selects a button. Example: parts ["newmsg"] press that
    			// filter and set state 2; parts ["msg","x"] or an unknown name leave state 0, and
    			// both message buttons are released.
    			if ( splitURN.size() == 1 ) {
    				if ( splitURN.get(0).equals("msg")) {
    					PopoverButtonPress("msg", true);
    					bNetworkButtonState = 1;
    				}
    				else if ( splitURN.get(0).equals("newmsg")) {
    					PopoverButtonPress("newmsg", true);
    					bNetworkButtonState = 2;
    				}
    			}
    			if ( bNetworkButtonState == 0 ) {
    				// Nothing selected unhighlight any network button
    				PopoverButtonPress("msg", false);
    				PopoverButtonPress("newmsg", false);
    			}
    		}
        }
	        
        return mainRelLayout;
	}
	protected boolean HasHandler() { return true; }

	/**
	 * Rebuilds userList from message items, then drops my own id. For "msg" it takes the distinct
	 * "from" values of all messages; for "newmsg" only those with the "nfrom" perm. The URN must
	 * parse to at least one part or get(0) throws; any other first part leaves the list empty.
	 */
	protected void GetPrefilterData() {

		ArrayList<String> splitURN 				= new ArrayList<String>();
		EPUtility.ParseURN(mUrn, "network", "prefilter", splitURN);
		userList.clear();
		ArrayList<String> tempIdList = new ArrayList<String>();
		
		if ( splitURN.get(0).equals("msg"))  {
			App.data().getUserProfile().GetDistinctFieldArrayFromType("message", "from",  tempIdList);
		}
		else if ( splitURN.get(0).equals("newmsg"))  {
			App.data().getUserProfile().GetDistinctFieldArrayFromTypeAndPerm("message", "from", "nfrom",  tempIdList);
		}
		// Remove my id from the list
		String  myId = App.data().getUserProfile().GetMyId();
		for(int idx = 0; idx < tempIdList.size(); ++idx) {
			if ( !tempIdList.get(idx).equals(myId)) {
				userList.add(tempIdList.get(idx));
			}
		}
	}
	
	/**
	 * Sets the same prefilter state and sender list that SetHandler's prefilter branch and
	 * GetPrefilterData then set again.
	 */
	private void prefilterSetup(ArrayList<String> splitURN) {
		bUseSelectorSet = true;
 		selectorSet 	= new SelectorSet();
 		bPrefilter = true;
 		selectorSet.initWithURN(mUrn, GetUserTable().filterableFieldList());	        		
 		mPrefilterStr = EPLocal.getString(540) + ": ";
 		
 		userList.clear();
 		ArrayList<String> tempIdList = new ArrayList<String>();
 		if ( splitURN.get(0).equals("msg")){
 			mPrefilterStr = mPrefilterStr + EPLocal.getString(292);
 			App.data().getUserProfile().GetDistinctFieldArrayFromType("message", "from",  tempIdList);
 		}
 		else if ( splitURN.get(0).equals("newmsg")){
 			mPrefilterStr = mPrefilterStr + EPLocal.getString(293);
 			App.data().getUserProfile().GetDistinctFieldArrayFromTypeAndPerm("message", "from", "nfrom",  tempIdList);
 		}
 		// Remove my id from the list
 		String  myId = App.data().getUserProfile().GetMyId();
 		for(int idx = 0; idx < tempIdList.size(); ++idx) {
 			if ( !tempIdList.get(idx).equals(myId))
 				userList.add(tempIdList.get(idx));
 		}
	}
	
	/**
	 * Binds one row for userList[position]. It loads the user's main data, asks the profile for
	 * note, like, blocked and message state, and hands these to the row view as a bundle.
	 */
	public View DefinesListViewItemView(View itemView, ViewGroup parent, int position) 
	{
		UserProfile up = App.data().getUserProfile();

		LogUtil.i(TAG, "GetTableData: " + position);
		UserData userData = new UserData();
		userTable.GetTableDataMainOnly(App.data().getCurrentConfid(), userList.get(position), userData);
		
		// Check for notes/likes/mymessages
		boolean bNote = false; 
		// A note counts only when its value is non-empty; a missing note item also leaves false.
		UserProfileItem item = up.GetItem(table, "note",  userData.GetId());
		if ( item != null) {
			if ( !item.GetVal().equals("")) 
				bNote = true; 
			else 
				bNote = false;
		}
		
		// Like?
		boolean bLike = up.ItemExists(table, "like",  userData.GetId());

		// Blocked?
		boolean bBlocked = UserProfileHelper.isUserBlocked(up, userData.GetId());
		
		// Message? 
		boolean bMessage = false; 
		boolean bNewMessage = false;
		// My own entry never gets message marks. The "nfrom" perm is checked first, so a sender
		// with both perms shows only the new-message mark.
		if ( !up.IsMyId(userData.GetId()) && up.ItemExists("message", "from",  userData.GetId()) )
		{
			if ( up.ItemExistsWithPerm("nfrom", "message", "from", userData.GetId()) )
				bNewMessage = true;
			else if ( up.ItemExistsWithPerm("ofrom", "message", "from", userData.GetId()) )
				bMessage = true;
		}
		
		Bundle attributes = new Bundle();
		attributes.putString("firstname", userData.GetFirst());
		attributes.putString("lastname", userData.GetLast());
		attributes.putString("image", userData.GetImage());
		attributes.putBoolean("like", bLike);
		attributes.putBoolean("note", bNote);
		attributes.putBoolean("newmsg", bNewMessage);
		attributes.putBoolean("msg", bMessage);
		attributes.putBoolean("blocked", bBlocked);
		
		AttendeeItemView view;
		// A recycled row is reused, otherwise a new one is made; either way fill sets it from this
		// bundle.
		if (itemView == null) {
			view = new AttendeeItemView(this, this, false, false, true, true, true);
		} else {
			view = (AttendeeItemView) itemView;
		}
		view.fill(this, attributes);
		
		return view;		
	}
	
	/**
	 * My own entry opens my profile. Any other opens messaging with the request code that
	 * onActivityResult watches.
	 */
	public void DefinesListViewOnItemClick(View v, int position) 
	{

		String uid = App.data().getUserProfile().GetMyId();
        if( userList.get(position).equals(uid) ) {
            NorbeRaLaunchFactory.LaunchUserProfileActivity(this, uid, table);
        } else {
            NorbeRaLaunchFactory.LaunchEPMessagingActivity(this, userList.get(position), RESULT_EPMESSAGE_ACTIVITY);
        }
	}
	
	/**
	 * Created once and kept, so every refresh notifies the same adapter.
	 */
	public BaseAdapter GetListViewAdapter() {
		if (listViewAdapter == null)
			listViewAdapter = new CustomIndexedViewAdapter(this);
		
		return listViewAdapter;
	}
	
    @Override
	public int NumDefinesListViewItems() {
		UserProfile up = App.data().getUserProfile();
		
		// Shows no rows while logged out, whatever userList holds.
		if ( !up.IsLoggedIn() )
			return (0);
		else
			return userList.size();
	}

    @Override
	public int DefinesIndexedListViewPositionForSection(int section) 
	{
		// The indexer describes the full user table, so it does not apply to the sender list.
		return bPrefilter ? 0 : alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int DefinesIndexedListViewSectionForPosition(int position) 
	{
		return bPrefilter ? 0 : alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] DefinesIndexedListViewSections() 
	{
		return bPrefilter ? new Object[0] : alphaIndexer.getSections();
	}

	@Override
	public void onSearchBarSelect(String searchTerm) {
		// The table's where-in state is cleared before the overlay opens, as it is again in
		// onDestroy.
		userTable.clearWhereIn();
		NorbeRaLaunchFactory.launchSearchOverlay(this, table, hint, false, true);
	};

	@Override
	public int onSearchBarButtonClick(String viewId, String text) {
		return 0;
	}
	
	@Override
	public int onSearchBarButtonKeyInput(String text) {
		return 0;
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the home button goes to the base class. The "results:filter" tag belongs to the
		// button SetFilterButton adds, which exists only with a popover.
		if ( (v.getTag() != null) && v.getTag().equals("HomeButton") )
		{
			super.onClick(v);
		}
		else
		{
			if ( "results:filter".equals(v.getTag())) {
				popover.GetPopover().Show();
				SettingsHelper.didYouKnow(this, "FilterClick", EPLocal.getString(295));
			}
		}
	}
	
	/**
	 * Puts the filter button in the header's first right slot, highlighted while any popover
	 * filter is active.
	 */
	private void SetFilterButton() {

        if(popover != null) {
            mDefinesTitleButtonHeaderView.SetButtonTxt("results:filter",
                                                    EPLocal.getString(321),
                                                    DefinesTitleButtonHeaderView.BUTTON_RIGHT_1,
                                                    popover.GetPopover().FilterActive());
		}
	}
	
	/**
	 * "myprofile" opens my profile, or the login page when logged out with no id. Other names go
	 * to the popover, and primary filters also reload the list. Returns the popover's result;
	 * returns false without a popover or when the name warning shows.
	 */
	public boolean PopoverButtonPress(String itemName, boolean bSelected) {
	    boolean bUpdate = true;

	    if ( itemName.equals("myprofile") ) {
				// Call EP User Profile
	    	UserProfile up 	= App.data().getUserProfile();
	    	String 		myId = up.GetMyId();
	    	
	    	UserData userData = new UserData();
	    	
	    	// A known user with a blank name gets a warning dialog instead of the profile, and the
	    	// call returns false.
	    	if ( up.GetUserDataFromId(myId, userData)) {
	    		
	    		String myName = userData.GetName();
	    		boolean bShowMessage = false;
	    		String message = "";
	    		if ( myName.trim().equals("")) {
	    			message = EPLocal.getString(283);
	    			bShowMessage = true;
	    		}
			
	    		// See if we should show the message
	    		if ( bShowMessage ) {
	    			AlertDialog alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
	    			alertDialog.setTitle(EPLocal.getString(41));
	    			alertDialog.setMessage(message);
	    			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(82), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					return;
	    				}
	    			});
	    			alertDialog.show();
	    			return false;
	    		}
	    	}
	    	
	    	// With an empty id and a logged-in user, nothing is opened.
	    	if ( (myId != null) && !myId.equals("") )
	    		NorbeRaLaunchFactory.LaunchUserProfileActivity(this, myId, table);
	    	else if ( !up.IsLoggedIn() )
	    		NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		}
		else
		{
            if ( popover != null ) {
                // The auto-unfilter flag is raised only around this one ButtonPress and lowered
                // right after, so later presses never carry it.
                if (bReturningFromMessageView)
                    popover.GetPopover().setNewMsgAutoUnfilter(true);
                bUpdate = popover.GetPopover().ButtonPress(this, itemName, bSelected);
                popover.GetPopover().setNewMsgAutoUnfilter(false);

                // Primary filters reload userList, because UpdateList reads the popover's filter
                // state; other presses only refresh the buttons.
                if ( popover.IsPrimaryFilter(itemName) ) {
                    UpdateList();
                }

                SetFilterButton();
                // actionBar exists whenever popover does, since both are built only outside
                // prefilter mode.
                actionBar.UpdateActionBar();
            }
            else {
                bUpdate = false;
            }
		}
		return bUpdate;
	}
	
	/**
	 * Same routing as a list tap, for ids picked in the search overlay.
	 */
	public void SearchOverlayItemSelected(String uid) 
	{
		String myId = App.data().getUserProfile().GetMyId();
		if ( uid.equals(myId) )
			NorbeRaLaunchFactory.LaunchUserProfileActivity(this, uid, table);
		else
			NorbeRaLaunchFactory.LaunchEPMessagingActivity(this, uid, RESULT_EPMESSAGE_ACTIVITY);
	};
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        userTable.clearWhereIn();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		App.data().getUserProfile().UnRegister(this);
	}

	@Override
	public void UserProfileUpdate(UserProfileItem item) {
		
		// Message changes alter only row marks, except in prefilter mode, where the sender list
		// itself is refetched. User-table changes reload the whole list. Profile photo changes
		// just redraw. Other items are ignored.
		if ( item.GetTable().equals("message"))
		{
			if ( bPrefilter )
				GetPrefilterData(); 	// Reget the list
			GetListViewAdapter().notifyDataSetChanged();
		}
		else if ( item.GetTable().equals("user") ) {
			UpdateList();
		}
		else if ( item.GetType().equals("profile") && item.GetTid().equals("photo") ) {
			GetListViewAdapter().notifyDataSetChanged();
		}
		
	}

	/**
	 * Full mode refreshes userTable and alphaIndexer and gives the table my id while a popover
	 * filter is active, "" otherwise. It then loads ids ordered by "name". Prefilter mode leaves
	 * the adapter notify to the caller.
	 */
	public void UpdateList() {
		if ( bPrefilter ){
			GetPrefilterData();
		}
		else {
			userTable = GetUserTable();
			alphaIndexer = userTable.GetAlphabetIndexer(App.data().getCurrentConfid());
			userTable.SetMyId(App.data().getUserProfile().GetMyId());
			
			if ( (popover != null) && popover.GetPopover().FilterActive()) 
				userTable.SetMyId(App.data().getUserProfile().GetMyId());
			else
				userTable.SetMyId("");
			
			userTable.getUserIdList(App.data().getCurrentConfid(), "name", userList);
			GetListViewAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void UserProfileSyncSuccess() {
		GetListViewAdapter().notifyDataSetChanged();
	}

	@Override
	public void UserProfileSyncFailure(int errCode, String errString) {
	}

    @Override
    public boolean DefinesListViewOnItemLongClick(View v, int position) {
        return true;
    }

	@Override
	public void onActionBarClick() {
		// Logged out, the bar acts as a login prompt. Logged in with a filter, it clears all
		// filters, reloads the unfiltered list and resets the popover and header buttons. The bar
		// is refreshed in every case.
		if (!App.data().getUserProfile().IsLoggedIn()) {
			NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		} else if ((popover != null) && popover.GetPopover().FilterActive()) {
			popover.ClearAllFilters();
			UpdateList();
			popover.GetPopover().UpdateFilterState(); // Update filter buttons
			SetFilterButton();
		}
		actionBar.UpdateActionBar();
	}

	@Override
	public boolean isActionBarHidden() {
		// Action bar is hidden if there is no actionbar or
		// if the user is logged in and no filter is active
		return ( (actionBar == null) ||
				 ( App.data().getUserProfile().IsLoggedIn() && ((popover == null) || !popover.GetPopover().FilterActive()) ) );
	}

	@Override
	public int getActionBarHeight() {
		return 50;
	}

	@Override
	public String getActionBarIcon() {
		// The two icons match the two branches of onActionBarClick.
		return !App.data().getUserProfile().IsLoggedIn() ? "button_login_xml" : "delete_x_b_xml";
	}

	@Override
	public String getActionBarTitleText() {
		return App.data().getUserProfile().IsLoggedIn() ? EPLocal.getString(257) + ": " : "";
	}

	@Override
	public String getActionBarText() {
		// Empty unless logged in with an active filter, so the bar names the filter only when a
		// click would clear it.
		return App.data().getUserProfile().IsLoggedIn() && (popover != null) && popover.GetPopover().FilterActive() ? popover.GetCurrentFilterString("") : "";
	}
	
	@Override
	public String getActionBarCenterText() {
		return !App.data().getUserProfile().IsLoggedIn() ? EPLocal.getString(136) : "";
	}

	@Override
	public boolean isPrefilterBarHidden() {
		// The prefilter bar shows exactly in prefilter mode, the only mode that builds it.
		return !bPrefilter;
	}

	@Override
	public String getPrefilterBarText() {
		return mPrefilterStr;
	}

	@Override 
	public String getPrefilterBarColor() {
		return "#555555";
	}

	@Override
	public void onListItemImageUpdate(String uid) {
		// Redraws so the row picks up the newly loaded image.
		GetListViewAdapter().notifyDataSetChanged();
	}

	@Override
	public void onListItemImageUpdateFailed(String json) {

	}

	@Override
	public void onListItemImageClick() {

	}

	@Override
	public void onListItemClick(Activity activity, String uid) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Android delivers the result before onResume, so the flag set here is seen by the filter
		// re-press there.
		if ( requestCode == RESULT_EPMESSAGE_ACTIVITY ) 
		{
			bReturningFromMessageView = true;
		}
		else 
		{
			bReturningFromMessageView = false;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void CallDidYouKnow(Context context, int tabIndex)
    {
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        return true;
    }
}
