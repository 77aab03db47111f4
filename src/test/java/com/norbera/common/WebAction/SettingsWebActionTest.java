/*
 * Opens the settings page from a URN, drives it as its web form would, and checks the section
 * scripts and the saved credentials. open can merge a second defines file before start. action
 * sends a webview action URN through the page's prompt. shows looks for the jQuery show or hide
 * call that the app writes into the page for a section.
 */
package com.norbera.common.WebAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The settings page (ep_settings.html, SettingsWebAction): its sections and credential dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWebActionTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Host host;

    private void open(String defines) throws Exception {
        host = new Host(null);
        if (defines != null) {
            // This must come before start, because Host.defines rewrites the copied defines_0.xml
            // and resets App data.
            host.defines(new File("src/test/resources/defines/" + defines));
        }
        host.start(host.launcherIntent().putExtra("urn", "urn:norbera:all:settings::"));
        host.run(12000);
    }

    private void action(String name) {
        host.touch("web:{\"urn\":\"urn:norbera:all:webview:action:" + name + "\"}");
    }

    private boolean shows(String section, String how) {
        // This matches the literal script text, so any change in quoting or spacing in the
        // generated page breaks these checks.
        return host.page().contains("$('#" + section + "')." + how + "();");
    }

    @Test
    public void credentialDialogsSaveEachServicesLogin() throws Exception {
        open(null);
        // the shipped defines: data sync and Twitter only
        assertTrue(shows("USERPROFILE", "show") && shows("SCHEDULE", "hide") && shows("SLIDES", "hide")
                && shows("PDF", "hide") && !shows("TWITTER", "hide"));

        action("ep_pdf_settings");
        host.touch("type:Username=pdfuser");
        host.touch("type:Password=pdfpass");
        host.touch("tap:OK");
        action("ep_slide_settings");
        host.touch("type:Username=slideuser");
        host.touch("tap:OK");
        action("ep_twitter_settings");
        host.touch("type:Username=tweeter");
        // Cancel discards the typed value, so the Twitter login below stays empty.
        host.touch("tap:Cancel");

        assertEquals("pdfuser", App.data().getUsername("urn:norbera:udent:pdf"));
        assertEquals("pdfpass", App.data().getPassword("urn:norbera:udent:pdf"));
        assertEquals("slideuser", App.data().getUsername("urn:norbera:udent:xpub"));
        // A login that was never saved reads as "" rather than null.
        assertEquals("", App.data().getUsername("urn:norbera:udent:twitter"));
        // a dialog opens with what was saved
        action("ep_pdf_settings");
        // Host.texts prints a field as its hint followed by its text, so this shows the saved
        // username inside the reopened dialog.
        assertTrue(host.texts().contains("[field Username] pdfuser"));
    }

    @Test
    public void sectionsFollowTheDefinesAndABadgeIsTheScheduleLogin() throws Exception {
        open("settings.xml");
        assertTrue(shows("SCHEDULE", "show") && shows("SLIDES", "show") && shows("PDF", "show")
                && shows("TWITTER", "hide"));

        action("ep_ics_settings");
        assertTrue(host.texts().contains("[field Badge ID] "));
        host.touch("type:Badge ID=B-77");
        host.touch("tap:OK");
        assertEquals("B-77", App.data().getUsername("urn:norbera:udent:ics"));
        // Only the badge was typed, so this service's password stays empty.
        assertEquals("", App.data().getPassword("urn:norbera:udent:ics"));

        // data sync while logged out: the login page, with the link to register
        action("ep_up_settings");
        assertTrue(host.page().contains("function Login()"));
        // The started login screen carries error=display_register in its intent.
        assertEquals("display_register", host.top().getIntent().getStringExtra("error"));
    }
}
