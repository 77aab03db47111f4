/*
 * Shows the detail screen for one event, chosen by the confid parsed from the launching intent's
 * "url" extra, and manages downloading, activating and deleting that event's content.
 * BeforeActivityCreated loads cached project data and asks for a fresh projects.xml;
 * ProjectsDataUpdate then finds the event, refreshes the rows and may start a download on its own.
 * A download has two phases: the manifest package, tracked by mManifestPercTimerHandler and bus
 * events, then the event libraries, polled by AllLocalFilesHandler. setDownloadProgress maps both
 * phases onto one bar split at AUX_PROGRESS_OFFSET, and the lifecycle callbacks cancel the
 * download and pending timer messages.
 */
package com.norbera.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesCategoryBannerView;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesEventView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Manifest.BaseManifest;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Manifest.ProjectsXml;
import com.norbera.common.Manifest.RemoteManifest;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.View.RoundedButtonView;
import com.norbera.common.XmlData.ProjectsData;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class EventDetailActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler, ProjectsData.ProjectsDataHandler, DefinesEventView.DefinesEventViewHandler, View.OnClickListener, DialogInterface.OnCancelListener, LaunchInterface
	{

	private final static String TAG = "EventDetailActivity";

	/**
	 * Message codes for AllLocalFilesHandler; only the ALERT code has a branch in its
	 * handleMessage, and that branch drives the repeating file check.
	 */
	final static private int CHECK_ALL_FILE_LOCAL_NO_ALERT_EXIT_MSG = 10;
	final static private int CHECK_ALL_FILE_LOCAL_ALERT_EXIT_MSG = CHECK_ALL_FILE_LOCAL_NO_ALERT_EXIT_MSG + 1;

	/**
	 * Limits for the library phase: the attempt count is the denominator of the time-based
	 * progress, and the delay is the gap in milliseconds between file checks.
	 */
	final static private int AUX_PROGRESS_MAX_ATTEMPTS = 60;
	final static private int AUX_PROGRESS_ATTEMPT_DELAY = 1000;
	
	/**
	 * List row positions, all 0 until SetListViewRows assigns them from whether this event is the
	 * current one.
	 */
	private int EVENT_DETAIL_VIEW_BANNER = 0;
	private int EVENT_DETAIL_VIEW_EVENT = 0;
	private int EVENT_DETAIL_VIEW_BUTTONS = 0;
	private int EVENT_DETAIL_VIEW_DESC = 0;
	private int NUM_EVENT_DETAIL_VIEWS = 0;
	
	/**
	 * Set when the intent URN is of the "start" form, so ProjectsDataUpdate begins the download
	 * without a button press.
	 */
	private boolean bDownloadAndActivate = false;
	/**
	 * Selects the phase for setDownloadProgress: true maps progress into the first
	 * AUX_PROGRESS_OFFSET percent of the bar, false into the rest.
	 */
	private boolean bDownloadPrimary = true;
	/**
	 * True only between onResume and onPause; onManifestDownload passes progress to the bar only
	 * while it is set.
	 */
	private boolean bProgressBarVisible = false;
	/**
	 * Index of this event in the projects list, set by getProjectIndex; it keeps its last value, 0
	 * at start, when no project matches.
	 */
	private int mProjectIndex = 0;
	
	/**
	 * Share of the bar, in percent, given to the manifest phase; static, so a value set by
	 * setAuxProgressOffset applies to every instance.
	 */
	private static int AUX_PROGRESS_OFFSET = 20;

	//defines
	private int bgColor = Color.LTGRAY;
	/**
	 * Shared progress value written by the timer, bus events and AllLocalFilesHandler, and read by
	 * mRunProgInUI.
	 */
	private int mPercentDownload = 0;
	/**
	 * Banner text and colour; SetBannerState overwrites both before each banner build.
	 */
	private String bannerTxtColor = "#FFFFFF";
	private String bannerStr = EPLocal.getString(191);

	//our data
	private String mEventConfid = "";
	private ProjectsData mProjectsData = null;
	private BaseAdapter mListViewAdapter = null;
	private DefinesEventView mEventView = null;
	private DefinesDescriptionView mDescriptionView = null;

	/**
	 * Stays null until ProjectsDataUpdate runs, and startDownload returns false while it is null,
	 * so no download can start before project data arrives.
	 */
	private ProjectsXml mProjectsXml = null;

	/**
	 * Both buttons are recreated every time the buttons row is built, so these always refer to the
	 * latest row.
	 */
	private RoundedButtonView mDownloadButton = null;
	private RoundedButtonView mDeleteButton = null;

	/**
	 * mProgressBar is the horizontal download bar; mProgressBar2 is the spinner shown while
	 * projects.xml is requested.
	 */
	private ProgressDialog mProgressBar = null;
	private ProgressDialog mProgressBar2 = null;

	private boolean bLaunchConfid = false;
	
	private AllLocalFilesHandler mAllLocalFilesHandler;
	
	/**
	 * Codes for mManifestPercTimerHandler; 10 also appears in AllLocalFilesHandler's codes, but
	 * each handler only receives its own messages.
	 */
	private static int MANIFEST_PERC_TIMER_MSG = 10;
	private static int TIMEOUT_TIMER_MSG = 15;

	/**
	 * Loads cached project data, then, if online and external storage is available, shows a
	 * cancellable spinner and requests fresh data; otherwise a dialog explains why. Next it parses
	 * the intent URN: the "id" form only selects the event, the "start" form also arms an
	 * automatic download. Row layout and views are then set up, and cached data fills the detail
	 * views at once when it already holds the event.
	 */
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
		{
		// Passing this activity as handler routes the request result to ProjectsDataUpdate or
		// ProjectsDataUpdateFailed.
		mProjectsData = new ProjectsData(this);
		//load what we have
		mProjectsData.ReadProjectsData();
		
		mAllLocalFilesHandler = new AllLocalFilesHandler ();	
		
		//request the latest projects data
		String url = App.data().defines().getDomain();
		url += "doc/clients/projects.xml";
		
		if(ConnectivityUtil.isOnline() == true)
			{
			if(EPUtility.externalDriveAvailable() == true)
				{
				// The spinner is made only once and not while paused; since its cancel listener is
				// this activity, cancelling it runs onCancel, which closes the screen.
				if(mProgressBar2 == null  && IsPaused() == false)
					{
					mProgressBar2 = new ProgressDialog(this, App.data().GetDialogTheme());
					mProgressBar2.setOnCancelListener(this);
					mProgressBar2.setCancelable(true);
					mProgressBar2.setCanceledOnTouchOutside(false);
					mProgressBar2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressBar2.setMessage(EPLocal.getString(181) + " ...");
					mProgressBar2.show();
					}
	
				mProjectsData.Request(url);
				}
			else
				displayDialog(EPLocal.getString(186), false);
			}
		else
			displayDialog(EPLocal.getString(183), false);

		// If the intent has no extras or no "url", the exception is only logged and mEventConfid
		// stays empty.
		try
			{
			Intent indata = this.getIntent();
			Bundle inparams = indata.getExtras();

			url = inparams.getString("url");

			if (url.equals("") == false)
				{
				ArrayList<String> items = new ArrayList<String>();
				// On success ParseURN puts the parsed value into items, and its first entry
				// becomes the event confid.
				if (EPUtility.ParseURN(url, "event", "id", items) == true)
					mEventConfid = items.get(0);
				else if (EPUtility.ParseURN(url, "event", "start", items) == true)
					{
					bDownloadAndActivate = true;
					mEventConfid = items.get(0);
					}
				}
			}
		catch (Exception e)
			{
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
			}

		// Has to run after the confid is parsed, because the row layout depends on comparing it
		// with the stored current confid.
		SetListViewRows();
		
		mEventView = new DefinesEventView(this);
		mEventView.setStoreImages(true);
		
		mDescriptionView = new DefinesDescriptionView("", "", this);
		
		// When the cached data lacks the event, the views stay blank until ProjectsDataUpdate
		// finds it.
		if(getProjectIndex() == true)
			UpdateDetailView();
		
		return true;
		}
	
	private void UpdateDetailView()
    	{
    	ProjectsXml projectsXml = mProjectsData.GetProjectsXml();
    	    
    	String title = projectsXml.GetProjectAppName(mProjectIndex);
		String subTitle = projectsXml.GetProjectStart(mProjectIndex);
		subTitle += " - ";
		subTitle += projectsXml.GetProjectStop(mProjectIndex);
		
		final String URL_IMAGE = App.data().defines().getDomain() + "doc/clients/" + projectsXml.GetProjectPath(mProjectIndex);
		String iconPath;
        
        if(EPUtility.useHighDensity() == true)
            iconPath = URL_IMAGE + "/event_static_images/icon@2x.png";
        else
            iconPath = URL_IMAGE + "/event_static_images/icon.png";
        
        if(mEventView != null)
            {
    		mEventView.SetIconImage(iconPath);
        
    		mEventView.SetParameters(title, subTitle, "", "", "", false);
            }
                
		String desc = projectsXml.GetProjectDescription(mProjectIndex).trim();
		if(mDescriptionView != null)
			mDescriptionView.SetDescription(desc);
    	
    	GetListViewAdapter().notifyDataSetChanged();	
    	}
	
	/**
	 * Linear scan of the projects list for the first entry whose confid equals mEventConfid; it
	 * stores that index and returns true, or returns false and leaves mProjectIndex unchanged.
	 */
	private boolean getProjectIndex()
		{
		ProjectsXml projectsXml = mProjectsData.GetProjectsXml();

		for(int idx = 0; idx < projectsXml.getNumSubItems(0); ++idx)
			{
			if(projectsXml.GetProjectConfid(idx).equals(mEventConfid) == true)
				{
				mProjectIndex = idx;
				return true;
				}
			}
		
		return false;
		}
	
	@Override
	protected boolean BuildActivityAfterViewsCreated()
		{
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return true;
		}
	
	 @Override
	 protected boolean HasHandler()
	 	{
		return true;
	 	}
	 
	 /**
	  * Ignores the view passed in and returns a new list view that uses this activity for rows and
	  * clicks, without separators and with bgColor as background.
	  */
	 @Override
	 protected DefinesView SetHandler(DefinesView definesView)
	 	{
		DefinesListView definesListView = (DefinesListView) new DefinesListView();
		definesListView.SetHandler(this);
		definesListView.SetSeparator(false);
		definesListView.SetBackgroundColor(bgColor);
		
		return definesListView;
		}

	/**
	 * For the current event the buttons row is moved to position 200, outside the three rows the
	 * list asks for, so it is never built and the description moves up to row 2. For any other
	 * event four rows are shown: banner, event, buttons, description.
	 */
	private void SetListViewRows()
		{
		String confid = SettingsHelper.getMainSettingString("confid");

		if(confid.equals(mEventConfid) == true)
			{
			EVENT_DETAIL_VIEW_BANNER = 0;
            EVENT_DETAIL_VIEW_EVENT = 1;
            EVENT_DETAIL_VIEW_BUTTONS = 200;
            EVENT_DETAIL_VIEW_DESC = 2;
			NUM_EVENT_DETAIL_VIEWS = 3;
			}
		else
            {
            EVENT_DETAIL_VIEW_BANNER = 0;
            EVENT_DETAIL_VIEW_EVENT = 1;
            EVENT_DETAIL_VIEW_BUTTONS = 2;
            EVENT_DETAIL_VIEW_DESC = 3;
			NUM_EVENT_DETAIL_VIEWS = 4;
            }
		}

	/**
	 * Three cases decide the buttons. Manifest present and event current: both hidden. Manifest
	 * present, not current: the first button becomes "activate" and delete is shown. No manifest:
	 * the first button is "download" and delete is hidden. The tag set here is what onClick
	 * dispatches on, and nothing changes until the buttons row has been built.
	 */
	private void SetButtonStates()
		{
		boolean validConfid = false;

		String confid = SettingsHelper.getMainSettingString("confid");

		if(confid.equals(mEventConfid) == true)
			{
			validConfid = true;
			}

		//display or hide button
		BaseManifest manifest = new BaseManifest(mEventConfid);
		if(manifest != null && manifest.manifestExists() == true)
			{
			if(validConfid == true)
				{
				if(mDownloadButton != null)
					{
					mDownloadButton.setVisibility(View.GONE);
					mDeleteButton.setVisibility(View.GONE);
					}
				else
					LogUtil.e(TAG, "DownloadButton not created, can not remove");
				}
			else
				{
				if(mDownloadButton != null && mDeleteButton != null)
					{
					mDownloadButton.setText(EPLocal.getString(225));//activate
					mDownloadButton.setTag("activate");
					mDeleteButton.setText(EPLocal.getString(171));//delete
					mDownloadButton.setVisibility(View.VISIBLE);
					mDeleteButton.setVisibility(View.VISIBLE);
					}
				else
					LogUtil.e(TAG, "DownloadButton and/or DeleteButton not created, can not remove");
				}
			}
		else
			{
			if(mDownloadButton != null && mDeleteButton != null)
				{
				mDownloadButton.setText(EPLocal.getString(170));
				mDownloadButton.setTag("download");
				mDownloadButton.setVisibility(View.VISIBLE);
				mDeleteButton.setVisibility(View.GONE);
				}
			else
				LogUtil.e(TAG, "DownloadButton and/or DeleteButton not created, can not remove");
			}
		}

	/**
	 * Same three cases as SetButtonStates, choosing the banner's string and colour: current event,
	 * downloaded but not current, or not downloaded.
	 */
	private void SetBannerState()
		{
		boolean validConfid = false;

		String confid = SettingsHelper.getMainSettingString("confid");

		if(confid.equals(mEventConfid) == true)
			{
			validConfid = true;
			}

		BaseManifest manifest = new BaseManifest(mEventConfid);
		if(manifest != null && manifest.manifestExists() == true)
			{
			if(validConfid == true)
				{
				bannerTxtColor = "#4CD964";
				bannerStr = EPLocal.getString(190);
				}
			else
				{
				bannerTxtColor = "#1A1A1A";
				bannerStr = EPLocal.getString(177);
				}
			}
		else
			{
			bannerTxtColor = "#B3B3B3";
			bannerStr = EPLocal.getString(191);
			}
		}
	
	//DefinesListView.DefinesListViewHandler
	public View DefinesListViewItemView (View convertView, ViewGroup parent, int position)
		{
        View v = null;
	        
		if (position == EVENT_DETAIL_VIEW_BANNER)
            {
            DefinesCategoryBannerView subBannerView;

            // Recomputed on each build so the banner follows downloads and deletes once the
            // adapter is notified.
            SetBannerState();

            subBannerView = new DefinesCategoryBannerView(bannerStr, bannerTxtColor);
            // Margins are converted from dp so spacing looks the same across screen densities.
            final int marginLeft = EPUtility.DP(20);
            final int marginTop = EPUtility.DP(30);
            subBannerView.SetPadding(marginLeft, marginTop, marginLeft, marginTop);
            subBannerView.SetTextSize(16);

            v = subBannerView.BuildView(this);
            }
                
        else if (position == EVENT_DETAIL_VIEW_EVENT)
            {
            View eventConvertView = mEventView.BuildView(this);
            v = mEventView.BuildViewFromTags(this, eventConvertView);
            }
        else if (position == EVENT_DETAIL_VIEW_BUTTONS)
            {
			LinearLayout phl = new LinearLayout(this);
			phl.setPadding(0, EPUtility.DP(20), 0, EPUtility.DP(20));
			phl.setMinimumHeight(60);
			phl.setOrientation(LinearLayout.HORIZONTAL);
			phl.setGravity(Gravity.CENTER_VERTICAL);
			
			final int BUTTON_WIDTH = 100;
			final int BUTTON_HEIGHT = 40;
			final int px = EPUtility.DP(10);

			mDownloadButton = new RoundedButtonView(this, this, Color.rgb(0x33, 0x33, 0x33), Color.rgb(0x33, 0x33, 0x33), Color.rgb(0x33, 0x33, 0x33), BUTTON_WIDTH, BUTTON_HEIGHT);
			mDownloadButton.setPadding(px, px, px, px);
			mDownloadButton.SetTextColor(0xFFF5F5F5);
			// Starting tag only; SetButtonStates below replaces it with the real action.
			mDownloadButton.setTag("download");
			phl.addView(mDownloadButton);

			mDeleteButton = new RoundedButtonView(this, this, 0xFFF5F5F5, 0xFFF5F5F5, 0xFFDEDEDE, BUTTON_WIDTH, BUTTON_HEIGHT);
			mDeleteButton.setPadding(px, px, px, px);
			mDeleteButton.SetTextColor(Color.rgb(0x33, 0x33, 0x33));
			mDeleteButton.setTag("delete");
			phl.addView(mDeleteButton);
			// Called once the buttons exist, because before that SetButtonStates only logs an
			// error.
			SetButtonStates();
            
			v = phl;
	        }
        else if(position == EVENT_DETAIL_VIEW_DESC)
            v = mDescriptionView.BuildView(this);

		return(v);
		}

	//DefinesListView.DefinesListViewHandler
	public void DefinesListViewOnItemClick (View view, int position)
		{
		//do nothing
		}

	//DefinesListView.DefinesListViewHandler
	public boolean DefinesListViewOnItemLongClick (View view, int position)
		{
		//do nothing
		return true;
		}

	//DefinesListView.DefinesListViewHandler
	public synchronized BaseAdapter GetListViewAdapter ()
		{
		if (mListViewAdapter == null)
			{
			mListViewAdapter = (BaseAdapter) new CustomViewAdapter (this);
			}

		return(mListViewAdapter);
		}

	public boolean Launch (String url)
		{
		return NorbeRaLaunchFactory.LaunchURN(this, url);
		}

	@Override
	public void Close()
		{
		finish();
		}
	
	@Override
	public void onContentLoadFinished(WebView view, String url)
		{
		//do nothing for now
		}
	
	@Override
	public void executeOnUIThread(Runnable r)
		{
		runOnUiThread(r);
		}
	
	//DefinesListView.DefinesListViewHandler
	public int NumDefinesListViewItems ()
		{
		return NUM_EVENT_DETAIL_VIEWS;
		}

	//ProjectsData.ProjectsDataHandler
	public void ProjectsDataUpdate ()
		{
		if(mProgressBar2 != null)
			mProgressBar2.dismiss();
		
		if(getProjectIndex() == true)
			UpdateDetailView();
		
		mProjectsXml = mProjectsData.GetProjectsXml();

		if(mProjectsXml != null)
			{
			FilesUtil.createEventDirectory(mProjectsXml.GetProjectConfid(mProjectIndex));

			//start the download if the event was opened with a start request
			if(bDownloadAndActivate == true)
				{
				if(App.getManifestManager().eventManifestExists(mEventConfid) == false)
					startDownload();
				else
					{
					if(App.data().getDownloadLibraryManager().allEventLibrariesLocal(mEventConfid) == false)
						runOnUiThread(mRunInUI );
					}
				}
			}
		}

	//ProjectsData.ProjectsDataHandler
	public void ProjectsDataUpdateFailed ()
		{
		if(mProgressBar2 != null) 
			mProgressBar2.dismiss();

		SetButtonStates();
		}

	//DefinesEventView.DefinesEventViewHandler
	public void OnDefinesEventViewUpdate (String url)
		{
		GetListViewAdapter().notifyDataSetChanged();
		}

	//DefinesEventView.DefinesEventViewHandler
	public void OnDefinesEventViewUpdateFailed (String url)
		{
		//do nothing for now
		}

	/**
	 * After confirmation, deletes the event's directory and file, closes the event libraries and
	 * goes back to the first phase, then refreshes buttons and rows so the screen shows the
	 * not-downloaded state.
	 */
	private void displayDeleteDialog()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(EPLocal.getString(174))
			   .setCancelable(false)
			   .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) 
					{
					bDownloadPrimary = true;
			    	EPUtility.DeleteRecursive(new File(FilesUtil.getDir(mEventConfid)));
			    	EPUtility.DeleteRecursive(new File(FilesUtil.getFile(mEventConfid, "")));
			    	App.data().getDownloadLibraryManager().closeEventLibraries();
			    	SetButtonStates();
			    	GetListViewAdapter().notifyDataSetChanged();
			       }
			   })
			   .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) 
					{
			       	dialog.dismiss();
			       }
			   });
		AlertDialog alert = builder.create();
		alert.show();
		}

	/**
	 * Makes this event the app's current one before the restart done by the activate dialog.
	 */
	private void setConfid()
		{
		App.data().setCurrentConfid(mEventConfid);
		bLaunchConfid = true;
		}

	/**
	 * Message-only dialog; both buttons just close it.
	 */
	private void displayDialog(String msg, boolean bCancelable)
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(msg)
			   .setCancelable(bCancelable)
			   .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) 
					{
					}
			   })
			   .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) 
					{
			       }
			   });
		AlertDialog alert = builder.create();
		alert.show();
		}

	/**
	 * Skipped while paused; on confirmation the event becomes current and the app restarts.
	 */
	private void displayActivateDialog()
		{
		if(IsPaused() == false)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage(EPLocal.getString(176))
				   .setCancelable(false)
				   .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) 
						{
				    	setConfid();
				    	restartApp(false);
				       }
				   })
				   .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) 
						{
				       	dialog.dismiss();
				       }
				   });
			AlertDialog alert = builder.create();
			alert.show();
			}
		}

	/**
	 * Cancels any running download of this event, then schedules the first progress poll after 1 s
	 * and a timeout after 150 s. It resets the bar to 0 in the first phase and asks the manifest
	 * manager to start. A manifest already in DOWNLOADED state goes straight to the activate
	 * dialog. Returns false only when no project data has arrived, which onClick shows as a toast.
	 */
	public boolean startDownload()
		{
	    if(mProjectsXml != null)
            {
			//kill any download
			App.getManifestManager().cancelEventDownload(mEventConfid);

			//kick off a timer to check on the download percentage
			mManifestPercTimerHandler.sendEmptyMessageDelayed(MANIFEST_PERC_TIMER_MSG, 1000);
			
			//kick off a timer to check on the timeout of the download
			mManifestPercTimerHandler.sendEmptyMessageDelayed(TIMEOUT_TIMER_MSG, 150000); //2.5 minutes
			
			mPercentDownload = 0;

			if(mProgressBar == null)
				{
				mProgressBar = createProgressBar();
				if(mProgressBar != null && IsPaused() == false)
					mProgressBar.show();
				}

			if(mProgressBar != null) 
				{
				bDownloadPrimary = true;
				mProgressBar.setCancelable(true);
				mProgressBar.setCanceledOnTouchOutside(false);
				}

			setDownloadProgress(mPercentDownload);
			
			manifestDownload = App.getManifestManager().startEventDownload(mProjectsXml, mEventConfid);
			if(manifestDownload != null)
				{
				if(manifestDownload.GetState() == RemoteManifest.State.DOWNLOADED)//already exists
					displayActivateDialog();
				}
			
			return true;
            }
		
		return false;
		}

	/**
	 * Horizontal bar, not cancellable when created; callers make it cancellable afterwards. A null
	 * number format hides the "n/max" text, and cancelling it runs onCancel.
	 */
	private ProgressDialog createProgressBar()
		{
		ProgressDialog mProgressBar = new ProgressDialog(EventDetailActivity.this, App.data().GetProgressDialogTheme());
		mProgressBar.setOnCancelListener( this);
		mProgressBar.setCancelable(false);
		mProgressBar.setCanceledOnTouchOutside(false);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setProgressNumberFormat(null);

		return mProgressBar;
		}

	/**
	 * Dispatches on the tag set by SetButtonStates; a download needs both a connection and
	 * external storage, as in BeforeActivityCreated, and unknown tags go to the superclass.
	 */
	@Override
	public void onClick (View view)
		{
		if(view.getTag().equals("download"))
			{
			if(ConnectivityUtil.isOnline() == true)
				{
				if(EPUtility.externalDriveAvailable() == true)
					{
					if(startDownload() == false)
						Toast.makeText(this, EPLocal.getString(187) + ", " + EPLocal.getString(202), Toast.LENGTH_LONG).show();
					}
				else
					displayDialog(EPLocal.getString(186), false);	
				}
			else
				displayDialog(EPLocal.getString(183), false);
			}
		else if(view.getTag().equals("activate"))
			displayActivateDialog();
		else if(view.getTag().equals("delete"))
			displayDeleteDialog();
		else
			super.onClick(view);
		}

	/**
	 * The poll message computes the manifest percent from file size over download size and polls
	 * again every 2 s until it reaches 100. Float rounding can give 100 early: 49,999,999 /
	 * 50,000,000 evaluates to 1.0 as floats, so the value is capped at 99 while the sizes differ
	 * and polling goes on. The timeout message shows a toast only, since onManifestDownload
	 * removes it on the first event.
	 */
	public Handler mManifestPercTimerHandler = new Handler ()
			{
			@Override
			public void handleMessage (Message msg)
				{
				if (msg.what == MANIFEST_PERC_TIMER_MSG)
					{
					long packDownloadSize = App.getManifestManager().getPackageDownloadSize(mEventConfid);
					long packFileSize = App.getManifestManager().getPackageFileSize(mEventConfid);
					
					if(packDownloadSize != 0 && packFileSize != 0)
						{
						float perc = ((float)packFileSize / (float)packDownloadSize);
						mPercentDownload = (int)(100.0f * perc);
						
						if(mPercentDownload == 100 && packDownloadSize !=  packFileSize)
							mPercentDownload = 99;
						
				        runOnUiThread(mRunProgInUI);
						}
					else
						mPercentDownload = 0;
					
					if(mPercentDownload != 100)
						mManifestPercTimerHandler.sendEmptyMessageDelayed(MANIFEST_PERC_TIMER_MSG, 2000);
					}
                else if (msg.what ==  TIMEOUT_TIMER_MSG)//took too long to download
                    runOnUiThread(mToastInUI);
				}
			};

	    /**
	     * Starts the library phase after the manifest: it refreshes buttons and manifest content,
	     * switches the bar to the second phase at 0 and starts AllLocalFilesHandler after 2 s with
	     * its attempts reset.
	     */
	    private final Runnable mRunInUI = new Runnable()
	        {
	        public void run()
	        	{
                SetButtonStates();

				//in some cases the manifest may need to be updated
                ManifestUpdateHandler.downloadManifestContent(mEventConfid);
	            mAllLocalFilesHandler.sendEmptyMessageDelayed(CHECK_ALL_FILE_LOCAL_NO_ALERT_EXIT_MSG, 100);

	    		GetListViewAdapter().notifyDataSetChanged();
	    		
				if(mProgressBar == null)
					{
					mProgressBar = createProgressBar();
					if(mProgressBar != null && IsPaused() == false)
						mProgressBar.show();
                    }
                
                if(mProgressBar != null) 
            		{
            		bDownloadPrimary = false;
					mPercentDownload = 0;
            		mProgressBar.setCancelable(true);
            		mProgressBar.setCanceledOnTouchOutside(false);
            		}
                
    			mAllLocalFilesHandler.resetAttempts();
    			mAllLocalFilesHandler.sendEmptyMessageDelayed(CHECK_ALL_FILE_LOCAL_ALERT_EXIT_MSG, AUX_PROGRESS_ATTEMPT_DELAY*2);
		    	}
		    };

	    /**
	     * Pushes the shared mPercentDownload value onto the bar through setDownloadProgress.
	     */
	    private final Runnable mRunProgInUI = new Runnable()
	        {
	        public void run()
	            {
	            setDownloadProgress(mPercentDownload);
	            }
	        };
				
		/**
		 * Runs when the download timeout fires: the bar becomes cancellable so the user can leave,
		 * and a toast is shown; the download itself keeps running.
		 */
		final Runnable mToastInUI = new Runnable()
			{
			public void run()
				{
				if(mProgressBar != null) 
					mProgressBar.setCancelable(true);
				Toast.makeText(EventDetailActivity.this, EPLocal.getString(364), Toast.LENGTH_LONG).show(); 
				}
			};

	    /**
	     * Polls the library phase: progress is the larger of the local-file share and the attempt
	     * share. For example, 30 of 120 files local with 0 attempts gives max(25, 0) = 25. When
	     * every file is local it shows the activate dialog and hides the bar; otherwise it asks
	     * the three libraries to queue their next item and checks again after 1 s. The loop ends
	     * on completion or when onPause or onDestroy removes the message.
	     */
	    public class AllLocalFilesHandler extends Handler 
	        {
	    	/**
	    	 * Attempt counter used in the time-based share; resetAttempts sets it back to 0 before
	    	 * each library phase.
	    	 */
	    	int mAttempts = 0;
	    		        	
	        public void resetAttempts()
	        	{
	        	mAttempts = 0;
	        	}

	        @Override
	        public void handleMessage(Message msg) 
	            {
	            if(msg.what == CHECK_ALL_FILE_LOCAL_ALERT_EXIT_MSG)
	                {
	            	int percentDownload = 0;
	            	
	        		int totalFiles = App.data().getDownloadLibraryManager().totalEventFiles(mEventConfid);
	        		int localFiles = App.data().getDownloadLibraryManager().totalLocalEventFiles(mEventConfid);
	        				        		
	        		percentDownload = (int)(((float) localFiles / totalFiles) * 100f);
					int percentTime = (int)(((float) mAttempts / AUX_PROGRESS_MAX_ATTEMPTS) * 100f);
	        		                
	                mPercentDownload = (percentDownload > percentTime)?percentDownload: percentTime;
	                runOnUiThread(mRunProgInUI);
	                
	            	if (totalFiles == localFiles)
	            		{	
	            		displayActivateDialog();
						if(mProgressBar != null)
							mProgressBar.hide();
	            		}
					else
	                    {	
	            		App.data().getDownloadLibraryManager().getImageLibrary(mEventConfid).AddNextToDownload();
	            		App.data().getDownloadLibraryManager().getStaticImageLibrary(mEventConfid).AddNextToDownload();
	            		App.data().getDownloadLibraryManager().getEventImageLibrary(mEventConfid).AddNextToDownload();
	            		
	            		mAllLocalFilesHandler.sendEmptyMessageDelayed(msg.what, AUX_PROGRESS_ATTEMPT_DELAY);
	                    }
	                }
	            }
	        };

	/**
	 * Chooses the first-phase share from the package size: up to 5,000,000 gives 20, up to
	 * 10,000,000 gives 40, up to 40,000,000 gives 60, anything larger 80; for example 8,000,000
	 * gives 40.
	 */
	public static void setAuxProgressOffset(long downloadSize)
		{
		if(downloadSize <= 5000000)
			AUX_PROGRESS_OFFSET = 20;
		else if(downloadSize <= 10000000)
			AUX_PROGRESS_OFFSET = 40;
		else if(downloadSize <= 40000000)
			AUX_PROGRESS_OFFSET = 60;
		else 
			AUX_PROGRESS_OFFSET = 80;
		}
	
	/**
	 * Maps a phase percent p onto the whole bar. The first phase gives p * offset / 100, the
	 * second p * (100 - offset) / 100 + offset. With offset 40, the first phase at 50 shows 20,
	 * the second at 50 shows 70, and the second at 100 shows 100. The bar is shown again while
	 * progress is below 100 and the screen is not paused.
	 */
	private void setDownloadProgress(int downloadProgress)
		{
		mPercentDownload = downloadProgress;

		if(mProgressBar != null)
			{
			int progress;
			if(bDownloadPrimary == true)
				progress = (int)(downloadProgress * ((float)AUX_PROGRESS_OFFSET / 100f));
			else
				progress = (int)(downloadProgress * ((float)(100 - AUX_PROGRESS_OFFSET) / 100f)) + AUX_PROGRESS_OFFSET;
		
			mProgressBar.setProgress(progress);

			if(downloadProgress != 100 && mProgressBar != null && IsPaused() == false)
				mProgressBar.show();
			}
		}
	
	/**
	 * Set by startDownload; onManifestDownload cancels this task when the download fails.
	 */
	RemoteManifest manifestDownload = null;

	/**
	 * Bus event for manifest content of this event, taken only while a bar exists; multiplying by
	 * 100L before dividing keeps the integer percent, e.g. 3 of 12 gives 300 / 12 = 25. The bar
	 * update is posted to the UI thread.
	 */
	@Subscribe public void ManifestContentDownloadEvent(ManifestUpdateHandler.ManifestContentDownloadEvent event)
		{
		if(event.confid.equals(mEventConfid) && mProgressBar != null)
			{
			mPercentDownload = (int)(event.progress * 100L / event.max);
			runOnUiThread(mRunProgInUI);
			}
		}

	/**
	 * Ignores other events. Any event for this confid removes the pending timeout. While resumed,
	 * progress under 100 only moves the bar. Otherwise success starts the library phase, and
	 * failure hides the bar, cancels the task and shows the failure dialog.
	 */
	@Override
	@Subscribe public void onManifestDownload(ManifestDownload.ManifestDownloadEvent event)
		{
		if(mEventConfid.equals(event.confid) == false)
			return;

		LogUtil.i(TAG, "MDUP: " + event.confid + ": " + String.valueOf(event.percent));
		
		mManifestPercTimerHandler.removeMessages(TIMEOUT_TIMER_MSG);
		
		if(bProgressBarVisible == true && event.percent < 100)
			setDownloadProgress(event.percent);
		else if(event.success == true)
		    runOnUiThread(mRunInUI);
        else
    		{
            LogUtil.d(TAG, "Manifest download failure - drop everything and run away from the dinosaurs...");

            if(bProgressBarVisible == true)
                mProgressBar.hide();
            
            manifestDownload.cancelTask();
            downloadFailureDialog();
    		}
		}

	/**
	 * Single-button dialog reporting the failed download; the button only closes it.
	 */
	private void downloadFailureDialog()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(EPLocal.getString(27))
			   .setCancelable(false)
			   .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) 
					{
					}
			   });
		AlertDialog alert = builder.create();
		alert.show();
		}

	/**
	 * When this event is already current and its package download and file sizes are equal, the
	 * main tabs open and this screen finishes. Any bar left from before is dismissed.
	 */
	@Override
	protected void onResume()
		{
		super.onResume();

		bProgressBarVisible = true;

		String currentConfId = SettingsHelper.getMainSettingString("confid");

		if (currentConfId.equals(mEventConfid) == true)
			{
			long packDownloadSize = App.getManifestManager().getPackageDownloadSize(mEventConfid);
			long packFileSize = App.getManifestManager().getPackageFileSize(mEventConfid);
			
			if(packDownloadSize == packFileSize)
				{
				NorbeRaLaunchFactory.LaunchMainTabsActivity(this, null);
				finish();
				}
			}
		
        if(mProgressBar != null)
			mProgressBar.dismiss();
		}

	/**
	 * Leaving the screen cancels this event's download and stops both pollers, so a download only
	 * runs while the screen is in front.
	 */
	@Override
	protected void onPause()
		{
		super.onPause();
		
		bProgressBarVisible = false;

		App.getManifestManager().cancelEventDownload(mEventConfid);
		
		if(mAllLocalFilesHandler != null)
			mAllLocalFilesHandler.removeMessages(CHECK_ALL_FILE_LOCAL_ALERT_EXIT_MSG);

		if(mManifestPercTimerHandler != null)
			{
			mManifestPercTimerHandler.removeMessages(MANIFEST_PERC_TIMER_MSG);
			mManifestPercTimerHandler.removeMessages(TIMEOUT_TIMER_MSG);
			}
		}

	/**
	 * Dismissing the bar here keeps it from outliving the activity's window; when finishing, it
	 * repeats the cancel and timer cleanup of onPause.
	 */
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		
        if(mProgressBar != null)
            mProgressBar.dismiss();

		//if we are exiting without properly closing
		if(isFinishing() == true)
			{
			App.getManifestManager().cancelEventDownload(mEventConfid);
			
			if(mAllLocalFilesHandler != null)
				mAllLocalFilesHandler.removeMessages(CHECK_ALL_FILE_LOCAL_ALERT_EXIT_MSG);

			if(mManifestPercTimerHandler != null)
				{
				mManifestPercTimerHandler.removeMessages(MANIFEST_PERC_TIMER_MSG);
				mManifestPercTimerHandler.removeMessages(TIMEOUT_TIMER_MSG);
				}
			}
		}

	/**
	 * Cancelling either dialog, the spinner or the download bar, cancels the download, stops the
	 * manifest timers and finishes the activity; onPause, which runs as it finishes, also stops
	 * the library poll.
	 */
	@Override
	public void onCancel(DialogInterface di)
		{
		if(mProgressBar != null) 
			mProgressBar.dismiss();

		App.getManifestManager().cancelEventDownload(mEventConfid);
		
		if(mManifestPercTimerHandler != null)
			{
			mManifestPercTimerHandler.removeMessages(MANIFEST_PERC_TIMER_MSG);
			mManifestPercTimerHandler.removeMessages(TIMEOUT_TIMER_MSG);
			}
		
		finish();
		}
	}
