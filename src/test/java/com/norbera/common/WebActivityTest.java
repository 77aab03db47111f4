/*
 * Opens media items and an HTML form post by URN through NorbeRaLaunchFactory and checks what the
 * web view was handed. Items show either a loaded URL or their own HTML. Without a network, HTML
 * items still show, and URL items get an offline page instead. The form post needs a logged-in
 * user, whose values replace the placeholders before posting.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.norbera.host.Host;
import com.norbera.host.ShadowScriptWebView;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web pages: an item's page or HTML, and a form posted with the user's values. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The asserted post shows ##CONFID## replaced by the event id and ##USERNAME## by the
     * URL-encoded login, with the note's space sent as '+'.
     */
    private static final String POST = "urn:norbera:all:html:post:url=127.0.0.1:8888/web/page.php?page=cme&project=##CONFID##"
            + "|username=##USERNAME##|note=Hello there";

    @Rule
    public final StandInServer server = new StandInServer();

    private final Host host = new Host(null);

    private WebView open(String urn) {
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), urn, null));
        // This returns null when the launch did not end on a WebActivity.
        return host.top() instanceof WebActivity ? host.find(WebView.class) : null;
    }

    @Test
    public void itemsShowTheirWebPageOrTheirOwnHtmlAndOfflineSaySo() {
        App.resetData();
        assertTrue(App.data().init());
        // An item with its own HTML is loaded as data with a base URL, while M2 is loaded by its
        // URL.
        assertEquals("https://www.example.org/", shadowOf(open("urn:norbera:all:media:id:M2")).getLastLoadedUrl());
        host.touch("back");
        assertTrue(shadowOf(open("urn:norbera:all:media:id:M3")).getLastLoadDataWithBaseURL().data
                .startsWith("<h2>Heart Failure Guide</h2>"));
        host.touch("back");

        ConnectivityManager network = (ConnectivityManager) host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app treats the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        assertTrue(shadowOf(open("urn:norbera:all:media:id:M3")).getLastLoadDataWithBaseURL().data.contains("Heart Failure"));
        host.touch("back");
        String offline = shadowOf(open("urn:norbera:all:media:id:M2")).getLastLoadDataWithBaseURL().data;
        assertTrue(offline, offline.contains("<h1>Offline</h1><p>No network connection. Please try again later.</p>"));
        assertTrue(host.texts().toString(), host.texts().contains("Network is currently unavailable!"));
    }

    @Test
    public void formPostAsksTheUserToLogInThenPostsTheirValues() {
        App.resetData();
        assertTrue(App.data().init());
        open(POST);
        assertEquals(EPWebActivity.class, host.top().getClass());
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:ep_up_login\",\"username\":\"anna.berg@example.com\","
                + "\"password\":\"anna2018\"}");
        // This gives the server's login reply time to arrive before the login screen is left.
        host.run(5000);
        host.touch("back");
        // The posted string is the URL and the body separated by a space; the URL gains https
        // although the URN gives no scheme.
        assertEquals("https://127.0.0.1:8888/web/page.php?page=cme&project=aps18 username=anna.berg%40example.com&note=Hello+there",
                ShadowScriptWebView.posted(host.find(WebView.class)));
    }

    @Test
    public void formPostClosesWhenTheUserDoesNotLogIn() {
        App.resetData();
        assertTrue(App.data().init());
        open(POST);
        host.touch("back");
        // Backing out of the login without logging in also closes the web screen, which leaves no
        // screen open.
        assertNull(host.top());
    }
}
