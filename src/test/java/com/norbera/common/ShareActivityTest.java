/*
 * Opens the share screen for a speaker, a session and an id missing from its table, then checks
 * each channel. A Facebook tap sends an ACTION_SEND intent, which host.outside records. An Email
 * tap opens a WebActivity whose url extra is a post URN carrying the item as JSON. Broadcasts
 * named with the tweet composer's actions drive the result dialogs. share() initialises the data
 * and confirms the three buttons before any tap.
 */
package com.norbera.common;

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

/** Sharing an item on Facebook, by e-mail and in a tweet, and the tweet's result. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Prefix of the tweet composer's broadcast actions; UPLOAD_SUCCESS and UPLOAD_FAILURE are
     * appended to it.
     */
    private static final String COMPOSER = "com.twitter.sdk.android.tweetcomposer.";

    private Host share(String urn) {
        assertTrue(App.data().init());
        Host host = new Host(null);
        // The share screen is reached by turning the share URN into an intent, with null as the
        // third argument.
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), urn, null));
        assertTrue(host.texts().containsAll(List.of("Twitter", "Facebook", "Email")));
        return host;
    }

    @Test
    public void speakerIsSharedByNameOnFacebookAndByEmail() {
        Host host = share("urn:norbera:all:share:speakers:P2");
        host.touch("tap:Facebook");
        // host.outside collects intents sent out of the app; the first one is the Facebook post.
        Intent post = host.outside.get(0);
        assertEquals(Intent.ACTION_SEND, post.getAction());
        // The post text is the short event name, " | ", the speaker's name, a newline, then a page
        // link carrying the speaker id.
        assertEquals("APS 2018 | Ben Carter\nhttp://vendor.example/appinfo.php?page=Speakers&project=aps18"
                + "&server=prod.shareadmin.example&id=P2", post.getStringExtra(Intent.EXTRA_TEXT));

        host.touch("tap:Email");
        assertEquals(WebActivity.class, host.top().getClass());
        String urn = host.top().getIntent().getStringExtra("url");
        // The email is a POST to the favorites page URL. Its data part holds the item under its
        // table and id, with "current" set to that id.
        assertTrue(urn, urn.startsWith("urn:norbera:all:html:post:url=127.0.0.1:8888/web/page.php?page=favorites&")
                && urn.contains("|data={\"speakers\":{\"P2\":{\"current\":\"P2\"}}}|"));
    }

    @Test
    public void sessionsEmailNamesItAndAnUnknownItemIsStillShared() {
        Host host = share("urn:norbera:all:share:session:S101");
        host.touch("tap:Email");
        assertTrue(host.top().getIntent().getStringExtra("url").contains(
                "title=APS Annual Meeting 2018 %7C Heart Failure Symposium&"));

        host = share("urn:norbera:all:share:exhibitors:E9");
        host.touch("tap:Facebook");
        // For an id missing from the table, the name is left blank but the post still goes out.
        assertTrue(host.outside.get(0).getStringExtra(Intent.EXTRA_TEXT).startsWith("APS 2018 | \n"));
        host.touch("tap:Email");
        // The email for the unknown item still carries it under its table and id.
        assertTrue(host.top().getIntent().getStringExtra("url").contains("|data={\"exhibitors\":{\"E9\""));
    }

    @Test
    public void tweetResultIsShownAndAFailedTweetCanBeTriedAgain() {
        Host host = share("urn:norbera:all:share:session:S101");
        host.context().sendBroadcast(new Intent(COMPOSER + "UPLOAD_SUCCESS"));
        host.run(500);
        assertTrue(host.texts().containsAll(List.of("[dialog]", "Sent")));
        host.touch("tap:OK");

        // The retry intent carries the tweet text. Try Again turns it into a web tweet URL with
        // the text percent-encoded: a space becomes %20 and # becomes %23.
        Intent retry = new Intent().putExtra("EXTRA_TWEET_TEXT", "Heart Failure Symposium #aps18");
        host.context().sendBroadcast(new Intent(COMPOSER + "UPLOAD_FAILURE").putExtra("EXTRA_RETRY_INTENT", retry));
        host.run(500);
        assertTrue(host.texts().contains("Cannot send tweet"));
        host.touch("tap:Try Again");
        assertEquals("https://twitter.com/intent/tweet?text=Heart%20Failure%20Symposium%20%23aps18",
                host.outside.get(0).getDataString());
    }
}
