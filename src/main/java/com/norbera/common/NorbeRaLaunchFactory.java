package com.norbera.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.norbera.common.Activity.ContactListActivity;
import com.norbera.common.Activity.CreditListActivity;
import com.norbera.common.Activity.EPListActivity;
import com.norbera.common.Activity.FavoriteListActivity;
import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Activity.SearchListActivity;
import com.norbera.common.Activity.SessionDayTimeListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Journal.IssueActivity;
import com.norbera.common.Journal.JournalActivity;
import com.norbera.common.Manager.EmbargoMgr;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.WebAction.EPWebActionFactory;
import com.norbera.unittest.UnitTestActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens the app's screens: by URN (urn:norbera:all:&lt;activity&gt;:&lt;type&gt;:&lt;values&gt;), by a
 * layout_0.xml tab's activity name, and through one Launch* call per screen with the extras that
 * screen reads. Screens are started for a result so the result codes of NorbeRaActivity unwind the
 * stack. The routes are listed in formats.md ("Navigation").
 */
public class NorbeRaLaunchFactory
{
    private static final String TAG = "NorbeRaLaunchFactory";

    private static final String LOGIN_URN = "urn:norbera:all:webview:link:login_login.html";
    private static final String SETTINGS_URN = "urn:norbera:all:webview:link:" + EPWebActionFactory.SETTINGS_PAGE;
    private static final String MAP_INDEX_URN = "urn:norbera:all:mapview:index:";
    private static final String QR_RECEIVE_URN = "urn:norbera:all:qr:type:receive";
    /** The concrete messaging screen (subclass of MessagingActivity), started by name. */
    private static final String MESSAGING_ACTIVITY = "com.norbera.common.EPMessagingActivity";
    private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";
    private static final String[] MEDIA_TABLES = {"media", "mediaext"};
    /** Tables whose items SessionDetailActivity shows. */
    private static final String[] DETAIL_TABLES = {"agenda", "speakers", "members", "exhibitors"};
    private static final String[] LIST_TABLES = {"speakers", "members", "exhibitors", "old_exhibitors", "media"};

    /** The automatic login prompt is shown once per run of the app. */
    private static boolean sLoginPrompted = false;

    //---------------------------------------------------------------------------------------------
    // URNs
    //---------------------------------------------------------------------------------------------

    public static boolean LaunchURN(Activity activity, String urn)
    {
        return LaunchURN(activity, urn, null);
    }

    /**
     * Opens the screen of the URN (or of an http(s) URL); extras, when given, are added to it.
     * @return false when no screen serves it
     */
    public static boolean LaunchURN(Activity activity, String urn, Bundle extras)
    {
        // A parent-event URN is handled before CreateIntent because it must also finish the
        // current screen. CreateURNIntent only returns the splash intent, for Context callers that
        // cannot finish anything.
        if (EPUtility.ParseURN(urn, "event", "parent", new ArrayList<String>()))
        {
            LaunchSoftRestart(activity, urn, false);
            return true;
        }
        Intent intent = CreateIntent(activity, urn, extras);
        if (intent == null)
        {
            // Unknown URNs are logged and reported as false to the caller, rather than thrown.
            LogUtil.e(TAG, "No screen for: " + urn);
            return false;
        }
        return Start(activity, intent);
    }

    /**
     * The intent of the screen that shows the URN (or http(s) URL), or null when none does.
     * Context callers outside an activity add FLAG_ACTIVITY_NEW_TASK themselves.
     */
    public static Intent CreateIntent(Context context, String urn, Bundle extras)
    {
        Intent intent = CreateURNIntent(context, urn);
        if (intent != null && extras != null)
        {
            intent.putExtras(extras);
        }
        return intent;
    }

