/*
 * Exercises the home dashboard and the custom HTML pages in the running app. Page content is read
 * from the WebView shadow in two forms: html() returns the page as first loaded with a base URL,
 * and scripts() returns the JavaScript pushed into it later, which is how refreshed blocks arrive.
 * Tests change event data directly in its SQLite files through execute() or in the user profile,
 * then run the host so the dashboard's refresh picks up the change. Alerts are checked for time
 * window, operating system and user type.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.XmlData.AlertDbData;
import com.norbera.common.XmlData.FeedDbData;
import com.norbera.host.Host;
import com.norbera.host.ShadowScriptWebView;
import com.norbera.host.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home dashboard and the custom pages: blocks, links, the page bridges. */
@RunWith(RobolectricTestRunner.class)
public class HomeCustomIntHtmlViewActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private final Host host = new Host(null);

    /**
     * Stops FeedDbData, launches, runs 12000 ms and returns the first WebView the host finds,
     * which is the dashboard.
     */
    private WebView startApp() {
        FeedDbData.Stop(); // as in a new process
        host.start(host.launcherIntent());
        host.run(12000);
        return host.find(WebView.class);
    }

    private static String html(WebView page) {
        // Data of the last loadDataWithBaseURL call: the page as first rendered, without later
        // script updates.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static String scripts(WebView page) {
        return String.join("\n", ShadowScriptWebView.scripts(page));
    }

    /**
     * Opens the database read-write, runs one statement with bound arguments and closes it
     * straight away.
     */
    private static void execute(String db, String sql, Object... args) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql, args);
        database.close();
    }

    @Test
    public void dashboardShowsAlertsAndRefreshesItsSessionsAndMessages() throws Exception {
        // the event's time zone puts its clock near noon, so today's sessions below stay in today
        File zone = File.createTempFile("timezone", ".xml");
        zone.deleteOnExit();
        // The offset is 12 minus the current UTC hour, which puts event time near noon: at 15:xx
        // UTC the zone is GMT-03:00 and the event clock reads 12:xx. %+03d writes the sign and two
        // digits.
        Files.write(zone.toPath(), String.format("<Defines><Define name=\"TIMEZONE\" value=\"GMT%+03d:00\"/></Defines>",
                12 - ZonedDateTime.now(ZoneOffset.UTC).getHour()).getBytes(StandardCharsets.UTF_8));
        host.defines(zone);
        WebView page = startApp();
        // Minute of the day in event time, about 720 given the zone above; the session times below
        // are derived from it.
        int now = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
        assertTrue(html(page).contains("<div id=\"ALERTS\"><div class=\"alerts\"><div class=\"alert\" data-id=\"A1\""));
        assertTrue(html(page).contains("<div class=\"alert_title\">Room change</div>"));

        // a keynote in my schedule starts in five minutes, and a message comes in
        String start = String.format("%02d:%02d:00", (now + 5) / 60, (now + 5) % 60);
        String stop = String.format("%02d:%02d:00", (now + 65) / 60, (now + 65) % 60);
        execute(FilesUtil.getDir() + "/course_1.jet", "UPDATE agenda SET date = ?, start = ?, stop = ? WHERE sessionid = 'S100'",
                EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD), start, stop);
        UserProfile profile = App.data().getUserProfile();
        profile.Add("agenda", "schedule", "S100", "0", "store", "S100");
        profile.AddWithPerm("nfrom", "message", "from", "u1002", "1", "store", "Hello");
        // 11000 ms gives the dashboard's refresh time to push the new session and message blocks
        // as scripts.
        host.run(11000);
        String pushed = scripts(page);
        assertTrue(pushed, pushed.contains("$('#UPCOMING_SESSIONS').html('<div class=\"home_sessions\"><div class=\"home_session\" data-id=\"S100\""));
        // with its time from start to stop
        assertTrue(pushed, pushed.contains(EPUtility.GetLocalizedTime2(start) + "-" + EPUtility.GetLocalizedTime2(stop)));
        assertTrue(pushed.contains("$('#SCHEDULED_SESSIONS').html('<div class=\"home_schedule\"><div class=\"home_schedule_item\" data-id=\"S100\""));
        assertTrue(pushed.contains("$('#MESSAGES').html('<div class=\"message\" onclick=\"window.location.href=&#39;urn:norbera:all:messaging:id:u1002&#39;"));
        // the banner shows once its image is here
        assertTrue(pushed.replaceAll("(?s).*(ALERT_BANNERS[^\n]*).*", "$1"), pushed.contains("<div class=\"banner\" data-id=\"B1\""));

        host.touch("link:urn:norbera:all:alert:id:A2");
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        assertTrue(html(host.find(WebView.class)).contains(">Room 203</div>"));
    }

    @Test
    public void alertsShowOnlyInTheirDaysForThisDeviceAndUser() {
        App.resetData();
        assertTrue(App.data().init());
        AlertDbData alerts = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
        alerts.Setup();
        String always = "'2018-01-01 00:00:00', '2099-12-31 23:59:59'";
        // The %s takes the start,stop pair; the ? slots take the alert id, its title, the device
        // filter (os=) and the user filter (type=).
        String insert = "INSERT INTO alert VALUES (?, ?, '', '', '', '', '', 'alert', %s, ?, ?, 9)";
        String db = FilesUtil.getDatabaseFile("alert.jet");
        execute(db, String.format(insert, "'2018-01-01 00:00:00', '2019-01-01 00:00:00'"), "X1", "Over", "", "");
        execute(db, String.format(insert, "'2099-01-01 00:00:00', '2099-01-02 00:00:00'"), "X2", "Not yet", "", "");
        execute(db, String.format(insert, "'2018-01-01 00:00:00', ''"), "X3", "No stop", "", "");
        execute(db, String.format(insert, always), "X4", "For iOS", "os=ios", "");
        execute(db, String.format(insert, always), "X5", "For Android", "os=and", "");
        execute(db, String.format(insert, always), "X6", "For attendees", "", "type=attendee");

        // Only the alert already in the data (its Welcome title) and X5, whose os=and matches this
        // device, remain visible.
        String shown = alerts.GetAlertItemsAsHtmlFragment();
        assertTrue(shown, shown.contains(">Welcome to APS 2027<") && shown.contains(">For Android<"));
        for (String hidden : new String[] {"Over", "Not yet", "No stop", "For iOS", "For attendees"}) {
            assertFalse(hidden, shown.contains(">" + hidden + "<"));
        }
    }

    @Test
    public void messagesCountTheSendersNotBlockedAndNotesAreLinkedOnTheLastDay() throws Exception {
        App.resetData();
        assertTrue(App.data().init());
        FeedDbData.Stop();
        // Starts the home page directly, with table custom and uid home, skipping the launch
        // sequence; it reads the data initialised just above.
        host.start(new android.content.Intent(host.context(), HomeCustomIntHtmlViewActivity.class)
                .putExtra("table", "custom").putExtra("uid", "home"));
        HomeCustomIntHtmlViewActivity home = (HomeCustomIntHtmlViewActivity) host.top();
        UserProfile profile = App.data().getUserProfile();
        profile.AddWithPerm("nfrom", "message", "from", "u1002", "1", "store", "Hello");
        profile.AddWithPerm("nfrom", "message", "from", "u1003", "2", "store", "Hi");
        // Two unblocked senders give '2 new messages', linking to the newmsg prefilter; each block
        // lowers the count, and at zero the block is empty.
        assertTrue(home.GetMessagesAsHtml(), home.GetMessagesAsHtml().endsWith("prefilter:newmsg'\">2 new messages</div>"));

        UserProfileHelper.setUserBlocked(profile, "u1003", true);
        assertTrue(home.GetMessagesAsHtml(), home.GetMessagesAsHtml().endsWith("prefilter:newmsg'\">1 new messages</div>"));
        UserProfileHelper.setUserBlocked(profile, "u1002", true);
        assertEquals("", home.GetMessagesAsHtml());

        // The e-mail-notes link stays empty until the event date 2027-05-21 in defines_0.xml is
        // replaced by today's date and the data is reloaded.
        assertEquals("", home.GetEmailNotesAsHtml());
        Path defines = Paths.get(FilesUtil.getDir(), "defines_0.xml");
        Files.write(defines, new String(Files.readAllBytes(defines), "UTF-8").replace("2027-05-21",
                EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD)).getBytes("UTF-8"));
        App.resetData();
        assertTrue(App.data().init());
        assertEquals("<div class='email_notes'><a href='urn:norbera:all:favorites::'>Email my notes</a></div>",
                home.GetEmailNotesAsHtml());
    }

    @Test
    public void customPageFillsItsDataAndAnswersTheFeedAndStorageBridges() {
        WebView home = startApp();
        assertTrue(html(home).contains("href=\"urn:norbera:all:custom:data-id:view=news|room=Expo Hall\""));
        host.touch("link:urn:norbera:all:custom:data-id:view=news|room=Expo Hall");
        WebView page = host.find(WebView.class);
        assertTrue(html(page).contains("Meet the exhibitors in the Expo Hall:"));
        assertTrue(html(page).contains("<script>var epFeed = new EPFeedInterface();"));

        CustomIntHtmlViewActivity.EPFeedListener feed =
                (CustomIntHtmlViewActivity.EPFeedListener) shadowOf(page).getJavascriptInterface("epFeedListener");
        // The arguments are event id, feed name, a timestamp and a count; the reply echoes them
        // quoted in epFeed.GetResponse and ends with true when the feed exists.
        feed.Get("aps18", "news", 1810805400, 10);
        host.run(500);
        String reply = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("epFeed.GetResponse('aps18', 'news', '1810805400', '10', '{")
                && reply.contains("Registration opens at 08:00") && !reply.contains("Coffee") && reply.endsWith(", true);"));
        // An unknown feed answers with an empty payload and false.
        feed.Get("aps18", "sports", 1810805400, 10);
        host.run(500);
        assertEquals("epFeed.GetResponse('aps18', 'sports', '1810805400', '10', '', false);",
                shadowOf(page).getLastEvaluatedJavascript());

        HomeCustomJsInterface storage = (HomeCustomJsInterface) shadowOf(page).getJavascriptInterface("Android");
        assertEquals("", storage.getItem("visits"));
        storage.setItem("visits", "1");
        // A second interface built on PREF_custom_news reads the value just set, so the value
        // lives in that preferences file, not in the object.
        assertEquals("1", new HomeCustomJsInterface(host.context(), "PREF_custom_news").getItem("visits"));

        host.touch("link:urn:norbera:all:mapview:location:Booth 101");
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        WebView map = host.find(WebView.class);
        assertTrue(html(map).contains("var initAction = 'pindrop'"));
        // A web message with the pindrop action and a location; the map answers by loading a URL
        // whose JSON holds the booth's title and coordinates.
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:map_pindrop\",\"pinLoc\":\"Booth 101\"}");
        String pin = shadowOf(map).getLastLoadedUrl();
        assertTrue(pin, pin.contains("\"title\":\"Acme Medical\"") && pin.contains("\"location\":\"Booth 101\",\"x\":\"150\""));
        host.touch("back");
        // An unknown custom id loads the plain text Unable to load content in place of a page.
        host.touch("link:urn:norbera:all:custom:id:nope");
        assertEquals("Unable to load content", html(host.find(WebView.class)));
    }
}
