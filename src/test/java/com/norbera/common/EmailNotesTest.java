/*
 * Checks the favorites e-mail report in two ways. First through the running app, where tapping
 * Email on the favorites screen opens a WebActivity whose text must list each stored note, star
 * and like. Then directly, where EmailNotes.BuildAllJSON builds the JSON report from the
 * UserProfile and BuildURN wraps it in a URN that EPUtility parses back. Both tests fill the
 * profile with Add calls before building, so the report reflects only what they stored.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Utils.EPUtility;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** E-mailing my notes: the report of stars, notes and contacts, posted to the server's page. */
@RunWith(RobolectricTestRunner.class)
public class EmailNotesTest {
    /**
     * Prefix of 36 characters, ATIV plus 32 x's, put before a note's text; the assertions on P1
     * and M1 expect the report to show the note without it.
     */
    private static final String ATIV_HEADER = "ATIV" + "x".repeat(32);

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void emailOfNotesAndStarsPostsTheReportToTheServersPage() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        UserProfile up = App.data().getUserProfile();
        // The note holds |, ; and &: the page check below expects & to appear escaped as &amp;
        // while | and ; pass through unchanged.
        up.Add("agenda", "note", "S100", "0", "store", "Slides 3|4; 50% & more");
        up.Add("speakers", "note", "P1", "0", "store", ATIV_HEADER + "Ask about trials");
        up.Add("agenda", "like", "S202", "0", "store", "S202");
        host.touch("link:urn:norbera:all:favorites::");
        host.touch("tap:Email");

        assertEquals(WebActivity.class, host.top().getClass());
        // All visible texts are joined and every whitespace run is collapsed to one space, so the
        // contains checks do not depend on line breaks in the page.
        String page = String.join("\n", host.texts()).replaceAll("\\s+", " ");
        assertTrue(page, page.contains("My APS 2018 Notes page favorites project aps18"));
        assertTrue(page, page.contains("S100 note Slides 3|4; 50% &amp; more"));
        assertTrue(page, page.contains("P1 note Ask about trials") && !page.contains("ATIV"));
        assertTrue(page, page.contains("S202 like true"));
        assertTrue(up.ItemExists("all", "export", "favorites"));
    }

    @Test
    public void reportHoldsStoredItemsOnlyUnwrapsNotesAndTheUrnCarriesItWhole() throws Exception {
        App.data().init(); // as the splash opens the event
        UserProfile up = App.data().getUserProfile();
        up.Add("media", "note", "M1", "0", "store", ATIV_HEADER + "line 1&#xD;line 2");
        up.Add("exhibitors", "like", "E1", "0", "store", "E1");
        up.Add("exhibitors", "like", "E2", "0", "store", "E2");
        // E2 is added and then removed, so it must be absent from the report: only items still
        // stored are listed.
        up.Remove("exhibitors", "like", "E2");
        up.Add("agenda", "schedule", "S105", "0", "store", "S105");
        // In the report the contact is keyed by the fourth argument, 17, not by Berg:Anna, and its
        // whole MECARD string sits under 'val'.
        up.Add("contact", "mecard", "Berg:Anna", "17", "store", "MECARD:N:Berg,Anna;EMAIL:anna.berg@example.com;;");

        // One-element arrays act as out-parameters: BuildAllJSON fills json[0] or err[0] and
        // returns whether it succeeded.
        String[] json = new String[1];
        String[] err = new String[1];
        assertTrue(new EmailNotes().BuildAllJSON(json, err));
        JSONObject report = new JSONObject(json[0]);
        assertEquals("line 1\nline 2", report.getJSONObject("media").getJSONObject("M1").getString("note"));
        assertEquals("true", report.getJSONObject("exhibitors").getJSONObject("E1").getString("like"));
        assertFalse(report.getJSONObject("exhibitors").has("E2"));
        assertEquals("true", report.getJSONObject("agenda").getJSONObject("S105").getString("schedule"));
        assertTrue(report.getJSONObject("contact").getJSONObject("17").getString("val").startsWith("MECARD:N:Berg,Anna"));

        // the data value comes back whole from the URN, as WebActivity reads it (not logged in: no username)
        String[] urn = new String[1];
        assertTrue(new EmailNotes().BuildURN("favorites", "My Notes", json[0], urn, err, false));
        ArrayList<String> values = new ArrayList<>();
        // ParseURN splits the html post URN into exactly three values; the second, at index 1, is
        // the name=value pair that carries the report.
        assertTrue(EPUtility.ParseURN(urn[0], "html", "post", values));
        assertEquals(3, values.size());
        String[] name = new String[1];
        String[] val = new String[1];
        assertTrue(EPUtility.ParseURNValue(values.get(1), name, val));
        ArrayList<String> data = new ArrayList<>();
        EPUtility.ParseURNSubValue(val[0], data);
        assertEquals("data", name[0]);
        assertEquals(json[0], data.get(0));
    }
}
