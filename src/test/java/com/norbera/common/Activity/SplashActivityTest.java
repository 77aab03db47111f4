package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.aps18.NorbeRaMain;
import com.norbera.common.App;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start job: from the launcher's splash screen to the main tabs, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Host startApp() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        return host;
    }

    @Test
    public void splashLoadsTheBundledEventAndOpensOneTabPerLayoutWithMore() {
        Host host = startApp();

        assertEquals(NorbeRaMain.class, host.top().getClass());
        assertTrue(App.getManifest().isInitialized());
        List<String> texts = host.texts();
        // layout_0.xml has eight layouts: four tabs, then "More" for the rest
        assertTrue(texts.toString(), texts.containsAll(List.of("Home", "Agenda", "My Day", "Speakers", "More")));
        // Exhibitors comes after the first four layouts, so it sits behind More and not on the tab
        // bar.
        assertTrue(texts.toString(), !texts.contains("Exhibitors"));
    }

    @Test
    public void backOnATabAsksFirstThenExitsEveryScreen() {
        Host host = startApp();

        host.touch("back");
        assertTrue(host.texts().contains("Exit the app?"));
        host.touch("tap:Cancel");
        assertEquals(NorbeRaMain.class, host.top().getClass());

        host.touch("back");
        host.touch("tap:OK");
        // A null top means no activity is left after OK.
        assertNull(host.top());
    }
}