    private static Intent CreateURNIntent(Context context, String urn)
    {
        // http(s) URLs are checked first because they do not parse as URNs.
        if (EPUtility.IsHTTP(urn))
        {
            return CreateWebIntent(context, urn);
        }
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        // A string that is not a URN gives no screen rather than an exception.
        if (!EPUtility.ParseURNForTypeAndActivity(urn, activity, type, values))
        {
            return null;
        }
        String act = activity[0];
        String typ = type[0];
        // True only for a single value, e.g. speakers:id:42. A URN such as speakers:id:42|43 is
        // not treated as one item.
        boolean bOneId = typ.equals("id") && values.size() == 1;

        // Notes are checked before the per-table routes. Without this, agenda:note:<id> would fall
        // into the agenda branch and open the session list instead of the notes.
        if (typ.equals("note") && values.size() > 0)
        {
            // urn:norbera:all:<table>:note:<id>[|<idx>]
            return CreateNotesIntent(context, act, values.get(0), values.size() > 1 ? values.get(1) : "0");
        }
        if (act.equals("agenda"))
        {
            if (bOneId)
            {
                return CreateDetailIntent(context, act, values.get(0));
            }
            // Agenda URNs other than a single id, such as agenda:day:<day>, open the session tabs,
            // which read the URN from "url".
            return CreateScreenIntent(context, SessionTabListActivity.class, urn, "");
        }
        if (act.equals("settings"))
        {
            return CreateEPWebIntent(context, SETTINGS_URN, "", "");
        }
        if (act.equals("webview"))
        {
            // Only webview:link URNs are pages. Other webview types give no screen.
            return typ.equals("link") ? CreateEPWebIntent(context, urn, "", "") : null;
        }
        if (act.equals("mapview"))
        {
            // Every mapview type opens a page, and CreateEPWebIntent picks the map screen for it.
            return CreateEPWebIntent(context, urn, "", "");
        }
        if (act.equals("event"))
        {
            if (typ.equals("parent"))
            {
                return CreateSoftRestartIntent(context, urn);
            }
            return CreateScreenIntent(context, EventDetailActivity.class, urn, "");
        }
        if (act.equals("qr"))
        {
            if (typ.equals("contact") || typ.equals("history"))
            {
                Intent intent = CreateScreenIntent(context, QRHistoryActivity.class, urn, "");
                // True only for qr:contact. qr:history opens the history in normal mode.
                intent.putExtra("contact", typ.equals("contact"));
                return intent;
            }
            if (typ.equals("type"))
            {
                Intent intent = CreateScreenIntent(context, QRActivity.class, urn, "");
                // The scanner reads its mode from the whole URN in "mQrUrl".
                intent.putExtra("mQrUrl", urn);
                return intent;
            }
            return null;
        }
        if (act.equals("favorites") || act.equals("emailnotes"))
        {
            return CreateScreenIntent(context, FavoriteListActivity.class, urn, "");
        }
        if (act.equals("network"))
        {
            Intent intent = CreateScreenIntent(context, NetworkActivity.class, urn, "");
            intent.putExtra("urn", urn);
            return intent;
        }
        if (act.equals("messaging"))
        {
            // A conversation needs exactly one user id.
            return bOneId ? CreateMessagingIntent(context, values.get(0)) : null;
        }
        if (act.equals("alert"))
        {
            return bOneId ? CreateAlertIntent(context, values.get(0)) : null;
        }
        if (act.equals("share"))
        {
            // urn:norbera:all:share:<item type>:<id>, e.g. share:session:<agenda id>
            Intent intent = CreateScreenIntent(context, ShareActivity.class, urn, "");
            intent.putExtra("urn", urn);
            return intent;
        }
        if (act.equals("html"))
        {
            // Only html:post opens in WebActivity, which performs the post described by the URN.
            return typ.equals("post") ? CreateWebIntent(context, urn) : null;
        }
        if (act.equals("custom"))
        {
            if (typ.equals("data-id") && values.size() > 0)
            {
                // The first value names the custom view (view=<id>); the others fill its page.
                String[] name = new String[1];
                String[] view = new String[1];
                // A first value that does not parse as name=view gives no screen.
                if (!EPUtility.ParseURNValue(values.get(0), name, view))
                {
                    return null;
                }
                Intent intent = CreateCustomIntent(context, view[0]);
                // The custom view receives the full URN in "data" and fills its page from the
                // remaining values.
                intent.putExtra("data", urn);
                return intent;
            }
            // custom:id:<uid> opens that custom view directly.
            return bOneId ? CreateCustomIntent(context, values.get(0)) : null;
        }
        // Any other table with one id goes to its detail screen. CreateDetailIntent returns null
        // for tables it does not know, so unknown tables give no screen.
        if (bOneId)
        {
            return CreateDetailIntent(context, act, values.get(0));
        }
        // List screens are reached only when the URN does not name a single item. old_exhibitors
        // shows the exhibitors table.
        if (Arrays.asList(LIST_TABLES).contains(act))
        {
            Intent intent = CreateScreenIntent(context, EPListActivity.class, urn, "");
            // old_exhibitors has no list of its own and shows the exhibitors table.
            intent.putExtra("table", act.equals("old_exhibitors") ? "exhibitors" : act);
            return intent;
        }
        return null;
    }

