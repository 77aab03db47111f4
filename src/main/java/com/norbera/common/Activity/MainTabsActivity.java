package com.norbera.common.Activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Manifest.LayoutXml;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

public class MainTabsActivity extends NorbeRaActivity implements View.OnClickListener
{
	private static final String TAG = "MainTabsActivity";
	private LocalActivityManager mLocalActivityManager;
	private TabHost mTabHost;
	public static int maxTabs = 0;
	public static int bannerHeight = 0;
	private boolean bHighDensity;
	public static final String TAB_BROADCAST = "com.norbera.common.Activity.TAB_BROADCAST";
	public static final String TAB_ACTION = "tab_action";
	public static final String TAB_IDX = "tab_index";
	public static final int TAB_PAUSE = 0;
	public static final int TAB_RESUME = 1;
		
	public int curTab = 0;
	private int lastActiveTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Runs before super.onCreate so the notification launch is processed first.
        NorbeRaLaunchFactory.NotificationLaunch(this, getIntent(), false);

		super.onCreate(savedInstanceState);
		
		bRoot = true;
		
		// Retrieve the saved current tab
		try {
			// With no saved state the bundle is null and getInt throws; the catch starts on tab 0.
			curTab = savedInstanceState.getInt("Tab");
		} catch (Exception e) {
			curTab = 0;
		}

