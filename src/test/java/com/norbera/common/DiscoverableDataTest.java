/*
 * Starts the app, then opens userprofile.db directly, beside the app's own UserProfile, to check
 * what the start copied in: attendee u1004 with its name and state, and three messaging rows.
 * UpdateDiscoverableData is then called twice. The first call, with unchanged event data, copies
 * nothing. The second follows a reset of the last discoverable timestamp to 0, and it copies again
 * while keeping the logged-in user's own message.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Data.UserData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event's attendees and messages (course tables user, messaging) merged into userprofile.db at start. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverableDataTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void startCopiesTheEventsAttendeesAndMessagesOnceUntilTheEventHasNewerOnes() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        UserProfile up = App.data().getUserProfile();
        NorbeRaDatabase db = new NorbeRaDatabase(null, UserProfile.DB_NAME, false);
        assertTrue(db.OpenFile());
        UserData dev = new UserData();
        assertTrue(up.GetUserDataFromId("u1004", dev));
        assertEquals("Dev Patel", dev.GetName());
        assertEquals("hide", dev.GetState());
        assertEquals("3", db.GetValue("SELECT COUNT(*) FROM messaging"));

        // the same event data again: nothing is copied
        db.Execute("DELETE FROM user");
        App.getApp().UpdateDiscoverableData(host.context());
        assertFalse(up.GetUserDataFromId("u1004", new UserData()));

        // newer event data: copied again; the logged-in user's own messages stay
        up.AddWithSystem("user", "id", "", "u1003");
        db.Execute("INSERT INTO messaging VALUES ('aps18', 'u1003', 'message', 'u1001', '5', 'Sent here')");
        // Resetting the last timestamp to 0 makes the event data count as newer.
        UserProfile.SetLastTsDisc("0");
        App.getApp().UpdateDiscoverableData(host.context());
        assertTrue(up.GetUserDataFromId("u1004", new UserData()));
        assertEquals("1", db.GetValue("SELECT COUNT(*) FROM messaging WHERE val = 'Sent here'"));
        // u1002's message is back exactly once, not duplicated by the second copy.
        assertEquals("1", db.GetValue("SELECT COUNT(*) FROM messaging WHERE userid = 'u1002'"));
    }
}
