/*
 * Checks moving out of the main tabs. One test opens the More tab and confirms that it lists the
 * layouts beyond the tab bar. It then opens the exhibitors list and the favorites screen from it.
 * The other test builds the intent a tapped notification sends to the main activity and starts it
 * twice, cold and again with the main screen running. Each time, the URN's session list must open
 * above the main screen and show only the named sessions, and the tap must be recorded in the
 * profile under the alert's id.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.aps18.NorbeRaMain;
import com.norbera.common.App;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Moving between screens from the main tabs: the "More" tab's layouts, and a tapped notification's URN. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void moreListsTheLayoutsBeyondTheTabBarAndATapOpensOne() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        host.touch("tap:More");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Exhibitors", "Maps", "Notes and Stars", "Network")));

        host.touch("tap:Exhibitors");
        assertEquals(EPListActivity.class, host.top().getClass());
        // The generic list activity is told which table to show by the table extra.
        assertEquals("exhibitors", host.top().getIntent().getStringExtra("table"));
        texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Exhibitors", "Acme Medical", "CardioTech")));

        host.touch("back");
        host.touch("tap:Notes and Stars");
        assertEquals(FavoriteListActivity.class, host.top().getClass());
    }

    @Test
    public void aTappedNotificationOpensItsUrnOnceOverTheTabs() {
        // as EPNotificationManager builds it; first with the app not running
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), NorbeRaMain.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("event", "NotificationPressed").putExtra("alertId", "A1")
                .putExtra("urn", "urn:norbera:all:agenda:id:S100|S105");
        Host host = new Host(null);
        // A copy is started so that the same tapped intent can be launched again unchanged later.
        host.start(new Intent(tapped));
        host.run(3000);
        assertEquals(SessionTabListActivity.class, host.top().getClass());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Opening Keynote: Hearts in Motion", "Welcome Reception")));
        assertTrue(texts.toString(), !texts.contains("Heart Failure Symposium"));
        // the list has filters: its header shows the filter button
        assertTrue(host.top().getWindow().getDecorView().findViewWithTag("results:filter").isShown());
        // The tap is recorded in the profile under the alert's id.
        assertNotNull(App.data().getUserProfile().GetItem("alert", "clicked", "A1"));

        host.touch("back");
        // Back lands on the main screen, so the list opened over it rather than in its place.
        assertEquals(NorbeRaMain.class, host.top().getClass());
        // then reaching the running main screen
        host.start(new Intent(tapped));
        assertEquals(SessionTabListActivity.class, host.top().getClass());
        // Back lands on the main screen again, so the second delivery opened a single list.
        host.touch("back");
        assertEquals(NorbeRaMain.class, host.top().getClass());
    }
}
