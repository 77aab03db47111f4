package com.norbera.aps18;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.norbera.common.Activity.FavoriteListActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Content opened from outside the app: a deep link (at start or to the running app), and a URN handed
 * to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class NorbeRaMainTest {
    /**
     * The JUnit rule applies the StandInServer around each test.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void deepLinkOpensItsScreenOverTheTabs() {
        Host host = new Host(null);
        // The scheme norberaaps18 carries a whole URN; favorites has no id, so its URN ends in
        // empty parts ("::").
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("norberaaps18://urn:norbera:all:favorites::")));
        host.run(3000);

        assertEquals(FavoriteListActivity.class, host.top().getClass());
    }

    @Test
    public void aLinkReachingTheRunningAppOpensItsScreenOnce() {
        Host host = new Host(null);
        // The launcher start and the 12000 ms run leave the app running before the link arrives.
        host.start(host.launcherIntent());
        host.run(12000);
        host.touch("open:norberaaps18://urn:norbera:all:favorites::");
        assertEquals(FavoriteListActivity.class, host.top().getClass());
        host.touch("back");
        // One back reaches the tabs, so the link opened its screen only once.
        assertEquals(NorbeRaMain.class, host.top().getClass());
    }

    @Test
    public void urnGivenToTheLauncherOpensItsScreenAfterTheSplash() {
        Host host = new Host(null);
        // The URN is passed as the "urn" extra; the 12000 ms run lets the splash end before the
        // check.
        host.start(host.launcherIntent().putExtra("urn", "urn:norbera:all:favorites::"));
        host.run(12000);

        assertEquals(FavoriteListActivity.class, host.top().getClass());
    }
}
