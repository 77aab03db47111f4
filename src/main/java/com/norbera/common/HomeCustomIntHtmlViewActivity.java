/*
 * Drives a home screen web page that shows alerts, alert banners, upcoming sessions, the user's
 * scheduled sessions and a message summary. On first render, DoStringReplacements builds each
 * section's HTML and wraps it in a div with a fixed id, which takes the place of a ##NAME##
 * placeholder. After that, UpdateFeeds rebuilds the sections and pushes each one as a jQuery
 * html() call, but only when its script text differs from the last one sent, then runs
 * Initialize() in the page. A 10 second handler timer refreshes sessions and messages, while a
 * longer timer at the app query rate clears the cached scripts to force a full push. Alert
 * observer callbacks, an alert broadcast and finished image downloads trigger UpdateAlerts;
 * onResume registers these sources and starts both timers, and onPause unregisters them and stops
 * the timers.
 */
package com.norbera.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.CategoriesData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Manager.AlertDataMgr;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.XmlData.AlertDbData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class HomeCustomIntHtmlViewActivity extends CustomIntHtmlViewActivity implements Observer, DownloadLibraryItem.DownloadLibraryHandler {
	private final static String TAG = "HomeCustomIntHtmlViewActivity";
	/**
	 * Posts both timer runnables on the main thread, so every refresh runs on the same thread as
	 * the activity callbacks.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Both strings are reset and rebuilt by each call to GetUpcomingAndScheduledSessionsAsHtml.
	 * Each stays empty when no session qualifies, which clears its page section.
	 */
	private String upcomingSessions = "";
	private String myScheduledSessions = "";

	/**
	 * True only until the first onResume. That first resume checks connectivity instead of pushing
	 * feeds, and PageFinished pushes them once the page loads.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Shared by GetAlertsAsHtml and GetAlertBannersAsHtml, so only the first of the two to run
	 * performs the one-time Setup and NotifyObservers.
	 */
	private boolean bFirstLoadAlertDbData = true;

	private final int SHORT_REFRESH_RATE_MS = 10000;

	/**
	 * alertsHtml and alertBannersHtml hold fragments already stripped of quotes and newlines. The
	 * last* fields hold the full jQuery script last pushed for each section, and an empty value
	 * forces the next push.
	 */
	private String alertsHtml = "";
	private String alertBannersHtml = "";
	private String lastAlertsHtml = "";
	private String lastAlertBannersHtml = "";
	// Only load alert banner html once then use javascript to hide/show items
	private boolean bAlertBannersHtmlReload = true;

	private String lastUpcomingSessionsHtml = "";
	private String lastScheduledSessionsHtml = "";
	private String lastMessagesHtml = "";

	/**
	 * Image URLs this activity queued for download. A completed download triggers a rebuild only
	 * if its URL is in this list.
	 */
	private ArrayList<String> mImgDls = new ArrayList<String>();

	/**
	 * Registered in onResume and unregistered in onPause, so alert broadcasts are handled only
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateAlerts();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering must match the registerReceiver in onResume; the two are paired across
		// each pause and resume.
		this.unregisterReceiver(receiver);
		// Removing both runnables stops the self-rescheduling refresh loops, so no page updates
		// run while the activity is paused.
		TimerStop();
		ShortTimerStop();

		App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);

		AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
		AlertDbData alertDbData = alertDataMgr.getAlertDbData();
		alertDbData.deleteObserver(this);

		// Paired with setUpdateFast in onResume: alert polling is fast only while this screen is
		// visible.
		alertDataMgr.setUpdateSlow();
	}

	@Override
	public void onStart() {
		super.onStart();
		
	    // For Alerts - make sure the data is setup and we're registered for updates
	    AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
	    AlertDbData alertDbData = alertDataMgr.getAlertDbData();
	    
	    // Setup runs before addObserver and run, so the data exists before any update notification
	    // reaches this activity.
	    alertDbData.Setup();

	    alertDbData.addObserver(this);
	    alertDataMgr.run();
	}

	/**
	 * Shows a dismiss-only dialog with localized title, message and button text. It is called from
	 * onResume only on the first load and only when ConnectivityUtil reports no connection.
	 */
	public void alertNoWifiOnStart() {
		AlertDialog alertDialogNoWifi  = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		alertDialogNoWifi.setTitle(EPLocal.getString(74));
		alertDialogNoWifi.setMessage(EPLocal.getString(112));
		alertDialogNoWifi.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(82),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialogNoWifi.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter("com.norbera.AlertDataMgr.ALERT_UPDATE");
		this.registerReceiver(receiver, filter);

		// On the first resume the page has not been rendered yet, so feeds are not pushed here.
		// Every later resume pushes current feeds at once.
		if(bFirstLoad) {
			if (!ConnectivityUtil.isOnline()) {
				alertNoWifiOnStart();
			}
			bFirstLoad = false;
		} else {
			UpdateFeeds();
		}

		// For Alerts - make sure the data is setup and we're registered for updates
		AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager(); 
		alertDataMgr.getAlertDbData().addObserver(this);
		alertDataMgr.setUpdateFast();

		// Register for image download updates
		App.data().getDownloadLibraryManager().getImageLibrary().Register(this);
		
		// Both start calls first remove any pending callback of the same runnable, so repeated
		// resumes never stack duplicate timers.
		TimerStart(App.data().getQueryRate());
		ShortTimerStart(SHORT_REFRESH_RATE_MS);

		EPUtility.PromptToRateApp(this);
	}

	/**
	 * Runs every SHORT_REFRESH_RATE_MS (10 s). Only sections whose generated script changed are
	 * actually sent to the page.
	 */
	public void ShortTimerUpdate()
	{
		UpdateFeeds();
	}

	void ShortTimerStart(int ms)
	{
		mHandler.removeCallbacks(mUpdateShortTimeTask);
		mHandler.postDelayed(mUpdateShortTimeTask, ms);
	}

	void ShortTimerStop()
	{
		mHandler.removeCallbacks(mUpdateShortTimeTask);
	}

	/**
	 * Clearing the cached scripts makes the following UpdateAlerts, through UpdateFeeds, resend
	 * every section even if unchanged. Setting bAlertBannersHtmlReload lets the banners be pushed
	 * again, because between long ticks they are pushed only once.
	 */
	public void TimerUpdate()
	{
		LogUtil.i(TAG, "Timer Update Has Occurred");

		// Force all feeds to be pushed to the page again
		lastAlertsHtml = "";
		bAlertBannersHtmlReload = true;
		lastUpcomingSessionsHtml = "";
		lastScheduledSessionsHtml = "";
		lastMessagesHtml = "";

		UpdateAlerts();
	}

	void TimerStart(int ms)
	{
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, ms);
	}

	void TimerStop()
	{
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	public AlertDbData GetAlertData() {
		return App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
	}

	/**
	 * Null becomes an empty string. Any other text is HTML-encoded with TextUtils.htmlEncode, so
	 * characters such as < and & in data cannot break the markup.
	 */
	private static String htmlText(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	/**
	 * Evaluation is handed to the web view's interface to run on the UI thread, with the code
	 * wrapped in EvaluateJavascriptRunnable.
	 */
	void RunJavascript(WebView webView, String code) {
		mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
	}

	void UpdateFeeds() {
		boolean bChanged = false;

		// Rebuilds upcomingSessions and myScheduledSessions, so time-window changes since the last
		// tick are reflected.
		GetUpcomingAndScheduledSessionsAsHtml();

		// A single quote would end the JavaScript string literal, so it becomes &#39;, and
		// newlines are dropped because a raw newline is not allowed inside that literal. Repeating
		// this on alertsHtml, which is already escaped, changes nothing, since &#39; contains no
		// quote.
		String str = "$('#ALERTS').html('" + alertsHtml.replace("'", "&#39;").replace("\n", "") + "');";
		if (str.equals(lastAlertsHtml) == false)
		{
			lastAlertsHtml = str;
			RunJavascript(mWebView, str);
			bChanged = true;
		}

		// Banners are pushed only when the script changed and the reload flag is set. The flag is
		// cleared after a push, so changed banners wait for the next long timer tick, which keeps
		// a view from reloading while it shows.
		if (alertBannersHtml != null) {
			str = "$('#ALERT_BANNERS').html('" + alertBannersHtml.replace("'", "&#39;").replace("\n", "") + "');";
			if (str.equals(lastAlertBannersHtml) == false && bAlertBannersHtmlReload) {

				bAlertBannersHtmlReload = false;

				// This check always passes here because the outer condition already requires a
				// change. As a result, every banner push adds one to the viewed count.
				if (!str.equals(lastAlertBannersHtml)) {
					// Count another view of the alert banners
					AlertDbData alertDbData = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
					alertDbData.IncrementAlertBannersViewed();
				}
				lastAlertBannersHtml = str;
				RunJavascript(mWebView, str);
				bChanged = true;
			}
		}

		str = "$('#UPCOMING_SESSIONS').html('" + upcomingSessions.replace("'", "&#39;").replace("\n", "") + "');";
		if (str.equals(lastUpcomingSessionsHtml) == false)
		{
			lastUpcomingSessionsHtml = str;
			RunJavascript(mWebView, str);
			bChanged = true;
		}

		str = "$('#SCHEDULED_SESSIONS').html('" + myScheduledSessions.replace("'", "&#39;").replace("\n", "") + "');";
		if (str.equals(lastScheduledSessionsHtml) == false)
		{
			lastScheduledSessionsHtml = str;
			RunJavascript(mWebView, str);
			bChanged = true;
		}

		str = "$('#MESSAGES').html('" + GetMessagesAsHtml().replace("'", "&#39;").replace("\n", "") + "');";
		if (str.equals(lastMessagesHtml) == false)
		{
			lastMessagesHtml = str;
			RunJavascript(mWebView, str);
			bChanged = true;
		}

		// Initialize() runs once per call, after all changed sections are in place, and never when
		// nothing changed.
		if (bChanged)
		{
			if (mWebView != null)
			{
				LogUtil.i(TAG, "Initialize");
				RunJavascript(mWebView, "Initialize()");
			}
		}
	}

	public String GetAlertsAsHtml() {
		AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
		AlertDbData alertDbData = alertDataMgr.getAlertDbData();
		// On the first call, alert data is set up and observers notified before the fragment is
		// read. Later calls just read the current fragment.
		if (bFirstLoadAlertDbData) {
			alertDbData.Setup();
			alertDbData.NotifyObservers();
			bFirstLoadAlertDbData = false;
		}
		return GetAlertData().GetAlertItemsAsHtmlFragment();
	}

	public String GetAlertBannersAsHtml() {

		// Make sure alert data is setup
		AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
		AlertDbData alertDbData = alertDataMgr.getAlertDbData();
		if (bFirstLoadAlertDbData == true) {
			alertDbData.Setup();
			alertDbData.NotifyObservers();
			bFirstLoadAlertDbData = false;
		}

		// The image library is passed to the fragment builder so banner images can be resolved
		// through the downloader.
		DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();
		return GetAlertData().GetAlertBannersAsHtmlFragment(imgLib);
	}

	/**
	 * Each run refreshes the feeds and then schedules itself again, forming a loop until
	 * ShortTimerStop removes it.
	 */
	private Runnable mUpdateShortTimeTask = new Runnable()
	{
		public void run()
		{
			ShortTimerUpdate();
			ShortTimerStart(SHORT_REFRESH_RATE_MS);
		}
	};

	/**
	 * Reschedules itself using the query rate read on each run, treated as seconds, so a changed
	 * rate applies from the next tick. For example, a rate of 60 gives a 60000 ms delay.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			TimerUpdate();
			int nRefreshRateSecs = App.data().getQueryRate();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(this, nRefreshRateSecs * 1000);
		}
	};

	/**
	 * Builds both session lists from at most the first 10 ids the agenda search returns for today.
	 * Ids that fail the time checks are skipped, not replaced, so fewer than 10 items can appear.
	 */
	public void GetUpcomingAndScheduledSessionsAsHtml()
	{
		upcomingSessions = "";
		myScheduledSessions = "";
		boolean bSessionInUpcoming = false;
		boolean bSessionInMySchedule = false;

		String curDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

		int curMin = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
		String startTime = EPUtility.TsiTo24HourTime(String.valueOf(curMin));
		// The search window covers sessions starting within the next 15 minutes of the current
		// minute of the day.
		String stopTime = EPUtility.TsiTo24HourTime(String.valueOf(curMin + 15)); // get sessions to include in upcoming which start in the next 15 minutes

		AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
		CategoriesTable categoriesTable = (CategoriesTable) App.data().getTable("categories");

		// Configure agenda table
		boolean bIncludeSubSessions = false;
		// The define must equal exactly "true"; any other value leaves sub-sessions out.
		if (App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS").equals("true"))
			bIncludeSubSessions = true;

		boolean bSubSessionOrderingByTitle = false;
		String subSessionOrdering = App.data().getDefine("EP_SUBSESSION_ORDERING");
		if (subSessionOrdering.equals("Title"))
			bSubSessionOrderingByTitle = true;

		ArrayList<String> sessionIdList = new ArrayList<String>(30);

		// Grab results from agenda database table
		agendaTable.SearchTimeFromIdsExcludeSubMatchingParentStart(curDate, startTime, stopTime, bIncludeSubSessions, bSubSessionOrderingByTitle, sessionIdList, false);

		if (App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS").equals("true") == false)
			agendaTable.clearOverrideSelectorSet();

		for (int idx = 0; idx < sessionIdList.size() && idx < 10; idx++) // show 10 items max
		{
			AgendaData agendaData = new AgendaData();
			String subSessionStr = App.data().getDefine("EP_SUBSESSION_TITLE");
			String uid = sessionIdList.get(idx);

			if (agendaTable != null)
			{
				if (agendaTable.GetTableData(uid, agendaData))
				{
					int startMin = agendaData.GetStartInt();
					int stopMin = agendaData.GetStopInt();

					// minutes before a scheduled session starts that it is shown
					int minutesUntilSession = Integer.valueOf(App.data().getDefine("EP_SCHEDULE_ITEM_ALERT_MINUTES_BEFORE"));

					// Only sessions dated today in the conference time zone are rendered; any
					// other date is skipped.
					if (curDate.equals(agendaData.GetDate())) {
						// Build category color and image values

						String categorycolor = "";
						String categoryname = "";
						String catImgUrl = "";

						// Build Category Color & name for use in upcoming and schedule items
						String cat = agendaData.GetCategory();
						if (cat != null && cat.length() > 0) {
							CategoriesData categoriesData = new CategoriesData();
							if (categoriesTable.GetTableData(cat, categoriesData)) {
								categoriesData.GetTitle();
								categorycolor = categoriesData.GetColor();

								// A color stored without a hash is prefixed, so FF8800 becomes
								// #FF8800, and a value that already contains # is left as it is.
								if (categorycolor.contains("#") == false) {
									categorycolor = "#" + categorycolor;
								}
								categorycolor = htmlText(categorycolor);

								String img = categoriesData.GetImage();
								categoryname = htmlText(categoriesData.GetTitle());

								// Resolve the category image, downloading it if it isn't local yet
								if (EPUtility.IsURN(img)) {
									ArrayList<String> valueList = new ArrayList<String>();
									// The URN must yield exactly one value; any other count leaves
									// catImgUrl empty.
									if (EPUtility.ParseURN(img, "file", "res", valueList)) {
										if (valueList.size() == 1) { // verify that there's only one element for file
											catImgUrl = "event_images/" + valueList.get(0) + "@2x.png";
										}
									}
								} else if (EPUtility.IsHTTP(img)) {
									DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();
									DownloadLibraryItem item = imgLib.GetItem(img);

									// A local copy is used directly. Otherwise the URL is queued,
									// and DownloadLibraryUpdate later rebuilds the page when this
									// URL completes.
									if (item != null && item.Local()) {
										catImgUrl = item.GetFilePath();
									} else {
										if (imgLib.AddItem(img)) {
											imgLib.Register(this);
											mImgDls.add(img);
											LogUtil.e(TAG, "Add to waiting for image list: " + img);
										} else {
											LogUtil.e(TAG, "Unable to download event image " + img);
										}
									}
								}
							}
						}

						// Upcoming runs from 15 minutes before start until 5 minutes after stop.
						// For example, at curMin 600 a session from 610 to 660 qualifies because
						// 600 >= 595 and 600 < 665.
						if (curMin >= startMin - 15 && curMin < stopMin + 5) {
							// The wrapper div is opened only for the first qualifying session and
							// closed after the loop. With no matches the string stays empty.
							if (bSessionInUpcoming == false) {
								upcomingSessions += "<div class=\"home_sessions\">";
								bSessionInUpcoming = true;
							}

							String date_time = "";

							// Build Date Time
							if (agendaData.GetStop().equals("") == false) {
								date_time = EPUtility.GetLocalizedTime2(agendaData.GetStart());
								date_time += "-" + EPUtility.GetLocalizedTime2(agendaData.GetStop());
								date_time += " " + EPUtility.GetLocalizedShortDate2(agendaData.GetDate());
							} else {
								date_time = EPUtility.GetLocalizedTime2(agendaData.GetStart());
								date_time += " " + EPUtility.GetLocalizedShortDate2(agendaData.GetDate());
							}

							upcomingSessions += "<div class=\"home_session\"";
							upcomingSessions += " data-id=\"";
							upcomingSessions += agendaData.GetId();
							upcomingSessions += "\" ";
							// The click sends the page to an agenda URN carrying the session id,
							// which the web view's URL handling is expected to route.
							upcomingSessions += " onclick=\"window.location.href='urn:norbera:all:agenda:id:";
							upcomingSessions += agendaData.GetId();
							upcomingSessions += "'\">";

							// Add sub-session if this is a sub-session
							if (agendaData.GetParentId().equals("") == false) {
								upcomingSessions += "<div class=\"sub-session\">";
								upcomingSessions += subSessionStr;
								upcomingSessions += "</div>";
							}

							// Add category color and name
							upcomingSessions += "<div class=\"category_label\"";
							upcomingSessions += " style=\"background-color:";
							upcomingSessions += categorycolor;
							upcomingSessions += ";\">";
							upcomingSessions += categoryname;
							upcomingSessions += "</div>";

							upcomingSessions += "<div style=\"clear:both;\"></div>"; // Clear the float

							upcomingSessions += "<div class=\"home_session_title\">";
							upcomingSessions += htmlText(agendaData.GetTitle());
							upcomingSessions += "</div>";
							upcomingSessions += "<div class=\"home_session_date_time\">";
							upcomingSessions += date_time;
							upcomingSessions += "</div>";
							upcomingSessions += "<div class=\"home_session_location\">";
							upcomingSessions += htmlText(agendaData.GetLocation());
							upcomingSessions += "</div>";
							upcomingSessions += "</div>";
						}

						// A scheduled item shows from minutesUntilSession before start until stop,
						// and only if the user profile lists it under agenda schedule. For
						// example, with 30 minutes, curMin 600 and a session from 610 to 660, 600
						// >= 580 and 600 < 660, so it appears.
						if (curMin >= startMin - minutesUntilSession && curMin < stopMin && App.data().getUserProfile().ItemExists("agenda", "schedule", agendaData.GetId())) {
							if(bSessionInMySchedule == false) {
								myScheduledSessions += "<div class=\"home_schedule\">";
								bSessionInMySchedule = true;
							}

							String date_time = "";

							// Build Date Time
							if (agendaData.GetStop().equals("") == false) {
								date_time = EPUtility.GetLocalizedTime2(agendaData.GetStart());
								date_time += "-" + EPUtility.GetLocalizedTime2(agendaData.GetStop());
								date_time += " " + EPUtility.GetLocalizedShortDate2(agendaData.GetDate());
							} else {
								date_time = EPUtility.GetLocalizedTime2(agendaData.GetStart());
								date_time += " " + EPUtility.GetLocalizedShortDate2(agendaData.GetDate());
							}

							myScheduledSessions += "<div class=\"home_schedule_item\"";
							myScheduledSessions += " data-id=\"";
							myScheduledSessions += agendaData.GetId();
							myScheduledSessions += "\"";
							myScheduledSessions += " data-parent=\"";
							myScheduledSessions += agendaData.GetParentId();
							myScheduledSessions += "\"";
							myScheduledSessions += " onclick=\"window.location.href='urn:norbera:all:agenda:id:";
							myScheduledSessions += agendaData.GetId();
							myScheduledSessions += "'\">";

							// Add sub-session if this is a sub-session
							if (agendaData.GetParentId().equals("") == false) {
								myScheduledSessions += "<div class=\"sub-session\">";
								myScheduledSessions += subSessionStr;
								myScheduledSessions += "</div>";
							}

							// Add category color and name
							myScheduledSessions += "<div class=\"category_label\"";
							myScheduledSessions += " style=\"background-color:";
							myScheduledSessions += categorycolor;
							myScheduledSessions += ";\">";
							myScheduledSessions += categoryname;
							myScheduledSessions += "</div>";

							myScheduledSessions += "<div style=\"clear:both;\"></div>"; // Clear the float

							// Add title
							myScheduledSessions += "<div class=\"home_schedule_item_title\">";
							myScheduledSessions += htmlText(agendaData.GetTitle());
							myScheduledSessions += "</div>";

							// Add date time
							myScheduledSessions += "<div class=\"home_schedule_item_date_time\">";
							myScheduledSessions += date_time;
							myScheduledSessions += "</div>";


							// Add location
							myScheduledSessions += "<div class=\"home_schedule_item_location\">";
							myScheduledSessions += htmlText(agendaData.GetLocation());
							myScheduledSessions += "</div>";
							myScheduledSessions += "</div>";
						}
					}
				}
			}
		}

		// Closing tags are added only if the matching wrapper was opened, keeping the markup
		// balanced.
		if (bSessionInUpcoming) {
			upcomingSessions += "</div>";
		}

		if (bSessionInMySchedule) {
			myScheduledSessions += "</div>";
		}
	}

	/**
	 * Returns an empty string when there are no conversations, or when every sender is blocked.
	 */
	String GetMessagesAsHtml() {

		String html = "";
		ArrayList<String> idList = new ArrayList<String>();
		UserProfile up = App.data().getUserProfile();

		// Get list of Ids which we have messages with
		up.GetDistinctFieldArrayFromTypeAndPerm("message", "from", "nfrom", idList);

		// With one sender, the item opens that conversation directly. The user id comes from
		// GetUserDataFromId, not from the list entry.
		if (idList.size() == 1) {
			// don't show individual message item if blocked
			if (!UserProfileHelper.isUserBlocked(up, idList.get(0))) {
				// Single message show last person
				UserData userData = new UserData();
				up.GetUserDataFromId(idList.get(0), userData);
				html += "<div class=\"message\" onclick=\"window.location.href=";
				html += "'urn:norbera:all:messaging:id:";
				html += userData.GetId();
				html += "'\">";
				html += EPLocal.getString(277);
				html += "</div>";
			}
		} else if (idList.size() > 1) {
			// Only senders that are not blocked are counted. For example, ids A, B and C with B
			// blocked give count 2, shown as "2 " followed by localized string 278.
			int count = 0;
			for (String uid : idList) {
				if (!UserProfileHelper.isUserBlocked(up, uid)) {
					count++;
				}
			}
			if (count > 0) {
				// Multiple messages open network directly so they can choose which
				// conversation they want to be involved in
				html += "<div class=\"message\" onclick=\"window.location.href=";
				html += "'urn:norbera:all:network:prefilter:newmsg'\">";
				html += count;
				html += " ";
				html += EPLocal.getString(278);
				html += "</div>";
			}
		}
		return html;
	}

	/**
	 * The note appears only on the day whose conference-local yyyy-MM-dd date equals EP_STOP_DATE
	 * exactly. It is inserted only by DoStringReplacements, and UpdateFeeds never refreshes it.
	 */
	public String GetEmailNotesAsHtml()
	{
		String html = "";
		if(App.data().getDefine("EP_STOP_DATE").equals(EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD)))
		{
			html += "<div class='email_notes'>";
			html += "<a href='urn:norbera:all:favorites::'>";
			html += EPLocal.getString(37);
			html += "</a>";
			html += "</div>";
		}
		return html;
	}

	/**
	 * Pushes the feeds once the page has finished loading; the first load depends on this, since
	 * onResume skips it then.
	 */
	@Override
	public void PageFinished(WebView view, String url)
	{
		super.PageFinished(view, url);
		UpdateFeeds();
	}

	@Override
	protected String DoStringReplacements(String str, boolean doReplace)
	{
		// Both lists are cleared on every call so repeated renders do not collect duplicate
		// placeholder pairs.
		mOrigStrings.clear();
		mReplStrings.clear();

		String s = super.DoStringReplacements(str, false);

		GetUpcomingAndScheduledSessionsAsHtml();

		// These escaped fragments are also kept in fields so UpdateFeeds can compare and push them
		// later without rebuilding alerts.
		alertsHtml = GetAlertsAsHtml().replace("'", "&#39;").replace("\n", "");
		// The div ids here are the targets of the jQuery selectors in UpdateFeeds, so both must
		// use the same names.
		String alertsHtmlInsert = "<div id=\"ALERTS\">";
		alertsHtmlInsert += alertsHtml;
		alertsHtmlInsert += "</div>";
		alertBannersHtml = GetAlertBannersAsHtml().replace("'", "&#39;").replace("\n", "");
		String alertBannersHtmlInsert = "<div id=\"ALERT_BANNERS\">";
		alertBannersHtmlInsert += alertBannersHtml;
		alertBannersHtmlInsert += "</div>";

		String upcomingInsert = "<div id=\"UPCOMING_SESSIONS\">";
		upcomingInsert += upcomingSessions.replace("'", "&#39;").replace("\n", "");
		upcomingInsert += "</div>";

		String scheduledInsert = "<div id=\"SCHEDULED_SESSIONS\">";
		scheduledInsert += myScheduledSessions.replace("'", "&#39;").replace("\n", "");
		scheduledInsert += "</div>";

		String messagesInsert = "<div id=\"MESSAGES\">";
		messagesInsert += GetMessagesAsHtml().replace("'", "&#39;").replace("\n", "");
		messagesInsert += "</div>";

		mOrigStrings.add("##ALERTS##");
		mReplStrings.add(alertsHtmlInsert);

		mOrigStrings.add("##ALERT_BANNERS##");
		mReplStrings.add(alertBannersHtmlInsert);

		mOrigStrings.add("##UPCOMING_SESSIONS##");
		mReplStrings.add(upcomingInsert);

		mOrigStrings.add("##SCHEDULED_SESSIONS##");
		mReplStrings.add(scheduledInsert);

		mOrigStrings.add("##MESSAGES##");
		mReplStrings.add(messagesInsert);

		mOrigStrings.add("##EMAIL_NOTES##");
		mReplStrings.add(GetEmailNotesAsHtml());

		// replaceEach substitutes every pair in a single pass and does not rescan inserted HTML,
		// so a placeholder appearing in generated content is left as it is.
		if (doReplace)
		{
			String [] origArr = mOrigStrings.toArray(new String[0]);
			String [] replArr = mReplStrings.toArray(new String[0]);

			s = StringUtils.replaceEach(s, origArr, replArr);
		}

		return s;
	}

	void UpdateAlerts()
	{
		LogUtil.i(TAG, "UpdateAlerts");
		AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
		AlertDbData alertDbData = alertDataMgr.getAlertDbData();
		// Setup runs before both fragments are read, so each reflects current alert data.
		// UpdateFeeds then pushes whatever changed.
		alertDbData.Setup();
		alertsHtml = GetAlertsAsHtml().replace("'", "&#39;").replace("\n", "");
		alertBannersHtml = GetAlertBannersAsHtml().replace("'", "&#39;").replace("\n", "");
		UpdateFeeds();
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// Updates from any other Observable are left to the superclass; only alert data triggers
		// an alert refresh here.
		if (observable instanceof AlertDbData) {
			LogUtil.i(TAG, "update: AlertDbData");
			UpdateAlerts();
		}
	}

	@Override
	public void DownloadLibraryUpdate(String url)
	{
		LogUtil.i(TAG, "DownloadLibraryUpdate: " + url);
		// Removing the URL means each queued image triggers one rebuild, and downloads this
		// activity did not queue are ignored.
		if (mImgDls.contains(url))
		{
			mImgDls.remove(url);
			LogUtil.i(TAG, "DownloadLibraryUpdate: Update Alerts: " + url);
			UpdateAlerts();
		}
	}

	/**
	 * Progress and failure callbacks are empty. A failed image is not removed from mImgDls and
	 * does not trigger a rebuild.
	 */
	@Override
	public void DownloadLibraryUpdatePercent(String url, int val) {}

	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace) {}
	@Override
	public void DownloadLibraryAuthenticationError(String url) {}
	@Override
	public void DownloadLibraryPermissionError(String url) {}
	@Override
	public void DownloadLibraryFileNotFoundError(String url) {}

}
