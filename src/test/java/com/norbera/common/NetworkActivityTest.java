/*
 * Logs in as a fixture attendee through Attendees.login, routes to a network URN with LaunchURN,
 * and reads the attendee list as text. rows() turns each laid-out list child into its name plus a
 * message mark taken from the msg view. Messages that other accounts send beforehand through
 * Attendees.sync make those marks appear, and the filter panel and the prefilter URN narrow the
 * list.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.norbera.common.Activity.SearchListActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The attendee list (urn:norbera:all:network:...): people, my profile, message filters and marks. */
@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * The 2 s run lets the routed screen load and lay out its list.
     */
    private static Host network(String urn) {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        NorbeRaLaunchFactory.LaunchURN(host.top(), urn);
        host.run(2000);
        return host;
    }

    /** The names in the list, each with its message mark: "Ben Okafor" or "Ben Okafor (new)", "(read)". */
    private static List<String> rows(Host host) {
        ListView list = ((NetworkActivity) host.top()).definesListView.GetLv();
        List<String> rows = new ArrayList<String>();
        // getChildCount counts only the children currently laid out, so rows scrolled off screen
        // are not read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View msg = row.findViewWithTag("msg");
            String name = ((android.widget.TextView) row.findViewWithTag("name")).getText().toString();
            // A hidden msg view gives the bare name. A visible one at alpha 1.0 gives "(new)", and
            // at any other alpha "(read)".
            rows.add(msg.getVisibility() != View.VISIBLE ? name : name + (msg.getAlpha() == 1.0f ? " (new)" : " (read)"));
        }
        return rows;
    }

    @Test
    public void listsTheAttendeesAndOpensMyProfileAConversationOrTheSearch() {
        Host host = network("urn:norbera:all:network::");
        assertEquals(NetworkActivity.class, host.top().getClass());
        // Dev Patel's account is not active
        assertEquals(List.of("Anna Berg", "Ben Okafor", "Carla Diaz"), rows(host));

        // The logged-in user's own row opens the profile, while another attendee's row opens a
        // conversation.
        host.touch("tap:Anna Berg");
        assertEquals(UserProfileActivity.class, host.top().getClass());
        host.touch("back");
        host.touch("tap:Ben Okafor");
        assertEquals(EPMessagingActivity.class, host.top().getClass());
        host.touch("back");
        host.touch("tap:Search attendees");
        assertEquals(SearchListActivity.class, host.top().getClass());
    }

    @Test
    public void messageFiltersAndPrefilterListTheSendersOfMyMessagesAndMarkTheNewOnes() throws Exception {
        // Two other accounts each send a message to u1001 before the list loads, so both of their
        // rows show as new.
        Attendees.sync("ben.okafor@example.com", "ben2018", Attendees.message("u1001", 1000, "Coffee?"));
        Attendees.sync("carla.diaz@example.com", "carla2018", Attendees.message("u1001", 1000, "Workshop?"));
        Host host = network("urn:norbera:all:network::");
        assertEquals(List.of("Anna Berg", "Ben Okafor (new)", "Carla Diaz (new)"), rows(host));

        host.touch("tap:Filter");
        host.touch("tap:OK"); // the tip shown once
        // The Messages filter keeps only the senders of messages, which drops the logged-in user's
        // row.
        host.touch("tap:Messages");
        assertEquals(List.of("Ben Okafor (new)", "Carla Diaz (new)"), rows(host));
        assertTrue(host.texts().contains("Showing:"));
        host.touch("tap:New messages");
        // Adding New messages changes nothing yet, because both messages are still unread.
        assertEquals(List.of("Ben Okafor (new)", "Carla Diaz (new)"), rows(host));

        host.touch("tapat:20,400"); // closes the filters
        host.touch("tap:Ben Okafor");
        host.touch("back");
        // read now: the new-message filter lets go of it, once
        assertEquals(List.of("Anna Berg", "Ben Okafor (read)", "Carla Diaz (new)"), rows(host));
        // Applying New messages again now leaves out the conversation that was just read.
        host.touch("tap:Filter");
        host.touch("tap:New messages");
        assertEquals(List.of("Carla Diaz (new)"), rows(host));

        // The prefilter URN applies the same filter when the screen launches and shows its name in
        // the header.
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:network:prefilter:newmsg");
        host.run(1000);
        assertEquals(List.of("Carla Diaz (new)"), rows(host));
        assertTrue(host.texts().toString(), host.texts().contains("Filter: New messages"));
    }
}