    /**
     * The value an URN urn:norbera:all:&lt;item type&gt;:&lt;field&gt;:&lt;id&gt; names: the item's title
     * for the field "title", else that column of its row; "" when there is none. The item type is
     * a table or a share type (session, xpub, pdf, IntHtml, int/html, issue).
     */
    public static String RetrieveValueFromURN(String urn)
    {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        if (!EPUtility.ParseURNForTypeAndActivity(urn, activity, type, values) || values.size() == 0)
        {
            return "";
        }
        String table = activity[0];
        // Share item types are mapped to the table that stores them: session to agenda, issue to
        // mediaext, and the media types (xpub, pdf, IntHtml, int/html, html, youtube) to media.
        if (table.equals("session"))
        {
            table = "agenda";
        }
        else if (table.equals("issue"))
        {
            table = "mediaext";
        }
        else if (Arrays.asList("xpub", "pdf", "IntHtml", "int/html", "html", "youtube").contains(table))
        {
            table = "media";
        }
        EPTable epTable = App.data().getTable(table);
        if (epTable == null)
        {
            return "";
        }
        // createDataObject gives the table's own data class, which the SpeakerData check below
        // relies on.
        TableData data = epTable.createDataObject();
        if (!epTable.GetTableData(values.get(0), data))
        {
            return "";
        }
        // a person's title is a job title: a person is known by name
        String value = !type[0].equals("title") ? data.Get(type[0])
                : data instanceof SpeakerData ? ((SpeakerData) data).GetName() : data.GetTitle();
        // A column the row does not have, or a null title, gives "" rather than null.
        return (value == null) ? "" : value;
    }

    //---------------------------------------------------------------------------------------------
    // Layout tabs
    //---------------------------------------------------------------------------------------------

    /**
     * The screen of tab idx of layout_0.xml, with its url and title; null when the tab's activity
     * has no screen.
     */
    public static Intent CreateLayoutIntent(Activity activity, int idx)
    {
        DefinesLayout layout = App.getManifest().getLayoutXml().GetLayout();
        // An index outside 0..count-1 gives null instead of reading past the layout.
        if (idx < 0 || idx >= layout.GetNumLayoutItems())
        {
            return null;
        }
        return CreateLayoutIntent(activity, layout.GetLayoutActivity(idx), layout.GetLayoutURL(idx),
                layout.GetLayoutTitle(idx));
    }

    /**
     * The screen of a layout activity name (e.g. "AgendaCategory"); null when it has none.
     */
    public static Intent CreateLayoutIntent(Activity activity, String activityName)
    {
        DefinesLayout layout = App.getManifest().getLayoutXml().GetLayout();
        for (int idx = 0; idx < layout.GetNumLayoutItems(); idx++)
        {
            if (layout.GetLayoutActivity(idx).equals(activityName))
            {
                return CreateLayoutIntent(activity, activityName, layout.GetLayoutURL(idx), layout.GetLayoutTitle(idx));
            }
        }
        // A name that is not a tab of the layout still gets its screen, only without a tab url or
        // title.
        return CreateLayoutIntent(activity, activityName, "", "");
    }

