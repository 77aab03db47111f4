/*
 * Tests the startup gates that sample defines files turn on: a login web page and an app password
 * dialog. start() points the host at a defines file, launches and waits. await() polls for page
 * text or a screen class. Web actions are sent as JSON touches built on ACTION. The tests cover a
 * bad and then a good login, the one-time no-thanks page and leaving the app. They also cover the
 * app password's wrong and right entries, and that Cancel closes the app without marking it
 * authenticated.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.aps18.NorbeRaMain;
import com.norbera.common.App;
import com.norbera.common.EPWebActivity;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start's gates, turned on by sample defines: the login page and the app password. */
@RunWith(RobolectricTestRunner.class)
public class SignInGateTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Prefix of a web action touch; callers append the action name and the rest of the JSON.
     */
    private static final String ACTION = "web:{\"urn\":\"urn:norbera:all:webview:action:";
    /**
     * Set by start() and read by await() and the test bodies.
     */
    private Host host;

    private void start(String defines) throws Exception {
        host = new Host(null);
        // The defines are applied before the launch so the gate is on from the first screen.
        host.defines(new File("src/test/resources/defines/" + defines));
        host.start(host.launcherIntent());
        host.run(12000);
    }

    /** Lets the app run until the page shows text or the screen is of the given class. */
    private void await(String text, Class<?> screen) {
        // A null screen means waiting for the text; otherwise it waits for the class. The loop
        // gives up after 30 rounds, 15 seconds of run time, without failing, and the caller's
        // assert then reports.
        for (int i = 0; i < 30 && (screen == null ? !host.page().contains(text) : !screen.isInstance(host.top())); i++) {
            host.run(500);
        }
    }

    @Test
    public void loginGateOpensTheAppOnlyAfterALogin() throws Exception {
        start("login.xml");
        assertEquals(EPWebActivity.class, host.top().getClass());
        // The gate is the login web page, recognised by its script.
        assertTrue(host.page().contains("function Login()"));

        host.touch(ACTION + "ep_up_login\",\"username\":\"anna.berg@example.com\",\"password\":\"x\"}");
        // external authentication (login.xml) has no password reset
        await("$('.error_invalid_pass_only').show();", null);
        assertTrue(host.page().contains("$('.error_invalid_pass_only').show();"));
        host.touch(ACTION + "ep_up_login\",\"username\":\"anna.berg@example.com\",\"password\":\"anna2018\"}");
        // A good login shows the success page naming the user.
        await("Username: <b>anna.berg@example.com", null);
        // the success page's Close
        host.touch(ACTION + "ep_cancel\"}");
        // Close on the success page leads on to the main screen.
        await(null, NorbeRaMain.class);
        assertEquals(NorbeRaMain.class, host.top().getClass());
    }

    @Test
    public void loginGateSaysNoThanksOnceThenCloseLeavesTheApp() throws Exception {
        start("login.xml");
        // The first cancel stores nothanks in the profile and shows a page that links back to the
        // login.
        host.touch(ACTION + "ep_cancel\"}");
        assertTrue(host.page().contains("href=\"urn:norbera:all:webview:link:login_login.html\""));
        assertEquals("nothanks", App.data().getUserProfile().GetItem("system", "uplogin", "kickoff").GetVal());

        // A second cancel finishes the app, leaving no activity on top.
        host.touch(ACTION + "ep_cancel\"}");
        assertNull(host.top());
    }

    @Test
    public void appPasswordGateTakesOnlyTheEventsPassword() throws Exception {
        start("apppassword.xml");
        // The password gate is a dialog over the splash screen.
        assertTrue(host.texts().contains("App password"));

        host.touch("type:Username=attendee");
        host.touch("type:Password=wrong");
        host.touch("tap:OK");
        // The wrong-password toast is polled for, up to ten seconds of run time.
        for (int i = 0; i < 20 && !"Wrong app password".equals(ShadowToast.getTextOfLatestToast()); i++) {
            host.run(500);
        }
        assertEquals("Wrong app password", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains("App password"));
        // A wrong password keeps the splash screen and its dialog up.
        assertEquals(SplashActivity.class, host.top().getClass());

        host.touch("type:Password=aps2018");
        host.touch("tap:OK");
        await(null, NorbeRaMain.class);
        assertEquals(NorbeRaMain.class, host.top().getClass());
        // Success sets a flag in the main settings under the identifier that
        // createAppAuthenticatedIdentifier builds.
        assertTrue(SettingsHelper.getMainSettingBool(SettingsHelper.createAppAuthenticatedIdentifier("aps18")));
    }

    @Test
    public void appPasswordCancelClosesTheApp() throws Exception {
        start("apppassword.xml");
        host.touch("tap:Cancel");
        host.run(3000);
        assertNull(host.top());
        // Cancelling leaves that flag unset.
        assertFalse(SettingsHelper.getMainSettingBool(SettingsHelper.createAppAuthenticatedIdentifier("aps18")));
    }
}
