package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Moving between screens from the start: a URN handed to the app, and the "More" tab's layouts. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Host startApp(String urn) {
        Host host = new Host(null);
        Intent launch = host.launcherIntent();
        if (urn != null) {
            launch.putExtra("urn", urn);
        }
        host.start(launch);
        host.run(12000);
        return host;
    }

    @Test
    public void moreListsTheLayoutsBeyondTheTabBarAndATapOpensOne() {
        Host host = startApp(null);
        host.touch("tap:More");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Exhibitors", "Maps", "Notes and Stars", "Network")));

        host.touch("tap:Exhibitors");
        assertEquals(EPListActivity.class, host.top().getClass());
        assertEquals("exhibitors", host.top().getIntent().getStringExtra("table"));
        texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Exhibitors", "Acme Medical", "CardioTech")));

        host.touch("back");
        host.touch("tap:Notes and Stars");
        assertEquals(FavoriteListActivity.class, host.top().getClass());
    }

    @Test
    public void aUrnHandedToTheAppOpensItsScreenOverTheTabs() {
        Host host = startApp("urn:norbera:all:agenda:filter:categoryid=Keynote");
        assertEquals(SessionTabListActivity.class, host.top().getClass());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Opening Keynote: Hearts in Motion", "Welcome Reception")));
        assertTrue(texts.toString(), !texts.contains("Heart Failure Symposium"));
        // the list has filters: its header shows the filter button
        assertTrue(host.top().getWindow().getDecorView().findViewWithTag("results:filter").isShown());

        host.touch("back");
        assertEquals(com.norbera.aps18.NorbeRaMain.class, host.top().getClass());
    }
}
