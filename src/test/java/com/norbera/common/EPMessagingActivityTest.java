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

import java.util.List;

/** One-to-one messaging (urn:norbera:all:messaging:id:&lt;userid&gt;): the conversation, sending, blocking. */
@RunWith(RobolectricTestRunner.class)
public class EPMessagingActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static Host conversation(String userId) {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:messaging:id:" + userId);
        host.run(1000);
        return host;
    }

    @Test
    public void sentMessagesShowAndTheServerDeliversThemToTheOtherAttendee() throws Exception {
        Host host = conversation("u1002");
        assertEquals(EPMessagingActivity.class, host.top().getClass());

        host.touch("tap:Send"); // nothing typed: nothing is sent
        host.touch("type:Hello Ben");
        host.touch("tap:Send");
        host.touch("type:See you at the keynote");
        host.touch("tap:Send");
        host.run(2000);

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.indexOf("Hello Ben") >= 0
                && texts.indexOf("Hello Ben") < texts.indexOf("See you at the keynote"));
        String ben = Attendees.sync("ben.okafor@example.com", "ben2018", "[]");
        assertEquals(ben, 2, ben.split("\"type\":\"from\",\"tid\":\"u1001\"").length - 1);
        assertTrue(ben, ben.contains("\"val\":\"Hello Ben\",\"perm\":\"nfrom\"")
                && ben.contains("\"val\":\"See you at the keynote\",\"perm\":\"nfrom\""));
    }

    @Test
    public void theirMessagesAndMineShowInTheOrderSentAndTheirsAreThenRead() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", now - 100, "Coffee?"));
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", now + 100, "Room B101"));
        Host host = conversation("u1002");
        host.touch("type:Yes, where?");
        host.touch("tap:Send");

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.indexOf("Coffee?") >= 0 && texts.indexOf("Coffee?") < texts.indexOf("Yes, where?")
                && texts.indexOf("Yes, where?") < texts.indexOf("Room B101"));
        UserProfile up = App.data().getUserProfile();
        assertFalse(up.ItemExistsWithPerm("nfrom", "message", "from", "u1002"));
        assertTrue(up.ItemExistsWithPerm("ofrom", "message", "from", "u1002"));
    }

    @Test
    public void blockingHidesTheConversationAndStopsSendingUntilUnblocked() throws Exception {
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", 1000, "Coffee?"));
        Host host = conversation("u1002");
        View block = host.top().getWindow().getDecorView().findViewWithTag("user:block");

        block.performClick();
        host.touch("tap:Cancel");
        assertTrue(host.texts().contains("Coffee?"));

        block.performClick();
        host.touch("tap:OK");
        List<String> texts = host.texts();
        assertFalse(texts.toString(), texts.contains("Coffee?"));
        assertTrue(texts.toString(), texts.contains("You have blocked Ben Okafor. \n\nUnblock them to send and receive messages."));
        assertTrue(UserProfileHelper.isUserBlocked(App.data().getUserProfile(), "u1002"));

        host.touch("tap:You have blocked Ben Okafor. \n\nUnblock them to send and receive messages.");
        host.touch("tap:OK");
        assertTrue(host.texts().contains("Coffee?"));
        assertFalse(UserProfileHelper.isUserBlocked(App.data().getUserProfile(), "u1002"));
    }
}
