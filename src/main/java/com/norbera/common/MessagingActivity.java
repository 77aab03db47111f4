/*
 * Builds a chat screen between the signed-in user and one other user, for subclasses that supply
 * the messages through the abstract accessors. BeforeActivityCreated reads the launch extras,
 * resolves both users' names and stacks a title bar, an action bar, an optional header cell, a
 * message list and a bottom message bar in one RelativeLayout. The list pulls rows through the
 * DefinesListView handler callbacks, which call the subclass's per-index methods. Block state,
 * read from the user profile, decides whether rows show, whether the message bar is enabled and
 * whether an overlay asks the user to unblock; every block toggle goes through a confirmation
 * dialog and then SetBlockedState.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesCellViewHandler;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesMessageBarView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.SessionItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MessagingActivity extends NorbeRaDefinesActivity implements  DefinesListView.DefinesListViewHandler,
                DefinesActionBarView.DefinesActionBarViewHandler, DefinesMessageBarView.DefinesMessageBarViewHandler, 
                DefinesMessageItemView.DefinesMessageItemViewHandler, UserProfile.UserProfileHandler, View.OnClickListener, DefinesCellViewHandler
{
    @SuppressWarnings("unused")
    private static final String TAG = "MessagingActivity";

    /**
     * Child view ids that the RelativeLayout rules refer to. They must stay distinct from each
     * other and below the ACTION_BAR_VIEW_TAG range that row views use.
     */
    private final static int   TITLE_BAR_ID          = 5;
    private final static int   ACTION_BAR_ID         = 1;
    private final static int   HEADER_ITEM_ID        = 2;
    private final static int   MESSAGE_BAR_ID        = 3;
    private final static int   LIST_VIEW_ID          = 4;
    /**
     * Offset added to a row index to form that row's view id, so context-menu code can map a view
     * back to its row. For example, row 4 gets id 3104, and 3104 - 3100 gives index 4 again.
     */
    protected final static int ACTION_BAR_VIEW_TAG   = 3100;

    protected static final int MENU_MARK_AS_SPAM = 1;
    protected static final int MENU_REMOVE = 2;

    protected static ArrayList<String> permList       = new ArrayList<String>();
    protected static ArrayList<String> valList        = new ArrayList<String>();
    protected static ArrayList<String> typeList       = new ArrayList<String>();
    protected static ArrayList<String> tsList         = new ArrayList<String>();

    protected String  mTable        = "";         // Table for cell view
    protected String  mTid          = "";         // tid for cell view
    protected String title = "";
    protected String urn = "";

    protected DefinesTitleButtonHeaderView mDefinesTitleBar = null;
    protected DefinesActionBarView mDefinesActionBar = null;
    protected DefinesMessageBarView mDefinesMessageBar = null;
    protected DefinesListView      mDefinesListView       = null;

    protected BaseAdapter        listViewAdapter       = null;
    protected TextView           mBlockedView;
    protected String blockedViewTag = "blocked_view";
    protected String cellViewTag = "";

    protected String  mTheirId       = "";         // Their userId
    private   String  mTheirName     = "";
    protected String  mMyId          = "";         // My UserId
    protected String  mMyName        = "";


    protected String  myFirst        = "";         // My First Name
    protected String  myLast         = "";         // My Last Name
    protected String  theirFirst     = "";         // Their First Name
    protected String  theirLast      = "";         // Their Last Name

    protected boolean bCurrentlyBlocked = false;

    /**
     * Maps message field names to adapter keys: "msg" to "val", while "ts" and "userid" map to
     * themselves. It is filled in BeforeActivityCreated.
     */
    protected  Map<String, String> valAdapterMap = new HashMap<String, String>();
    /**
     * When this list is non-empty, its size replaces getMessageCount() as the row count; see
     * GetNumberOfRows.
     */
    protected ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();

    /**
     * Cleared after the first max-length toast. Nothing in this class sets it back to true, so
     * that toast appears at most once per instance.
     */
    protected boolean bMaxCharactersAlertShow = true;

    protected static final String MESSAGE_FIELD_ID            = "userid";
    protected static final String MESSAGE_FIELD_MSG           = "msg";
    protected static final String MESSAGE_FIELD_TS            = "ts";

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        // Each extra that is absent, or the whole bundle if it is missing, leaves the field as an
        // empty string. Later equals() calls on these fields therefore never see null from this
        // path.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            mTable = bundle.getString("table");
            if (mTable == null)
                mTable = "";
            mTid = bundle.getString("tid");
            if (mTid == null)
                mTid = "";
            mTheirId = bundle.getString("userid");
            if (mTheirId == null)
                mTheirId = "";
            title = bundle.getString("title");
            if (title == null)
                title = "";
            urn = bundle.getString("url");
            if (urn == null)
                urn = "";            
        }


        // The extras must be read before this point, because the name lookups below and
        // getTheirName use mTheirId, mTable and mTid.
        LogUtil.i("MessagingActivity", "Init: theirId = " + mTheirId);

        // Load userdata names
        UserProfile up = App.data().getUserProfile();
        mMyId = up.GetMyId();

        // A fresh UserData is used for each lookup, so a failed lookup for one user cannot leave
        // the other user's values behind. The name fields stay "" when GetUserDataFromId returns
        // false.
        UserData udDat = new UserData();
        if (up.GetUserDataFromId(mTheirId, udDat))
        {
            mTheirName  = udDat.GetName();
            theirFirst  = udDat.GetFirst();
            theirLast   = udDat.GetLast();
        }

        udDat = new UserData();
        if (up.GetUserDataFromId(mMyId, udDat))
        {
            mMyName = udDat.GetName();
            myFirst = udDat.GetFirst();
            myLast = udDat.GetLast();
        }

        // Setup adapter map
        valAdapterMap.put("msg", "val");
        valAdapterMap.put("ts", "ts");
        valAdapterMap.put(MessagingActivity.MESSAGE_FIELD_ID, MessagingActivity.MESSAGE_FIELD_ID);

        RelativeLayout linLayout = new RelativeLayout(this);
        linLayout.setBackgroundColor(Color.WHITE);
        
        mDefinesTitleBar = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleBar.SetTitle(GetTitle());
        // The block button is offered only when chatting with someone else. Its tag "user:block"
        // is what onClick matches.
        if (!mTheirId.equals(mMyId))
        {
            mDefinesTitleBar.SetButtonImg("user:block", "menuab_block_b_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
        }
        
        View v = mDefinesTitleBar.BuildView(this);
        v.setId(TITLE_BAR_ID);
        // Layout order: the title bar sits at the top and the action bar below it. The optional
        // header goes below the action bar, the message bar is pinned to the bottom, and the list
        // fills the space between.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linLayout.addView(v, relativeParams);

        mDefinesActionBar = new DefinesActionBarView(this);
        v = mDefinesActionBar.BuildView(this);
        v.setId(ACTION_BAR_ID);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
        linLayout.addView(v, relativeParams);

        View cellView = null;
        if (ShouldCreateCellView()) {
        	LinearLayout headerItemId = new LinearLayout(this);
            // The header is a vertical LinearLayout 75dp tall. It holds the cell view followed by
            // a 12-pixel drop-shadow strip.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, EPUtility.DP(75));
            headerItemId.setLayoutParams(linearParams);
            headerItemId.setId(HEADER_ITEM_ID);
            headerItemId.setOrientation(LinearLayout.VERTICAL);
            cellView = createCellView(mTable, mTid, headerItemId);
            cellView.setOnClickListener(this);
            cellViewTag = "SessionViewCell";
            cellView.setTag(cellViewTag);
            headerItemId.addView(cellView);
            
            // Create Drop Shadow below cell items
            LinearLayout itemIdShadowBottom = new LinearLayout(this);
            LinearLayout.LayoutParams linearParamsShadowBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12);
            itemIdShadowBottom.setLayoutParams(linearParamsShadowBottom);
            
            // Context.getDrawable exists only from API 21 (Lollipop), so older devices go through
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                itemIdShadowBottom.setBackground(this.getDrawable(R.drawable.cell_wrapper_drop_shadow_background));
            } 
            else
            {
                itemIdShadowBottom.setBackground(this.getResources().getDrawable(R.drawable.cell_wrapper_drop_shadow_background)); // deprecated for Api 21+ (lollipop)
            }
            headerItemId.addView(itemIdShadowBottom);
            
            relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.BELOW, ACTION_BAR_ID);
            linLayout.addView(headerItemId, relativeParams);
        }
        
        mDefinesMessageBar = new DefinesMessageBarView(this, this, true);
        // The subclass's MessageMaxCharacters value is passed straight to the bar; the default
        // implementation returns 0.
        mDefinesMessageBar.SetMaxCharacters(this.MessageMaxCharacters());
        mDefinesMessageBar.SetFocusOnStart(false);
        mDefinesMessageBar.SetFocus(false);
        v = mDefinesMessageBar.BuildView(this);
        v.setId(MESSAGE_BAR_ID);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linLayout.addView(v, relativeParams);
        
        mDefinesListView = new DefinesListView(false);
        mDefinesListView.SetHandler(this);
        // Stacking from the bottom and using transcript mode keeps the newest messages, at the end
        // of the list, in view, as in a chat log.
        mDefinesListView.SetStackFromBottom(true);
        mDefinesListView.SetScrollFromBottom(true);
        mDefinesListView.SetHeaderDivider(true);
        mDefinesListView.SetClickable(true);
        mDefinesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        v = mDefinesListView.BuildView(this);
        v.setId(LIST_VIEW_ID);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list sits below whichever view is lowest above it: the header when a cell view was
        // built, otherwise the action bar.
        if (cellView == null) {
        	relativeParams.addRule(RelativeLayout.BELOW, ACTION_BAR_ID);
        }
        else {
        	relativeParams.addRule(RelativeLayout.BELOW, HEADER_ITEM_ID);
        }
        relativeParams.addRule(RelativeLayout.ABOVE, MESSAGE_BAR_ID);
        linLayout.addView(v, relativeParams);
     
        // Blocked view theme
        mBlockedView = new TextView(getBaseContext());
        mBlockedView.setGravity(Gravity.CENTER);
        mBlockedView.setPadding(EPUtility.DP(40),0, EPUtility.DP(40) ,0);
        mBlockedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mBlockedView.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
        mBlockedView.setTextColor(Color.DKGRAY);
        mBlockedView.setTag(this.blockedViewTag);
        mBlockedView.setClickable(true);
        mBlockedView.setOnClickListener(this);
        mBlockedView.setVisibility(View.GONE);
        
        // The overlay text is string 517, then the other user's name and a period, then a blank
        // line and string 519.
        String text = EPLocal.getString(517)+" ";
        text += this.getTheirName() + ". \n\n";
        text += EPLocal.getString(519);
        mBlockedView.setText(text);

        // The overlay reuses the list's layout params, so it covers exactly the list area. It
        // stays GONE until SetBlockedState shows it.
        linLayout.addView(mBlockedView,relativeParams);

        this.setContentView(linLayout);

        return true;
    }

    /**
     * Subclasses return true to get the header cell built from mTable/mTid by createCellView.
     */
    protected boolean ShouldCreateCellView() {
    	return false;
    }
    
    @Override
    public void OnCellViewClick() {
    	// Do nothing;
    }
    
    /**
     * Resolves the other user's display name lazily and caches it in mTheirName. It first tries
     * the user profile, then, for the "speakers" or "members" table only, the speaker record keyed
     * by mTid. It returns "" if neither yields a non-empty name.
     */
    protected String getTheirName() {
    	if(mTheirName.equals("")){    	
	    	UserProfile up = App.data().getUserProfile();
	    	UserData usrDat = new UserData();
	    	if(up.GetUserDataFromId(mTheirId,usrDat)){
	    		mTheirName = usrDat.GetName();
	    	}
    	}
    	
    	if(mTheirName.equals("")&&(this.mTable.equals("speakers")||this.mTable.equals("members"))){
    		SpeakerTable spTbl = (SpeakerTable)App.data().getTable(mTable);
    		SpeakerData spDat = new SpeakerData();
    		spTbl.GetTableData(mTid, spDat);
    		String name = spDat.GetName();
    		if(name!=null&&name.length()>0){
    			mTheirName = name;
    		}
    	}
    	return mTheirName;
    }
    
    @Override
    protected boolean BuildActivityAfterViewsCreated() {
    	return true;
    }
    
    public abstract String MessageToDisplay(int index);

    public abstract String NameToDisplay(int index);

    public abstract String FirstNameToDisplay(int index);

    public abstract String LastNameToDisplay(int index);

    public abstract String PhotoToDisplay(int index);

    public abstract int    getMessageCount();
    public abstract String GetTitle();
    public abstract String TimeStamp(Context context, int index);
    public abstract boolean PhotoPositionLeft(int index);
    public abstract boolean ItemIsMyMessage(int index);
    public int MessageMaxCharacters()
    {
        return 0;
    }


    /**
     * Returns 0 while the other user is blocked, so the list empties. Otherwise it returns the
     * size of mapDataList, falling back to getMessageCount() when that list is empty. For example,
     * with 3 entries in mapDataList and 10 messages, it returns 3.
     */
    public int GetNumberOfRows()
    {
        UserProfile up = App.data().getUserProfile();

        if (UserProfileHelper.isUserBlocked(up, mTheirId))
            return 0;
        else if(this.mapDataList.size()==0){
        	return this.getMessageCount();
        }
        else
            return this.mapDataList.size();
    }

    public View CreateRowView(int row)
    {
        View zv = NorbeRaViewFactory.CreateMessageItemView(this, this);
        
        return zv;
    }

    /**
     * Gathers every display field for the row from the subclass accessors and hands them to the
     * view factory in a MessageInfo. bIsNew and bHasDropShadow are always false here, and the
     * position flag passed is the negation of PhotoPositionLeft.
     */
    public View FillRowView(int row, View zv)
    {
        boolean bPosLeft = false;
        boolean bIsMyMessage = false;
        boolean bShowActionSheet = false;
        boolean bIsNew = false;
        boolean bHasDropShadow = false;

        bPosLeft = !this.PhotoPositionLeft(row);
        bIsMyMessage = this.ItemIsMyMessage(row);
        bShowActionSheet = this.ShowActionSheet();

        String msg = this.MessageToDisplay(row);
        
        String profilePhotoUrl = PhotoToDisplay(row);
        String name = NameToDisplay(row);
        String firstName = FirstNameToDisplay(row);
        String lastName = LastNameToDisplay(row);

        int ts = TimeStampToDisplay(row);
        
        MessageInfo messageInfo = new MessageInfo(msg, name, firstName, lastName, profilePhotoUrl, ts,  row, bIsMyMessage, bPosLeft, bIsNew, bHasDropShadow);
        zv = NorbeRaViewFactory.FillMessageItemView(this, zv, messageInfo, true, bShowActionSheet, this);
        // Giving each row view an id derived from its index lets showContextMenu find it and lets
        // onCreateContextMenu recover the index.
        zv.setId(row + ACTION_BAR_VIEW_TAG);
        this.registerForContextMenu(zv);
        
        return zv;
    }

    /**
     * Converts the subclass's timestamp string to an int and returns 0 when the string is null. A
     * non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public int TimeStampToDisplay(int index) {
    	
    	int ts = 0;
    	
    	String timestamp = this.TimeStamp(this, index);
    	if(timestamp!=null)ts = Integer.valueOf(timestamp);
    	
    	return ts;
    }

    ////////////////////////////////
    // DefinesListViewHandler
    @Override
    public void DefinesListViewOnItemClick(View view, int itemIndex)
    {
        UserProfile up = App.data().getUserProfile();

        // The block state is re-read from the profile on each click rather than taken from the
        // cached flag.
        bCurrentlyBlocked = UserProfileHelper.isUserBlocked(up, MessagingActivity.this.mTheirId);

        // Block toggle view or cell view
        if (bCurrentlyBlocked)
            this.PromptBlockToggle();
        else if (view.getTag().equals("CellView")) {
        }
    }
    
    /**
     * Returns true only when there is no view to recycle, in which case a fresh row view is
     * created; otherwise the recycled view is refilled.
     */
    protected boolean NeedsNewView(int row, View convertView) {
        return (convertView == null);// return true if we need to create a row view
    }
    
    @Override
    public boolean DefinesListViewOnItemLongClick(View view, int itemIndex)
    {
        return true;
    }

    @Override
    public int NumDefinesListViewItems()
    {
        return this.GetNumberOfRows();
    }

    @Override
    public BaseAdapter GetListViewAdapter()
    {
        // The adapter is created on first request and reused afterwards, so every
        // notifyDataSetChanged call targets the same adapter the list holds.
        if (listViewAdapter == null)
            listViewAdapter = new CustomViewAdapter(this);

        return listViewAdapter;
    }

    @Override
    public View DefinesListViewItemView(View convertView, ViewGroup targetParent, int index)
    {
        if (NeedsNewView(0, convertView))
            convertView = CreateRowView(index);

        return FillRowView(index, convertView);
    }

    protected void UpdateList()
    {
        GetListViewAdapter().notifyDataSetChanged();
    }


    public boolean MessageBarSingleLine()
    {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration with the user profile is paired with UnRegister in onPause, so profile
        // callbacks such as UserProfileUpdate arrive only while the screen is resumed.
        App.data().getUserProfile().Register(this);

        this.UpdateList();
        this.mDefinesActionBar.UpdateActionBar();
        // Runs after the list refresh so that block changes made elsewhere are reflected in the
        // title button, the message bar and the overlay.
        this.SetBlockedState();

    }

    @Override
    public void onPause() {
        App.data().getUserProfile().UnRegister(this);
        super.onPause();
    }
    
    public boolean ShowActionSheet() {
        return false;
    }
    
    @Override
    protected boolean HasHandler() {
    	return false;
    }
    
	@Override
	protected DefinesView SetHandler(DefinesView view) {
		return null;
	}

	// DefinesActionBarViewHandler
    @Override
    public boolean isActionBarHidden()
    {
        // The action bar is hidden for logged-in users. Otherwise it shows a login prompt with
        // text string 136.
        return App.data().getUserProfile().IsLoggedIn();
    }

    @Override
    public int getActionBarHeight()
    {
        return 50;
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
        // Launches the login web page only when the user is not logged in, which matches when the
        // bar is visible.
        if (isActionBarHidden() == false)
            NorbeRaLaunchFactory.LaunchEPWebActivity(MessagingActivity.this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
    }
    
	@Override
    public void DefinesMessageBarKeyboardShow()
    {
        // Do nothing
    }
    
	@Override
    public void OnMessageBarButtonClick(String buttonText, String text)
    {
        // Do nothing
    }

    public boolean CanDeleteMsg()
    {
        return false;
    }



    public boolean CanMarkAsSpam()
    {
        return false;
    }
    
    // Update BlockedState
    protected void SetBlockedState() {

        if (!mTheirId.equals(mMyId))
        {
            UserProfile up = App.data().getUserProfile();
            bCurrentlyBlocked = UserProfileHelper.isUserBlocked(up, mTheirId);
            mDefinesTitleBar.SetImgSelected(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, bCurrentlyBlocked);

            boolean bTmp = App.data().getUserProfile().IsLoggedIn() && !bCurrentlyBlocked;
            mDefinesMessageBar.SetEnabled(bTmp);

            if (bCurrentlyBlocked)
                mBlockedView.setVisibility(View.VISIBLE);
            else
                mBlockedView.setVisibility(View.GONE);

            this.GetListViewAdapter().notifyDataSetChanged(); // call getCount
        }
    }
    
    void MaxCharactersReached() {
        if (bMaxCharactersAlertShow) {
            Toast.makeText(this, EPLocal.getString(279), Toast.LENGTH_SHORT).show();
            bMaxCharactersAlertShow = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view tag: the title bar's block button and the blocked overlay both open
        // the block prompt, and the header cell goes to OnCellViewClick.
        super.onClick(v);

        if (v.getTag().equals("user:block"))
        {
            this.PromptBlockToggle();
        }
        else if (v.getTag().equals(blockedViewTag))
        {
            this.PromptBlockToggle();
        }
        else if (v.getTag().equals(cellViewTag))
        {
        	OnCellViewClick();
        }
    }

    /**
     * Asks whether to block (string 9) or unblock (string 518) the other user. Only the positive
     * button changes anything.
     */
    public void PromptBlockToggle()
    {
        UserProfile up = App.data().getUserProfile();
        String msg = EPLocal.getString(9);

        if (UserProfileHelper.isUserBlocked(up, mTheirId)) {
            msg = EPLocal.getString(518);
            this.bCurrentlyBlocked = true;
        }

        msg += " " + this.getTheirName() + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       UserProfile up = App.data().getUserProfile();
                       // The block state is read again when the button is tapped, in case it
                       // changed while the dialog was open. The stored state and the cached flag
                       // are then both set to the opposite value, and SetBlockedState refreshes
                       // the UI.
                       MessagingActivity.this.bCurrentlyBlocked = UserProfileHelper.isUserBlocked(up, MessagingActivity.this.mTheirId);
                       UserProfileHelper.setUserBlocked(up, MessagingActivity.this.mTheirId, !MessagingActivity.this.bCurrentlyBlocked );
                       
                       MessagingActivity.this.bCurrentlyBlocked = !MessagingActivity.this.bCurrentlyBlocked;
                       MessagingActivity.this.SetBlockedState();
                   }
               })
               .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void CallDidYouKnow(Context context, int index) {
        // Do Nothing
    }

    @Override
    public  void UserProfileSyncSuccess() {
       // Do Nothing
    }

    @Override
    public void UserProfileSyncFailure(int responseCode, String failReason) {
        // Do Nothing
    }

    @Override
    public void showContextMenu(int index) {
        // The row view is found by its derived id. It is registered only for this one opening and
        // then unregistered again.
        View v = mDefinesListView.GetLv().findViewById(index + ACTION_BAR_VIEW_TAG);
        this.registerForContextMenu(v);
        this.openContextMenu(v);
        this.unregisterForContextMenu(v);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The row index is recovered from the view id and stored as the menu group id, which is
        // how onContextItemSelected knows which row was chosen.
        int index = v.getId() - ACTION_BAR_VIEW_TAG;
        boolean bIsMyMessage = ItemIsMyMessage(index);
        // Delete is offered only on one's own messages, and spam marking only on the other user's
        // messages. Both depend on the subclass enabling them, and by default neither is.
        if (this.CanDeleteMsg() && bIsMyMessage) {
            menu.add(index, MENU_REMOVE, 0, EPLocal.getString(280));
        }

        if (this.CanMarkAsSpam() && !bIsMyMessage) {
            menu.add(index, MENU_MARK_AS_SPAM, 0, EPLocal.getString(281));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rtn = true;
        int index = item.getGroupId();
        switch (item.getItemId()) {
            case MENU_REMOVE:
                RemoveMessage(index);
                break;
            case MENU_MARK_AS_SPAM:
                MarkAsSpam(index);
                break;
            // Menu ids not handled here are passed to the superclass, and its result is returned.
            default:
                rtn = super.onContextItemSelected(item);
        }

        return rtn;
    }

    protected void RemoveMessage(int index) {
        LogUtil.i("MessagingActivity", "RemoveMessage() not implemented");
    }

    protected void MarkAsSpam(int index) {
        LogUtil.i("MessagingActivity", "MarkAsSpam() not implemented");
    }

    @Override
    public void UserProfileUpdate(UserProfileItem item) {
        // Only a change to the profile photo refreshes the list, because rows show profile photos.
        if (item.GetType().equals("profile") && item.GetTid().equals("photo")) {
            this.GetListViewAdapter().notifyDataSetChanged();
        }
    }
    
    @Override
    public void onProfileImageClick(int itemIndex){
    	//Do nothing
    }
    
    @Override
    public void onMessageItemClick(int itemIndex){
    	UserProfile up = App.data().getUserProfile();
        // Tapping a message while the other user is blocked offers to unblock them.
        if (UserProfileHelper.isUserBlocked(up, mTheirId))
            this.PromptBlockToggle();
    }
    
    /**
     * Builds the header cell for the "agenda" table only: it shows the session row from the agenda
     * table with its icons and caret hidden. For any other table it returns null.
     */
    public View createCellView(String table, String tid, ViewGroup parent){
    	View view = null;
    	if(table.equals("agenda")){
    		AgendaTable aTbl = (AgendaTable)App.data().getTable("agenda");
    		AgendaData sdat = new AgendaData();
    		aTbl.GetTableData(tid, sdat);
    		view = SessionItemView.getView(this, view, parent, sdat, false, null);
    		SessionItemView.ViewHolder sessionVh = (SessionItemView.ViewHolder)view.getTag();
    		sessionVh.hideIcons();
    		sessionVh.hideCaret();
    	}
    	
    	return view;
    }

}
