package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.common.App;
import com.norbera.common.ContactActivity;
import com.norbera.common.MECard;
import com.norbera.common.QRSendActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The contacts hub: my own card, added contacts, editing and deleting them, and the card format. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Reads the contacts from the user profile, so the asserts check stored data and not only the
     * screen.
     */
    private static List<Map<String, String>> contacts() {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        App.data().getUserProfile().GetContacts(list);
        return list;
    }

    /**
     * Fills the contact form by field label and confirms with OK.
     */
    private static void card(Host host, String first, String last, String site) {
        host.touch("type:First name=" + first);
        host.touch("type:Last name=" + last);
        host.touch("type:Web site=" + site);
        host.touch("tap:OK");
    }

    @Test
    public void hubKeepsMyCardAndAddsEditsAndDeletesContacts() {
        // The activity is opened directly rather than through the splash, so the event must be
        // initialised here first.
        assertTrue(App.data().init());
        Host host = new Host(null);
        host.start(new Intent(host.context(), ContactListActivity.class));
        // no card of my own yet: the menu is open, and my QR code needs my card first
        assertTrue(host.texts().contains("[toast] No contacts yet. Scan a QR code or add a contact."));
        host.touch("tap:Send my QR code");
        assertTrue(host.texts().contains("[toast] Please enter your own contact info first"));

        host.touch("tap:Menu");
        host.touch("tap:My Contact Info");
        card(host, "Ann", "Lee", "https://www.example.org/lee");
        ArrayList<Map<String, String>> mine = new ArrayList<>();
        assertEquals(1, App.data().getUserProfile().GetMyContactInfo(mine));
        // MECARD stores the last name before the first: "Lee,Ann".
        assertTrue(mine.get(0).get("val").startsWith("MECARD:N:Lee,Ann;"));
        host.touch("tap:Menu");
        host.touch("tap:Send my QR code");
        assertEquals(QRSendActivity.class, host.top().getClass());
        host.touch("tap:OK"); // its tip
        host.touch("back");

        host.touch("tap:Menu");
        host.touch("tap:Add contact");
        card(host, "Ben", "Okafor", "https://www.example.org/okafor");
        host.touch("tap:Menu");
        host.touch("tap:Add contact");
        // The same first and last name with a different, empty web site is still refused as a
        // duplicate.
        card(host, "Ben", "Okafor", "");
        assertTrue(host.texts().contains("[toast] Ben's contact card is already saved"));
        // Only the first Ben card was saved.
        assertEquals(1, contacts().size());
        // the form stays open to be corrected
        assertEquals(ContactActivity.class, host.top().getClass());
        // Cancel closes the form and leaves the list as it was.
        host.touch("tap:Cancel");

        host.touch("tap:Ben Okafor");
        assertEquals(ContactActivity.class, host.top().getClass());
        // Editing opens the form already filled with the stored card.
        assertTrue(host.texts().contains("[field Web site] https://www.example.org/okafor"));
        host.touch("type:Phone=555 0100");
        host.touch("tap:OK");
        // The typed phone is stored in the card's TEL field.
        assertTrue(contacts().get(0).get("val").contains(";TEL:555 0100;"));

        host.touch("tap:Ben Okafor");
        host.touch("tap:Delete");
        // OK confirms the delete prompt.
        host.touch("tap:OK");
        assertEquals(0, contacts().size());
        // The row is gone from the screen as well as from the profile.
        assertFalse(host.texts().contains("Ben Okafor"));
    }

    @Test
    public void cardFieldsMayHoldColonsAndNeedAFirstAndLastName() {
        MECard card = new MECard();
        assertTrue(card.Decode("MECARD:N:Lee,Ann;URL:https://www.example.org/lee;NOTE:Met at 10:30;TEL:555;;"));
        assertEquals("https://www.example.org/lee", card.GetURL());
        assertEquals("Met at 10:30", card.GetNote());
        assertEquals("555", card.GetPhone());

        MECard again = new MECard();
        // Encode(-1) output decodes back to the same names and URL.
        assertTrue(again.Decode(card.Encode(-1)));
        assertEquals("Ann", again.GetFirstName());
        assertEquals("https://www.example.org/lee", again.GetURL());

        // A name with no first name is refused, as is text that is not a MECARD.
        assertFalse(new MECard().Decode("MECARD:N:Lee;;"));
        assertFalse(new MECard().Decode("urn:norbera:all:speakers:id:P2"));
    }
}
