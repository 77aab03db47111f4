/*
 * Opens session screens by URN through the launcher and checks their text, their handout buttons
 * and what those buttons write to the user profile. The first test toggles like, schedule and
 * notes, then verifies the rows through UserProfileHelper and SessionDetailActivity. It reopens
 * the session to see the buttons activated from stored state, then removes the session from the
 * schedule. The second test follows the map and speaker links from a sub-session, then opens an id
 * the table lacks.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A session's detail: its rows, and its handout buttons kept in the user profile. */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Launches with the URN in the "urn" extra and runs the host long enough for start-up to
     * finish with the detail screen on top.
     */
    private static Host open(String urn) {
        Host host = new Host(null);
        host.start(host.launcherIntent().putExtra("urn", urn));
        host.run(12000);
        return host;
    }

    /**
     * Reads a button's on state from isActivated on the view tagged with the button's name.
     * findViewWithTag gives null for a tag that is absent, so the tag must exist in the layout.
     */
    private static boolean on(Host host, String handout) {
        return host.top().getWindow().getDecorView().findViewWithTag(handout).isActivated();
    }

    @Test
    public void handoutsAreStoredInTheProfileAndShownAgainOnReturn() {
        Host host = open("urn:norbera:all:agenda:id:S101");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Symposium", "Heart Failure Symposium",
                "Thu 5/20  10:30 AM - 12:00 PM", "Room 201  |  S1")));
        assertTrue(texts.toString(), texts.toString().contains("New therapies and imaging for heart failure"));
        // The speaker rows only appear in texts after scrolling.
        host.touch("scroll");
        assertTrue(host.texts().containsAll(List.of("Ben Carter", "Chen Li")));

        host.touch("tap:like");
        host.touch("tap:My Schedule");
        host.touch("tap:notes");
        host.touch("type:Bring the trial list");
        host.touch("tap:Done");
        assertTrue(UserProfileHelper.itemExists("agenda", "like", "S101"));
        assertTrue(SessionDetailActivity.ScheduleSessionExists("S101"));
        assertEquals("Bring the trial list", UserProfileHelper.noteGet("agenda", "S101"));

        host.touch("back");
        // Reopening the same session by URN means the buttons checked below must reflect what the
        // profile stored.
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:agenda:id:S101");
        host.run(1000);
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertTrue(on(host, "like") && on(host, "schedule") && on(host, "notes"));
        // credit was never tapped, so it stays off while the three others are on.
        assertFalse(on(host, "credit"));

        // A second tap on My Schedule toggles the session back out of the schedule.
        host.touch("tap:My Schedule");
        assertFalse(SessionDetailActivity.ScheduleSessionExists("S101"));
    }

    @Test
    public void mapAndSpeakerOpenTheRoomAndThePersonASubSessionNamesItsParentAndAnUnknownIdShowsNothing() {
        Host host = open("urn:norbera:all:agenda:id:S101-2");
        // A sub-session's heading names its parent session after its own category.
        assertTrue(host.texts().contains("Presentations | Heart Failure Symposium"));
        host.touch("tap:map");
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        assertEquals("urn:norbera:all:mapview:location:Room 201", host.top().getIntent().getStringExtra("url"));

        host.touch("back");
        host.touch("scroll");
        host.touch("tap:Chen Li");
        assertEquals("P3", host.top().getIntent().getStringExtra("uid"));
        assertEquals("speakers", host.top().getIntent().getStringExtra("table"));

        host.touch("back");
        host.touch("back");
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:agenda:id:S999");
        host.run(1000);
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        // An unknown id still opens the detail screen, showing only its title.
        assertEquals(List.of("Agenda"), host.texts());
    }
}
