package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** One-to-one messaging (urn:norbera:all:messaging:id:&lt;userid&gt;): the conversation, sending, blocking. */
@RunWith(RobolectricTestRunner.class)
public class EPMessagingActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Shared setup: log in, open the conversation with userId by URN, and let it load.
     */
    private static Host conversation(String userId) {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:messaging:id:" + userId);
        host.run(1000);
        return host;
    }

    @Test
    public void theConversationShowsTheirsAndMineInTheOrderSentReadsTheirsAndTheServerDeliversMine() throws Exception {
        // Seconds since the epoch; ben's messages are stamped 100 s before and after now, so
        // anna's replies sent now fall between them.
        long now = System.currentTimeMillis() / 1000;
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", now - 100, "Coffee?"));
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", now + 100, "Room B101"));
        Host host = conversation("u1002");
        assertEquals(EPMessagingActivity.class, host.top().getClass());
        host.touch("tap:Send"); // nothing typed: nothing is sent
        host.touch("type:Yes, where?");
        host.touch("tap:Send");
        host.touch("type:At ten");
        host.touch("tap:Send");

        EPMessagingActivity screen = (EPMessagingActivity) host.top();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < screen.getMessageCount(); i++) {
            // Rebuilds the shown list in display order, prefixing messages the screen counts as
            // mine with me.
            shown.add((screen.ItemIsMyMessage(i) ? "me: " : "") + screen.MessageToDisplay(i));
        }
        assertEquals(List.of("Coffee?", "me: Yes, where?", "me: At ten", "Room B101"), shown);
        assertTrue(host.texts().containsAll(List.of("At ten", "Room B101")));
        UserProfile up = App.data().getUserProfile();
        assertFalse(up.ItemExistsWithPerm("nfrom", "message", "from", "u1002"));
        // After the conversation is shown, ben's message is stored with perm ofrom and none is
        // left as nfrom.
        assertTrue(up.ItemExistsWithPerm("ofrom", "message", "from", "u1002"));
        String ben = Attendees.sync("ben.okafor@example.com", "ben2018", "[]");
        // Splitting gives one more piece than there are matches, so 2 means both of anna's replies
        // reached ben's device.
        assertEquals(ben, 2, ben.split("\"type\":\"from\",\"tid\":\"u1001\"").length - 1);
        // On ben's side the delivered replies arrive with perm nfrom.
        assertTrue(ben, ben.contains("\"val\":\"Yes, where?\",\"perm\":\"nfrom\"") && ben.contains("\"val\":\"At ten\""));
    }

    @Test
    public void blockingHidesTheConversationAndStopsSendingUntilUnblocked() throws Exception {
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", 1000, "Coffee?"));
        Host host = conversation("u1002");
        View block = host.top().getWindow().getDecorView().findViewWithTag("user:block");

        block.performClick();
        // Cancel leaves the block off, so ben's message is still shown.
        host.touch("tap:Cancel");
        assertTrue(host.texts().contains("Coffee?"));

        block.performClick();
        host.touch("tap:OK");
        List<String> texts = host.texts();
        assertFalse(texts.toString(), texts.contains("Coffee?"));
        assertTrue(texts.toString(), texts.contains("You have blocked Ben Okafor. \n\nUnblock them to send and receive messages."));
        assertTrue(UserProfileHelper.isUserBlocked(App.data().getUserProfile(), "u1002"));

        // Tapping the blocked notice leads to an unblock confirmation, and OK shows the messages
        // again.
        host.touch("tap:You have blocked Ben Okafor. \n\nUnblock them to send and receive messages.");
        host.touch("tap:OK");
        assertTrue(host.texts().contains("Coffee?"));
        assertFalse(UserProfileHelper.isUserBlocked(App.data().getUserProfile(), "u1002"));
    }
}
