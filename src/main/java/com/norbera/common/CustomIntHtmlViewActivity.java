/*
 * Loads the HTML for one table entry, chosen by the "table" and "uid" intent extras, and shows it
 * in an EPWebView2 that becomes the whole content view. Before loading, it fills ##NAME##
 * placeholders with device values and with values from the "data" extra. Page scripts can ask for
 * feed rows through the "epFeedListener" bridge, and the answers come back by calling
 * epFeed.GetResponse. On resume and pause, whether standalone or inside a tab, it tells the page
 * through epView and attaches to or detaches from FeedDbData. While attached, feed notifications
 * run epFeed.Update. Most handler callbacks do nothing.
 */
package com.norbera.common;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Table.FeedTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPTwitterHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.XmlData.FeedDbData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom content activity that shows the HTML of a table entry in a web view
 */
public class CustomIntHtmlViewActivity extends NorbeRaActivity
                                       implements ActivityIndicatorInterface,
                                                  ToastHandler,
                                                  LaunchInterface,
        DefinesWebView.DefinesWebViewHandler,
        BaseEPWebView2Interface,
        Observer
{
  private final String TAG = "CustomIntHtmlViewAct";
  /**
   * Created lazily by getJsInterface, so the activity keeps one bridge instance.
   */
  private HomeCustomJsInterface jsInterface;
  protected String        mTable;
  protected EPWebView2    mWebView;
  protected MediaTable    mMediaTable;
  protected MediaData     mMediaData;
  protected String        mData;
  protected ArrayList<String> mIdList;
  protected String		uid;
  protected boolean		bPost;
  protected String		title;
  protected String		mDesc;

  protected BaseEPWebView2Handler baseEPWebView2Handler;

  /**
   * Parallel lists: the placeholder at index i is replaced by the value at index i.
   * StringUtils.replaceEach needs both arrays to have the same length, so every add to one list
   * needs a matching add to the other.
   */
  protected ArrayList<String>	mOrigStrings = new ArrayList<String>();
  protected ArrayList<String>	mReplStrings = new ArrayList<String>();

  private EPTwitterHelper mTwitterHelper;
  
  /**
   * Synchronized so that concurrent callers share one instance. prefs_name only takes effect on
   * the first call, because later calls return the cached bridge.
   */
  protected synchronized HomeCustomJsInterface getJsInterface(String prefs_name) {
    if (jsInterface == null) {
      jsInterface = new HomeCustomJsInterface(this, prefs_name);
    }
    return jsInterface;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so that it applies when the window is built.
    setTheme(R.style.CustomIntHtmlViewActivityTheme);
    super.onCreate(savedInstanceState);
    // If reading the extras throws, for example because getExtras returns null, the error is only
    // logged. Fields not yet read keep null or false, and mTable may stay null when the table
    // lookup below runs.
    try {
      Bundle extras = getIntent().getExtras();
      uid = extras.getString("uid");
      if (extras.getString("table") != null) {
        mTable = extras.getString("table");
      } else {
        mTable = "custom";
      }
      if (extras.getString("data") != null) {
        mData = extras.getString("data");
      }
      mIdList = extras.getStringArrayList("idList");
      bPost = extras.getBoolean("bPost");
      title = extras.getString("title");
      mDesc = extras.getString("desc");
    } catch (Exception e) {
      LogUtil.e(TAG, "onCreate: "+e.getLocalizedMessage());
    }
    mMediaTable = (MediaTable) App.data().getTable(mTable);
    mMediaTable.GetTableData(uid, mMediaData);

    this.mTwitterHelper = new EPTwitterHelper(this, this);

    // Both JavaScript interfaces are added before any page is loaded, because WebView exposes
    // added interfaces only to pages loaded afterwards.
    this.mWebView = new EPWebView2(this, null, this, this, this);
    this.mWebView.addJavascriptInterface(new EPFeedListener(), "epFeedListener");
    // The preference name joins the table and uid, so table "custom" with uid "42" gives
    // "PREF_custom_42".
    HomeCustomJsInterface jsInterface = getJsInterface("PREF_" + mTable + "_" + uid);
    if (jsInterface != null) {
      this.mWebView.addJavascriptInterface(jsInterface, "Android");
    }
    this.mWebView.SetHandler(this);

    // GetHTML returns its text through single-element out arrays. On success, the raw HTML is
    // stored under the key "table:uid" before placeholders are replaced. On failure, a fixed
    // message is passed through the same replacement and loaded instead.
    this.baseEPWebView2Handler = new CustomEPWebView2Handler(mTable, uid, "", this);
    String[] html = new String[1];
    String[] err = new String[1];
    if (baseEPWebView2Handler.GetHTML(html, err)) {
      App.data().setDesc(mTable + ":" + uid, html[0]);
      mWebView.LoadHTMLPage(DoStringReplacements(html[0], true));
    } else {
      html[0] = "Unable to load content";
      mWebView.LoadHTMLPage(DoStringReplacements(html[0], true));
    }
    setContentView(this.mWebView);
  }


  /**
   * Collects the ##NAME## placeholders and their values (platform, device and
   * the data-id values of mData) and optionally replaces them in the text
   * @param text the text to replace the placeholders in
   * @param doReplace whether to do the replacement
   * @return the text, with the placeholders replaced if doReplace is set
   */
  protected String DoStringReplacements(String text, boolean doReplace)
  {
    mOrigStrings.add("##JQUERY_PATH##");
    mReplStrings.add("file:///android_asset/jquery/");
    mOrigStrings.add("##JQM_PATH##");
    mReplStrings.add("file:///android_asset/jquery/");
    mOrigStrings.add("##PLATFORM##");
    mReplStrings.add("Android");
    mOrigStrings.add("##OS_VERSION##");
    mReplStrings.add(String.valueOf(Build.VERSION.SDK_INT));
    mOrigStrings.add("##MODEL##");
    mReplStrings.add(Build.MODEL);

    // Only a non-empty data string adds entry-specific placeholders. Parsed values start at index
    // 1, so valueList[0] never becomes a placeholder.
    if (mData != null && !mData.isEmpty()) {
      ArrayList<String> valueList = new ArrayList<String>();
      if (EPUtility.ParseURN(mData, "custom", "data-id", valueList)) {
        for (int idx = 1; idx < valueList.size(); idx++) {
          String[] name = new String[1];
          String[] value = new String[1];
          // Each parsed entry becomes an upper-cased placeholder; a name "room" with value "A1"
          // adds ##ROOM## → A1.
          if (EPUtility.ParseURNValue(valueList.get(idx), name, value)) {
            mOrigStrings.add("##" + name[0].toUpperCase() + "##");
            mReplStrings.add(value[0]);
          }
        }
      }
    }

    // replaceEach makes a single pass, so replacement values are not scanned again for
    // placeholders. With doReplace false, the lists are still filled and the text comes back
    // unchanged.
    if (doReplace) {
      String[] origArr = mOrigStrings.toArray(new String[0]);
      String[] replArr = mReplStrings.toArray(new String[0]);
      text = StringUtils.replaceEach(text, origArr, replArr);
    }
    return text;
  }


  /**
   * Get the Feed Table from FeedDbData
   * @return the feed table
   */
  public FeedTable GetFeedTable() {
    return FeedDbData.Get().GetFeedTable();
  }

  /**
   * The page is notified only when the handler reports the CREATEEPVIEW hash code. The script goes
   * through launchInterface so that evaluation happens on the UI thread.
   */
  void NotifyOnPause() {
    if (this.baseEPWebView2Handler.HasHashCode("CREATEEPVIEW")) {
      String code = String.format("epView.OnPause();");
      this.mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
    }
  }

  void NotifyOnResume() {
    if (this.baseEPWebView2Handler.HasHashCode("CREATEEPVIEW")) {
      String code = String.format("epView.OnResume();");
      this.mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
    }
  }

  // Called for standalone Activity
  @Override
  protected void onResume() {
    super.onResume();
    onResumeActions();
    mTwitterHelper.registerReceiver();
  }


  // Called for Activity launched from within TabActivity
  @Override
  protected void onTabResume() {
    super.onTabResume();
    onResumeActions();
  }

  /**
   * Shared by the standalone and tab resume paths. The Twitter receiver is registered only on the
   * standalone path.
   */
  private void onResumeActions() {
    NotifyOnResume();
    FeedDbData feedDbData = FeedDbData.Get();
    feedDbData.addObserver(this);
    feedDbData.StartTimer();
    LogUtil.i("CustomIntHtmlViewActivity", "Observer added to FeedDbData count:" + feedDbData.countObservers());

    String versionCode = "8.2.0";
    int[] result = new int[1];
    App.data().getEventAppVersion();
    // Compares the event app version with "8.2.0" and forces an immediate feed refresh only when
    // the comparison succeeds and writes a negative value to result[0].
    if (EPUtility.CompareAppVersions(App.data().getEventAppVersion(), versionCode, result) && result[0] < 0) {
        UpdateFeed();
    }
  }

  // Called for standalone Activity
  @Override
  protected void onPause() {
    super.onPause();
    onPauseActions();
    mTwitterHelper.unregisterReceiver();
  }

  // Called for Activity launched from within TabActivity
  @Override
  protected void onTabPause() {
    super.onTabPause();
    onPauseActions();
  }

  /**
   * Mirrors onResumeActions. Removing the observer stops update callbacks while the activity is
   * paused, and the FeedDbData timer is stopped as well.
   */
  private void onPauseActions() {
    NotifyOnPause();
    FeedDbData feedDbData = FeedDbData.Get();
    feedDbData.deleteObserver(this);
    feedDbData.StopTimer();
    LogUtil.i("CustomIntHtmlViewActivity", "Observer removed from FeedDbData count:" + feedDbData.countObservers());
  }

  /**
   * WebView.evaluateJavascript must run on the UI thread, so instances are always passed to
   * executeOnUIThread. The null callback discards the script's result.
   */
  public class EvaluateJavascriptRunnable implements Runnable {
    String code;
    public EvaluateJavascriptRunnable(String script) {
      this.code = script;
    }
    public void run() {
      mWebView.evaluateJavascript(code, null);
    }
  }

  public class EPFeedListener {
    public EPFeedListener() {
    }
    @JavascriptInterface
    public void Get(String confid, String feedtype, int ts, int limit) {
      ArrayList<Map<String, String>> feedList = new ArrayList<Map<String, String>>();
      // Escaped so that the caller's strings can sit inside single-quoted JavaScript literals.
      String confidJs = StringEscapeUtils.escapeEcmaScript(confid);
      String feedtypeJs = StringEscapeUtils.escapeEcmaScript(feedtype);

      FeedTable feedsTable = GetFeedTable();
      // With no feed table, the page gets a failure response with an empty payload.
      if (feedsTable == null) {
        String code = "epFeed.GetResponse('" + confidJs + "', '" + feedtypeJs + "', '" + ts + "', '" + limit + "', '', false);";
        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
        return;
      }

      // Each row map becomes one JSON object in "val", alongside feedtype, ts and limit as
      // strings. The whole JSON text is escaped again so it can be quoted, which means the page
      // receives it as a string that it must parse.
      if (feedsTable.GetFeed(feedtype, feedList, ts, limit)) {
        JSONArray jsonArray = new JSONArray();
        for (int idx = 0; idx < feedList.size(); idx++) {
          JSONObject jsonObject = new JSONObject(feedList.get(idx));
          jsonArray.put(jsonObject);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("feedtype", feedtype);
        map.put("ts", String.valueOf(ts));
        map.put("limit", String.valueOf(limit));
        map.put("val", jsonArray);
        JSONObject jsonObject = new JSONObject(map);
        String jsonString = jsonObject.toString();
        jsonString = StringEscapeUtils.escapeEcmaScript(jsonString);

        String code = String.format("epFeed.GetResponse('%s', '%s', '%d', '%d', '%s', true);", confidJs, feedtypeJs, ts, limit, jsonString);
        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
      } else {
        String code = "epFeed.GetResponse('" + confidJs + "', '" + feedtypeJs + "', '" + ts + "', '" + limit + "', '', false);";
        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
      }
    }
  }

  /*
   * These callbacks aren't used/need to be called by this Activity
   */
  @Override
  public void startActivityIndicator(String msg) {
  }

  @Override
  public void stopActivityIndicator() {
  }

  /**
   * Returning false leaves manifest update prompts unblocked for this activity.
   */
  @Override
  protected boolean blockManifestUpdatePrompt()
  {
    return false;
  }



  /**
   * Reports success without touching either list.
   */
  @Override
  public boolean HashCodeStandardReplace(ArrayList<String> origStrings, ArrayList<String> replStrings) {
    return true;
  }

  @Override
  public boolean HashCodeReplace(HashMap<String, String> hashMap, ArrayList<String> origStrings, ArrayList<String> replStrings) {
    return true;
  }


  /*************************************************************************************
   * DefinesWebViewHandler
   ************************************************************************************/



  public void PageFinished(WebView view, String url) {

  }


  @Override
  public void HeightUpdated(int height) {
  }

  /**
   * Accepts every widget name.
   */
  @Override
  public boolean UseWidget(String widget) {
    return true;
  }

  @Override
  public boolean Launch(String str) {
    // Hands the URN to NorbeRaLaunchFactory and returns its result.
    return NorbeRaLaunchFactory.LaunchURN(this, str);
  }

  @Override
  public void Close() {
    finish();
  }

  @Override
  public void onContentLoadFinished(WebView view, String url) {

  }

  /**
   * runOnUiThread runs the task at once when already on the UI thread, and posts it otherwise.
   */
  @Override
  public void executeOnUIThread(Runnable runnable) {
    runOnUiThread(runnable);
  }

  @Override
  public void WebError() {

  }

  @Override
  public void WebViewCreated(WebView mWebView) {

  }

  /**
   * Both LoadURN overloads report success without loading anything.
   */
  @Override
  public boolean LoadURN(String urn) {
    return true;
  }

  @Override
  public boolean LoadURN(String urn, String title) {
    return true;
  }

  @Override
  public void OnCancel() {

  }

  @Override
  public boolean WebLoad(String url) {
    return true;
  }

  public boolean	WebLink(String url) {
    return true;
  }

  // Life cycle method called after the web page has finished loading
  @Override
  public void onPageFinished(WebView view, String url) {
    // Forwards to PageFinished, whose body is empty.
    PageFinished(view, url);
  }


  @Override
  public void displayToast(String text, View view) {
  }

  void UpdateFeed() {
    // Runs only for pages that report the CREATEEPFEED hash code.
    if (baseEPWebView2Handler.HasHashCode("CREATEEPFEED")) {
      LogUtil.i(TAG, "update: FeedDbData");
      String code = String.format("epFeed.Update();");
      mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(code));
    }
  }

  /*
   * Observer
   */
  @Override
  public void update(Observable o, Object arg) {
    // Notifications from any other Observable are ignored. The refresh script is still sent to the
    // UI thread whichever thread notifies.
    if (o instanceof FeedDbData) {
      UpdateFeed();
    }
  }


}
