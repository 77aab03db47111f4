/*
 * Checks that the calendar login brings the attendee's registered sessions into the profile's
 * agenda/schedule rows. The first test drives the UI: the settings page, its web action, the
 * credentials dialog, then My Day. The second test calls RemoteScheduleManager directly with
 * credentials stored under the ICS key. It checks that a rejected login adds nothing and that a
 * fetch requested soon after another does not run again. Both tests load the settings defines
 * first, because the sample event leaves sync off.
 */
package com.norbera.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Calendar sync: the attendee's registered sessions (EP_ICS_URL) come into "My Day". */
@RunWith(RobolectricTestRunner.class)
public class RemoteScheduleManagerTest {
    /**
     * Key under which setUsername and setPassword store the credentials for the calendar fetch.
     */
    private static final String ICS = "urn:norbera:udent:ics";

    // the sample event keeps the calendar sync off; these defines turn it on (schedule login: user and badge id)
    private static final File SYNC_ON = new File("src/test/resources/defines/settings.xml");

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theScheduleLoginOfTheSettingsPageBringsTheRegisteredSessionsIntoMyDay() throws Exception {
        Host host = new Host(null);
        host.defines(SYNC_ON);
        Intent launch = host.launcherIntent().putExtra("urn", "urn:norbera:all:settings::");
        host.start(launch);
        // Runs the host long enough for the settings page to open before any touch is sent.
        host.run(12000);
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:ep_ics_settings\"}");
        host.touch("type:Username=ben.okafor@example.com");
        host.touch("type:Password=ben2018");
        host.touch("tap:OK");
        host.touch("back");
        host.touch("tap:My Day");
        host.touch("tap:OK");

        assertTrue(host.texts().toString(), host.texts().containsAll(
                java.util.List.of("Heart Failure Symposium", "Arrhythmia Symposium")));
        assertTrue(App.data().getUserProfile().ItemExists("agenda", "schedule", "S104"));
    }

    @Test
    public void aWrongPasswordBringsNothingAndAFetchIsNotRepeatedWithinFiveMinutes() throws Exception {
        new Host(null).defines(SYNC_ON);
        App.data().init(); // as the splash opens the event
        UserProfile up = App.data().getUserProfile();
        App.data().setUsername(ICS, "ben.okafor@example.com");
        App.data().setPassword(ICS, "wrong");
        new RemoteScheduleManager(null, true).Run();
        // the fetches run one after another: once Anna's sessions are in, Ben's fetch has ended
        App.data().setUsername(ICS, "anna.berg@example.com");
        App.data().setPassword(ICS, "anna2018");
        new RemoteScheduleManager(null, true).Run();
        // Waits at most 100 × 50 ms, about five seconds, for the second login's S202 to arrive,
        // since the fetch finishes after Run has returned.
        for (int i = 0; i < 100 && !up.ItemExists("agenda", "schedule", "S202"); i++) {
            Thread.sleep(50);
        }
        assertTrue(up.ItemExists("agenda", "schedule", "S100") && up.ItemExists("agenda", "schedule", "S202"));
        // S101 belongs to the first login's registered sessions, as the UI test shows. Its absence
        // proves the rejected password brought nothing.
        assertFalse(up.ItemExists("agenda", "schedule", "S101"));

        // With S100 removed, a further Run falls inside the five-minute window started by the
        // fetch above. S100 must therefore still be missing a second later.
        up.Remove("agenda", "schedule", "S100");
        new RemoteScheduleManager(null, false).Run();
        Thread.sleep(1000);
        assertFalse(up.ItemExists("agenda", "schedule", "S100"));
    }
}
