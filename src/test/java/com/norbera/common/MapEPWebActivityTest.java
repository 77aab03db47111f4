/*
 * Drives MapEPWebActivity through a Host on the bundled event and reads back what the activity
 * gave its WebView. html() is the last page loaded with a base URL, and sent() is the last URL
 * loaded, which carries the javascript: replies to the page. Page events are fed as web: JSON
 * messages holding an action URN plus a region or a pin location. open() resets the data, builds
 * the router's intent for a URN, can add a dataSource extra, and stores the host in a field so
 * page(), html() and sent() act on its top activity.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map jobs: the map index, a map with its pins, and a room shown on its map. */
@RunWith(RobolectricTestRunner.class)
public class MapEPWebActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Host host;

    /** The map screen of a URN, as the router opens it, on the bundled event. */
    private WebView open(String urn, String dataSource) {
        // Each call resets and re-inits the event and replaces the host, so a second open in one
        // test starts afresh.
        App.resetData();
        assertTrue(App.data().init());
        host = new Host(null);
        Intent intent = NorbeRaLaunchFactory.CreateEPWebIntent(host.context(), urn, "", "");
        if (dataSource != null) {
            intent.putExtra("dataSource", dataSource);
        }
        host.start(intent);
        return page();
    }

    private WebView page() {
        // The cast holds only while the top activity is a MapEPWebActivity.
        return (WebView) ((MapEPWebActivity) host.top()).epWebView;
    }

    private String html() {
        // getLastLoadDataWithBaseURL is null until a page is loaded that way, and the unknown-room
        // case relies on that.
        return shadowOf(page()).getLastLoadDataWithBaseURL().data;
    }

    private String sent() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    @Test
    public void mapsTabShowsMapAndVenueTilesAndOpensTheTappedMap() {
        host = new Host(null);
        // This goes through the launcher intent with a urn extra, so the splash runs first and
        // then routes; the 12 s run lets that finish.
        host.start(host.launcherIntent().putExtra("urn", "urn:norbera:all:mapview:index:"));
        host.run(12000);
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        // The Expo Hall tile calls setmapimage with '3', the same map_image the message below
        // sends to open that map.
        assertTrue(html().contains("setmapimage('3')") && html().contains(">Expo Hall<"));
        assertTrue(html().contains("setvenueid('V1')") && html().contains("Convention Centre"));

        // This is the message a tile posts: ep_map_view.html with map_image 3 reloads the page as
        // Expo Hall, with initAction resize.
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:link:ep_map_view.html\",\"map_image\":\"3\"}");
        assertTrue(html(), html().contains("<div id=\"mapName\" class=\"hidden\">Expo Hall</div>"));
        assertTrue(html().contains("var initAction = 'resize'") && html().contains("map_expo.png"));
        // more than one map: the map offers the way back to the index
        assertTrue(html().contains("BackToIndex()'"));
    }

    @Test
    public void venueTileListsTheVenuesMapsUnderItsName() {
        open("urn:norbera:all:mapview:index:", null);
        // The V1 venue page lists only that venue's levels, so Expo Hall is absent.
        host.touch("link:urn:norbera:all:mapview:venue:V1");
        assertEquals("Convention Centre", host.top().getTitle());
        assertTrue(html().contains(">Level 1<") && html().contains(">Level 2<") && !html().contains("Expo Hall"));
    }

    @Test
    public void indexOfASingleMapOpensTheMapItself() {
        // With dataSource exhibitors the index holds a single map, so the map opens directly and
        // offers no BackToIndex link.
        open("urn:norbera:all:mapview:index:", "exhibitors");
        assertTrue(html().contains("<div id=\"mapName\" class=\"hidden\">Expo Hall</div>"));
        assertTrue(!html().contains("BackToIndex()'"));
    }

    @Test
    public void mapPinsTheStarredSessionsInViewAndTellsTheTappedRoom() {
        open("urn:norbera:all:mapview:mapid:1", "agenda");
        assertEquals("Level 1", host.top().getTitle());
        // Starring two sessions makes them candidates for pins on this map.
        UserProfileHelper.togglePrimaryField(host.top(), "agenda", "like", "S100");
        UserProfileHelper.togglePrimaryField(host.top(), "agenda", "like", "S103");
        // In this resize message template, the two %d are the visible region's width and height,
        // measured from the origin.
        String resize = "web:{\"urn\":\"urn:norbera:all:webview:action:map_resize\",\"mapName\":\"Level 1\","
                + "\"region\":{\"minX\":0,\"minY\":0,\"xLen\":%d,\"yLen\":%d}}";

        // A 1024x768 region holds both starred sessions, so both pins are sent; S100's pin is in
        // Hall A at x 300.
        host.touch(String.format(resize, 1024, 768));
        assertTrue(sent(), sent().contains("\"id\":\"S100\"") && sent().contains("\"id\":\"S103\""));
        assertTrue(sent().contains("\"link\":\"urn:norbera:all:agenda:id:S100\",\"location\":\"Hall A\",\"x\":\"300\""));
        // In a 400x400 region S100 (x 300) stays and S103 drops out.
        host.touch(String.format(resize, 400, 400));
        assertTrue(sent(), sent().contains("S100") && !sent().contains("S103"));

        // A click sends a 20x20 region, and the reply links the sessions whose room lies inside
        // it.
        String click = "web:{\"urn\":\"urn:norbera:all:webview:action:map_click\",\"mapName\":\"Level 1\","
                + "\"region\":{\"minX\":%d,\"minY\":%d,\"xLen\":20,\"yLen\":20}}";
        // The region from x 290 to 310 covers Hall A's pin at x 300, so the four sessions there
        // come back as one link joined with |.
        host.touch(String.format(click, 290, 240));
        assertTrue(sent(), sent().contains("\"link\":\"urn:norbera:all:agenda:id:S100|S105|S200|S205\""));
        // A region with no room in it gives an empty click object.
        host.touch(String.format(click, 10, 10));
        assertEquals("javascript: SendData('{\"click\": {}}')", sent());
    }

    @Test
    public void roomOfASessionDropsItsPinAndAnUnknownRoomSaysSo() {
        // A location URN loads the map that holds the room, with initAction pindrop and the room's
        // name on the page.
        open("urn:norbera:all:mapview:location:Poster Area", null);
        assertTrue(html().contains("var initAction = 'pindrop'") && html().contains(">Poster Area</div>"));
        assertTrue(html().contains("<div id=\"mapName\" class=\"hidden\">Level 1</div>"));
        // The pindrop message returns a single pin whose title counts the sessions in that room
        // and whose link names them all.
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:map_pindrop\",\"pinLoc\":\"Poster Area\"}");
        assertTrue(sent(), sent().contains("{\"pindrop\": {\"0\":{\"title\":\"2 Agenda\""));
        assertTrue(sent().contains("\"link\":\"urn:norbera:all:agenda:id:S103|S204\""));

        // A link with several ids opens the session tab list rather than one session.
        host.touch("link:urn:norbera:all:agenda:id:S103|S204");
        assertEquals("com.norbera.common.Activity.SessionTabListActivity", host.top().getClass().getName());

        // An unknown room shows a toast and loads no page.
        open("urn:norbera:all:mapview:location:Room 999", null);
        assertEquals("Location not found on the map", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(page()).getLastLoadDataWithBaseURL());
    }
}
