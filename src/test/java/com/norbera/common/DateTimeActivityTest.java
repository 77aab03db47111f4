/*
 * Covers the personal-meeting editor reached from My Day's filter drawer. A meeting is entered
 * with title, location, date and start and end times, stored in the user profile's pschedule table
 * keyed by date, start and end, shown on the timeline, edited in place and deleted. A second test
 * checks the editor's guards: a missing title, a date outside the event's two days, and a clash
 * with a meeting already at that time. Each guard raises a dialog that leaves the editor open.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A personal meeting: added from the schedule's drawer, kept in the user profile (pschedule), edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Shared start for both tests: a fresh launch, My Day with the OK its opening needs, then the
     * drawer's Add personal event entry, leaving the editor on top.
     */
    private Host newMeeting() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        host.touch("tap:My Day");
        host.touch("tap:OK");
        host.touch("tap:Filter");
        host.touch("tap:Add personal event");
        return host;
    }

    @Test
    public void aMeetingIsAddedOnTheTimelineThenEditedAndDeleted() throws Exception {
        Host host = newMeeting();
        host.touch("type:Title=Poster walk");
        host.touch("type:Room 3");
        // The date and times are set by tapping their current values (May 20, 2027, 8:00 AM, 9:00
        // AM), choosing a value in the picker and confirming with OK.
        host.touch("tap:May 20, 2027");
        host.touch("picker:2027-05-21");
        host.touch("tap:OK");
        host.touch("tap:8:00 AM");
        host.touch("picker:14:30");
        host.touch("tap:OK");
        host.touch("tap:9:00 AM");
        host.touch("picker:15:45");
        host.touch("tap:OK");
        host.touch("tap:Done");

        UserProfile up = App.data().getUserProfile();
        // The stored key is the date plus start and end in HH:mm:ss, so the picked 14:30 becomes
        // 14:30:00.
        assertTrue(up.ItemExists("pschedule", "2027-05-21", "14:30:00", "15:45:00"));
        host.touch("tap:Fri 5/21");
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("Poster walk", "Room 3")));

        host.touch("tap:Poster walk");
        assertTrue(host.texts().contains("Edit personal event"));
        host.touch("type:Title=Poster walk B");
        host.touch("tap:Done");
        host.touch("tap:OK"); // the same time: overwrite
        // The title changed while the location was kept from the first save.
        JSONObject val = new JSONObject(up.GetItem("pschedule", "2027-05-21", "14:30:00", "15:45:00").GetVal());
        assertEquals("Poster walk B", val.getString("title"));
        assertEquals("Room 3", val.getString("location"));

        // a delete after the time was changed removes the meeting as it was stored
        host.touch("tap:Poster walk B");
        host.touch("tap:2:30 PM");
        host.touch("picker:16:00");
        host.touch("tap:OK");
        host.touch("tap:Delete");
        assertFalse(up.ItemExists("pschedule", "2027-05-21", "14:30:00", "15:45:00"));
        assertFalse(host.texts().contains("Poster walk B"));
    }

    @Test
    public void aMeetingNeedsATitleADateOfTheEventAndConsentToReplaceOneAtItsTime() {
        Host host = newMeeting();
        host.touch("tap:Done");
        assertTrue(host.texts().contains("No Title Set"));
        host.touch("tap:OK");
        assertEquals(DateTimeActivity.class, host.top().getClass());

        host.touch("tap:May 20, 2027");
        host.touch("picker:2027-05-25");
        host.touch("tap:OK");
        // May 25 is after the event's last day, May 21, so the date is refused and the field keeps
        // May 20.
        assertTrue(host.texts().toString(), host.texts().contains("Please choose a date between May 20, 2027 and May 21, 2027"));
        host.touch("tap:OK");
        assertTrue(host.texts().contains("[field ] May 20, 2027"));

        // Seeds a meeting at the form's default slot, May 20 from 08:00 to 09:00, so saving Coffee
        // collides with it.
        App.data().getUserProfile().Add("pschedule", "2027-05-20", "08:00:00", "09:00:00", "store",
                DateTimeItem.JsonString("Team call", "", "", "", "", "mini_personal.png", "true"));
        host.touch("type:Title=Coffee");
        host.touch("tap:Done");
        assertTrue(host.texts().toString().contains("There is already a meeting at this time."));
        host.touch("tap:Cancel");
        assertEquals(DateTimeActivity.class, host.top().getClass());
        // Cancel leaves the existing row alone, so Team call is not overwritten by Coffee.
        assertTrue(App.data().getUserProfile().GetItem("pschedule", "2027-05-20", "08:00:00", "09:00:00").GetVal()
                .contains("Team call"));
    }
}
