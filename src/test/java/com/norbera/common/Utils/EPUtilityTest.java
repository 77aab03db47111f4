/*
 * Exercises EPUtility's URN helpers and the launch path that reads a URN from the launcher intent,
 * along with localized strings and the asset file helpers. One test starts the whole app through
 * Host with a filter URN. The others call static helpers directly and read their results through
 * out-parameters: one-element arrays for single strings and a list for values.
 */
package com.norbera.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.App;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** URNs as the launcher, NorbeRaMain and the agenda's data source read them; localized strings; event files. */
@RunWith(RobolectricTestRunner.class)
public class EPUtilityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void filterUrnFromTheLauncherNarrowsTheAgendaToItsCategories() {
        Host host = new Host(null);
        // The filter value lists categories separated by semicolons.
        host.start(host.launcherIntent().putExtra("urn", "urn:norbera:all:agenda:filter:categoryid=Workshop;Posters"));
        host.run(12000);

        assertEquals(SessionTabListActivity.class, host.top().getClass());
        List<String> texts = host.texts();
        // "Filter" is EPLocal string 540
        assertTrue(texts.toString(), texts.containsAll(List.of("Filter: Workshop;Posters",
                "Point-of-Care Ultrasound Workshop", "Poster Session A")));
        // A session in neither category must be missing, so the filter narrows the list rather
        // than only labelling it.
        assertFalse(texts.toString(), texts.contains("Opening Keynote: Hearts in Motion"));
    }

    @Test
    public void urnSplitsIntoActivityTypeAndValuesAndAMalformedOneDoesNotParse() {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<>();
        // After the activity and type, values split on '|' and keep empty trailing entries, so
        // "link|x||" gives four values; the colons and query inside the link stay in the first
        // value.
        assertTrue(EPUtility.ParseURNForTypeAndActivity("urn:norbera:all:webview:link:http://h/p?a=1|x||", activity, type, values));
        assertEquals("webview/link", activity[0] + "/" + type[0]);
        assertEquals(Arrays.asList("http://h/p?a=1", "x", "", ""), values);
        // An empty type matches "", and an empty value part gives no values at all, not one empty
        // string.
        assertTrue(EPUtility.ParseURN("urn:norbera:all:favorites::", "favorites", "", values));
        assertTrue(values.isEmpty());
        assertFalse(EPUtility.ParseURN("urn:norbera:all:agenda:id:S101", "agenda", "day", values));

        assertFalse(EPUtility.ParseURNForTypeAndActivity("urn:norbera:all:agenda", activity, type, values));
        // A URN with no type part fails and resets both out-parameters to empty strings, clearing
        // the earlier webview and link.
        assertEquals("", activity[0] + type[0]);
        assertFalse(EPUtility.IsURN("http://h/?urn=urn:norbera:all:agenda:day:all"));
        // A URN carried in a URL's query is not a URN itself, but it is recognised as embedded.
        assertTrue(EPUtility.IsURNEmbbeddedURL("http://h/?urn=urn:norbera:all:agenda:day:all"));
    }

    @Test
    public void urnValuesAndSubValuesComeBackAsCreated() {
        ArrayList<String> items = new ArrayList<>(Arrays.asList("A;B", "C|D", "100%", "Posters"));
        // The items hold ';', '|' and '%', so the round trip shows that CreateURNSubValue and
        // CreateURNValue encode the separators and the parsers undo that.
        String urn = EPUtility.CreateURN("agenda", "filter",
                new ArrayList<>(List.of(EPUtility.CreateURNValue("categoryid", EPUtility.CreateURNSubValue(items)))));

        ArrayList<String> values = new ArrayList<>();
        assertTrue(EPUtility.ParseURN(urn, "agenda", "filter", values));
        String[] name = new String[1];
        String[] value = new String[1];
        assertTrue(EPUtility.ParseURNValue(values.get(0), name, value));
        ArrayList<String> subValues = new ArrayList<>();
        EPUtility.ParseURNSubValue(value[0], subValues);
        assertEquals("categoryid", name[0]);
        assertEquals(items, subValues);

        // a web page's encoded link, and a value with no name
        assertTrue(EPUtility.ParseURNValue("categoryid=Posters%20Demos=1", name, value));
        // The value is URL-decoded, and only the first '=' separates the name from the value.
        assertEquals("Posters Demos=1", value[0]);
        assertFalse(EPUtility.ParseURNValue("Posters", name, value));
    }

    @Test
    public void localizedStringsAndMissingFilesReadAsTheCallersExpect() {
        App.resetData();
        assertTrue(App.data().init());

        assertEquals("OK", EPLocal.getString(82));
        assertEquals("OK", EPLocal.getString(82, EPLocal.FR));
        // An unknown string id gives "" rather than null or an exception.
        assertEquals("", EPLocal.getString(100000, EPLocal.EN_US));

        // EPManifest copies a bundled file plainly when it is not a zip
        assertFalse(FilesUtil.unzipAssetToFile("aps18", "data/defines_0.xml", "x.xml"));
        assertFalse(EPUtility.copyAssetToFile("data/nosuch.xml", "nosuch.xml"));
        assertNull(FilesUtil.openFileInput("aps18", "nosuch.xml"));
        // Missing files come back as null; a bundled image name gives a bitmap.
        assertNull(FilesUtil.getBitmap("nosuch"));
        assertNotNull(FilesUtil.getBitmap("arrow"));
    }
}
