/*
 * Logs in as Anna, has other accounts send her messages through Attendees.sync, then runs the
 * profile Sync and inspects the single notification posted. shown() packs its text, number and tap
 * URN into one string. One sender gives the sender's name, number 0 and the conversation URN;
 * repeated messages raise the count; mixed senders switch the tap to the new-messages list.
 * Because the inbox is static, each test clears it first.
 */
package com.norbera.common.Manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Attendees;
import com.norbera.common.EPMessagingActivity;
import com.norbera.common.UserProfileHelper;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message notifications: posted when the sync brings new messages; a tap opens them, a swipe clears them. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationMgrTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void newProcess() {
        new MessageNotificationMgr().ClearInboxNotifications(); // the inbox is static
    }

    /**
     * Seconds since the epoch; each message is stamped now plus sent, so successive messages get
     * distinct, rising times.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private int sent = 0;

    /** user's other device sends me (u1001) a message; then my app's sync (as its timer runs it). */
    private void receive(Host host, String user, String pass) throws Exception {
        // sent++ yields the old value for the time and the new one for the text: the first call
        // stamps now+0 and sends Hello 1.
        Attendees.sync(user, pass, Attendees.message("u1001", now + sent++, "Hello " + sent));
        App.data().getUserProfile().Sync("normal");
        host.run(2000);
    }

    private static Notification notification(Host host) {
        NotificationManager nm = (NotificationManager) host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted; further messages must update it, not add
        // another.
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** The one notification shown: its text, number and the URN its tap opens. */
    private static String shown(Host host) {
        Notification n = notification(host);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + n.number + " / "
                + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("urn");
    }

    @Test
    public void aNewMessageIsNotifiedOnceAndItsTapOpensTheConversation() throws Exception {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        receive(host, "ben.okafor@example.com", "ben2018");
        assertEquals("Ben Okafor / 0 / urn:norbera:all:messaging:id:u1002", shown(host));

        // the server sends the rows of the last second again: not a new message
        App.data().getUserProfile().Sync("normal");
        host.run(2000);
        assertEquals("Ben Okafor / 0 / urn:norbera:all:messaging:id:u1002", shown(host));

        // Replays the tap by starting the intent saved in the notification's content
        // PendingIntent.
        host.start(shadowOf(notification(host).contentIntent).getSavedIntent());
        host.run(1000);
        assertEquals(EPMessagingActivity.class, host.top().getClass());
        assertEquals("u1002", host.top().getIntent().getStringExtra("userid"));
    }

    @Test
    public void messagesGroupOpeningTheSendersListWhenMixedUntilSwipedAwayAndBlockedSendersAreQuiet() throws Exception {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        receive(host, "ben.okafor@example.com", "ben2018");
        receive(host, "ben.okafor@example.com", "ben2018");
        receive(host, "ben.okafor@example.com", "ben2018");
        assertEquals("3 new messages / 3 / urn:norbera:all:messaging:id:u1002", shown(host));
        receive(host, "carla.diaz@example.com", "carla2018");
        assertEquals("4 new messages / 4 / urn:norbera:all:network:prefilter:newmsg", shown(host));

        // Sending the delete intent acts as a swipe: the next message starts again with a
        // single-sender notification.
        notification(host).deleteIntent.send();
        host.run(500);
        receive(host, "carla.diaz@example.com", "carla2018");
        assertEquals("Carla Diaz / 0 / urn:norbera:all:messaging:id:u1003", shown(host));

        // Ben is now blocked, so his next message must leave Carla's notification unchanged.
        UserProfileHelper.setUserBlocked(App.data().getUserProfile(), "u1002", true);
        receive(host, "ben.okafor@example.com", "ben2018");
        assertEquals("Carla Diaz / 0 / urn:norbera:all:messaging:id:u1003", shown(host));
    }
}