    private static Intent CreateLayoutIntent(Context context, String name, String url, String title)
    {
        Intent intent;
        // A "LaunchURN" tab opens whatever its url names, the same as LaunchURN would.
        if (name.equals("LaunchURN"))
        {
            intent = CreateIntent(context, url, null);
        }
        else if (name.equals("Home"))
        {
            // The home page is the custom view named by the tab (urn:norbera:all:custom:id:<id>),
            // else the custom view "home".
            ArrayList<String> values = new ArrayList<String>();
            String uid = "home";
            // Only a custom:id URN with exactly one value names the home view. Anything else keeps
            // "home".
            if (EPUtility.ParseURN(url, "custom", "id", values) && values.size() == 1)
            {
                uid = values.get(0);
            }
            intent = new Intent(context, HomeCustomIntHtmlViewActivity.class);
            intent.putExtra("table", "custom");
            intent.putExtra("uid", uid);
        }
        else if (name.equals("Agenda") || name.equals("AgendaCategory"))
        {
            intent = new Intent(context, SessionTabListActivity.class);
        }
        else if (name.equals("AgendaCategories"))
        {
            intent = new Intent(context, AgendaCategoriesActivity.class);
        }
        else if (name.equals("Schedule"))
        {
            intent = new Intent(context, DayScheduleActivity.class);
        }
        else if (name.equals("Speakers") || name.equals("Members") || name.equals("Expo") || name.equals("Media"))
        {
            intent = new Intent(context, EPListActivity.class);
            intent.putExtra("table", name.equals("Speakers") ? "speakers" : name.equals("Members") ? "members"
                    : name.equals("Expo") ? "exhibitors" : "media");
        }
        else if (name.equals("Maps"))
        {
            intent = CreateEPWebIntent(context, MAP_INDEX_URN, "", "");
        }
        else if (name.equals("Network"))
        {
            intent = new Intent(context, NetworkActivity.class);
            // NetworkActivity reads its URN from "urn", not only from "url".
            intent.putExtra("urn", url);
        }
        else if (name.equals("Favorites") || name.equals("EmailNotes"))
        {
            intent = new Intent(context, FavoriteListActivity.class);
        }
        else if (name.equals("Contacts"))
        {
            intent = new Intent(context, ContactListActivity.class);
        }
        else if (name.equals("QR"))
        {
            intent = new Intent(context, QRHistoryActivity.class);
        }
        else if (name.equals("Journal"))
        {
            intent = new Intent(context, JournalActivity.class);
        }
        else if (name.equals("Search"))
        {
            intent = new Intent(context, SearchListActivity.class);
            // An empty term opens the search screen without starting a search.
            intent.putExtra("search", "");
        }
        else if (name.equals("Credits"))
        {
            intent = new Intent(context, CreditListActivity.class);
        }
        else if (name.equals("Uploads"))
        {
            intent = new Intent(context, UploadsActivity.class);
        }
        else if (name.equals("Settings"))
        {
            intent = CreateEPWebIntent(context, SETTINGS_URN, "", "");
        }
        else if (name.equals("Web"))
        {
            intent = new Intent(context, WebActivity.class);
        }
        else if (name.equals("UnitTest"))
        {
            intent = new Intent(context, UnitTestActivity.class);
        }
        else
        {
            // Another name: the tab's URN, if it has one
            intent = CreateIntent(context, url, null);
        }

        if (intent != null)
        {
            // Screens that already carry a "url" keep it, so the Maps tab keeps MAP_INDEX_URN and
            // URN tabs keep their own target. Only the other screens get the tab's url, possibly
            // "".
            if (!intent.hasExtra("url"))
            {
                intent.putExtra("url", url);
            }
            // An empty tab title leaves the screen's own title.
            if (title.length() > 0)
            {
                intent.putExtra("title", title);
            }
        }
        else
        {
            LogUtil.e(TAG, "No screen for layout activity " + name);
        }
        return intent;
    }

    //---------------------------------------------------------------------------------------------
    // Main tabs, restart, notifications
    //---------------------------------------------------------------------------------------------

