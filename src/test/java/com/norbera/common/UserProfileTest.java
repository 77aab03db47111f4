/*
 * Starts the app, then checks the profile rows written at start and by UserProfileHelper. These
 * rows are the start count and OS, a restart counter, viewed counts and user blocking. All steps
 * share one profile and run in order, since the restart and viewed counts build on rows written
 * earlier.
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

/** The user profile's rows as the app writes them: the start's tracking and UserProfileHelper. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void startTrackingAndHelpersWriteReadIncrementAndRemoveRows() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        // Runs the host so the start-up tracking has written its rows before they are read.
        host.run(12000);
        UserProfile up = App.data().getUserProfile();
        String uid = up.GetUID();
        assertEquals("1", up.GetItem("app", "count", "", uid).GetVal());
        assertEquals("Android", up.GetItem("app", "os", "", uid).GetVal());

        // the location state is recorded once
        up.AddWithPrivate("location", "gps", "android", "0", "kept");
        UserProfileHelper.trackAppStartup();
        assertEquals("kept", up.GetItem("location", "gps", "android", "0").GetVal());
        // After the launch and this explicit startup call, restart reads 2.
        assertEquals("2", up.GetItem("app", "restart", "", uid).GetVal());

        // Two views under privt give a viewed count of 2.
        UserProfileHelper.incrementViewed(up, "privt", "agenda", "S101");
        UserProfileHelper.incrementViewed(up, "privt", "agenda", "S101");
        assertEquals("2", up.GetItem("agenda", "viewed", "S101", uid).GetVal());
        assertTrue(UserProfileHelper.hasBeenViewed(up, "agenda", "S101"));
        // a count starts only for the user's own permissions
        UserProfileHelper.incrementViewed(up, "disc", "agenda", "S102");
        // Under disc no count starts, so S102 reads as not viewed.
        assertFalse(UserProfileHelper.hasBeenViewed(up, "agenda", "S102"));

        // Blocking then unblocking leaves the block row in place with its operation set to remove.
        UserProfileHelper.setUserBlocked(up, "u1002", true);
        assertTrue(UserProfileHelper.isUserBlocked(up, "u1002"));
        UserProfileHelper.setUserBlocked(up, "u1002", false);
        assertFalse(UserProfileHelper.isUserBlocked(up, "u1002"));
        // kept as a removal until the server has it
        assertEquals("remove", up.GetItem("block", "message", "u1002", "0").GetOper());
    }
}
