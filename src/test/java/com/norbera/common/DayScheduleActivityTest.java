/*
 * Seeds the user profile with two scheduled sessions, S100 and S202, and a personal breakfast
 * meeting on May 20, then opens My Day. The tests check the hourly timeline for each day and the
 * session a block leads to. They also check the schedule export to the server's page after logging
 * in, and the time blocks that open a session list or a map location. openMyDay is the shared
 * setup, and each test begins on the first day shown.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Activity.SessionDayTimeListActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** "My Day": the hourly timeline of the user's sessions and meetings, and what its blocks open. */
@RunWith(RobolectricTestRunner.class)
public class DayScheduleActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Host openMyDay() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        UserProfile up = App.data().getUserProfile();
        // agenda/schedule rows put the sessions on the timeline, while the breakfast goes to
        // pschedule like a meeting made in the editor.
        up.Add("agenda", "schedule", "S100", "0", "store", "S100");
        up.Add("agenda", "schedule", "S202", "0", "store", "S202");
        up.Add("pschedule", "2027-05-20", "07:00:00", "08:00:00", "store",
                DateTimeItem.JsonString("Breakfast", "Hotel", "", "", "#123456", "mini_personal.png", "true"));
        host.touch("tap:My Day");
        host.touch("tap:OK");
        return host;
    }

    @Test
    public void timelineShowsEachDaysSessionsAndMeetingsFromTheEarliestHourAndATapOpensTheSession() {
        Host host = openMyDay();

        List<String> thu = host.texts();
        assertTrue(thu.toString(), thu.containsAll(List.of("Opening Keynote: Hearts in Motion", "Hall A", "Breakfast", "Hotel")));
        assertFalse(thu.contains("ECG Reading Workshop"));
        // the 07:00 meeting moves the grid's first hour from 8 to 7
        assertEquals("7", thu.get(thu.indexOf("AM") - 1));

        host.touch("tap:Fri 5/21");
        List<String> fri = host.texts();
        assertTrue(fri.toString(), fri.contains("ECG Reading Workshop"));
        assertFalse(fri.contains("Breakfast"));
        // Friday has no meeting before 8, so the grid keeps its default first hour of 8.
        assertEquals("8", fri.get(fri.indexOf("AM") - 1));

        host.touch("tap:ECG Reading Workshop");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        // The detail screen receives the tapped session's id as the uid extra.
        assertEquals("S202", host.top().getIntent().getStringExtra("uid"));
    }

    @Test
    public void exportPostsTheScheduleToTheServersPageWithTheLoggedInUsersName() {
        Host host = openMyDay();
        host.touch("tap:Filter");
        host.touch("tap:Account Settings");
        // The login action is sent as a web message from the Account Settings page, so the later
        // export carries anna's username.
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:ep_up_login\",\"username\":\"anna.berg@example.com\","
                + "\"password\":\"anna2018\"}");
        host.touch("back");
        host.touch("tap:Filter");
        host.touch("tap:Export schedule");

        assertEquals(WebActivity.class, host.top().getClass());
        // the page the server answers the post with (its fields and the data as tables)
        String page = String.join("\n", host.texts()).replaceAll("\\s+", " ");
        assertTrue(page, page.contains("page schedule project aps18"));
        assertTrue(page, page.contains("username anna.berg@example.com"));
        assertTrue(page, page.contains("S100 schedule true") && page.contains("S202 schedule true"));
        // Only the schedule rows are exported; the personal breakfast is not part of the page.
        assertFalse(page, page.contains("Breakfast"));
    }

    @Test
    public void timeblocksListTheirSessionsAndAVerticalBlockShowsItsRoom() {
        Host host = openMyDay();

        host.touch("tap:Fri 5/21");
        host.touch("tap:Parallel Sessions");
        assertEquals(SessionDayTimeListActivity.class, host.top().getClass());
        String list = host.texts().toString();
        // The Parallel Sessions block shows the categories it covers in its bar and lists the
        // sessions of those categories at its time.
        assertTrue(list, list.contains("Symposium, Workshop"));
        assertTrue(list, list.contains("Prevention Symposium") && list.contains("ECG Reading Workshop")
                && list.contains("Echocardiography Hands-on"));

        // a block without categories: every session of its time, and no category in the bar
        host.touch("back");
        host.touch("tap:Thu 5/20");
        host.touch("tap:Coffee Break");
        assertEquals(SessionDayTimeListActivity.class, host.top().getClass());
        String bar = String.join("\n", host.texts());
        // The bar starts with the day and a separator and must not print null for the missing
        // categories.
        assertTrue(bar, bar.contains("Thu 5/20 | ") && !bar.contains("null"));

        host.touch("back");
        host.touch("tap:Exhibition Open");
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        // Exhibition Open is tied to a location, so it opens the map at Booth 101 instead of a
        // session list.
        assertEquals("urn:norbera:all:mapview:location:Booth 101", host.top().getIntent().getStringExtra("url"));
    }
}