    /**
     * Opens the main tabs (com.norbera.aps18.NorbeRaMain), which then opens the URN if one is given.
     */
    public static void LaunchMainTabsActivity(Activity activity, String urn)
    {
        Intent intent = new Intent(activity, com.norbera.aps18.NorbeRaMain.class);
        if (urn != null && urn.length() > 0)
        {
            // An empty URN is left out, so the main tabs open without a target.
            intent.putExtra("url", urn);
        }
        // This uses startActivityForResult directly rather than Start, so an
        // ActivityNotFoundException here is not caught.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Restarts the app from its splash screen, which loads the event's data again and opens the
     * URN when one is given. A full restart closes every screen of the app; otherwise only the
     * screens above the splash close.
     */
    public static void LaunchSoftRestart(Activity activity, String urn, boolean bFullRestart)
    {
        Intent intent = CreateSoftRestartIntent(activity, urn);
        if (bFullRestart)
        {
            // NEW_TASK with CLEAR_TASK empties the whole task before the splash starts. Without
            // it, only CLEAR_TOP applies, which closes the screens above an existing splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        // The calling screen always finishes, even when CLEAR_TOP would leave it below the splash.
        activity.finish();
    }

    private static Intent CreateSoftRestartIntent(Context context, String urn)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TOP reuses a splash already on the stack and closes everything above it, rather
        // than stacking a second splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("softRestart", true);
        // A null URN adds no extra, so the splash only reloads.
        if (urn != null)
        {
            intent.putExtra("urn", urn);
        }
        return intent;
    }

    /**
     * Handles an intent of a tapped notification (extra event "NotificationPressed"): counts the
     * alert as clicked, once, and when the intent reaches a running main screen (bNewIntent) opens
     * its URN (a new main screen opens it itself).
     */
    public static void NotificationLaunch(NorbeRaActivity activity, Intent intent, boolean bNewIntent)
    {
        if (intent == null || !"NotificationPressed".equals(intent.getStringExtra("event")))
        {
            return;
        }
        // The marker is removed so that handling the same intent again (for example from another
        // lifecycle callback) neither counts the click twice nor reopens the URN.
        intent.removeExtra("event");

        String alertId = intent.getStringExtra("alertId");
        if (alertId != null && alertId.length() > 0)
        {
            UserProfileHelper.incrementClicked(App.data().getUserProfile(), "privt", "alert", alertId);
        }
        String urn = intent.getStringExtra("urn");
        // Only an intent delivered to a running screen opens its URN here. A main screen created
        // from the notification opens the URN itself.
        if (bNewIntent && EPUtility.IsURN(urn))
        {
            LaunchURN(activity, urn);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Web pages
    //---------------------------------------------------------------------------------------------

    /**
     * The local page screen of a page URN (webview:link or mapview): map pages open in
     * MapEPWebActivity, which supplies their location data.
     */
    public static Intent CreateEPWebIntent(Context context, String urn, String error, String opt)
    {
        Intent intent;
        if (IsMapURN(urn))
        {
            intent = new Intent(context, MapEPWebActivity.class);
        }
        else
        {
            intent = new Intent(context, EPWebActivity.class);
        }
        intent.putExtra("url", urn);
        intent.putExtra("error", error);
        intent.putExtra("opt", opt);
        return intent;
    }

    private static boolean IsMapURN(String urn)
    {
        ArrayList<String> values = new ArrayList<String>();
        String[] activity = new String[1];
        String[] type = new String[1];
        if (!EPUtility.ParseURNForTypeAndActivity(urn, activity, type, values))
        {
            return false;
        }
        if (activity[0].equals("mapview"))
        {
            return true;
        }
        // A webview URN without a value has no page, so it is not a map page.
        String page = values.size() > 0 ? values.get(0) : "";
        return activity[0].equals("webview") && type[0].equals("link")
                && (page.equals(EPWebActionFactory.MAP_VIEW_PAGE) || page.equals(EPWebActionFactory.MAP_INDEX_PAGE));
    }

    public static void LaunchEPWebActivity(Activity activity, String urn, String error)
    {
        LaunchEPWebActivity(activity, urn, error, "");
    }

    public static void LaunchEPWebActivity(Activity activity, String urn, String error, String opt)
    {
        Start(activity, CreateEPWebIntent(activity, urn, error, opt));
    }

    /**
     * The map page of a URN (urn:norbera:all:mapview:location:&lt;room&gt; shows the room with its
     * sessions).
     */
    public static void LaunchMapEPWebIntent(Activity activity, String urn, Bundle extras)
    {
        Intent intent = CreateEPWebIntent(activity, urn, "", "");
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        Start(activity, intent);
    }

    /**
     * An http(s) page, or the form post of an urn:norbera:all:html:post URN, in WebActivity.
     */
    public static void LaunchWebActivity(Activity activity, String url)
    {
        Start(activity, CreateWebIntent(activity, url));
    }

    private static Intent CreateWebIntent(Context context, String url)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Opens the login page when the event has a user profile, nobody is logged in, the user has
     * not declined it ("nothanks") and the device is online; at most once per run of the app.
     */
    public static void LaunchUserProfileLogin(Activity activity)
    {
        UserProfile up = App.data().getUserProfile();
        // The run flag is tested first, so later calls cost no profile or network checks.
        if (sLoginPrompted || !App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true") || up.IsLoggedIn()
                || !ConnectivityUtil.isOnline())
        {
            return;
        }
        UserProfileItem kickoff = up.GetItem("system", "uplogin", "kickoff");
        // A stored "nothanks" choice is kept across runs, unlike the per-run flag.
        if (kickoff != null && kickoff.GetVal().equals("nothanks"))
        {
            return;
        }
        // The flag is set before launching, so a failed start still counts as the one prompt of
        // this run.
        sLoginPrompted = true;
        LaunchEPWebActivity(activity, LOGIN_URN, "");
    }

    //---------------------------------------------------------------------------------------------
    // Detail screens
    //---------------------------------------------------------------------------------------------

    public static void LaunchDetailActivity(Activity activity, String table, String tid, Bundle extras)
    {
        LaunchDetailActivity(activity, table, tid, null, extras);
    }

    /**
     * Opens the detail screen of a table's item; idList (the list it was picked from, for paging)
     * is passed on as extra "idList".
     * @return false when the table has no detail screen or the item is missing
     */
    public static boolean LaunchDetailActivity(Activity activity, String table, String tid, java.util.List<String> idList,
                                               Bundle extras)
    {
        Intent intent = CreateDetailIntent(activity, table, tid);
        if (intent == null)
        {
            LogUtil.e(TAG, "No detail screen for " + table + ":" + tid);
            return false;
        }
        if (idList != null)
        {
            // putStringArrayListExtra takes an ArrayList, so any other List is copied into one.
            intent.putStringArrayListExtra("idList", new ArrayList<String>(idList));
        }
        if (extras != null)
        {
            // Extras are added last, so a caller's key (even "idList", "uid" or "url") overrides
            // the value set here.
            intent.putExtras(extras);
        }
        return Start(activity, intent);
    }

    private static Intent CreateDetailIntent(Context context, String table, String tid)
    {
        if (Arrays.asList(DETAIL_TABLES).contains(table))
        {
            // The url is the item's own table:id:<tid> URN, whichever URN led here.
            Intent intent = CreateScreenIntent(context, SessionDetailActivity.class,
                    EPUtility.CreateURN(table, "id", tid), "");
            intent.putExtra("uid", tid);
            intent.putExtra("table", table);
            return intent;
        }
        if (Arrays.asList(MEDIA_TABLES).contains(table))
        {
            return CreateMediaIntent(context, table, tid);
        }
        if (table.equals("user"))
        {
            return CreateUserProfileIntent(context, tid, table);
        }
        if (table.equals("custom"))
        {
            return CreateCustomIntent(context, tid);
        }
        return null;
    }

    /**
     * A media item's screen by its type (none, after the embargo message, outside its window): pdf (inside the app when the event secures its PDF files),
     * xpub slides, HTML of the item itself (int/html), or its http(s) page (html, youtube, ...).
     */
    private static Intent CreateMediaIntent(Context context, String table, String tid)
    {
        // The cast holds only for the tables in MEDIA_TABLES, which are the only ones routed here.
        MediaTable mediaTable = (MediaTable) App.data().getTable(table);
        MediaData mediaData = new MediaData();
        if (mediaTable == null || !mediaTable.GetTableData(tid, mediaData))
        {
            return null;
        }
        // The embargo check needs an Activity to show its message. With any other Context it is
        // skipped and the media screen is returned anyway.
        if (context instanceof Activity && EmbargoMgr.get().getEmbargoState(mediaData, (Activity) context))
        {
            // outside its availability window: the message shows instead
            return null;
        }
        String type = mediaData.GetType();
        Intent intent;
        if (type.equals("pdf"))
        {
            // Only the exact value "Enabled" keeps PDF files inside the app.
            boolean bInternal = App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Enabled");
            intent = new Intent(context, bInternal ? IntPdfActivity.class : PdfActivity.class);
            intent.putExtra("url", mediaData.GetURL());
            intent.putExtra("uid", tid);
        }
        else if (type.equals("xpub"))
        {
            // The slides screen gets the item through "uid" and "table".
            intent = CreateScreenIntent(context, SlidesActivity.class, EPUtility.CreateURN("media", "id", tid), "");
            intent.putExtra("uid", tid);
            intent.putExtra("table", table);
        }
        else if (type.equals("int/html") || type.equals("IntHtml"))
        {
            intent = new Intent(context, WebActivity.class);
            // The page comes from the item's description in "str". The url is set to "" so that
            // the extra is present but empty.
            intent.putExtra("url", "");
            intent.putExtra("str", mediaData.GetDesc());
        }
        else if (EPUtility.IsHTTP(mediaData.GetURL()))
        {
            intent = CreateWebIntent(context, mediaData.GetURL());
        }
        else
        {
            // Any other type without an http(s) URL has nothing to show.
            return null;
        }
        // Every media screen is titled with the item's name.
        intent.putExtra("title", mediaData.GetName());
        return intent;
    }

    private static Intent CreateCustomIntent(Context context, String uid)
    {
        Intent intent = new Intent(context, CustomIntHtmlViewActivity.class);
        intent.putExtra("table", "custom");
        intent.putExtra("uid", uid);
        return intent;
    }

    /**
     * The target of an alert: its url (a URN or an http(s) page).
     */
    private static Intent CreateAlertIntent(Context context, String alertId)
    {
        AlertData alertData = new AlertData();
        if (!App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().GetAlertTable()
                .GetTableData(alertId, alertData))
        {
            return null;
        }
        String url = alertData.GetURL();
        // An alert whose url is itself an alert:id URN gets no screen. Passing it on to
        // CreateIntent would come back here and could recurse through alerts without end.
        if (EPUtility.ParseURN(url, "alert", "id", new ArrayList<String>()))
        {
            return null;
        }
        return CreateIntent(context, url, null);
    }

    private static Intent CreateNotesIntent(Context context, String table, String tid, String idx)
    {
        Intent intent = new Intent(context, NotesViewActivity.class);
        intent.putExtra("table", table);
        intent.putExtra("uid", tid);
        intent.putExtra("idx", idx);
        return intent;
    }

    //---------------------------------------------------------------------------------------------
    // Agenda
    //---------------------------------------------------------------------------------------------

    /**
     * The sessions of a day ("" = every day).
     */
    public static void LaunchAgendaDayActivity(Activity activity, String day, Bundle extras)
    {
        // An empty day becomes "all", giving agenda:day:all.
        String urn = EPUtility.CreateURN("agenda", "day", day.length() > 0 ? day : "all");
        Intent intent = CreateScreenIntent(activity, SessionTabListActivity.class, urn, "");
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        Start(activity, intent);
    }

    /**
     * The sessions of a time block of the day schedule: those of the categories that run
     * between tsi and tei (HH:MM:SS) on day.
     */
    public static void LaunchAgendaTimeBlockActivity(Activity activity, String name, String day, String[] categoryList,
                                                     String tsi, String tei)
    {
        Intent intent = CreateScreenIntent(activity, SessionDayTimeListActivity.class,
                EPUtility.CreateURN("agenda", "day", day), name);
        intent.putExtra("day", day);
        intent.putExtra("categoryList", categoryList);
        intent.putExtra("tsi", tsi);
        intent.putExtra("tei", tei);
        Start(activity, intent);
    }

    /**
     * A personal meeting: a new one, or (bEditing) the one stored for date/start/stop.
     * firstDay/lastDay bound the dates that can be picked.
     */
    public static void LaunchDateTimeActivity(Activity activity, String date, String firstDay, String lastDay,
                                              String start, String stop, String title, String location,
                                              String notes, boolean bEditing)
    {
        Intent intent = new Intent(activity, DateTimeActivity.class);
        intent.putExtra("date", date);
        // The picker reads its date bounds as "startDate"/"stopDate", which hold firstDay and
        // lastDay. "start"/"stop" hold the meeting's times.
        intent.putExtra("startDate", firstDay);
        intent.putExtra("stopDate", lastDay);
        intent.putExtra("start", start);
        intent.putExtra("stop", stop);
        intent.putExtra("meetingtitle", title);
        intent.putExtra("location", location);
        intent.putExtra("notes", notes);
        intent.putExtra("editing", bEditing);
        Start(activity, intent);
    }

    //---------------------------------------------------------------------------------------------
    // People, contacts, QR
    //---------------------------------------------------------------------------------------------

    public static void LaunchUserProfileActivity(Activity activity, String userId, String table)
    {
        Start(activity, CreateUserProfileIntent(activity, userId, table));
    }

    private static Intent CreateUserProfileIntent(Context context, String userId, String table)
    {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("table", table);
        return intent;
    }

    /**
     * The conversation with a user, started for requestCode.
     */
    public static void LaunchEPMessagingActivity(Activity activity, String userId, int requestCode)
    {
        try
        {
            // This bypasses Start so that the caller's requestCode is used. The screen is named by
            // string, so a build without it throws ActivityNotFoundException, which is caught.
            activity.startActivityForResult(CreateMessagingIntent(activity, userId), requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            LogUtil.e(TAG, "No messaging screen: " + e.getLocalizedMessage());
        }
    }

    /**
     * The comments on an item: the messaging screen about the table's item tid.
     */
    public static void LaunchCommentsActivity(Activity activity, String table, String tid, String title)
    {
        Intent intent = new Intent();
        // The class is given by name rather than as a class literal, so this file compiles without
        // the messaging screen. A missing class then shows up only at start time, and Start
        // catches it.
        intent.setClassName(activity, MESSAGING_ACTIVITY);
        intent.putExtra("table", table);
        intent.putExtra("tid", tid);
        intent.putExtra("title", title);
        Start(activity, intent);
    }

    private static Intent CreateMessagingIntent(Context context, String userId)
    {
        Intent intent = new Intent();
        intent.setClassName(context, MESSAGING_ACTIVITY);
        intent.putExtra("userid", userId);
        // The URN of the conversation is passed as "url" alongside the user id.
        intent.putExtra("url", EPUtility.CreateURN("messaging", "id", userId));
        return intent;
    }

    /**
     * A contact card: "new" for a new contact, "0" for the user's own card, else the contact's
     * index.
     */
    public static void LaunchContactActivity(Activity activity, String id)
    {
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("id", id);
        Start(activity, intent);
    }

    /**
     * The scan history; unless url is a qr:history URN it opens the scanner at once (in contact
     * mode when bContact).
     */
    public static void LaunchQRHistoryActivity(Activity activity, String url, boolean bContact)
    {
        Intent intent = CreateScreenIntent(activity, QRHistoryActivity.class, url, "");
        // The screen reads "contact" to decide whether the scanner opens in contact mode.
        intent.putExtra("contact", bContact);
        Start(activity, intent);
    }

    /**
     * The scanner without its send button (in contact mode when bContact).
     */
    public static void LaunchQRReceiveActivity(Activity activity, boolean bContact)
    {
        Intent intent = new Intent(activity, QRActivity.class);
        intent.putExtra("mQrUrl", QR_RECEIVE_URN);
        intent.putExtra("contact", bContact);
        Start(activity, intent);
    }

    /**
     * The user's own card as a QR code.
     */
    public static void LaunchQRSendActivity(Activity activity)
    {
        Start(activity, new Intent(activity, QRSendActivity.class));
    }

    //---------------------------------------------------------------------------------------------
    // Search, journal, sharing
    //---------------------------------------------------------------------------------------------

    /**
     * The search screen, searching for searchTerm at once when it is not "".
     */
    public static void launchSearchActivity(Activity activity, String searchTerm, Bundle extras)
    {
        // The search screen gets "" as its url.
        Intent intent = CreateScreenIntent(activity, SearchListActivity.class, "", "");
        intent.putExtra("search", searchTerm);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        Start(activity, intent);
    }

    /**
     * Search from a list's search bar: the search screen over the event's tables, titled with the
     * bar's hint.
     */
    public static void launchSearchOverlay(Activity activity, String table, String hint, boolean bShowResults,
                                           boolean bFocus)
    {
        // The bar's hint becomes the screen title, and the search starts empty.
        Intent intent = CreateScreenIntent(activity, SearchListActivity.class, "", hint);
        intent.putExtra("search", "");
        Start(activity, intent);
    }

    /**
     * An issue of the journal (its volume and index in the journal manager): its articles by
     * category.
     */
    public static void LaunchIssueActivity(Activity activity, int volume, int issue)
    {
        Intent intent = new Intent(activity, IssueActivity.class);
        intent.putExtra("volume", volume);
        intent.putExtra("issue", issue);
        Start(activity, intent);
    }

    /**
     * An e-mail in the user's mail app; body is HTML.
     */
    public static void LaunchEmailActivity(Activity activity, String to, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        if (to != null && to.length() > 0)
        {
            // EXTRA_EMAIL takes an array of addresses, not one string. Without a recipient, the
            // mail app asks for one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Mail apps that ignore EXTRA_HTML_TEXT get the HTML rendered to styled text in
        // EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        // The chooser is titled with the subject.
        StartExternal(activity, Intent.createChooser(intent, subject));
    }

    /**
     * A tweet with the text, written in the Twitter app or its web page.
     */
    public static void LaunchEPTweetComposerActivity(Activity activity, String text)
    {
        // The text is percent-encoded so that spaces, & and # stay inside the text parameter, e.g.
        // "a b&c" becomes "a%20b%26c".
        StartExternal(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + Uri.encode(text))));
    }

    //---------------------------------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------------------------------

    /** A screen of this app with its "url" (never null) and, when given, its title. */
    private static Intent CreateScreenIntent(Context context, Class<?> screen, String url, String title)
    {
        Intent intent = new Intent(context, screen);
        // Screens read "url" as a string, so null is stored as "".
        intent.putExtra("url", url == null ? "" : url);
        if (title != null && title.length() > 0)
        {
            intent.putExtra("title", title);
        }
        return intent;
    }

    private static boolean Start(Activity activity, Intent intent)
    {
        try
        {
            // Request code 0 lets the result codes of NorbeRaActivity reach the caller and unwind
            // the stack.
            activity.startActivityForResult(intent, 0);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            LogUtil.e(TAG, "Unable to start " + intent + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    private static void StartExternal(Activity activity, Intent intent)
    {
        try
        {
            // External apps are started without a result, since the result codes of
            // NorbeRaActivity do not apply to them.
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            LogUtil.e(TAG, "No app for " + intent + ": " + e.getLocalizedMessage());
        }
    }
}
