/*
 * Base activity for the app's screens. onCreate reads the root, url, title and tab extras and
 * follows a deep-link Uri. Lifecycle and shared state are tied together: onResume sets the static
 * currentActivity, the EventBus subscription and the local tab receiver, and onPause releases
 * them. Key presses and child results become result codes that pass up the activity stack.
 * EventBus subscribers show dialogs for storage, manifest updates, cell data and generic alerts,
 * most of them only in a non-child activity. A manifest-update prompt on resume is throttled by a
 * timestamp kept in settings.
 */
package com.norbera.common.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class NorbeRaActivity  extends Activity implements View.OnClickListener
{
	private static final String TAG = "NorbeRaActivity";
	/**
	 * Keeps ShowDialog to one dialog at a time; cleared in onResume and when that dialog's button
	 * is pressed.
	 */
	protected boolean  bDialogShown = false;
	/**
	 * Read from the "tab_index" extra (-1 when absent) and compared with the index carried by each
	 * tab broadcast.
	 */
	protected int mTabIndex;
	protected String mUrn = "";
	protected String mTitle = "";
	/**
	 * Root screens ask for confirmation before exiting on Back, and only they create the tab
	 * broadcast receiver.
	 */
	protected boolean bRoot = false;
	/**
	 * Stays true until the first onResume and is set again in every onPause.
	 */
	protected boolean bPaused = true;
	private BroadcastReceiver mTabBroadcastReceiver;
	protected LinearLayout mBannerLayout;
	protected ImageView mBannerImgView;
	
	public final static int EP_RESULT_EXIT = 10;
	public final static int EP_RESULT_BACK_TO_MENU = 11;

	public boolean IsPaused() {
		return bPaused;
	}
	
	/**
	 * EP_MENU_BUTTON is a threshold. onActivityResult treats any result code of 100 or more like
	 * EP_RESULT_BACK_TO_MENU, so a child can send 100+n to name a menu button.
	 */
	protected static final int EP_RESULT_NORMAL = 12,
	 EP_RESULT_RESTART = 13, EP_CRASH_EMAIL = 14, EP_MENU_BUTTON = 100;

	
	@Override
    protected void onCreate(final Bundle savedInstanceState)
	{
	    // Window features must be requested before any content is set, so both requests come
	    // before super.onCreate.
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			bRoot = extras.getBoolean("root");
			// Bundle.getString returns null for a missing key. mTitle is turned into an empty
			// string, but mUrn keeps whatever getString returned.
			mUrn = extras.getString("url");
			mTitle = extras.getString("title");
			if(mTitle == null){ mTitle = ""; }
			mTabIndex = extras.getInt("tab_index", -1);
		}

    Uri uri = getIntent().getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			final String confid = App.data().getPrimaryConfid();
			// The scheme is "norbera" plus the lower-cased primary confid. Uri.getScheme()
			// returns null for a relative Uri, which would throw here.
			if(scheme.equals("norbera" + confid.toLowerCase())) { //use lower case.
				String[] vals = uri.toString().split("://");
				if (vals.length == 2) {
					String urn = vals[1];
					if (EPUtility.IsURN(urn)) {
						NorbeRaLaunchFactory.LaunchURN(this, urn);
					}
					else if (EPUtility.IsHTTP(urn)) {
						try {
							// The decoded link is stored in the user profile and the login web
							// view is opened. FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses that
							// screen if it is already on the stack.
							String urlSchemeData = URLDecoder.decode(urn, "UTF-8");
							App.data().getUserProfile().StoreURLSchemeData(urlSchemeData);
							Intent startIntent = NorbeRaLaunchFactory.CreateEPWebIntent(this, "urn:norbera:all:webview:link:login_login.html", "", "");
							startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(startIntent,0);
							LogUtil.i(TAG, "StoreURLSchemeData: " + urlSchemeData);
						} catch (UnsupportedEncodingException e){
							LogUtil.e(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
						}
					}
					else {
						Log.e(TAG, "Invalid URN: " + urn);
					}
				}
			}
			else {
				Log.e(TAG, "Scheme does not match expected: " + scheme);
			}
		}

		if (bRoot) {
			// Reacts only to broadcasts whose tab_index equals this screen's mTabIndex. tab_action
			// 0 calls onTabPause, 1 calls onTabResume, and any other value is logged.
			mTabBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getIntExtra("tab_index", -1) == mTabIndex) {
						int action = intent.getIntExtra("tab_action", -1);
						if (action == 0) {
							onTabPause();
						}
						else if (action == 1) {
							onTabResume();
						}
						else {
							Log.e(TAG, "Undefined TabBroadcast action received...");
							LogUtil.e(TAG, "Undefined TabBroadcast action received...");
						}
					}
				}
			};
		}
	}

	/**
	 * A hook for subclasses, called when the tab holding this root screen is shown; it does
	 * nothing by default.
	 */
	protected void onTabResume(){}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A static reference to the foreground screen, cleared in onPause. Dialog callbacks use
		// it, so it is null whenever no NorbeRaActivity is resumed.
		currentActivity = this;

		// Registration is paired with the unregister call in onPause, so the receiver is active
		// only while the screen is resumed.
		if (mTabBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(this).registerReceiver(mTabBroadcastReceiver,
						new IntentFilter("com.norbera.common.Activity.TAB_BROADCAST"));
		}

		// If another screen set the global exit flag, this one finishes with EXIT as soon as it
		// comes back. Its parent then unwinds in turn through onActivityResult.
		if (App.data().GetApplicationExit())
		{
			setResult(EP_RESULT_EXIT);
			finish();
		}
		bPaused = false;
		bDialogShown = false;
		// EventBus throws when the same subscriber registers twice, hence the check.
		if (! EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
    if (mBannerImgView != null)
    {
      EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout);
    }

    // Runs on every resume; updateManifestNotification decides whether a prompt is actually shown.
    updateManifestNotification();
	}
	
	protected void onTabPause(){}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		currentActivity = null;
		bPaused = true;
		if (mTabBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mTabBroadcastReceiver);
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	@CallSuper
	public void onClick(View v)
	{
		// Calling onActivityResult directly runs its BACK_TO_MENU branch on this screen. That sets
		// the result and finishes, so the parent unwinds to the menu.
		if(v != null && v.getTag() != null)
		{
			if(v.getTag().equals("HomeButton"))
			{
				super.getIntent().putExtra("requestCode", EP_RESULT_BACK_TO_MENU);
				onActivityResult(0, EP_RESULT_BACK_TO_MENU, getIntent());
				finish();
			}
			else if(v.getTag().equals(EPLocal.getString(275)))
			{
				Toast.makeText(this, EPLocal.getString(275), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every case handled here returns true to consume the key; the rest fall through to the
		// platform handler.
		boolean bResult = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The negative button sets the global exit flag as well as the EXIT result, so every
			// other NorbeRaActivity also finishes when it resumes or gets a result.
			if(isRoot()){

				AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
				builder.setMessage(EPLocal.getString(224))
						.setCancelable(false)
						.setNegativeButton(EPLocal.getString(82),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, final int id) {
										App.data().SetApplicationExit();
										NorbeRaActivity.this.setResult(EP_RESULT_EXIT);
										NorbeRaActivity.this.finish();
									}
								}
						)
						.setPositiveButton(EPLocal.getString(13),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, final int id) {
										dialog.dismiss();
									}
								}
						);
				AlertDialog alert = builder.create();
				alert.show();
				return bResult;
			}
			else
			{
				// A non-root screen simply finishes with NORMAL, which its parent only logs.
				setResult(EP_RESULT_NORMAL);
				finish();	
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_HOME) {
			setResult(EP_RESULT_BACK_TO_MENU);
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// removeSetting always runs first. The screen finishes with EXIT only when
			// removeSetting returns false and the define is not "Disabled"; otherwise the key goes
			// to super.
			if(!SettingsHelper.removeSetting(SettingsHelper.createAppAuthenticatedIdentifier(SettingsHelper.getConfid())) && !App.data().getDefine("EP_APP_PW_SETTING").equals("Disabled")){
				setResult(EP_RESULT_EXIT);
				finish();
				return bResult;
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			if(!SettingsHelper.removeSetting(SettingsHelper.createAppAuthenticatedIdentifier(SettingsHelper.getConfid())) && !App.data().getDefine("EP_APP_PW_SETTING").equals("Disabled")){
				setResult(EP_RESULT_EXIT);
				finish();
				return bResult;
			}
			// When the password check does not force an exit, Search opens the search screen with
			// an empty string and a null argument.
			NorbeRaLaunchFactory.launchSearchActivity(this, "", null);
			return bResult;
		}

		bResult = super.onKeyDown(keyCode, event);
	    return bResult;
	}
	
	protected static Activity currentActivity = null;
	public static Activity GetCurrentActivity() {
		return currentActivity;
	}

	@CallSuper
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result-code chain: RESTART and EXIT are passed up unchanged, so one code from a child
		// unwinds every NorbeRaActivity above it.
		if (resultCode == EP_RESULT_RESTART)
		{
			setResult(EP_RESULT_RESTART);
			finish();
		}
		else if (resultCode == EP_RESULT_EXIT || App.data().GetApplicationExit() || requestCode == EP_CRASH_EMAIL)
		{
			LogUtil.i(TAG, "Exiting application");
			App.data().exit();
			setResult(EP_RESULT_EXIT);
			App.data().SetApplicationExit();
			finish();
		}
		else if (resultCode == EP_RESULT_BACK_TO_MENU || resultCode >= EP_MENU_BUTTON)
		{
			LogUtil.i(TAG, "Exiting back to main menu");
			super.setResult(resultCode);
			finish();
		}
		else if (resultCode == EP_RESULT_NORMAL)
		{
			LogUtil.v(TAG, "Exiting activity");
		}
		LogUtil.v(TAG, "ResultCode=" + resultCode);
		// The superclass is called in every branch, including after finish().
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);

      // Only screens with a banner re-measure the resolution and rescale the banner when the
      // configuration changes.
      if (mBannerImgView != null)
      {
        EPUtility.updateResolutionSetting();
        EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout);
      }
    }
	
	protected boolean isRoot()
	{
		return bRoot;
	}

	/**
	 * fullyRestartApp is passed unchanged to LaunchSoftRestart or up to the parent.
	 */
	protected void restartApp(boolean fullyRestartApp)
	{
		// Inside an activity group the request walks up to the outermost NorbeRaActivity, so
		// only one restart is started.
		if (isRoot() || !(getParent() instanceof NorbeRaActivity)) {
			// Not running inside of group.
			NorbeRaLaunchFactory.LaunchSoftRestart(this, null, fullyRestartApp);
		}
		else {
			((NorbeRaActivity)getParent()).restartApp(fullyRestartApp);
		}
	}
	
	@Subscribe
	public void onDisplayInsufficientSpaceDialogEvent(NorbeRaDatabase.DisplayInsufficientSpaceDialogEvent event)
	{
		// the main NorbeRaActivity warns, not each of its tabs as well
		if(isChild()) return;
		// OK finishes with EXIT, which unwinds the whole stack through onActivityResult.
		AlertDialog alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		alertDialog.setCanceledOnTouchOutside(false);
		// Setting Dialog Title
		alertDialog.setTitle(EPLocal.getString(41));
		// Setting Dialog Message
		alertDialog.setMessage("Insufficient space on SD card for app to function. Increase free space and re-open app.");
		// Setting OK Button
		String okString = EPLocal.getString(198);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okString, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				NorbeRaActivity.this.setResult(EP_RESULT_EXIT);
				NorbeRaActivity.this.finish();
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}
	
	@Subscribe
	public void onManifestDownload(ManifestDownload.ManifestDownloadEvent event)
	{
	}
	
	
	/**
	 * Stores the time, in seconds, as a decimal string under a key that includes the current
	 * confid.
	 */
	private void SetLastTimeManifest(long ts) 
	{
		String tsStr = String.valueOf(ts);
		String confid = App.data().getCurrentConfid();
		SettingsHelper.setMainSettingString("urn:norbera:" + confid + ":manifest:ts:val", tsStr);
	}
	
	/**
	 * Returns 0 when the setting is missing, empty or not a number. The "too soon" check then
	 * passes, because the current time minus 0 is far beyond 120.
	 */
	private long GetLastTimeManifest() 
	{
		long ts = 0;
		String confid = App.data().getCurrentConfid();
		final String tsStr = SettingsHelper.getMainSettingString("urn:norbera:" + confid + ":manifest:ts:val");
		if (tsStr != null)
		{
			try
			{
				if (! tsStr.isEmpty())
				{
					return Long.parseLong(tsStr);
				}
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "Invalid ts: " + e.getLocalizedMessage());
			}
		}
		return ts;
	}
	
	/**
	 * The checks run in order, and only the last branch shows a prompt. That needs a notification
	 * to be required, no pending login or authentication, no block from a subclass, and 120
	 * seconds or more since the last answer.
	 */
	private void updateManifestNotification() {
		if (!App.getManifestManager().notificationRequired()) {
			LogUtil.i(TAG, "Deferring app update (notification required)...");
		}
		else if (App.data().defines().userMustLogin()) {
			LogUtil.i(TAG, "Deferring app update (must login)...");
		}
		else if (App.data().defines().userMustAuthenticate()) {
			LogUtil.i(TAG, "Deferring app update (must authenticate)...");
		}
		else if (blockManifestUpdatePrompt()) {
			LogUtil.i(TAG, "Deferring app update (blocked)...");
		}
		else {
			long lastTimeTs = GetLastTimeManifest();
			// For example, if the last answer was at 1000 s, the prompt is deferred at 1100 s (a
			// gap of 100) and shown at 1120 s (a gap of 120).
			if (EPTime.GetTimeSec(EPTime.LOC_UTC) - lastTimeTs < 120) {
				LogUtil.i(TAG, "Deferring app update (too soon)...");
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
				builder.setMessage(EPLocal.getString(3))
						.setCancelable(true)
						.setPositiveButton(EPLocal.getString(265),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											final int id) {
										// Both buttons store the answer time that the 120-second
										// throttle reads. Update then restarts the app fully, and
										// later starts manifest updates instead.
										SetLastTimeManifest(EPTime
												.GetTimeSec(EPTime.LOC_UTC));
										incrementManifestPromptResponse(true);
										NorbeRaLaunchFactory.LaunchSoftRestart(
												NorbeRaActivity.this, null, true);
									}
								})
						.setNegativeButton(
								EPLocal.getString(264),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											final int id) {
										SetLastTimeManifest(EPTime
												.GetTimeSec(EPTime.LOC_UTC));
										incrementManifestPromptResponse(false);
										App.data().startManifestUpdates();
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.show();
				// setNotified is called when the dialog is shown, before the user answers.
				App.getManifestManager().setNotified();
			}
		}
	}
	
	/**
	 * Subclasses return true to hold the update prompt back while they are shown.
	 */
	protected boolean blockManifestUpdatePrompt() {
		return false;
	}
	
	/**
	 * Counts "update" or "later" under privt/dataupdate; nothing is counted when there is no user
	 * profile.
	 */
	private void incrementManifestPromptResponse(boolean bUpdated) {
		UserProfile up = App.data().getUserProfile();
		if (up != null) {
			UserProfileHelper.increment(up, bUpdated ? "update" : "later",
						"privt", "dataupdate", "");
		}
	}

	@Subscribe
	public void onManifestUpdateEvent(ManifestUpdateHandler.ManifestUpdateEvent event) {
		updateManifestNotification();
	}

	@Subscribe
	public void onManifestDownloadMsgEvent(ManifestUpdateHandler.ManifestDownloadMsgEvent event)
	{
		//only do this if this is the main NorbeRaActivity, run if parent is null which means its the root.
		if(!isChild())
		{
			boolean isUrlSpecified = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			// The download button is added only when ANDROID_DL_LINK is non-empty, and then the
			// neutral label switches from string 82 to 264. The click uses the static
			// currentActivity, not this screen.
			if(App.data().getDefine("ANDROID_DL_LINK").length() > 0)
			{
				isUrlSpecified = true;
				String term = EPLocal.getString(265);
				builder.setPositiveButton(term,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, final int id) {
								EPUtility.PromptToDownloadLatest(currentActivity);
								dialog.dismiss();
							}
						}
				);
			}
			builder.setMessage(EPLocal.getString(550));

			String term = EPLocal.getString(82);
			if(isUrlSpecified) {
				term = EPLocal.getString(264);
			}
			builder.setNeutralButton(term,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Subscribe
    public void onCellDataPromptEvent(ManifestUpdateHandler.CellDataPromptEvent event)
	{
		//only do this if this is the main NorbeRaActivity, run if parent is null which means its the root.
		if(!isChild())
		{
			// Both answers store the cell-data preference, mark the user as prompted and start the
			// download. Only the boolean passed to setUpdateOverCellData differs.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setTitle(EPLocal.getString(528));
			builder.setMessage(EPLocal.getString(529))
					.setCancelable(true)
					.setPositiveButton(
							EPLocal.getString(531),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int id) {
									SettingsHelper.setUpdateOverCellData(true);
									SettingsHelper.setPromptedForCellData();
									App.data().startManifestUpdateDownload();
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							EPLocal.getString(530),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int id) {
									SettingsHelper.setUpdateOverCellData(false);
									SettingsHelper.setPromptedForCellData();
									App.data().startManifestUpdateDownload();
									dialog.dismiss();
								}
							});

			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}

	/**
	 * Lets any code ask the main screen for a dialog over EventBus. A button is added only for a
	 * non-null label. Pressing it posts a DialogPressEvent that carries callingClass, so the
	 * sender can pick out its own reply, with result true for the positive button.
	 */
	@Subscribe
	public void showDialog(final EPAlertDialogEvent epAlertDialogEvent)
	{
		// only do this if this is the main NorbeRaActivity, run if parent is null which means its the root.
		if(!isChild())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage(epAlertDialogEvent.message).setCancelable(false);
			
			if(epAlertDialogEvent.positiveButton != null)
			{
				builder.setPositiveButton(epAlertDialogEvent.positiveButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id) {
							EventBus.getDefault().post(new DialogPressEvent(epAlertDialogEvent.callingClass, true));
							dialog.dismiss();
						}
					});
			}
			if(epAlertDialogEvent.negativeButton != null)
			{
				builder.setNegativeButton(epAlertDialogEvent.negativeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						EventBus.getDefault().post(new DialogPressEvent(epAlertDialogEvent.callingClass, false));
						dialog.dismiss();
					}
				});
			}

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Request for showWindow's dialog: a null button label means that button is left out.
	 */
	public static class EPAlertDialogEvent
	{
		public final Class callingClass;
		public final String negativeButton;
		public final String positiveButton;
		public final String message;

		public EPAlertDialogEvent(final Class callingClass, final String message, final String positiveButton, final String negativeButton)
		{
			this.callingClass = callingClass;
			this.message = message;
			this.positiveButton = positiveButton;
			this.negativeButton = negativeButton;
		}
	}

	/**
	 * Reply to an EPAlertDialogEvent; result is true for the positive button and false for the
	 * negative one.
	 */
	public static class DialogPressEvent
	{
		public final Class callingClass;
		public final boolean result;

		public DialogPressEvent(Class callingClass, boolean result)
		{
			this.callingClass = callingClass;
			this.result = result;
		}
	}
	
	/**
	 * Does nothing while another dialog from this method is open. The button set on the builder
	 * has no listener; the one set with setButton on the created alert replaces it. A press
	 * finishes the screen only when it is not root and bCloseActivity is true.
	 */
	public void ShowDialog(String title, String msg, final boolean bCloseActivity)
	{
		if (!bDialogShown)
		{
			bDialogShown = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage("").setCancelable(false).setTitle(title)
					.setMessage(msg)
					.setPositiveButton(EPLocal.getString(82),null);
			
			AlertDialog alert = builder.create();
		    
		    alert.setButton(AlertDialog.BUTTON_POSITIVE,EPLocal.getString(82), new EPDialogOnClickListener(bCloseActivity) {
		        public void onClick(DialogInterface dialog, int which) {
		        	if (!bRoot && bCloseActivity)
		        		finish();
		        	
		        	bDialogShown = false;
		        }
		    });
		    alert.show();
		}
	}

	/**
	 * Inner class that stores the close flag; its onClick is empty, so callers override it, as
	 * ShowDialog does.
	 */
	public class EPDialogOnClickListener implements DialogInterface.OnClickListener
	{
		boolean bCloseActivity;
		
		public EPDialogOnClickListener(boolean bCloseActivity) {
			this.bCloseActivity = bCloseActivity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	}

}
