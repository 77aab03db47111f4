/*
 * Checks where NorbeRaLaunchFactory sends each URN form, tab index and layout name by inspecting
 * the Intent it starts or returns. routes() calls LaunchURN from a plain Activity and takes the
 * next started intent from that activity's shadow. check() then compares the component class name
 * and each name=value extra through String.valueOf. Before every test the clock is fixed and the
 * bundled event is initialised, so each URN sees the same data. CreateLayoutIntent is checked by
 * index, where one past the last tab gives null, and by name.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.norbera.common.Activity.EPListActivity;
import com.norbera.common.Activity.FavoriteListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.host.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Navigation: each URN form and each layout tab opens its screen with the extras that screen reads. */
@RunWith(RobolectricTestRunner.class)
public class NorbeRaLaunchFactoryTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Activity activity;

    @Before
    public void openEvent() {
        SystemClock.setCurrentTimeMillis(1810900800000L); // during the event (2027-05-21): media are available
        assertTrue(App.data().init());
        // A bare Activity is enough, because its shadow records every intent started from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** LaunchURN as the screens call it; extras are "name=value". */
    private void routes(String urn, Object screen, String... extras) {
        // LaunchURN must return true here, and the started intent is taken at once so each URN is
        // checked against its own intent.
        assertTrue(urn, NorbeRaLaunchFactory.LaunchURN(activity, urn));
        check(urn, shadowOf(activity).getNextStartedActivity(), screen, extras);
    }

    private static void check(String what, Intent intent, Object screen, String... extras) {
        // screen is either a Class or a class name as a String, for a screen given only by name.
        String name = screen instanceof Class ? ((Class<?>) screen).getName() : (String) screen;
        assertEquals(what, name, intent.getComponent().getClassName());
        for (String extra : extras) {
            // The split is at the first '=' only, so a value that itself contains '=' stays whole.
            // String.valueOf turns a missing extra into "null", which is how "dataSource=null"
            // passes.
            int eq = extra.indexOf('=');
            assertEquals(what + " " + extra, extra.substring(eq + 1),
                    String.valueOf(intent.getExtras().get(extra.substring(0, eq))));
        }
    }

    @Test
    public void eachUrnFormOpensItsScreenWithItsExtras() {
        String u = "urn:norbera:all:";
        // A single id opens the detail screen, while ids joined with | open the tab list with the
        // whole URN as url.
        routes(u + "agenda:id:S100", SessionDetailActivity.class, "uid=S100");
        routes(u + "agenda:id:S100|S101", SessionTabListActivity.class, "url=" + u + "agenda:id:S100|S101");
        routes(u + "agenda:filter:categoryid=Keynote", SessionTabListActivity.class,
                "url=" + u + "agenda:filter:categoryid=Keynote");
        routes(u + "agenda:day:all", SessionTabListActivity.class, "url=" + u + "agenda:day:all");
        routes(u + "agenda:note:S100", NotesViewActivity.class, "table=agenda", "uid=S100", "idx=0");
        // settings:: is rewritten to the URN of the settings web page.
        routes(u + "settings::", EPWebActivity.class, "url=" + u + "webview:link:ep_settings.html");
        routes(u + "webview:link:login_login.html", EPWebActivity.class, "url=" + u + "webview:link:login_login.html");
        // A web link to the map page goes to the map activity, not the plain web one.
        routes(u + "webview:link:ep_map_view.html", MapEPWebActivity.class);
        routes(u + "mapview:index:", MapEPWebActivity.class, "url=" + u + "mapview:index:");
        routes(u + "mapview:location:Room 201", MapEPWebActivity.class, "dataSource=null");
        routes(u + "event:id:aps18", EventDetailActivity.class, "url=" + u + "event:id:aps18");
        // The contact and history forms open the same screen and differ only in the contact flag.
        routes(u + "qr:contact:", QRHistoryActivity.class, "contact=true");
        routes(u + "qr:history:", QRHistoryActivity.class, "contact=false");
        routes(u + "qr:type:receive", QRActivity.class, "mQrUrl=" + u + "qr:type:receive");
        routes(u + "favorites::", FavoriteListActivity.class);
        routes(u + "emailnotes::", FavoriteListActivity.class);
        routes(u + "network:prefilter:newmsg", NetworkActivity.class, "urn=" + u + "network:prefilter:newmsg");
        routes(u + "messaging:id:u1002", "com.norbera.common.EPMessagingActivity", "userid=u1002");
        // Media ids resolve through the event data: M1 to a PDF URL, M2 to a web URL, and M3 to an
        // empty url plus its title.
        routes(u + "media:id:M1", PdfActivity.class, "uid=M1", "url=http://127.0.0.1:8888/docs/keynote.pdf");
        routes(u + "media:id:M2", WebActivity.class, "url=https://www.example.org/");
        routes(u + "media:id:M3", WebActivity.class, "url=", "title=Heart Failure Guide");
        routes(u + "mediaext:id:art101", PdfActivity.class, "uid=art101");
        routes(u + "custom:id:home", CustomIntHtmlViewActivity.class, "table=custom", "uid=home");
        // For a custom data-id URN, uid is the view= value and data holds the whole URN.
        routes(u + "custom:data-id:view=qrdecoder|qrdata=QQ==", CustomIntHtmlViewActivity.class, "uid=qrdecoder",
                "data=" + u + "custom:data-id:view=qrdecoder|qrdata=QQ==");
        routes(u + "share:session:S100", ShareActivity.class, "urn=" + u + "share:session:S100");
        routes(u + "user:id:u1002", UserProfileActivity.class, "userid=u1002", "table=user");
        routes(u + "speakers::", EPListActivity.class, "table=speakers");
        // old_exhibitors with a filter still opens the exhibitors table.
        routes(u + "old_exhibitors:filter:type=Sponsors", EPListActivity.class, "table=exhibitors");
        routes(u + "html:post:url=http://127.0.0.1:8888/web/page.php", WebActivity.class,
                "url=" + u + "html:post:url=http://127.0.0.1:8888/web/page.php");
        // A plain https URL opens unchanged in the web screen.
        routes("https://www.example.org/a", WebActivity.class, "url=https://www.example.org/a");

        // the parent event: the splash screen loads the app again
        assertTrue(NorbeRaLaunchFactory.LaunchURN(activity, u + "event:parent:"));
        // The splash gets softRestart true, and the launching activity is left finishing.
        check("parent", shadowOf(activity).getNextStartedActivity(), SplashActivity.class, "softRestart=true");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urnsWithoutAScreenOpenNothing() {
        String u = "urn:norbera:all:";
        // An unknown media id, an unknown type, both location forms and text that is not a URN all
        // return false.
        for (String urn : new String[] {u + "media:id:M9", u + "foo:bar:",
                u + "location:gps:1,2|50|inside", u + "location:", "not a urn"}) {
            assertFalse(urn, NorbeRaLaunchFactory.LaunchURN(activity, urn));
        }
        // None of these URNs started an intent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // title URNs name an item (share texts)
        assertEquals("Opening Keynote: Hearts in Motion", NorbeRaLaunchFactory.RetrieveValueFromURN(u + "session:title:S100"));
        // An unknown id gives the empty string.
        assertEquals("", NorbeRaLaunchFactory.RetrieveValueFromURN(u + "session:title:S999"));
    }

    @Test
    public void eachLayoutTabOpensItsScreenWithItsTitle() {
        // These follow the bundled layout's tab order: eight tabs, two of which open the list
        // screen for different tables.
        Object[] screens = {HomeCustomIntHtmlViewActivity.class, AgendaCategoriesActivity.class,
                DayScheduleActivity.class, EPListActivity.class, EPListActivity.class, MapEPWebActivity.class,
                FavoriteListActivity.class, NetworkActivity.class};
        String[] titles = {"Home", "Agenda", "My Day", "Speakers", "Exhibitors", "Maps", "Notes and Stars", "Network"};
        // Each tab's intent carries its title from the layout.
        for (int idx = 0; idx < screens.length; idx++) {
            check("tab " + idx, NorbeRaLaunchFactory.CreateLayoutIntent(activity, idx), screens[idx],
                    "title=" + titles[idx]);
        }
        check("home", NorbeRaLaunchFactory.CreateLayoutIntent(activity, 0), HomeCustomIntHtmlViewActivity.class,
                "table=custom", "uid=home");
        check("expo", NorbeRaLaunchFactory.CreateLayoutIntent(activity, 4), EPListActivity.class, "table=exhibitors");
        check("maps", NorbeRaLaunchFactory.CreateLayoutIntent(activity, 5), MapEPWebActivity.class,
                "url=urn:norbera:all:mapview:index:");
        check("notes", NorbeRaLaunchFactory.CreateLayoutIntent(activity, 6), FavoriteListActivity.class,
                "url=urn:norbera:all:favorites::");
        // An index equal to the tab count is one past the end, so no intent is made.
        assertNull(NorbeRaLaunchFactory.CreateLayoutIntent(activity,
                App.getManifest().getLayoutXml().GetLayout().GetNumLayoutItems()));
        // by name, also for layouts the event has no tab of
        check("Speakers", NorbeRaLaunchFactory.CreateLayoutIntent(activity, "Speakers"), EPListActivity.class,
                "table=speakers", "title=Speakers");
        // UnitTest has no tab but still resolves by name.
        check("UnitTest", NorbeRaLaunchFactory.CreateLayoutIntent(activity, "UnitTest"),
                com.norbera.unittest.UnitTestActivity.class);
        // An unknown layout name gives null.
        assertNull(NorbeRaLaunchFactory.CreateLayoutIntent(activity, "NoSuchLayout"));
    }
}
