/*
 * Drives the session list's filter drawer. glance() opens the Schedule at a Glance list and its
 * drawer, and each test picks values in a section, confirms them, and checks which sessions
 * remain. The first test also checks three things: the choice is stored in the user profile under
 * the agenda's filter type, it applies again when the list is reopened, and tapping the filter
 * header removes it. The second test combines values from two sections and clears them from the
 * drawer.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The filter drawer of the session list: choose, done, kept for the next visit, clear. */
@RunWith(RobolectricTestRunner.class)
public class EPFilterDrawerActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Shared entry point that launches the app and waits for startup. It then opens the agenda,
     * the glance list and its filter drawer, and returns with the drawer on top.
     */
    private static Host glance() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        // Twelve seconds of run time let startup reach the main tabs before anything is tapped.
        host.run(12000);
        host.touch("tap:Agenda");
        host.touch("tap:Schedule at a Glance");
        host.touch("tap:results:filter");
        return host;
    }

    @Test
    public void aChosenTimeOfDayLimitsTheListStaysForTheNextVisitAndClears() {
        Host host = glance();
        host.touch("tap:Day");
        // Each value is listed with its session count, e.g. seven morning sessions and one evening
        // session.
        assertTrue(host.texts().containsAll(List.of("Morning", "7", "Evening", "1", "Fri May 21")));
        host.touch("tap:Evening");
        // The first Done closes the Day section and the second closes the drawer and applies the
        // filter.
        host.touch("tap:Done");
        host.touch("tap:Done");
        List<String> texts = host.texts();
        assertTrue(texts.containsAll(List.of("Filter:", "Evening", "Welcome Reception")));
        assertFalse(texts.contains("Opening Keynote: Hearts in Motion"));
        // The choice is kept in the profile, which is what lets it apply again on the next visit.
        assertTrue(App.data().getUserProfile().ItemExists("agenda", "filter", "mae"));

        host.touch("back");
        host.touch("tap:Schedule at a Glance");
        assertTrue(host.texts().contains("Welcome Reception"));
        assertFalse(host.texts().contains("Opening Keynote: Hearts in Motion"));

        // Tapping the filter header clears the filter and its profile entry together.
        host.touch("tap:Filter:");
        assertTrue(host.texts().contains("Opening Keynote: Hearts in Motion"));
        assertFalse(App.data().getUserProfile().ItemExists("agenda", "filter", "mae"));
    }

    @Test
    public void tracksAndLocationsCountTheirSessionsCombineAndClear() {
        Host host = glance();
        host.touch("tap:Track");
        // Track values carry their counts as well: four keynotes, three symposia, two posters.
        assertTrue(host.texts().containsAll(List.of("Keynote", "4", "Symposium", "3", "Posters", "2")));
        host.touch("tap:Keynote");
        host.touch("tap:Workshop");
        host.touch("tap:Done");
        host.touch("tap:Location");
        // Location values are counted the same way, seven in the centre split four and three
        // across its levels.
        assertTrue(host.texts().containsAll(List.of("Convention Centre", "7", "Level 1", "4", "Level 2", "3")));
        host.touch("tap:Level 2");
        host.touch("tap:Done");
        host.touch("tap:Done");

        List<String> texts = host.texts();
        // The header joins the chosen values, the location before the tracks. The keynote and
        // symposium sessions asserted absent fall outside the combined choice.
        assertTrue(texts.toString(), texts.containsAll(List.of("Level 2, Keynote, Workshop", "Point-of-Care Ultrasound Workshop")));
        assertFalse(texts.contains("Opening Keynote: Hearts in Motion"));
        assertFalse(texts.contains("Heart Failure Symposium"));

        host.touch("tap:results:filter");
        // Clear then Done brings back the sessions that the combined filter hid.
        host.touch("tap:Clear");
        host.touch("tap:Done");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Opening Keynote: Hearts in Motion", "Heart Failure Symposium")));
    }
}
