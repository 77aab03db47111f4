package com.norbera.common.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.XmlData.AlertDbData;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alerts with a location condition (urn:norbera:all:location:gps:&lt;lat,lng&gt;|&lt;radius&gt;|inside|outside). */
@RunWith(RobolectricTestRunner.class)
public class EPBoundaryTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theVenuesAlertShowsOnlyWhileTheDeviceIsInsideItsCircle() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        // Twelve seconds of fake time let the launch and the first server replies finish before
        // the alerts are read.
        host.run(12000);
        // the sample event's alerts as the server sent them: A3 asks for 500 m round the venue
        AlertDbData alerts = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
        String venue = ">Welcome to the Convention Centre<";

        assertFalse(alerts.GetAlertItemsAsHtmlFragment().contains(venue)); // no position known
        host.touch("location:52.3705,4.8902");
        // The same AlertDbData answers differently after each fix, so the condition is checked
        // when the fragment is built, not when the alerts are loaded.
        assertTrue(alerts.GetAlertItemsAsHtmlFragment().contains(venue));
        host.touch("location:52.4000,4.9500");
        // This second fix lies outside the circle, so the alert drops out again.
        assertFalse(alerts.GetAlertItemsAsHtmlFragment().contains(venue));
    }
}
