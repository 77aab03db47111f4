/*
 * Checks the list that a day schedule's time block opens. block() launches it through the launch
 * factory with a title, a date, category names and a start and stop time, then waits and returns
 * the texts. The test checks that the given categories' sessions in the window are listed and
 * others are not, and that the header sums up the date, window and categories. A single blank
 * category still lists the keynote in its window.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.SessionDetailActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The sessions of a day schedule's time block, as the block's tap opens them. */
@RunWith(RobolectricTestRunner.class)
public class SessionDayTimeListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static List<String> block(Host host, String[] categories, String start, String stop) {
        // The current top activity is the launch context, so the block opens over whichever screen
        // is showing.
        NorbeRaLaunchFactory.LaunchAgendaTimeBlockActivity(host.top(), "Block", "2027-05-21", categories, start, stop);
        host.run(1000);
        assertEquals(SessionDayTimeListActivity.class, host.top().getClass());
        return host.texts();
    }

    @Test
    public void aTimeBlockListsItsCategoriesSessionsInItsWindow() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);

        List<String> texts = block(host, new String[] {"Symposium", "Workshop"}, "10:30:00", "12:00:00");
        // The header joins the day and date, the window in 12-hour time and the categories. For
        // example, 10:30:00 to 12:00:00 becomes 10:30 AM-12:00 PM.
        assertTrue(texts.toString(), texts.containsAll(List.of("Fri 5/21 | 10:30 AM-12:00 PM | Symposium, Workshop",
                "Prevention Symposium", "ECG Reading Workshop", "Echocardiography Hands-on")));
        assertFalse(texts.contains("Keynote: The Future of Cardiology"));

        host.touch("tap:ECG Reading Workshop");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertEquals("S202", host.top().getIntent().getStringExtra("uid"));

        host.touch("back");
        // Two backs leave the detail and the block list, so the next block opens from the main
        // screen.
        host.touch("back");
        texts = block(host, new String[] {"Posters"}, "10:30:00", "12:00:00");
        // With only Posters given, the same window drops the symposium.
        assertFalse(texts.contains("Prevention Symposium"));
        host.touch("back");
        // A blank category and an earlier window list the morning keynote and not the later
        // symposium.
        texts = block(host, new String[] {""}, "09:00:00", "10:00:00");
        assertTrue(texts.contains("Keynote: The Future of Cardiology"));
        assertFalse(texts.contains("Prevention Symposium"));
    }
}
