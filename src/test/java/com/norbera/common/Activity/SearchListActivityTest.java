/*
 * Tests global search opened by the main screen's search key. search() waits for startup, sends
 * the key and checks that the search screen is on top. find() types a term into the Search field,
 * presses enter and returns the visible texts. The tests cover four things: results grouped by
 * table with counts and the saved search history; spelling-tolerant suggestions for the last word;
 * the empty-result toast; and the Liked filter, which follows the profile's likes when the search
 * is repeated.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norbera.common.App;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.UserProfile;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The global search: results by table, suggestions while typing, its filters and its tracking. */
@RunWith(RobolectricTestRunner.class)
public class SearchListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /** The search screen, as the search key opens it. */
    private static Host search() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        // Only the key-down action is sent to the top activity, as a hardware search key would
        // deliver it.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        // A second of run time lets the search screen start before its class is checked.
        host.run(1000);
        assertEquals(SearchListActivity.class, host.top().getClass());
        return host;
    }

    private static List<String> find(Host host, String term) {
        host.touch("type:Search=" + term);
        host.touch("enter");
        return host.texts();
    }

    @Test
    public void resultsComeByTableOpenTheirDetailAndTheSearchIsTracked() {
        Host host = search();
        List<String> texts = find(host, "heart");
        // Each table header is followed by its match count, here three speakers.
        assertTrue(texts.toString(), texts.containsAll(List.of("Speakers", "3", "Ben Carter", "Alice Morgan")));
        // Agenda results lie further down, so the list is scrolled to bring them into view.
        host.touch("scroll");
        texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Agenda", "3", "Heart Failure Symposium")));
        assertFalse(texts.contains("Arrhythmia Symposium"));

        UserProfile up = App.data().getUserProfile();
        ArrayList<String> tids = new ArrayList<>();
        // Searches are saved as global search items. The ids are read first, and the first id's
        // value holds the typed term.
        up.GetFieldArrayFromType("global", "search", tids);
        assertEquals("heart", up.GetItem("global", "search", tids.get(0)).GetVal());

        host.touch("tap:Heart Failure Symposium");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertEquals("S101", host.top().getIntent().getStringExtra("uid"));
    }

    @Test
    public void suggestionsCompleteTheLastWordEvenMisspelledAndSearchIt() {
        Host host = search();
        host.touch("type:Search=hea");
        // Suggestions complete the last word: the prefix lists both heart and hearts.
        assertTrue(host.texts().containsAll(List.of("heart", "hearts")));
        host.touch("type:Search=haert");
        // A transposed spelling still suggests the right word.
        assertTrue(host.texts().contains("heart"));
        host.touch("type:Search=heart fai");
        // Tapping a suggestion completes the last word in the field and runs the search for the
        // full text.
        host.touch("tap:failure");
        List<String> texts = host.texts();
        // The second word narrows the speakers from three matches for heart to two.
        assertTrue(texts.toString(), texts.containsAll(List.of("[field Search] heart failure", "Speakers", "2")));
        assertFalse(texts.contains("Fatima Khan-Webb"));
    }

    @Test
    public void nothingFoundSaysSoAndTheLikedFilterKeepsOnlyLikedItems() {
        Host host = search();
        // A term with no match shows a toast.
        assertTrue(find(host, "zzzz").contains("[toast] No results found"));

        UserProfile up = App.data().getUserProfile();
        up.Add("agenda", "like", "S101", "0", "store", "S101");
        up.Add("speakers", "like", "P2", "0", "store", "P2");
        // Likes are added before searching so that the filter has items to keep.
        find(host, "heart");
        host.touch("tap:results:filter");
        host.touch("tap:Liked");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Heart Failure Symposium", "Ben Carter")));
        // The Liked filter keeps the liked session and speaker and drops the other matches
        // asserted here.
        assertFalse(texts.contains("Novel Therapies in Heart Failure") || texts.contains("Alice Morgan"));

        // The filter stays chosen across searches. A fresh search therefore follows the profile's
        // current likes: the unliked session drops out while the liked speaker stays.
        up.Remove("agenda", "like", "S101");
        texts = find(host, "heart");
        assertTrue(texts.contains("Ben Carter"));
        assertFalse(texts.toString(), texts.contains("Heart Failure Symposium"));
    }
}
