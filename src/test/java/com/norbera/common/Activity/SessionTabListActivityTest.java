/*
 * Tests the agenda's session list with day tabs and the URN presets that limit it. open() starts
 * the app from the launcher with a URN extra and waits through startup. list() goes back one
 * screen and launches another URN from the screen below, as a page's link would, then returns the
 * texts. The first test checks that a day URN selects its tab and that tabs switch the listed day.
 * The second steps through the schedule, credit, evening, id, filter and location presets, each
 * replacing the previous list.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.SessionDetailActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The agenda's session list: a day per tab, and the URN presets that limit it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTabListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static Host open(String urn) {
        Host host = new Host(null);
        // The URN rides on the launcher intent and is opened once startup is done.
        host.start(host.launcherIntent().putExtra("urn", urn));
        host.run(12000);
        return host;
    }

    /** The texts of the list that the URN opens (from the screen below, as a page's link does). */
    private static List<String> list(Host host, String urn) {
        // Back first removes the previous list, so each preset opens over the same screen rather
        // than stacking lists.
        host.touch("back");
        NorbeRaLaunchFactory.LaunchURN(host.top(), urn);
        host.run(1000);
        assertEquals(SessionTabListActivity.class, host.top().getClass());
        return host.texts();
    }

    @Test
    public void dayTabsShowOneDayAtATimeAndADayUrnOpensOnItsDay() {
        // The day in the URN picks which tab is selected first.
        Host host = open("urn:norbera:all:agenda:day:2027-05-21");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Thu 5/20", "Fri 5/21", "Keynote: The Future of Cardiology")));
        assertFalse(texts.contains("Opening Keynote: Hearts in Motion"));

        host.touch("tap:Thu 5/20");
        texts = host.texts();
        assertTrue(texts.contains("Opening Keynote: Hearts in Motion"));
        assertFalse(texts.contains("Keynote: The Future of Cardiology"));

        host.touch("tap:Heart Failure Symposium");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertEquals("S101", host.top().getIntent().getStringExtra("uid"));
    }

    @Test
    public void presetsLimitTheListToTheirSessions() {
        Host host = open("urn:norbera:all:agenda:schedule:");
        // The schedule preset with nothing scheduled shows a toast.
        assertTrue(host.texts().contains("[toast] Your schedule is empty."));

        // Two calls give the presets entries to show. One session is scheduled through the detail
        // screen's static helper, and another is claimed for credit with a private permission.
        SessionDetailActivity.ScheduleSessionAdd("S101-1");
        App.data().getUserProfile().AddWithPerm("privt", "agenda", "credit", "S104", "0", "store", "S104");
        List<String> texts = list(host, "urn:norbera:all:agenda:schedule:");
        assertTrue(texts.contains("Novel Therapies in Heart Failure"));
        // Only the scheduled sub-session is listed, not its parent symposium.
        assertFalse(texts.contains("Heart Failure Symposium"));

        texts = list(host, "urn:norbera:all:agenda:credit:");
        assertTrue(texts.contains("Arrhythmia Symposium"));
        assertFalse(texts.contains("Opening Keynote: Hearts in Motion"));

        texts = list(host, "urn:norbera:all:agenda:evening:");
        assertTrue(texts.containsAll(List.of("Filter: Evening", "Welcome Reception")));
        // The evening preset shows as a filter and has no day tabs.
        assertFalse(texts.contains("Fri 5/21"));

        // Ids are joined by a bar. The unknown id is skipped and the list still opens.
        texts = list(host, "urn:norbera:all:agenda:id:S101-2|S999");
        assertTrue(texts.contains("Imaging the Failing Heart"));
        // Exactly one row shows the room, so only the known id produced a row.
        assertEquals(1, texts.stream().filter(t -> t.equals("Room 201")).count());

        // A field filter takes name=value, and the value titles the filter.
        texts = list(host, "urn:norbera:all:agenda:filter:categoryid=Posters");
        assertTrue(texts.containsAll(List.of("Filter: Posters", "Poster Session A")));
        assertFalse(texts.contains("Heart Failure Symposium"));

        // A location preset takes the location id and shows its name in the header: R202 reads
        // Room 202.
        texts = list(host, "urn:norbera:all:agenda:location:R202");
        assertTrue(texts.containsAll(List.of("Filter: Room 202", "Point-of-Care Ultrasound Workshop")));
        assertFalse(texts.contains("Heart Failure Symposium"));
    }
}
