/*
 * Shows one conference day at a time as a vertical hour grid, with buttons for the user's
 * scheduled sessions, personal meetings and time blocks, plus "vertical" time blocks drawn as
 * coloured bars beside them, and a right-hand filter drawer for related actions. Tab taps,
 * back/next buttons, profile changes and schedule syncs all follow the same path: first
 * DetermineHourOffset rebuilds dateTimeList and personalDateTimeList from the user profile and
 * lowers hourOffset to the earliest item. Then LoadDayView swaps in a fresh view from GetDayView,
 * which lays out hour rows and places every button from minute values. That order matters because
 * GetDayView reads both lists and hourOffset, and it sets buttonWidth, sv, agendaTable and
 * timeBlockTable before the drawing helpers use them. View clicks come back to onClick, which
 * routes by the view's tag.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Adapter.FilterListAdapter;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.TimeBlockData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DataSources.DayScheduleDataSource;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesAgendaTabBar;
import com.norbera.common.Defines.DefinesHandoutButton;
import com.norbera.common.Defines.DefinesPopoverView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Manifest.CategoriesXml;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.BlocksTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.TimeBlockTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.View.AgendaTabBar;

import java.util.ArrayList;
import java.util.List;

public class DayScheduleActivity extends NorbeRaDefinesActivity
    implements Animation.AnimationListener, 
    DefinesHandoutButton.DefinesHandoutButtonHandler,
    View.OnClickListener, UserProfile.UserProfileHandler,
    IcsManager.IcsManagerHandler,
    AgendaTabBar.AgendaTabBarListener, AgendaTabBar.AgendaTabBarInterface,
    DrawerLayout.DrawerListener, EPFilterDataSource.EPFilterDataSourceInterface,
    DayScheduleDataSource.DayScheduleDataSourceInterface
{
	private static final String TAG = "DayScheduleActivity";
	/**
	 * Static, so the saved scroll position outlives this instance. It is written in onPause and
	 * before a layer toggle, and GetDayView restores it whenever it is above zero.
	 */
	private static int scrollY = -1;
	private static final int MAX_BUCKETS_ITEMS=100;
	
   	/**
   	 * Height of one vertical-time-block header row. Each row also gets VERT_TB_TOP_PAD, and the
   	 * whole header area gets DP(7), when the grid top is computed.
   	 */
   	private final int VERT_TB_HEIGHT = EPUtility.DP(50);
	/**
	 * Horizontal step between vertical bars, counted from the right edge. Buttons are also
	 * narrowed by this amount for each vertical block.
	 */
	private final int VERT_TB_RIGHT_PAD = EPUtility.DP(9);
	private final int VERT_TB_TOP_PAD = EPUtility.DP(4);
	private DefinesPopoverView popover=null;
	private RelativeLayout containerView=null;
    private DefinesAgendaTabBar definesTabBar=null;
  	private ArrayList<View> calendarViews=null;
	private ScrollView sv=null;
	private int orientation;
	/**
	 * Index of the displayed day in the agenda table's day list. It stays within 0..numDays-1
	 * through the tab and back/next handlers.
	 */
	private int curIndex=0;
	private int numDays=0;
	private int numItemsScheduled=0;
	private boolean bActivityJustStarted=false;
	/**
	 * Divisor that turns minutes into pixels. A time of m minutes after midnight maps to
	 * hourHeight*m/minPerHour pixels before the hourOffset shift.
	 */
	private int minPerHour=60;
	
	/**
	 * Pixel height of one hour row. CreateList makes it even so that hourHeight/2, the half-hour
	 * shift used for every button, is exact.
	 */
	private int hourHeight=EPUtility.DP(65);
	
	/**
	 * First hour drawn at the top of the grid. DetermineHourOffset resets it to 8 and then lowers
	 * it to the earliest scheduled item or time block of the current day.
	 */
	private int hourOffset=8;
	/**
	 * Left margin that keeps buttons clear of the hour labels.
	 */
	private int buttonXOffset=EPUtility.DP(50);
	/**
	 * Space available to the button columns. GetDayView recomputes it from the screen width and
	 * the number of vertical blocks before any button is drawn.
	 */
	private int buttonWidth=260;
	
	private String title = "";
	
	public AlertDialog alertDialog=null;
    protected DrawerLayout mDrawerLayout;
    protected DayScheduleDataSource mDayScheduleDataSource = null;
    protected FilterListAdapter mFilterListAdapter;
    protected ExpandableListView mDrawerListView;
    protected TextView mFilterTitleTv;
    protected TextView mDoneTv;
    protected TextView mBackTv;
    
	protected BlocksTable blocksTable = null;
	protected AgendaTable agendaTable = null;	
	protected TimeBlockTable timeBlockTable = null;
	/**
	 * Receives AgendaData placeholders that GetListFromIds fills in DetermineHourOffset.
	 */
	protected ArrayList<TableData> agendaArrayList = new ArrayList<TableData>();
	/**
	 * Scheduled agenda sessions, as DateTimeItem entries. They are rebuilt by DetermineHourOffset
	 * and read for the current day by BuildSessionIdList and layerButtonEnabled.
	 */
	protected ArrayList<DateTimeItem> dateTimeList = new ArrayList<DateTimeItem>();
	/**
	 * Personal schedule entries. A position in this list becomes the id of a meeting block and the
	 * view id of its button, and onClick uses that id to find the entry again.
	 */
	protected ArrayList<DateTimeItem> personalDateTimeList = new ArrayList<DateTimeItem>();
	public RemoteScheduleManager icsManager=null;
	private boolean bAnimating = false;
	private boolean bShowedLogin = false;
	/**
	 * When true, GetDayView still draws the time blocks but skips the session and meeting buttons.
	 * It is toggled by the layer header button and cleared on every resume.
	 */
	private boolean bInvertTimeblocks=false;
	/**
	 * Keeps the "many sessions" dialog to one showing per activity instance.
	 */
	private boolean bNotifiedManySessions = false;
	/**
	 * Comma-separated, single-quoted ids of the current day's scheduled sessions, for example
	 * 'A','B'. It is passed to BlocksTable.GetOrganizedBlocksForSessions.
	 */
	protected String curDaySessionIDs = "";
	/**
	 * Bitmap name for multi-session buttons. CreateButton also compares against it to give that
	 * icon a smaller size.
	 */
	protected String sListIndicator = "listindicator";
	protected boolean bActivityVisible = false;
	/**
	 * Distinct agenda dates, filled in CreateList and handed to the tab bar through getDateArray.
	 */
	private ArrayList<String> mTabDates = new ArrayList<String>();

	/**
	 * Creation hook that returns true so the activity goes on being built. It must create
	 * icsManager, because onCreate calls icsManager.onCreate afterwards.
	 */
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		alertDialog = new AlertDialog.Builder( this, App.data().GetDialogTheme() ).create();
		icsManager = EPUtility.getRemoteScheduleManager(this, false);
		Bundle extras = getIntent().getExtras();
    	// The title comes from the intent extra first, then the layout's "Schedule" title, then a
    	// localized fallback string. A missing extra gives null, which the next check handles.
    	if (extras != null)
    		title = extras.getString("title");
		if (title == null || title.equals("")) {
      	  	title = App.getManifest().getLayoutXml().getLayoutTitle("Schedule");
		}
		if (title.equals(""))
    		title = EPLocal.getString(98);

		// Keeps the starting orientation so onConfigurationChanged can tell a real rotation from
		// other configuration changes.
		Configuration config = getResources().getConfiguration();
	    orientation = config.orientation;
		return true;
	}
	//BUILD ACTIVITY AFTER CREATED
	//Return false to stop activity from being built afterwards
	protected boolean BuildActivityAfterViewsCreated()
	{
		return true;
	}

	/**
	 * Ignores both arguments and passes a fixed settings key and localized message to
	 * SettingsHelper.didYouKnow.
	 */
	public void CallDidYouKnow(Context context, int defnesViewID)
	{
		SettingsHelper.didYouKnow(this, "mapDidYouKnow", EPLocal.getString(344));
	}

	public void onCreate(Bundle savedInstanceState)
    {
		// The theme is set before super.onCreate so that it applies to the views built during
		// creation.
		setTheme(R.style.CustomIntHtmlViewActivityTheme);
	    super.onCreate(savedInstanceState);
	    icsManager.onCreate();
		// Tells onResume that this is the first resume, so it should pick today's tab instead of
		// redrawing the current one.
		bActivityJustStarted=true;
    }
    
    /**
     * Creates the day schedule data source on first call and initializes it once. The same
     * instance then serves the filter adapter, the drawer callbacks and the filter button
     * handlers.
     */
    public EPFilterDataSource getDataSource()
    {
    	if (mDayScheduleDataSource == null) {
    		mDayScheduleDataSource = new DayScheduleDataSource(this, mUrn, this, this);
    		mDayScheduleDataSource.init();
    	}
        return mDayScheduleDataSource; 
    }
        
    public void onPause()
    {
    	super.onPause();
    	bActivityVisible = false;
    	// Saves the scroll position for the next rebuild. This assumes GetDayView has already
    	// created sv.
    	scrollY=sv.getScrollY();
    	// Unregisters from profile updates while hidden. onResume registers again.
    	App.data().getUserProfile().UnRegister(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	LogUtil.i(TAG, "OnResume");
    	bActivityVisible = true;
    	// Registration comes before the redraw, so profile changes made from now on reach
    	// UserProfileUpdate.
    	App.data().getUserProfile().Register(this);
        icsManager.Run();
    	// On later resumes the schedule may have changed elsewhere, so the offset and the lists
    	// are recomputed before the current day is redrawn.
    	if (!bActivityJustStarted)
    	{
        	DetermineHourOffset();

        	LoadDayView(curIndex);
    	}

    	// The login screen opens at most once per instance, and only when both user profile and
    	// single sign-on are enabled.
    	if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true") &&
    			App.data().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true") &&
    			bShowedLogin == false)
    	{
    		bShowedLogin = true;
    		NorbeRaLaunchFactory.LaunchUserProfileLogin(this);
    	}
    	// A persisted flag limits the hint toast and popover to the first time the screen is
    	// shown.
    	if (SettingsHelper.getMainSettingBool("urn:norbera:all:schedule:hide:popover") == false)
    	{
	    	Toast.makeText(this, EPLocal.getString(389), Toast.LENGTH_LONG).show();    	
	    	if(popover != null)
	    		popover.GetPopover().Show();
	    	SettingsHelper.setMainSettingBool("urn:norbera:all:schedule:hide:popover", true);
    	}
    	
    	bInvertTimeblocks=false;
    	// On the first resume, curIndex moves to the agenda day that matches today's conference
    	// date. With no match it stays at 0, and with duplicate dates the last match wins.
    	if (bActivityJustStarted==true)
    	{
    		agendaTable = (AgendaTable) App.data().getTable("agenda");
        	String currentConfDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
    		for (int idx = 0; idx < agendaTable.GetNumDays(); idx++)
        	{
        		if (agendaTable.GetDayDate(idx).equals(currentConfDate))
        		{
        			curIndex = idx;
        		}
        	}
    		DetermineHourOffset();
        	LoadDayView(curIndex);
    	}
    	
    	
    	bActivityJustStarted = false;
    	
    }
	/**
	 * Widths depend on the screen width, so the day is rebuilt only when the orientation really
	 * changes.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation != orientation)
	    {
	    	orientation = newConfig.orientation;
	    	LoadDayView(curIndex);
	    	
	    }

	}
	
    @Override
    protected boolean HasHandler()
    {
    	return true;
    }
    
	@Override
	protected DefinesView SetHandler(DefinesView definesView)
	{
		return definesView;
	}
	
	/**
	 * Builds the screen: a header with filter and layer buttons, the day tab bar and an empty
	 * container that LoadDayView later fills. It then inflates the filter drawer layout and puts
	 * this tree into its content frame.
	 */
	@Override
	protected boolean CreateList(Context context)
	{
		// An odd height is bumped by one, for example 97 becomes 98, so the half-row shift of 49
		// is exact.
		if(hourHeight%2!=0)
			hourHeight++;
		RelativeLayout topRelLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams topRelLayoutP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		topRelLayout.setLayoutParams(topRelLayoutP);

		LinearLayout topVerLayout = new LinearLayout(context);
		topVerLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams topVerLayoutP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		topVerLayout.setLayoutParams(topVerLayoutP);
		
		containerView = new RelativeLayout(context);
		RelativeLayout.LayoutParams containerViewP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		containerView.setLayoutParams(containerViewP);
		
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this,isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(title);

		// These two strings are the tags that onClick compares against to open the drawer or
		// toggle the time block layer.
		mDefinesTitleButtonHeaderView.SetButtonImg("results:filter","menuab_menu_b",DefinesTitleButtonHeaderView.BUTTON_RIGHT_2);
		mDefinesTitleButtonHeaderView.SetButtonImg("results:invertTB","menu_layerbottom_xml",DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		
		mDefinesTitleButtonHeaderView.SetDesc(EPLocal.getString(560), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		mDefinesTitleButtonHeaderView.SetDesc(EPLocal.getString(559), DefinesTitleButtonHeaderView.BUTTON_RIGHT_2);

		topVerLayout.addView(mDefinesTitleButtonHeaderView.BuildView(this));
		
		mDefinesTitleButtonHeaderView.SetImgColor(DefinesTitleButtonHeaderView.BUTTON_RIGHT_2,App.data().defines().BANNER_COLOR);

		agendaTable = (AgendaTable) App.data().getTable("agenda");
		// Tab dates and numDays both come from the agenda table. numDays bounds the back/next
		// navigation.
		mTabDates = agendaTable.GetDistinctValueList("date");
		numDays = agendaTable.GetNumDays();
		
		definesTabBar = new DefinesAgendaTabBar(
		        this, //android.content.Context context
		        this, //AgendaTabBarInterface agendaTabBarInterface,
		        this
		        );
		
		topVerLayout.addView(definesTabBar.BuildView(this));
		topVerLayout.addView(containerView);

		topRelLayout.addView(topVerLayout);
		
		// One null slot per day. Only onAnimationEnd and UpdateCalendarViews read this list.
		calendarViews = new ArrayList<View>();
		for (int idx = 0; idx < agendaTable.GetNumDays(); idx++)
			calendarViews.add(null);

		// setContentView replaces any earlier content. The schedule tree built above is added to
		// the content frame at the end of this method.
		setContentView(R.layout.activity_filter_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mDrawerLayout.addDrawerListener(this);

        mFilterTitleTv = (TextView)mDrawerLayout.findViewById(R.id.filter_title);

        mDoneTv = (TextView)mDrawerLayout.findViewById(R.id.filter_done);

        // Done and Back get the same label. showFilterBack and showFilterDone switch which one is
        // visible.
        mDoneTv.setText(EPLocal.getString(26));

        mDoneTv.setOnClickListener(this);
        mDoneTv.setTextColor(App.data().defines().BANNER_COLOR);


        mBackTv = (TextView)mDrawerLayout.findViewById(R.id.filter_back);

        mBackTv.setText(EPLocal.getString(26));

        mBackTv.setOnClickListener(this);
        mBackTv.setTextColor(App.data().defines().BANNER_COLOR);

        ((TextView)mDrawerLayout.findViewById(R.id.filter_clear)).setText("");

        mDrawerListView= (ExpandableListView) findViewById(R.id.drawer_list_view);

        // Returning true consumes group clicks, so drawer groups neither expand nor collapse when
        // tapped.
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        return true;
                    }
                });

        mDrawerListView.setDivider(null);
            // The adapter wraps the lazily created data source and also handles child clicks.
            mFilterListAdapter = new FilterListAdapter(getDataSource());

            mDrawerListView.setAdapter(mFilterListAdapter);

         mDrawerListView.setOnChildClickListener(mFilterListAdapter);

		ViewGroup vg = (ViewGroup) findViewById(R.id.content);
        vg.addView(topRelLayout);
	    return true;
	}


	// handle default filter dialog button clicks

	@Override
	public void onClick(View v) {
		// Drawer button ids are checked first. After them, clicks are routed by the view's tag
		// string.
		if (v.getId() == R.id.filter_clear) {
			getDataSource().onFilterClearClick();
		} else if (v.getId() == R.id.filter_back) {
			getDataSource().onFilterBackClick();
		} else if (v.getId() == R.id.filter_done) {
			getDataSource().onFilterDoneClick();
		} else if (v.getTag() != null && v.getTag().equals("results:filter"))
		{
            // Opens the filter drawer from the right and hides its title row.
            mDrawerLayout.openDrawer(Gravity.RIGHT);

        	TextView filter = (TextView)mDrawerLayout.findViewById(R.id.filter_title);
        	filter.setVisibility(View.GONE);
		} else if (v.getTag().equals("results:invertTB")) {
			// Flips the layer mode. The scroll position is saved before the rebuild so the new
			// view restores it, and the header button then shows the new state.
			bInvertTimeblocks=!bInvertTimeblocks;
			DetermineHourOffset();
			scrollY=sv.getScrollY();
			LoadDayView(curIndex);

			mDefinesTitleButtonHeaderView.SetImgSelected(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1,bInvertTimeblocks);
			
		}	else if (v.getTag().equals("HomeButton"))	{
			super.onClick(v);
		} else {
			// Any other clicked view carries a tag set by CreateButton or DrawVerticalTimeblock:
			// "PSCHED" for a personal entry, an agenda URN for sessions, or a time block id.
			String Id=(String)v.getTag();

			if(Id!=null)
			{

				if(Id.startsWith("PSCHED"))
				{
					// The view id is the entry's position in personalDateTimeList. The editor
					// opens limited to the range from the first agenda day to the last.
					int id=v.getId();
					DateTimeItem dateTimeItem=personalDateTimeList.get(id);
					agendaTable = (AgendaTable) App.data().getTable("agenda");
					int numDays=agendaTable.GetNumDays();
					NorbeRaLaunchFactory.LaunchDateTimeActivity(this, dateTimeItem.GetDate(), agendaTable.GetDayDate(0), agendaTable.GetDayDate(numDays-1), dateTimeItem.GetStart(), dateTimeItem.GetStop(), dateTimeItem.GetTitle(), dateTimeItem.GetLocation(), dateTimeItem.GetNotes(), true);
				}
				else if(Id.startsWith("urn:norbera:all:agenda:id:"))
				{
					// The URN can carry several session ids joined by "|" when one button stands
					// for more than one session.
					NorbeRaLaunchFactory.LaunchURN(this,Id);
				}
				else
				{   
					TimeBlockTable timeBlockTable = (TimeBlockTable) App.data().getTable("timeblock");
					if(timeBlockTable!=null)
					{
						TimeBlockData timeBlockData = new TimeBlockData();
						if(timeBlockTable.GetItemFromId(Id, timeBlockData))
						{
							// A vertical block opens the map at the room named in its subtitle.
							if(timeBlockData.GetBlocktype().equals("vertical"))
							{
								String urn="urn:norbera:all:mapview:location:";
								urn+=timeBlockData.GetSubtitle();
								NorbeRaLaunchFactory.LaunchMapEPWebIntent(this,urn,null);
							}
							else
							{
								// A horizontal block lists the sessions inside its time range,
								// filtered to its categories.
								String day=timeBlockData.GetDate();
								String tsi=timeBlockData.GetStart();
								String tei=timeBlockData.GetEnd();
								String[] categoryList=timeBlockData.GetCategoryList();   
								agendaTable = (AgendaTable) App.data().getTable("agenda");
								
								AgendaSelectorSet [] selectorSet=new AgendaSelectorSet[1];
								selectorSet[0]=new AgendaSelectorSet();
								String catSelector="";
								// Categories are joined with ";", so {"a","b"} becomes "a;b". A
								// null first entry means no category filter at all.
								if(categoryList[0]!=null)
								{
									for(int idx=0;idx<categoryList.length; idx++)
									{
										if(idx!=0)
											catSelector+=";";
										catSelector+=categoryList[idx];
									}
									selectorSet[0].Add("categoryid",catSelector,"");
								}
								selectorSet[0].Add("parent","","");
								agendaTable.SetOverrideSelectorSet(selectorSet);
								
								// The active filters are saved and cleared so that the search sees
								// every session in the block, and they are restored afterwards.
								// Empty lists stay cleared.
								ArrayList<String> whereInList=agendaTable.getWhereIn();
								ArrayList<String> whereInList2=agendaTable.getAdditionalWhereIn();
								agendaTable.clearWhereIn();
								agendaTable.clearAdditionalWhereIn();
								agendaTable.ClearWhereInQuery();
								
								
								ArrayList<TableData> agendaDataList=new ArrayList<TableData>();
								for(int j=0;j<2;j++)
									agendaDataList.add(new AgendaData());
								ArrayList<String> agendaIdList=new ArrayList<String>();

								// Results are ordered by start time, then session number, then
								// title. EP_SUBSESSION_ORDERING set to "Title" swaps the last two
								// keys.
								String second="sessnum";
								String third="title";
										
								String subSessionOrdering=App.data().getDefine("EP_SUBSESSION_ORDERING");
								if(subSessionOrdering.equals("Title"))
								{
									second="title";
									third="sessnum";
								}
								agendaTable.SearchTimeIds(day,tsi,tei,"start",second,third, agendaIdList,true);
								agendaTable.clearOverrideSelectorSet();
								if(whereInList.size()>0)
									agendaTable.setWhereIn(whereInList);
								if(whereInList2.size()>0)
									agendaTable.setAdditionalWhereIn(whereInList2);
								

								// Exactly one match opens its detail page. Zero or several matches
								// open the time block list for the same range and categories.
								if(agendaIdList.size()==1)
									NorbeRaLaunchFactory.LaunchDetailActivity(this, "agenda", agendaIdList.get(0), null);
								else
									NorbeRaLaunchFactory.LaunchAgendaTimeBlockActivity(this,timeBlockData.GetName(),day,categoryList,tsi,tei);

							}
							
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Does nothing before CreateList has built containerView. Otherwise it replaces the
	 * container's only child with a freshly built day view.
	 */
	protected void LoadDayView(int dayIndex)
	{
		if ( containerView != null )
		{
			containerView.removeAllViews();
			containerView.addView(GetDayView(this, null, dayIndex));
			
			// The layer toggle is enabled only on days that have scheduled or personal items.
			mDefinesTitleButtonHeaderView.SetImgEnabled(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1,layerButtonEnabled(dayIndex));
			
			// Refreshes the tab bar so it highlights curIndex, which the bar reads through
			// getCurrentTab.
			definesTabBar.GetTabBar().updateTabs();
			
		}
	}
	
	/**
	 * Returns true as soon as any scheduled session or personal entry falls on the day's date. It
	 * reads the lists built by DetermineHourOffset, so that must run first.
	 */
	private boolean layerButtonEnabled(int dayIdx)
	{
		agendaTable = (AgendaTable) App.data().getTable("agenda");
		String agendaDayDate = agendaTable.GetDayDate(dayIdx);
		
		for (int idx = 0; idx < dateTimeList.size(); idx++)
		{
			String dateStr = dateTimeList.get(idx).GetDate();
			if (dateStr.equals(agendaDayDate))
				return true;
		}
		for (int idx = 0; idx < personalDateTimeList.size(); idx++)
		{
			String dateStr = personalDateTimeList.get(idx).GetDate();
			if (dateStr.equals(agendaDayDate))
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a new ScrollView for the day and stores it in sv. oldView is never reused. Inside, a
	 * vertical stack holds the optional vertical-block header area and one row per hour, and the
	 * buttons and bars are laid over that stack in the same RelativeLayout.
	 */
	public View GetDayView (Context context, View oldView, int position)
	{
		int dayIndex=position;
		boolean debug=false; //Used for debugging background colors
		//Time bounds
		int minHourTime=hourOffset;
		int maxHourTime=24;

		String currentDayLocalTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);
		int currentTime = EPUtility.TimeSinceMidnight(currentDayLocalTime);
		// The code divides currentTime by 60 to get hours, so it treats the value as minutes. At
		// 10:15 (615), with hourOffset 8 and hourHeight 130, the line sits at (10.25-8)*130+65 =
		// 357 pixels below the header area.
		int currentTimePos=(int) (((currentTime/60.0f)-minHourTime)*hourHeight)+(hourHeight/2);

		timeBlockTable = (TimeBlockTable) App.data().getTable("timeblock");
		agendaTable = (AgendaTable) App.data().getTable("agenda");

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth=size.x;

		sv = new ScrollView(context);
		// ScrollToY posts the scroll, so it runs after the new view has been laid out.
		if(scrollY>0)
		{
			ScrollToY(scrollY);
		}
		sv.setBackgroundColor(0);
		
		
		RelativeLayout relLayout=new RelativeLayout(context);
		relLayout.setBackgroundColor(0);
		LinearLayout.LayoutParams relLayoutP= new LinearLayout.LayoutParams(
				screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		relLayout.setLayoutParams(relLayoutP);
		
		
		LinearLayout verLayout= new LinearLayout(context);
		verLayout.setBackgroundColor(0);
		verLayout.setOrientation(LinearLayout.VERTICAL);
		verLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		
		LinearLayout vertTBLayout = null;
		int top=0;
		// The header area is (VERT_TB_HEIGHT+VERT_TB_TOP_PAD) tall per vertical block, plus DP(7).
		// The button helpers recompute the same top, so everything shifts down by the same amount.
		int numVerticalTimeblocks=GetNumVerticalTimeblocks(dayIndex);
		if (numVerticalTimeblocks>0)
		{
			top=(VERT_TB_HEIGHT+VERT_TB_TOP_PAD)*numVerticalTimeblocks+EPUtility.DP(7);
			vertTBLayout=new LinearLayout(context);
			vertTBLayout.setOrientation(LinearLayout.VERTICAL);
			vertTBLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, top));
			vertTBLayout.setBackgroundColor(0);
			verLayout.addView(vertTBLayout);
		}
		

		//Draw horizontal line
		Bitmap lineBmp=Bitmap.createBitmap(screenWidth-50, 1, Bitmap.Config.ARGB_8888);
		// A 1-pixel gray line bitmap, drawn once and reused as the divider in every hour row.
		Canvas canvas = new Canvas();
        canvas.setBitmap(lineBmp);
		Paint mPaint = new Paint();		
        mPaint.setColor(Color.GRAY);
        int lineWidth=screenWidth;
        canvas.drawLine(0, 0, lineWidth, 1, mPaint);
		
        // One row per hour from hourOffset to 23. With hourOffset 8 that is 16 rows, each
        // hourHeight tall, with the label and divider centred vertically.
        for (int idx=minHourTime; idx<maxHourTime; idx++)
		{
			LinearLayout linLayout=new LinearLayout(context);
			if (debug)
				linLayout.setBackgroundColor(idx*10);
			
			linLayout.setOrientation(LinearLayout.HORIZONTAL);
			linLayout.setGravity(Gravity.CENTER_VERTICAL);
			linLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hourHeight));

			LinearLayout timeLayout=new LinearLayout(context);
			timeLayout.setOrientation(LinearLayout.VERTICAL);
			timeLayout.setGravity(Gravity.CENTER);
			timeLayout.setLayoutParams(new LinearLayout.LayoutParams(EPUtility.DP(35), LinearLayout.LayoutParams.MATCH_PARENT));
			TextView tv=new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
			tv.setTypeface(null,Typeface.BOLD); //CHANGE FONT WEIGHT
			tv.setPadding(5, 0, 5, -2);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR)); 
			String time="";
			tv.setBackgroundColor(0);
			// 12-hour labels: 13 becomes 1, while 12 and 0 stay as they are. Hours below 12 are
			// marked AM and the rest PM.
			if (idx>12)
				time+=idx-12;
			else
				time+=idx;
			
			tv.setText(time);
			
			TextView tv2=new TextView(context);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
			tv2.setPadding(5, -2, 5, 0);
			tv2.setGravity(Gravity.CENTER_HORIZONTAL);
			tv2.setTextColor(Color.GRAY);
			tv2.setBackgroundColor(0);
			if (idx<12)
				time="AM";
			
			else
				time="PM";
			
			tv2.setText(time);
			
			timeLayout.addView(tv);
			timeLayout.addView(tv2);

	        ImageView iv= new ImageView(context);
			iv.setPadding(3, 0, 0, 0);
			iv.setBackgroundColor(0);
			iv.setImageBitmap(lineBmp);
			iv.setAlpha(100);
			linLayout.addView(timeLayout);
			linLayout.addView(iv);
			
			verLayout.addView(linLayout);
		}
		
		relLayout.addView(verLayout);
		
		// Button width is the screen width minus the label margin, 10 pixels, and
		// VERT_TB_RIGHT_PAD+5 for each vertical bar, so buttons end before the bars. It must be
		// set before the Draw calls below.
		buttonWidth=screenWidth-(buttonXOffset+10)-VERT_TB_RIGHT_PAD*numVerticalTimeblocks;
		buttonWidth=buttonWidth-(numVerticalTimeblocks*5);
		//Draw buttons from TimeBlocks
		DrawButtonsFromTimeBlocks(context, dayIndex, "button_alt", relLayout);
		
		// Must run before GetOrganizedBlocksForSessions, which reads curDaySessionIDs.
		BuildSessionIdList(dayIndex);
		ArrayList<ArrayList<SessionBlock>> blocks = new ArrayList<ArrayList<SessionBlock>>();
		blocksTable = (BlocksTable) App.data().getTable("blocks");
		blocksTable.GetOrganizedBlocksForSessions(curDaySessionIDs, MaxScheduleItemsPerBlock(), blocks);
		// Blocks are organized even in inverted mode. Only the drawing of the session and meeting
		// buttons is skipped.
		if (bInvertTimeblocks == false)
			BuildScheduleButtons(relLayout, dayIndex, blocks);
		ArrayList<ArrayList<SessionBlock>> meetings = new ArrayList<ArrayList<SessionBlock>>();
		CreateMeetingBlocks(true, dayIndex, meetings);
		if (bInvertTimeblocks == false)
			BuildScheduleButtons(relLayout, dayIndex, meetings);

		// vertTBLayout is null only when the day has no vertical blocks, and in that case no
		// header is added to it.
		DrawVerticalTimeblocks(dayIndex, vertTBLayout, relLayout);
		
		//ADD LINE OF CURRENT TIME, IF DATE IS TODAY
		if (agendaTable.GetDayDate(dayIndex).equals(
				EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD)))
		{
			Bitmap nowLineBmp=Bitmap.createBitmap(screenWidth, 4, Bitmap.Config.ARGB_8888);
			Canvas nowCanvas = new Canvas();
			nowCanvas.setBitmap(nowLineBmp);
			//RED line
			Paint mPaint2 	= new Paint();
			
	        mPaint2.setColor(Color.RED);
	        mPaint2.setStrokeWidth(10);
	        int startX2=0;
	        int startY2=0;
	        int stopX2=lineWidth;
	        int stopY2=startY2;
	        nowCanvas.drawLine(startX2, startY2, stopX2, stopY2, mPaint2);
	        ImageView iv= new ImageView(context);
			iv.setPadding(50, top+currentTimePos, 0, 0);
			iv.setBackgroundColor(0);
			iv.setImageBitmap(nowLineBmp);
			relLayout.addView(iv);
		}
		
		sv.addView(relLayout);
		// The ScrollView gets the day index as its id.
		sv.setId(position);
		return sv;
	}
	
	/**
	 * Collects the current day's scheduled session ids from dateTimeList only. Personal entries go
	 * through CreateMeetingBlocks instead.
	 */
	protected void BuildSessionIdList(int dayIdx)
	{
		curDaySessionIDs = "";
		agendaTable = (AgendaTable) App.data().getTable("agenda");
		String agendaDayDate = agendaTable.GetDayDate(dayIdx);

		for (int idx = 0; idx < dateTimeList.size(); idx++)
		{
			String dateStr = dateTimeList.get(idx).GetDate();
				
			if (dateStr.equals(agendaDayDate))
			{
				if (curDaySessionIDs.length() > 0)
					curDaySessionIDs += ",";
				curDaySessionIDs += "'";
				curDaySessionIDs += dateTimeList.get(idx).GetId();
				curDaySessionIDs += "'";
			}
		}
	}
	
	/**
	 * Turns the day's personal entries into SessionBlocks whose ids are their positions in
	 * personalDateTimeList, then lets BlocksTable group them. It uses the agendaTable and
	 * blocksTable fields, so it must run after GetDayView has set them. With bPersonalMeetings
	 * false, an empty list is organized.
	 */
	protected void CreateMeetingBlocks(boolean bPersonalMeetings, int dayIdx, 
		ArrayList<ArrayList<SessionBlock>> meetingBlocks)
	{
		ArrayList<SessionBlock> meetings = new ArrayList<SessionBlock>();
		String agendaDayDate = agendaTable.GetDayDate(dayIdx);
		
		if (bPersonalMeetings)
		{
			for (int idx = 0; idx < personalDateTimeList.size(); idx++)
			{
				DateTimeItem dti = personalDateTimeList.get(idx);
				if (dti.GetDate().equals(agendaDayDate))
				{
					SessionBlock sb = new SessionBlock(""+idx, dti.GetDate(), dti.GetTitle(), dti.GetStart(), dti.GetStop(),
							dti.GetColor(), dti.GetLocation());

					meetings.add(sb);
				}
			}
		}
		
		blocksTable.GetOrganizedBlocksForMeetings(meetings, MaxScheduleItemsPerBlock(), meetingBlocks);
		
		//Copy color, location and title to the organized blocks, matched by id
		for (int idx=0; idx<meetingBlocks.size(); idx++)
		{
			for (int idx2=0; idx2<meetingBlocks.get(idx).size(); idx2++)
			{
				for (int idx3=0; idx3 < meetings.size(); idx3++)
				{
					if (meetingBlocks.get(idx).get(idx2).GetId().equals(meetings.get(idx3).GetId()))
					{
						meetingBlocks.get(idx).get(idx2).SetColor(meetings.get(idx3).GetColor());
						meetingBlocks.get(idx).get(idx2).SetLocation(meetings.get(idx3).GetLocation());
						meetingBlocks.get(idx).get(idx2).SetTitle2(meetings.get(idx3).GetTitle2());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Draws non-vertical time blocks as translucent buttons placed in the columns given by
	 * GetColPos/GetNumCol, and skips any block with zero columns. For example, with buttonWidth
	 * 600 and three columns, a block in column 2 is 198 pixels wide at leftMargin
	 * buttonXOffset+400.
	 */
	public void DrawButtonsFromTimeBlocks(Context context, int day, String buttonName, RelativeLayout relLayout)
	{
		agendaTable = (AgendaTable) App.data().getTable("agenda");
		TimeBlockTable timeBlockTable = (TimeBlockTable) App.data().getTable("timeblock");
      	CategoriesXml categoriesXml = App.getManifest().getCategoriesXml();
		
		// Same grid top as GetDayView, so these buttons line up with the hour rows.
		int top=GetNumVerticalTimeblocks(day)*(VERT_TB_HEIGHT+VERT_TB_TOP_PAD);
		if (top>0)
			top+=EPUtility.DP(7);
		
		ArrayList<String> timeBlockIds = new ArrayList<String>();

		String date = agendaTable.GetDayDate(day);
		int num = timeBlockTable.GetIdsWithDate(date, timeBlockIds);

		for (int idx = 0; idx < num; idx++)
		{
			TimeBlockData timeBlockData = new TimeBlockData();
			timeBlockTable.GetItemFromId(timeBlockIds.get(idx), timeBlockData);
			if(!timeBlockData.GetBlocktype().equals("vertical"))
			{
				
				int tsi = EPUtility.GetTimeInMinutesFromTime(timeBlockData.GetStart());
				int startPos = top+(hourHeight*tsi)/minPerHour;
				int tei = EPUtility.GetTimeInMinutesFromTime(timeBlockData.GetEnd());
				int endPos = top + (hourHeight*tei)/minPerHour;
				String id=timeBlockData.GetId();
				
				int color = Color.LTGRAY;
				// Only a block with exactly one category takes its category colour. Other blocks,
				// and colours that fail to parse, stay light gray.
				String colorStr = categoriesXml.GetCategoryColor((timeBlockData.GetCategoryList())[0]);

				try
				{
					if (timeBlockData.GetNumCategories() == 1)
						color = Color.parseColor(colorStr);
				} 
				catch (Exception e)
				{
					LogUtil.e(TAG, "Unable to parse color: " + colorStr);
					// default to LTGRAY
				}

				String name = timeBlockData.GetName();
				int colpos = timeBlockData.GetColPos();
				int numcol = timeBlockData.GetNumCol();
				if(numcol!=0)
				{
					int height = endPos - startPos;
					int width = buttonWidth / numcol;
					// Example with hourHeight 130, hourOffset 8 and no header: a 09:30 start (570)
					// gives startPos 1235, and 1235-1040+65 = 260, the centre of the 9 o'clock
					// row.
					int start=startPos-(hourOffset*hourHeight)+(hourHeight*30/minPerHour); //shift by half an hour
					View v=CreateButton(this,name,"",buttonName,id,idx,color,15,start,height,width-2,true,"");
					FrameLayout container=new FrameLayout(context);
					RelativeLayout.LayoutParams containerParam= new RelativeLayout.LayoutParams(width-2, height);
					containerParam.leftMargin = buttonXOffset+width*colpos;
					containerParam.topMargin = start ; 
					container.addView(v);
					relLayout.addView(container,containerParam);
				}
			}
		}
	}
	
	/**
	 * Counts the day's "vertical" time blocks. It reads the agendaTable and timeBlockTable fields,
	 * which GetDayView sets first.
	 */
	protected int GetNumVerticalTimeblocks(int dayIdx)
	{
		ArrayList<String> timeBlockIds = new ArrayList<String>();
		String date = agendaTable.GetDayDate(dayIdx);
		int num = timeBlockTable.GetIdsWithDate(date, timeBlockIds);
		int count = 0;

		for (int idx = 0; idx < num; idx++)
		{
			TimeBlockData timeBlockData = new TimeBlockData();
			timeBlockTable.GetItemFromId(timeBlockIds.get(idx), timeBlockData);
			if (timeBlockData.GetBlocktype().equals("vertical"))
				count++;
		}
		
		return count;
	}
	
	/**
	 * Draws at most two vertical blocks, in the order of their ids. The position 0 or 1 picks the
	 * header row and the bar column.
	 */
	protected void DrawVerticalTimeblocks(int dayIdx, ViewGroup parent1, ViewGroup parent2)
	{
		ArrayList<String> timeBlockIds = new ArrayList<String>();
		String date = agendaTable.GetDayDate(dayIdx);
		int num = timeBlockTable.GetIdsWithDate(date, timeBlockIds);
		int index = 0;
		
		for (int idx = 0; idx < num; idx++)
		{
			if (index == 2)
				break; //at most 2
			
			TimeBlockData timeBlockData = new TimeBlockData();
			
			timeBlockTable.GetItemFromId(timeBlockIds.get(idx), timeBlockData);
			if (timeBlockData.GetBlocktype().equals("vertical"))
			{
				DrawVerticalTimeblock(index, dayIdx, timeBlockData, parent1, parent2);
				index++;
			}
		}
	}

	/**
	 * Draws one vertical block: a header row in parent1 with times, name and room, plus overlays
	 * in parent2. The overlays are a 5-pixel bar over the block's time span, a connector from the
	 * header down to the bar, and the header's left and bottom edges.
	 */
	protected void DrawVerticalTimeblock(int index, int dayIdx, TimeBlockData td, 
			ViewGroup parent1, ViewGroup parent2)
	{
		int blockTop = GetNumVerticalTimeblocks(dayIdx)*(VERT_TB_HEIGHT+VERT_TB_TOP_PAD)+EPUtility.DP(7);
		
		int color = Color.BLACK;
		String tbColor = td.GetColor();
		if (tbColor != null && tbColor.length() > 0)
		{
			// Colours without a leading '#' get one, so "FF0000" becomes "#FF0000". A missing or
			// unparsable colour falls back to black.
			if (tbColor.charAt(0) != '#')
				tbColor = "#" + tbColor;
			
			try
			{
				color = Color.parseColor(tbColor);
			} 
			catch (Exception e)
			{
				LogUtil.e(TAG, "Unable to parse color: " + tbColor);
				// default to BLACK
			}
		} else
			LogUtil.e(TAG, "Unable to fetch color from TimeBlockData object");
		
		//Outer view becomes clickable below when the subtitle is a known room

		LinearLayout outer=new LinearLayout (this);
		outer.setOrientation(LinearLayout.VERTICAL);
		outer.setGravity(Gravity.CENTER_VERTICAL);
		outer.setBackgroundColor(0);
		outer.setTag(td.GetId());
		outer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, VERT_TB_HEIGHT));
		
		
	    String tdDesc = td.GetName() + ", from" + EPUtility.GetLocalizedTime2(td.GetStart()) + ", to " 
	    		+ EPUtility.GetLocalizedTime2(td.GetEnd());
	    
		outer.setContentDescription(tdDesc);
		
		LinearLayout inner=new LinearLayout (this);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER_VERTICAL);
		inner.setBackgroundColor(0);
		inner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, VERT_TB_HEIGHT-1));
		
		TextView tv=new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
		tv.setPadding(5, 0, 5, 0);
		tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tv.setLines(2);
		tv.setTextColor(Color.GRAY);
		tv.setBackgroundColor(0);
		String time = EPUtility.GetLocalizedTime2(td.GetStart());
		time += "\n";
		time += EPUtility.GetLocalizedTime2(td.GetEnd());
		tv.setText(time);
		
		tv.setLayoutParams(new LinearLayout.LayoutParams(EPUtility.DP(65), VERT_TB_HEIGHT-1));
		inner.addView(tv);
		
		LinearLayout titleLayout=new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, VERT_TB_HEIGHT-1));
		
		
		TextView title = new TextView(this);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		title.setPadding(10, 5, 15, 0);
		title.setEllipsize(TruncateAt.END);
		title.setLines(1);
		title.setSingleLine();
		title.setTextColor(Color.BLACK);
		title.setBackgroundColor(0);
		title.setText(td.GetName());
		titleLayout.addView(title);

		TextView subTitle=new TextView(this);
		subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		subTitle.setPadding(10, -5, 15, 0);
		subTitle.setEllipsize(TruncateAt.END);
		subTitle.setLines(1);
		subTitle.setSingleLine();
		subTitle.setBackgroundColor(0);
		subTitle.setTextColor(Color.GRAY);
		MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
		MapsData md=new MapsData();
		// The header becomes clickable only when its subtitle matches a room in the maps table.
		// onClick then opens that room on the map.
		if (mapsTable.GetItemFromRoomname(td.GetSubtitle(), md))
		{
			outer.setOnClickListener(this);
			subTitle.setTextColor(App.data().defines().BANNER_COLOR);
			outer.setTag(td.GetId());
		}
		subTitle.setText(td.GetSubtitle());

		titleLayout.addView(subTitle);
		inner.addView(titleLayout);
		
		int	screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		View lineView=new View(this);
		lineView.setBackgroundColor(color);
		if (index == 0)
			lineView.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth-EPUtility.DP(5)-VERT_TB_RIGHT_PAD, 1));
		else
			lineView.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth-EPUtility.DP(5)-VERT_TB_RIGHT_PAD*2, 1));

		outer.addView(inner);
		parent1.addView(outer);
		
		//Draw a vertical line
		int startPos = blockTop+(EPUtility.GetTimeInMinutesFromTime(td.GetStart())*hourHeight)/minPerHour;
		int start=startPos-(hourOffset*hourHeight)+(hourHeight*30/minPerHour); //shift by half an hour

		int endPos = blockTop+(EPUtility.GetTimeInMinutesFromTime(td.GetEnd())*hourHeight)/minPerHour;

		FrameLayout container=new FrameLayout(this);
		container.setBackgroundColor(color);
		RelativeLayout.LayoutParams containerParam= new RelativeLayout.LayoutParams(5, endPos-startPos);
		// Block 0's bar sits DP(5)+VERT_TB_RIGHT_PAD from the right edge, and block 1's bar sits
		// one more pad to its left.
		containerParam.leftMargin = (screenWidth-EPUtility.DP(5)-(index+1)*VERT_TB_RIGHT_PAD); 
		containerParam.topMargin = start ; 
		parent2.addView(container,containerParam);

		//Thin line connecting the header to the vertical bar
		int lineStart = VERT_TB_HEIGHT*(index+1);
		int lineEnd = start;
		container=new FrameLayout(this);
		container.setBackgroundColor(color);
		containerParam= new RelativeLayout.LayoutParams(1, lineEnd-lineStart);
		containerParam.leftMargin = (screenWidth-EPUtility.DP(5)-(index+1)*VERT_TB_RIGHT_PAD)+2; 
		containerParam.topMargin = lineStart ; 
		parent2.addView(container,containerParam);

		//Left edge of the header
		lineStart = VERT_TB_HEIGHT*index+EPUtility.DP(5);
		lineEnd = VERT_TB_HEIGHT*(index+1);
		container=new FrameLayout(this);
		container.setBackgroundColor(color);
		containerParam= new RelativeLayout.LayoutParams(EPUtility.DP(2), lineEnd-lineStart);
		containerParam.leftMargin = 2; 
		containerParam.topMargin = lineStart ; 
		parent2.addView(container,containerParam);

		//Bottom edge of the header
		container=new FrameLayout(this);
		container.setBackgroundColor(color);
		int width = screenWidth-EPUtility.DP(5)-VERT_TB_RIGHT_PAD*(index+1);
		containerParam= new RelativeLayout.LayoutParams(width, EPUtility.DP(1));
		containerParam.leftMargin = 2; 
		containerParam.topMargin = VERT_TB_HEIGHT*(index+1) ; 
		parent2.addView(container,containerParam);
	}
	
	/**
	 * Converts the screen width to dp and picks how many columns a block may use. For example,
	 * 1080 pixels at density 3 is 360 dp, which gives 3 columns, and 800 dp gives 6.
	 */
	public int MaxScheduleItemsPerBlock()
	{
		int scale = 1;
        // width in dp dimensions
		Display display = getWindowManager().getDefaultDisplay();

    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);

		scale = (int) (display.getWidth()/metrics.density);

		if (scale >= 1024)
			return 8;
		if (scale >= 768)
			return 6;
		if (scale >= 480)
			return 4;
		return 3;
	}

	/**
	 * For each bucket, blocks are split to fit maxColumns, sorted and packed. Every block in the
	 * bucket is then drawn against the number of columns the packing actually used.
	 */
	protected void BuildScheduleButtons(RelativeLayout relLayout,
			int dayIndex, ArrayList<ArrayList<SessionBlock>> blocks)
	{
		int maxColumns = MaxScheduleItemsPerBlock();
		for (int bucket = 0; bucket < blocks.size(); bucket++)
		{
			blocksTable.SplitBlocks(blocks.get(bucket), maxColumns);
			blocksTable.SortBlocks(blocks.get(bucket));
			int numColumnsUsed = blocksTable.PackBlocks(blocks.get(bucket),
					maxColumns);

			for (int idx = 0; idx < blocks.get(bucket).size(); idx++)
			{
				DrawScheduleBlock(blocks.get(bucket).get(idx), dayIndex,
						relLayout, numColumnsUsed);
			}
		}
	}

	/**
	 * Draws one session or meeting block. Several sessions show a count with the category as
	 * subtitle, one session shows its agenda title and location, and a personal meeting (no
	 * sessions) shows the title and location copied in CreateMeetingBlocks.
	 */
	protected void DrawScheduleBlock(SessionBlock block, int dayIdx,
			RelativeLayout relLayout, int numColumns)
	{
		int numVerticalTimeblocks = GetNumVerticalTimeblocks(dayIdx);
		int top = numVerticalTimeblocks * (VERT_TB_HEIGHT + VERT_TB_TOP_PAD);
		
		if (numVerticalTimeblocks > 0)
			top += EPUtility.DP(7);

		String title = "";
		String location = "";

		if (block.sessionIDs.size() > 1)
		{
			title = block.sessionIDs.size() + " ";
			title += EPLocal.getString(351);
			if (block.GetCategoryId().length() > 0)
				location = block.GetCategoryId();
		} 
		else if (block.sessionIDs.size() == 1)
		{
			String [] sessionIDArr = block.sessionIDs.toArray(new String[0]);
			if(sessionIDArr.length > 0)
			{
				AgendaData ad = new AgendaData();
				agendaTable.GetTableData(sessionIDArr[0], ad);

				title = ad.GetTitle();
				location = ad.GetLocation();
			}
		} else
		{
			title = block.GetTitle2();
			location = block.GetLocation();
		}
		
		if (title == null)
			title = "";
		
		if (location == null)
			location = "";
		
		int eventIdx=0;
		int color = Color.LTGRAY;
		if (block.GetColor().length() > 0)
		{
			try
			{
				// "#" is prepended and "##" collapsed, so both "00AA00" and "#00AA00" become
				// "#00AA00". Without a block colour, the category colour is used, and light gray
				// is the fallback.
				String blockColor="#" + block.GetColor();
				blockColor = blockColor.replace("##", "#");
				
				color = Color.parseColor(blockColor);
			} 
			catch (Exception e)
			{
				LogUtil.e(TAG, "Unable to parse color: " + block.GetColor());
				// default to LTGRAY
			}
		} 
		else if (block.GetCategoryId().length() > 0)
		{
			CategoriesXml categoriesXml = App.getManifest().getCategoriesXml();
			String sColor = categoriesXml.GetCategoryColor(block.GetCategoryId());
			try
			{
				color = Color.parseColor(sColor);
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "Unable to parse color: " + sColor);
				// default to LTGRAY
			}
		}

		// block dimensions
		int startPos = top + (block.GetStartInt() * hourHeight) / minPerHour;
		int endPos = top + (block.GetEndInt() * hourHeight) / minPerHour;
		
		int start=startPos-(hourOffset*hourHeight)+(hourHeight*30/minPerHour); //shift by half an hour
		
		int height = endPos - startPos;
		// Example: buttonWidth 600 and 4 columns give a 145-pixel column, so a block two columns
		// wide at index 1 is 290 wide at offset 145+15 = 160.
		int width = (buttonWidth-20) / numColumns * block.GetColumnWidth();
		int offset = (block.GetColumnIndex() * ((buttonWidth-20) / numColumns))+15;
		String tag = "";
		
		String personalImg = "";
		// A personal meeting gets tag "PSCHED" and its list position as view id. Sessions get an
		// agenda URN with their ids joined by "|". onClick reads exactly these.
		if (block.sessionIDs.size() == 0)
		{
			personalImg = "mini_personal";
			tag="PSCHED";
			eventIdx = Integer.parseInt(block.GetId());
		}
		else if (block.sessionIDs.size() >= 1)
		{
			if(block.sessionIDs.size() > 1)
			{
				// The button is standing in for more than one session.
				personalImg = sListIndicator;
			}
			tag="urn:norbera:all:agenda:id:";
			
			String sSessionIDs = EPUtility.CreateSeparatedString(block.sessionIDs, "|", false);
			tag += sSessionIDs;
		}

		View v=CreateButton(this,title,location,title,tag,eventIdx,color,15,start,height,width-2,false,personalImg);
		FrameLayout container=new FrameLayout(this);
		// The button is positioned through the container's padding rather than layout margins.
		container.setPadding(buttonXOffset+offset, start, 0, 0); 
		
		container.addView(v);
		relLayout.addView(container);
	}
	
	/**
	 * Builds a clickable button sized width by numMin pixels. The inner layout carries the click
	 * listener, the tag id and the view id that onClick reads. gradient true gives a faint fill
	 * with dark text and arrow, and false gives a solid colour with a shadow layer, a stroke and
	 * white text.
	 */
	public View CreateButton(Context context, final String name, String sub_name, String file, String id, int index, int color, int strSize, int startMin, int numMin, int width, boolean gradient, String personalImg)
	{
		FrameLayout myLayout;
		// Heights are raised to at least DP(strSize+10), for example DP(25) for size 15, so a
		// single line of text always fits.
		if(numMin<EPUtility.DP(strSize+10))
			numMin=EPUtility.DP(strSize+10);
		LinearLayout linLayout;
		
		int DP2=EPUtility.DP(2);
		int DP8=EPUtility.DP(8);
		
		RelativeLayout absLayout=new RelativeLayout(context);
		absLayout.setLayoutParams(new ViewGroup.LayoutParams(width,numMin+DP2));
		
		linLayout=new LinearLayout(context);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout relLayout=new LinearLayout(context);
		
		relLayout.setOrientation(LinearLayout.VERTICAL);
		relLayout.setGravity(Gravity.LEFT | Gravity.TOP);
		relLayout.setPadding(0, 0, 0, 0); 
		relLayout.setLayoutParams(new ViewGroup.LayoutParams(width, numMin-DP2));
		relLayout.setOnClickListener(this);
		relLayout.setTag(id);
		relLayout.setId(index);
		
		int[] shadowColors=new int[2];
		shadowColors[0]=color;
		shadowColors[1]=color;
		if (gradient == false)
		{
			shadowColors[0]=0x50111111;
			shadowColors[1]=0x40000000;
		    GradientDrawable grd = new GradientDrawable(GradientDrawable.Orientation.BR_TL, shadowColors);
		    grd.setAlpha(204); // #cc
		    grd.setShape(GradientDrawable.RECTANGLE);
		    grd.setCornerRadius(DP8);
			//SET GRADIENT
			myLayout=new FrameLayout(context);
			myLayout.setBackgroundColor(0);
			myLayout.setBackgroundDrawable(grd);
			RelativeLayout.LayoutParams myLayoutP= new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, (numMin)/2);
			
			myLayoutP.leftMargin=0;
			myLayoutP.topMargin=(numMin)/2+DP2;
			absLayout.addView(myLayout,myLayoutP);
		}
		int [] colors = new int[] {color, color};
		if (gradient == true)
		{
			// The AND keeps the RGB and reduces alpha to at most 0x40 and 0x38, so an opaque
			// colour becomes a faint tint.
			colors[0]=0x40ffffff & color; //#40nnnnnn
			colors[1]=0x38ffffff & color;	// #38nnnnnn
			
			String tdDesc = name + ", " + EPLocal.getString(561) + " " + name;
			relLayout.setContentDescription(tdDesc);
		}

	    GradientDrawable grd = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
		grd.setShape(GradientDrawable.RECTANGLE);
		grd.setCornerRadius(DP8);
		if (gradient == false)
		{
			grd.setStroke(2, Color.argb(64,0,0,0));
		}
		relLayout.setBackgroundDrawable(grd);
		
		
		int personalImgOffset=0;
		int p5=EPUtility.DP(5);
		int p30=EPUtility.DP(30);
		
		ImageView personalImageView=null;
		// The icon pushes the title right by its size: DP(30) normally, DP(25) for the list
		// indicator.
		if(!personalImg.equals(""))
		{
			personalImgOffset=EPUtility.DP(30);
			
			personalImageView=new ImageView(context);
			personalImageView.setPadding(p5,p5,p5,p5);
			int size=p30;
			if (personalImg.equals(sListIndicator))
			{
				size = EPUtility.DP(25);
				personalImgOffset = size;
			}
			personalImageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			
			personalImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
			personalImageView.setImageBitmap(FilesUtil.getBitmap(personalImg));
		}
		
		boolean bUseDarkArrow=false;
		
		TextView tv= new TextView(context);
		tv.setGravity(Gravity.LEFT| Gravity.TOP);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setEllipsize(TruncateAt.END);
		tv.setLines(1);
		tv.setSingleLine();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,strSize);
		tv.setGravity(Gravity.LEFT| Gravity.TOP);
		if (gradient==true)
		{
			tv.setTextColor(Color.parseColor("#50333333")); 
			bUseDarkArrow=true;
		}
		else
			tv.setTextColor(Color.WHITE);
		tv.setMaxWidth(width-EPUtility.DP(20));
		tv.setPadding(p5+personalImgOffset, 0, p5, p5);
		tv.setText(name);
		TextView tv2=null;
		// The subtitle appears only when the button is at least half an hour tall, and exactly
		// half an hour gets the smaller text.
		if(!sub_name.equals("")&&numMin>=hourHeight/2)
		{	
			tv2=new TextView(context);
			if (gradient==false)
				tv2.setTextColor(Color.parseColor("#7FFFFFFF"));
			
			if(numMin==hourHeight/2)
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,strSize-5);
			else
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,strSize);
			int offset=EPUtility.DP(20);
			tv2.setPadding(p5, offset, p5, p5);
			tv2.setEllipsize(TruncateAt.END);
			tv2.setLines(1);
			tv2.setSingleLine();
			tv2.setText(sub_name);
			tv2.setMaxWidth(width-offset);
		}
		linLayout.addView(relLayout);
		
		ImageView iv_access=new ImageView(context);
		iv_access.setBackgroundColor(0);

		// Places the arrow DP(20) from the right edge, roughly centred vertically.
		iv_access.setPadding(width-EPUtility.DP(20), (numMin-30)/2, 0, 0);
		if (bUseDarkArrow)
		{
			iv_access.setImageBitmap(FilesUtil.getBitmap("arrow"));
			iv_access.setAlpha(64);
		}
		else
			iv_access.setImageBitmap(FilesUtil.getBitmap("arrow_w"));
		
		// Add order sets the stacking: background first, then arrow, icon and title, with the
		// subtitle on top.
		absLayout.addView(linLayout);
		absLayout.addView(iv_access);
		if(personalImageView!=null)
			absLayout.addView(personalImageView);
		absLayout.addView(tv);
		if(tv2!=null)
			absLayout.addView(tv2);
		
		return absLayout;
		
	}
	
	/**
	 * Allocates a width by numMin bitmap and has a yellow-to-white rounded GradientDrawable draw
	 * into it.
	 */
	public Bitmap BuildButtonBitmap(Context context, int numMin, int width)
	{
	   	int height=numMin;
    	Bitmap buttonBmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas btnCanvas = new Canvas();
    	btnCanvas.setBitmap(buttonBmp);
	    Paint btnPaint = new Paint();
	    btnPaint.setAntiAlias(true);
	    btnPaint.setColor(Color.WHITE);
	    btnPaint.setAlpha(170);
	    //Gradient yellow to white
	    GradientDrawable grd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.YELLOW, Color.WHITE });
	    grd.setShape(GradientDrawable.RECTANGLE);
	    grd.setCornerRadius(20f);
	    grd.draw(btnCanvas);
        return buttonBmp;
	}
	/**
	 * Always builds a new day view, so convertView is never reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View newConvertView=GetDayView(this,(ScrollView)convertView, position);
		return newConvertView;
	}
	
	/**
	 * Makes the current day view full width at the origin, hides the other created day views and
	 * brings the current one to the front.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		bAnimating = false;

		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		calendarViews.get(curIndex).setLayoutParams(params);
		for (int idx = 0; idx < calendarViews.size(); idx++)
		{
			if (idx != curIndex && calendarViews.get(idx) != null)
		   		calendarViews.get(idx).setVisibility(View.GONE);
		}
	   	 
	   	 UpdateCalendarViews();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	private void UpdateCalendarViews()
	{
		calendarViews.get(curIndex).bringToFront();
	}
	
    /**
     * "back" and "next" move one day within 0..numDays-1, then recompute the offset and redraw.
     * Clicks are ignored while bAnimating is set, and the return value is always 0.
     */
    @Override
    public int OnHandoutButtonClick(String name, int index, int itemIndex)
    {
    	if (bAnimating == false)
    	{
	    	if (name.equals("back"))
	    	{
	    		LogUtil.i(TAG, "NEXT: curIndex = " + curIndex);
	    		if (curIndex - 1 >= 0)
	    		{
	    			curIndex--;
	    			DetermineHourOffset();
	    			LoadDayView(curIndex);
	    		}
	    	} else if (name.equals("next"))
	    	{
	    		LogUtil.i(TAG, "BACK: curIndex = " + curIndex);
	    		if (curIndex + 1 < numDays)
	    		{
	    			curIndex++;
	    			DetermineHourOffset();
	    			LoadDayView(curIndex);
	    		}
	    	}
    	}
    	return 0;
    }

	protected void SetScrollToTime(String time)
	{
	}
	
	/**
	 * Rebuilds both schedule lists from the user profile and computes hourOffset for curIndex.
	 * Example: a 07:30 session (450) lowers the offset from 8 to 7, and a time block starting at
	 * 06:45 then lowers it to 6.
	 */
	protected void DetermineHourOffset()
	{
		hourOffset=8;

		UserProfile userProfile = App.data().getUserProfile();
		dateTimeList.clear();
		personalDateTimeList.clear();
		ArrayList<TableData> userProfileItemList = new ArrayList<TableData>();
		// Fifty placeholder items for GetItemArrayFromTable to fill. Its return value says how
		// many were used.
		for (int idx = 0; idx < 50; idx++)
			userProfileItemList.add(new UserProfileItem());
		
		int numPersonalSched = userProfile.GetItemArrayFromTable("pschedule", userProfileItemList);
		for (int idx = 0; idx < numPersonalSched; idx++)
		{
			UserProfileItem item = (UserProfileItem) userProfileItemList.get(idx);
			ProcessUserProfileItem(item);
		}

		ArrayList<String> sessionIdList = new ArrayList<String>();
		agendaTable = (AgendaTable) App.data().getTable("agenda");
		sessionIdList.clear();
		numItemsScheduled = userProfile.GetFieldArrayFromType("agenda",
				"schedule", sessionIdList);
		// More than 1000 scheduled sessions shows a warning dialog once per instance.
		if (numItemsScheduled > 1000 && bNotifiedManySessions == false)
		{
			bNotifiedManySessions = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			String msg = EPLocal.getString(350);
			builder.setTitle(EPLocal.getString(354));
			builder.setMessage(msg).setPositiveButton(EPLocal.getString(82),
				new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id)
			    	{
			    		dialog.dismiss();
			    	}
				});

			AlertDialog alert = builder.create();
			alert.show();
		}
		agendaArrayList.ensureCapacity(numItemsScheduled);
		String agendaIdList = "";

		// Builds a quoted, comma-separated id list such as 'A','B' with one AgendaData slot per
		// id, for GetListFromIds to fill.
		for (int i = 0; i < numItemsScheduled; i++)
		{
			if (i != 0)
				agendaIdList += ",";
			agendaIdList += "'";
			agendaIdList += sessionIdList.get(i);
			agendaIdList += "'";
			agendaArrayList.add(new AgendaData());
		}
		
		int cnt = agendaTable.GetListFromIds(agendaIdList, agendaArrayList, false);
		if(cnt != numItemsScheduled)
			LogUtil.e(TAG, "Not all scheduled items retrieved");
		
		for (int idx = 0; idx < cnt; idx++)
		{
			AgendaData agendaData = (AgendaData) agendaArrayList.get(idx);
			if (agendaData == null)
				continue;
			// Only rows whose id is in the profile's schedule list are stored.
			if(sessionIdList.contains(agendaData.GetId()))
				ProcessAgendaDataItem (agendaData, "store");
		}

		int start = GetStartHourFromTimeBlock(agendaTable.GetDayDate(curIndex));
		
		if(hourOffset > start)
			hourOffset = start;
		
		LogUtil.i(TAG, "hourOffset:"+hourOffset);
	}
	
	/**
	 * Returns the hour of the date's first time block start, never later than 8. For example,
	 * "06:45" is 405 minutes, which gives 6, and anything from 08:00 on gives 8.
	 */
	public int GetStartHourFromTimeBlock(String date)
	{
		int minTime=8*60;
		TimeBlockTable timeblockTable = (TimeBlockTable) App.data().getTable("timeblock");
		String hourStr = timeblockTable.GetFirstStartTime(date);
		if(hourStr!=null&&!hourStr.isEmpty())
		{
			int first=EPUtility.GetTimeInMinutesFromTime(hourStr);
			if(first<minTime)
			{
				minTime=first;
			}
		}
		return (int) Math.floor(minTime/60);
	}

	/**
	 * Applies one profile change. Personal entries are added or removed through DateTimeItem
	 * equality, and only a store can lower the offset, with the item's type value compared against
	 * the current day's date. Agenda items are looked up and passed on. Returns true when
	 * hourOffset changed.
	 */
	protected boolean ProcessUserProfileItem(UserProfileItem item)
	{
		if (item.GetTable().equals("pschedule"))
		{
			DateTimeItem dateTime = new DateTimeItem(item);

			if (item.GetOper().equals("store"))
				personalDateTimeList.add(dateTime);
			else if (item.GetOper().equals("remove"))
				personalDateTimeList.remove(dateTime);
			
			if (item.GetOper().equals("store"))
			{
				int start = EPUtility.TimeSinceMidnight(item.GetTid());
				return UpdateHourOffset(item.GetType(), start);
			}
		} else if (item.GetTable().equals("agenda"))
		{
			agendaTable = (AgendaTable) App.data().getTable("agenda");
			AgendaData agendaData = new AgendaData();
			agendaTable.GetTableData(item.GetIdx(), agendaData);
			return ProcessAgendaDataItem(agendaData, item.GetOper());
		}
		
		return false;
	}
	
	/**
	 * Adds a session only if an equal item is not already listed, removes it on "remove", and
	 * returns true only when a store lowered hourOffset.
	 */
	protected boolean ProcessAgendaDataItem(AgendaData agendaData, String oper)
	{
		if(agendaData==null)
		{
			LogUtil.e(TAG, "NULL schedule item found");
		}
		
		DateTimeItem dateTime = new DateTimeItem(agendaData);
		
		if (agendaData.GetDate() != null)
		{
			if (oper.equals("store") && !dateTimeList.contains(dateTime))
			{
				dateTimeList.add(dateTime);
				int start = EPUtility.TimeSinceMidnight(agendaData.GetStart());
				return UpdateHourOffset(agendaData.GetDate(), start);

			} else if (oper.equals("remove"))
			{
				dateTimeList.remove(dateTime);
			}
		} else
		{
			LogUtil.e(TAG, "Invalid schedule item found: " + agendaData.GetId());
		}
		
		return false;
	}
	
	/**
	 * Lowers hourOffset only for an item on the displayed day that starts in an earlier hour. For
	 * example, start 450 (07:30) with offset 8 gives 7.
	 */
	protected boolean UpdateHourOffset(String date, int start)
	{
		agendaTable = (AgendaTable) App.data().getTable("agenda");		
		String curDay = agendaTable.GetDayDate(curIndex);

		if (curDay.equals(date) && hourOffset > (start/60))
		{
            hourOffset = start/60;
			LogUtil.i(TAG, "Changing hour offset to match earliest scheduled item: " + 
					hourOffset + " date: " + curDay);
			return true;
		}

		return false; 
	}

	@Override
	public void IcsManagerUpdated(boolean val)
	{
		// Redraws only while visible. onResume recomputes and redraws anyway when the screen
		// returns.
		if (val && bActivityVisible)
		{
			DetermineHourOffset();
			LoadDayView(curIndex);
		}
	}
	
    /**
     * A non-cancelable message dialog with a single OK button that just closes it.
     */
    public void AlertNoScheduleToExport(Activity activity)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity, App.data().GetDialogTheme());
    	builder.setMessage(EPLocal.getString(99))
    	       .setCancelable(false)
    	       .setPositiveButton(EPLocal.getString(82), null);
    	AlertDialog alert = builder.create();
    	alert.show();
    }    
    
    /**
     * Builds the schedule JSON, wraps it in a URN and launches it. Results come back through
     * one-element arrays, and the method returns true only when the launch succeeds.
     */
    boolean EmailNotes()
    {
   	    EmailNotes emailNotes = new EmailNotes();
   	    String [] json = new String[1];
   	    String [] err = new String[1];
   	    if (emailNotes.BuildAgendaJSON(json, err))
	    {
	    	String [] urn = new String[1];
	    	if (emailNotes.BuildURN("schedule", EPLocal.getString(396), json[0], urn, err, false))
	    	{
	    		if (NorbeRaLaunchFactory.LaunchURN(this, urn[0]))
	    			return true;
	    		LogUtil.e(TAG, urn[0]);
	    	} else
	    		LogUtil.e(TAG, "BuildURN failed: " + json);
	    } else
	    	LogUtil.e(TAG, "BuildAgendaJSON failed: " + err[0]);

   	    return false;
   	}

	@Override
	public void onDrawerSlide(View view, float v) {

	}

	@Override
	public void onDrawerOpened(View view) {
		// Hides the soft keyboard and stops drawer children from taking focus while the drawer is
		// open.
		InputMethodManager iimm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        iimm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

	@Override
	public void onDrawerClosed(View view) {
        // Clears the selected secondary filter and refreshes the list, so the drawer reopens at
        // its primary level. Descendant focus is allowed again.
        getDataSource().setSelectedSecondaryFilter(null);
        mFilterListAdapter.notifyDataSetChanged();
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

	@Override
	public void onDrawerStateChanged(int i) {

	}

	@Override
	public void closeFilterDrawer() {
		mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}

	@Override
	public void onFilterMenuClick(String filterId)
	{

	}

	/**
	 * The ids set here are the ones onFilterItem compares against. The personal schedule entry
	 * appears only when EP_ENABLE_PERSONALIZED_SCHEDULE is on.
	 */
	public List<FilterItem> setupPrimaryFilters()
	{
		ArrayList<FilterItem> primaryFilters = new ArrayList<FilterItem>();

                String epConnectStr = EPLocal.getString(394)
                        + " " + EPLocal.getString(108);
        primaryFilters.add(new FilterItem("epconnect", epConnectStr, R.drawable.button_login, FilterItem.Type.PRIMARY));
		primaryFilters.add(new FilterItem("sessions", EPLocal.getString(347), R.drawable.menu_schedule, FilterItem.Type.PRIMARY));

		if (App.data().defines().EP_ENABLE_PERSONALIZED_SCHEDULE)
		{
			primaryFilters.add(new FilterItem("pschedule", EPLocal.getString(348), R.drawable.menu_addpersonal, FilterItem.Type.PRIMARY));
		}

		primaryFilters.add(new FilterItem("export", EPLocal.getString(349), R.drawable.menu_send, FilterItem.Type.PRIMARY));
		

		return primaryFilters;
    }

	public void onFilterItem(FilterItem item) {
		if (item.mId.equals("epconnect")) {
			UserProfile up = App.data().getUserProfile();
			// A logged-in user goes to settings. Otherwise the login page opens when online, and a
			// toast shows when offline.
			if (up.IsLoggedIn())
				NorbeRaLaunchFactory.LaunchURN(this, "urn:norbera:all:settings::");
			else
			{
				if (ConnectivityUtil.isOnline())
					NorbeRaLaunchFactory.LaunchEPWebActivity(this,"urn:norbera:all:webview:link:login_login.html","");
				else
	            	Toast.makeText(this, Html.fromHtml(EPLocal.getString(458)), Toast.LENGTH_LONG).show();
			}
		} else if (item.mId.equals("sessions"))	{
			NorbeRaLaunchFactory.LaunchAgendaDayActivity(this, "", null);


		} else if (item.mId.equals("pschedule")) {
		    agendaTable = (AgendaTable) App.data().getTable("agenda");
            int numDays=agendaTable.GetNumDays();
			// Opens the editor for a new personal entry on the current day, defaulting to
			// 08:00–09:00.
			NorbeRaLaunchFactory.LaunchDateTimeActivity(this, agendaTable.GetDayDate(curIndex), agendaTable.GetDayDate(0), agendaTable.GetDayDate(numDays - 1), "08:00:00", "09:00:00", "", "", "", false);
		} else if (item.mId.equals("export"))	{
			// Both export counters are incremented whatever EmailNotes returns.
			EmailNotes();
            UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "agenda", "ics");
            UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "agenda", "schedule");
		}
	}

    public List<FilterItem> setupMyFilters() { return null; }
    public List<FilterItem> setupMenuFilters() { return null; }

    public void onDataEmpty() { }

    /**
     * Shows Back instead of Done while a secondary filter level is open. showFilterDone does the
     * opposite.
     */
    public void showFilterBack() {
		mDoneTv.setVisibility(View.GONE);
        mBackTv.setVisibility(View.VISIBLE);
    }
    
    public void showFilterDone() {
        mDoneTv.setVisibility(View.VISIBLE);
        mBackTv.setVisibility(View.GONE);
    }

    public void onDataUpdate() { }

	@Override
	public void UserProfileUpdate(UserProfileItem item)
	{
		// Only store or remove changes to the agenda "schedule" trigger a rebuild of the offset
		// and the day view.
		if (item.GetTable().equals("agenda") && item.GetType().equals("schedule"))
		{
			if (item.GetOper().equals("store") || item.GetOper().equals("remove"))
			{
				DetermineHourOffset();
				LoadDayView(curIndex);
			}
		}
	}
	@Override
	public void UserProfileSyncSuccess() {}
	
	@Override
	public void UserProfileSyncFailure(int errCode, String errMsg) {}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the current scroll position under SCROLL_Y.
		outState.putInt("SCROLL_Y", sv.getScrollY());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// This local value shadows the static scrollY, so only the current sv is scrolled.
		int scrollY = savedInstanceState.getInt("SCROLL_Y");
		ScrollToY(scrollY);
	}
	
	// Scrolls the day view once it has been laid out.
	private void ScrollToY(int y)
	{
		final int yFinal = y;
		// Values of 0 or less, or a missing sv, are ignored. The posted runnable scrolls only
		// after layout, when the content height is known.
		if ((y > 0 && sv != null))	{
			sv.post(new Runnable() {
	            @Override
	            public void run() {
	                sv.scrollTo(0, yFinal);
	            }
	    	});
		}
	}

	@Override
	public void onTabClick(int selectedTab)
	{
		// Tapping the tab already shown does nothing. Any other tab recomputes the offset and
		// redraws.
		if (curIndex != selectedTab)
		{
    		curIndex = selectedTab;
    		DetermineHourOffset();
			LoadDayView(curIndex);
		}
	}

	@Override
    public ArrayList<String> getDateArray()
	{
    	// The date list built in CreateList, which the tab bar uses as its labels.
    	return mTabDates;
    }

	@Override
	public int getCurrentTab()
	{
		return curIndex;
	}
}
