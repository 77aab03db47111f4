package com.norbera.common.WebAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.norbera.common.App;
import com.norbera.common.EPWebView;
import com.norbera.common.UserProfile;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** The login pages (login_*.html: UPLoginWebAction, UPAccountWebAction) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UPLoginWebActionTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * This prefix, followed by a file name, opens a bundled HTML page.
     */
    private static final String PAGE = "urn:norbera:all:webview:link:";
    private Host host;

    /** Starts the app on a page, with a second defines file when given. */
    private void open(String defines, String page) throws Exception {
        host = new Host(null);
        if (defines != null) {
            host.defines(new File("src/test/resources/defines/" + defines));
        }
        host.start(host.launcherIntent().putExtra("urn", PAGE + page));
        host.run(12000);
    }

    /** What the page's form sends: action, then name/value pairs. */
    private void send(String action, String... fields) throws Exception {
        JSONObject dict = new JSONObject().put("urn", "urn:norbera:all:webview:action:" + action);
        // The fields alternate name and value, so an odd count would throw on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            dict.put(fields[i], fields[i + 1]);
        }
        host.touch("web:" + dict);
    }

    private void login(String user, String pass) throws Exception {
        send("ep_up_login", "username", user, "password", pass);
    }

    private String url() {
        // The web view sits in a field of the top activity and is read by reflection, so renaming
        // that field breaks url().
        return ((EPWebView) ReflectionHelpers.getField(host.top(), "epWebView")).GetUrl();
    }

    private boolean shows(String cls) {
        return host.page().contains("$('." + cls + "').show();");
    }

    /** Lets the app run until the page (file name) or error class shows: replies come from the server. */
    private void await(String what) {
        // This runs at most 30 steps of 500 ms, about 15 s of fake time, and stops early once the
        // URL ends with the name or the page shows that class.
        for (int i = 0; i < 30 && !url().endsWith(what) && !shows(what); i++) {
            host.run(500);
        }
        assertTrue(url() + " " + what, url().endsWith(what) || shows(what));
    }

    private static UserProfile up() {
        return App.data().getUserProfile();
    }

    @Test
    public void loginPageLogsInAndSyncsTheProfile() throws Exception {
        open(null, "login_login.html");
        login("anna.berg@example.com", "anna2018");
        await("login_success.html");

        assertTrue(up().IsLoggedIn());
        assertEquals("u1001", up().GetMyId());
        // The system/uplogin rows hold the login state; status, user, service and kickoff appear
        // in these tests.
        assertEquals("loggedin", up().GetItem("system", "uplogin", "status").GetVal());
        assertTrue(host.page().contains("anna.berg@example.com"));
        // the status row went to the server with the first sync
        ArrayList<String> synced = new ArrayList<>();
        // The sync runs after the login reply, so this polls for up to 10 s of fake time until the
        // status row counts as synced.
        for (int i = 0; i < 20 && !synced.contains("status"); i++) {
            host.run(500);
            up().GetSyncedIds("system", "uplogin", synced, true);
        }
        assertTrue(synced.toString(), synced.contains("status"));
    }

    @Test
    public void failedLoginsShowTheirErrorOnTheLoginPage() throws Exception {
        open(null, "login_login.html");
        login("anna.berg@example.com", "wrong");
        await("error_invalid_pass");
        login("nobody@example.com", "anna2018");
        await("error_invalid_user");
        login("dev.patel@example.com", "dev2018");
        await("error_inactive_user_resend");
        // an empty field: the app asks nothing of the server
        login("anna.berg@example.com", "");
        await("error_userpass_not_set");

        assertFalse(up().IsLoggedIn());
        assertEquals("login", up().GetItem("system", "uplogin", "kickoff").GetVal());
    }

    @Test
    public void switchUserLogsInTheOtherUserAndLogoutDeletesTheUsersData() throws Exception {
        open(null, "login_login.html");
        login("anna.berg@example.com", "anna2018");
        await("login_success.html");
        // This adds a local item that the switch must warn about (error_unsaved) and then discard.
        up().Add("agenda", "like", "S101", "0", "store", "S101");

        // The login page is opened again while a user is logged in, so a second login leads to the
        // switch-user page instead of logging in at once.
        host.touch("link:" + PAGE + "login_login.html");
        login("ben.okafor@example.com", "ben2018");
        await("login_switchuser.html");
        assertTrue(shows("error_unsaved"));
        assertEquals("u1001", up().GetMyId());
        send("ep_up_switchuser");
        await("login_success.html");
        assertEquals("u1002", up().GetMyId());
        assertEquals("ben.okafor@example.com", up().GetItem("system", "uplogin", "user").GetVal());
        // Switching users drops the previous user's local items.
        assertFalse(up().ItemExists("agenda", "like", "S101"));

        host.touch("link:" + PAGE + "login_logout.html");
        send("ep_up_logout");
        await("error_logged_out");
        assertFalse(up().IsLoggedIn());
        // Logout removes the status row entirely, so GetItem returns null rather than an empty
        // value.
        assertNull(up().GetItem("system", "uplogin", "status"));
    }

    @Test
    public void registrationPageRegistersAndShowsTheServersErrors() throws Exception {
        open(null, "login_registration.html");
        // Each row holds the username, password, repeated password and expected error class:
        // mismatched passwords, an address already registered, a malformed address and empty
        // passwords.
        String[][] errors = {
            {"eva.lind@example.com", "eva1", "eva2", "error_passwords"},
            {"anna.berg@example.com", "eva1", "eva1", "error_registered"},
            {"eva.lind", "eva1", "eva1", "error_email"},
            {"eva.lind@example.com", "", "", "error_form"},
        };
        for (String[] e : errors) {
            send("ep_up_register", "firstname", "Eva", "lastname", "Lind", "username", e[0], "password", e[1],
                    "password2", e[2]);
            await(e[3]);
        }
        send("ep_up_register", "firstname", "Eva", "lastname", "Lind", "username", "eva.lind@example.com",
                "password", "eva1", "password2", "eva1");
        await("login_login.html");
        assertTrue(host.page().contains("value=\"eva.lind@example.com\""));

        login("eva.lind@example.com", "eva1");
        await("login_success.html");
        // Registered users get ids starting with "r", unlike the "u" ids of the accounts the
        // server already holds.
        assertTrue(up().GetMyId().startsWith("r"));
    }

    @Test
    public void ssoButtonOpensTheServiceAndItsReturnLogsIn() throws Exception {
        open("sso.xml", "login_login.html");
        assertTrue(shows("display_sso_google"));
        // The SSO action URN names the service; the form still sends its empty username and
        // password.
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:sso:google\",\"username\":\"\",\"password\":\"\"}");

        // The browser intent is the last one that left the app, as Host.startScreen records it.
        String sso = host.outside.get(host.outside.size() - 1).getDataString();
        String prefix = "http://127.0.0.1:8888/sso/google.php?os=android&state=";
        assertTrue(sso, sso.startsWith(prefix) && !sso.contains("\n"));
        // The state is Base64 with '-', '_' and ',' in place of '+', '/' and '='; undoing that
        // mapping lets it decode as JSON that carries the event's confid.
        String state = sso.substring(prefix.length()).replace('-', '+').replace('_', '/').replace(',', '=');
        assertEquals("aps18", new JSONObject(new String(Base64.decode(state, Base64.DEFAULT))).getString("confid"));

        // a token the server never gave
        host.touch("open:norberaaps18://http%3A%2F%2F127.0.0.1%3A8888%2Fgoogle.php%3Ftoken%3D0bad");
        await("error_auth");
        assertFalse(up().IsLoggedIn());

        // the stand-in sign-in page: the browser posts the account and follows it back to the app
        HttpURLConnection c = (HttpURLConnection) new URL(sso).openConnection();
        // Redirects are not followed, so the Location can be handed back to the app through an
        // open touch, as Android would.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=anna.berg%40example.com&password=anna2018".getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        host.touch("open:" + c.getHeaderField("Location"));
        await("login_success.html");
        assertEquals("u1001", up().GetMyId());
        assertEquals("google", up().GetItem("system", "uplogin", "service").GetVal());
    }
}
