/*
 * Checks the credits screen end to end. A session opened by its agenda URN is claimed for credit
 * while the user is logged out. It is listed as not yet submitted, with a login entry. After a
 * login through the web page and a wait, it shows as submitted. The event data is loaded first
 * because no splash screen runs before the URN is launched.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.common.App;
import com.norbera.common.EPWebActivity;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The credits list: claimed sessions not yet submitted, then submitted once the user profile syncs. */
@RunWith(RobolectricTestRunner.class)
public class CreditListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void claimedCreditWaitsForALoginAndIsSubmittedByTheSync() {
        // The event data must be loaded before the agenda URN is launched, since this test starts
        // from no splash.
        assertTrue(App.data().init());
        Host host = new Host(null);
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), "urn:norbera:all:agenda:id:S101", null));
        host.touch("tap:Credit");
        host.start(new Intent(host.context(), CreditListActivity.class));
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Credits", "Log in", "Not yet submitted",
                "Heart Failure Symposium")));
        assertFalse(texts.contains("Submitted"));

        host.touch("tap:Log in");
        assertEquals(EPWebActivity.class, host.top().getClass());
        // The login page is opened with an error key that asks the user to log in.
        assertEquals("error_logintoaccess", host.top().getIntent().getStringExtra("error"));
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:ep_up_login\","
                + "\"username\":\"anna.berg@example.com\",\"password\":\"anna2018\"}");
        // The run gives the login and the profile sync after it time to complete before the list
        // is read again.
        host.run(3000);
        // Back returns to the credits list, which must show the new state rather than the rows it
        // held before the login.
        host.touch("back");
        texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Submitted", "Heart Failure Symposium")));
        assertFalse(texts.contains("Log in") || texts.contains("Not yet submitted"));
    }
}