	    // createTabs always returns true, so this log line cannot fire as written.
	    if (createTabs(this, savedInstanceState) == false)
	    	LogUtil.e(TAG, "createTabs() failure");
		
		Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {
	    	mUrn = extras.getString("urn");
	    	if (mUrn != null && EPUtility.IsURN(mUrn))
	    		NorbeRaLaunchFactory.LaunchURN(this, mUrn);
	    }
	}
	    
	@Override
	protected void onNewIntent(Intent intent)
	{
		LogUtil.d(TAG, "New Intent Received");
		
		// update the intent
		setIntent(intent);

		NorbeRaLaunchFactory.NotificationLaunch(this, intent, true);
		// Call the super
	    super.onNewIntent(intent);
	}
	
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		
		// Tabs flagged with a tag (the "unable to create" tab) fall through here and never switch
		// or send broadcasts.
		if (v == null || v.getTag() == null)
		{
			// Lets log tab view
			try
			{
				// pause/resume
				sendTabBroadcast(lastActiveTab, TAB_PAUSE);
				// Tab views get id = index + 1 in buildTab, so subtracting 1 gives the TabHost
				// index; id 1 is tab 0.
				sendTabBroadcast(v.getId() - 1, TAB_RESUME);
				lastActiveTab = v.getId() - 1;
				 
				// set the tab
				mTabHost.setCurrentTab(v.getId() - 1);
								
				// Just the first ones that are built-in
			    if (v.getId() < MainTabsActivity.maxTabs)
			    {
			    	LayoutXml layout = App.getManifest().getLayoutXml();
			    	String id = layout.GetElement(v.getId() - 1).GetAttribute("layoutid");
			    	UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "layout", id);
			    }
			}
			catch (Exception e)
			{
				LogUtil.d(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	private void sendTabBroadcast(int tabIdx, int action)
	{
		Intent intent = new Intent(TAB_BROADCAST);
		intent.putExtra(TAB_IDX, tabIdx);
		intent.putExtra(TAB_ACTION, action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
    /**
     * 
     * This method sets up the tab host based on the configuration of the app.
	 * 
	 * @param context the context of the view.  This is *always this* since this is an Activity.
	 * @param savedInstanceState the state of the app from before.  
	 * 
	 * @return always {@code true}
     * 
     */
    private boolean createTabs(Context context, Bundle savedInstanceState)
    {
		long ts = System.currentTimeMillis();
		
    	RelativeLayout relLayout = new RelativeLayout(context, null, android.R.style.Theme_Black_NoTitleBar);

		DefinesLayout definesLayout = App.getManifest().getLayoutXml().GetLayout();
		
		// Default number of tabs
		MainTabsActivity.maxTabs = 5; 
		
			// Get the tab count
			int totalTabs = definesLayout.GetNumLayoutItems();
			
			this.bHighDensity = EPUtility.getDensity() > DisplayMetrics.DENSITY_DEFAULT;

			// Set the max # of tabs
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Special check for Table devices
			if (dm.widthPixels > EPUtility.DP(1000.0f))
				maxTabs = 7;
			else
				maxTabs = 5;
			
			// Adjust for # of tabs
			if (maxTabs > totalTabs)
				maxTabs = totalTabs;
		
	    // Reset dims just in case of screen rotate
	    EPUtility.updateResolutionSetting();
	
		// Setup the tab host
		mTabHost = new TabHost(getContextThemeWrapper(), null);
		mTabHost.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	
		// Setup the full layout
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setBackgroundColor(Color.DKGRAY);
		linLayout.setGravity(Gravity.LEFT);
	
		// Setup banner
		mBannerLayout = new LinearLayout(context);
		mBannerLayout.setBackgroundColor(App.data().defines().BANNER_COLOR);
		mBannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mBannerImgView = new ImageView(context);
		EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout);
		bannerHeight = mBannerImgView.getMinimumHeight();
		mBannerLayout.addView(mBannerImgView);
		linLayout.addView(mBannerLayout);
	
		// Create a slight less than marked line to separate banner and contents
		LinearLayout sepLayout = new LinearLayout(context);
		sepLayout.setBackgroundColor(Color.DKGRAY);
		sepLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		linLayout.addView(sepLayout);
	
	    // Handle one tab
	    if(totalTabs == 1)
	    {   // Launch the single layout after a delay
	    	// A single-layout app builds no TabHost; the one layout is launched after 4000 ms
	    	// through singleTabHandler.
	    	singleTabHandler.sendMessageDelayed(new Message(), 4000);
	    }
	    else    // Handle mult-tab setup
	    {
		    // Create the tab content area
		    FrameLayout frame = new FrameLayout(this);
		    frame.setBackgroundColor(Color.WHITE);
		    frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		    frame.setId(android.R.id.tabcontent);
		    linLayout.addView(frame);
	    	
		    // Add the tab widget for the bottom 
		    TabWidget tabW = new TabWidget(getContextThemeWrapper());
		    tabW.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		    tabW.setGravity(Gravity.BOTTOM);
		    tabW.setId(android.R.id.tabs);
		    linLayout.addView(tabW);
		    mTabHost.addView(linLayout);
		    
		    // Setup the activity manager
		    getLocalActivityManager().dispatchCreate(savedInstanceState);
		    mTabHost.setup(getLocalActivityManager());
			
		    // Inject the unittest activity
		    if (App.data().defines().EP_APP_TESTMODE)
		    {
		    	LogUtil.v(TAG, "Inserting test activity into tabs");
			    // Inserted after totalTabs was read, so the test item is not counted in totalTabs
			    // or maxTabs.
			    definesLayout.InsertLayoutItem(TAG, "Test", "tab_folderclosed", "UnitTest", "");
		    }

	    	// Create the tab(s)
		    LogUtil.v(TAG, "----------- Create Tabs ------------");
	    	for (int i = 0; i < maxTabs; i++)
				LogUtil.v(TAG, "  tab(" + i + ") " + definesLayout.GetLayoutTitle(i));
	    	LogUtil.v(TAG, "----------- More Tabs ------------");
		    // Starts at maxTabs-1 because that slot becomes "more" and its layout is listed under
		    // the more tabs.
		    for (int i = maxTabs-1; i < totalTabs; i++)
				LogUtil.v(TAG, "  tab(" + i + ") " + definesLayout.GetLayoutTitle(i));

		    // Create the tab views
		    for (int i = 0; i < maxTabs && i < totalTabs; i++)
		    {	// add all the tabs
				// See if we are in "more"
				if (i == maxTabs-1 && maxTabs != totalTabs)
				{   // add the more tabs
					// Setup the More images
					String imgName = "images/tab_more_sta_w.png";
					if (this.bHighDensity)
						imgName = "images/tab_more_sta_w@2x.png";	// More
					buildTab(context, mTabHost, imgName, EPLocal.getString(73), "more", i, true);
				} 
				else
				{
					// add the view
					String imgName = "images/" + definesLayout.GetLayoutImg(i) + "_sta_w.png";
					if (this.bHighDensity)
						imgName = "images/" + definesLayout.GetLayoutImg(i) + "_sta_w@2x.png";
					
					buildTab(context, mTabHost, imgName, definesLayout.GetLayoutTitle(i), definesLayout.GetLayoutName(i), i, false);
				}
		    }
			
		    // Make sure the correct tab is shown
			mTabHost.setCurrentTab(curTab);
			lastActiveTab = curTab;
			relLayout.addView(mTabHost);
		}
		
	    setContentView(relLayout);
		LogUtil.sql(TAG, "MainTabsActivity::createTabs(" + (System.currentTimeMillis() - ts) + "ms)");
		
    	return true;
    }

    /**
	 * Makes and adds a tab to the tab view
	 * 
	 * @param context the context to use
	 * @param tabHost the host to add it to
	 * @param img the image source to make the icon
	 * @param title the tab title
	 * @param name the tab name
	 * @param idx the index on the layout that this relates to. 
	 * @param bListIntent Flag if the view should point to the MoreActivity
	 */
	private void buildTab(Context context, TabHost tabHost, String img, String title, String name, int idx, boolean bListIntent) 
	{   // Build the tab icon
		Bitmap bm = EPUtility.CreateBitampFromAssets(img);
		if (bm != null)
		{
			// Icons are scaled to 32 dp square and drawn at the display density.
			BitmapDrawable btn = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bm, EPUtility.DP(32.0f), EPUtility.DP(32.0f), true));
			btn.setTargetDensity(EPUtility.getDensity());

			Intent intent = null;
			if (bListIntent)
			{   // Create the intent for the list of more pages 
				intent = new Intent(context, MoreActivity.class);
			} else {   // Create an intent to launch an activity
				intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, idx);
			}
			
			if (intent != null)
			{
				intent.putExtra("root", true);
				intent.putExtra("tab_index", idx);
			} else {
				LogUtil.e(TAG, "Unable to create intent: " + idx);
				// A tab whose intent fails gets the fallback title and no icon; the title is later
				// used to tag it so onClick ignores it.
				title = EPLocal.getString(275);
				btn = null;
			}
		
			// Create the tab
			TabHost.TabSpec spec = tabHost.newTabSpec(name).setIndicator(title, btn).setContent(intent);
		
			try {
				tabHost.addTab(spec);
			} catch (Exception e) {
				LogUtil.d(TAG, "Exception: " + e.getLocalizedMessage());
			}
		} else {
			// Log error
			LogUtil.e(TAG, "Unable to get drawable resource for: " + img);
		}
	
		// Do a few thing with the actual tab
		TabWidget tabW = tabHost.getTabWidget();
		if (tabW != null)
		{
			// Tab views are looked up by layout index, which assumes each addTab succeeded in
			// order.
			View tab = tabW.getChildAt(idx);
			if (tab != null)
			{
				// Some minor hacks here...
				tab.setId(idx+1);
				tab.setOnClickListener(this);
				if (title.equals(EPLocal.getString(275)))
					tab.setTag(EPLocal.getString(275));
			} else {
				LogUtil.e(TAG, "getChildAt(" + idx + ") invalid");
			}
		} else {
			LogUtil.e(TAG, "getTabWidget() invalid");
		}
	}
	
	/**
	 * Sets the current tab shown
	 * 
	 * @param tab the tab to set selected
	 */
	public void setTab(int tab)
	{
		if (mTabHost != null)
			mTabHost.setCurrentTab(tab);
	}
    
	/**
	 * Switches to the given tab, launching layouts beyond the tab bar directly
	 * 
	 * @param tabNum the selected tab
	 */
	protected void switchToTab(int tabNum)
	{
		// See if it's a native layout
		if (tabNum < maxTabs - 1)
		{   // Normal handling
			setTab(tabNum);
		}
		else
		{   // Out of "normal" layouts and into the "more"
			DefinesLayout layout = App.getManifest().getLayoutXml().GetLayout();
			String url = layout.GetLayoutURL(tabNum);
			
			// See if it's a web page
			if (EPUtility.IsHTTP(url) == true)
			{
				// HTTP layout URLs open in an external viewer instead of a layout activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(intent);
			}
			else
			{   // Launch the layout
				Intent intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, tabNum);
				if (intent != null)
				{
					LogUtil.v(TAG, "onOptionsItemSelected");
					url = layout.GetLayoutURL(tabNum);
					if (url.length() > 0)
						intent.putExtra("url", url);
					startActivityForResult(intent, 0);
				}
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 13 requests an app restart; codes of 100 or more carry a layout index plus
		// 100 from the more list, e.g. 105 selects layout 5.
		if (resultCode == 13)
		{   // Initiate a force restart
			this.restartApp(true);
		}
		else if (resultCode >= 100)	// Handle the more tab displays
		{
			switchToTab(resultCode - 100);
		} 
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	getLocalActivityManager().dispatchResume();
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// Passing isFinishing lets the embedded tab activities know whether they are being
    	// finished.
    	getLocalActivityManager().dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
		
		// Exit the data handling
		App.data().exit();
    }
   
    /**
     * Created lazily on first use, since createTabs needs it before onResume does.
     */
    private synchronized LocalActivityManager getLocalActivityManager()
    {
		if (mLocalActivityManager == null)
			mLocalActivityManager = new LocalActivityManager(this, false);
		
		return mLocalActivityManager;
	}
    
	/**
     *  Setup the context of the tab view
     * 
     * @return the theme wrapped context
     */
    private ContextThemeWrapper getContextThemeWrapper()
    {
        return new ContextThemeWrapper(this, android.R.style.Theme_NoTitleBar);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwards the change to the embedded activity of the visible tab, which would not receive
		// it otherwise.
		Activity tabActivity = getLocalActivityManager().getActivity(mTabHost.getCurrentTabTag());
		if (tabActivity != null)
			tabActivity.onConfigurationChanged(newConfig);
	}
	
	// Launches the only layout when there is a single tab
	private Handler singleTabHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
	 	{
			// Launches layout 0 as the root view with request code 10.
			Intent intent = NorbeRaLaunchFactory.CreateLayoutIntent(MainTabsActivity.this, 0);
			if (intent != null)
			{
				intent.putExtra("define", true);
				intent.putExtra("root", true);
	     		MainTabsActivity.this.startActivityForResult(intent, 10);
			}
	 	}
	};

}
