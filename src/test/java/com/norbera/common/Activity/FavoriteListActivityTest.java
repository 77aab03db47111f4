/*
 * Tests the Notes and Stars screen and its data source. The first test writes stars and notes into
 * the user profile after startup and opens the list by its favorites URN. It checks the groups and
 * their order and follows a session into its detail. It then removes that star while the detail is
 * open, so the list must reload when the user returns. The second test reads FavoriteDataSource
 * directly to check grouping, merging of an item's star and note, newest-first order, and that
 * kinds with nothing left get no group.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.UserProfile;
import com.norbera.common.DataSources.FavoriteDataSource;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** "Notes and Stars": the user's starred and noted items, grouped by kind, each opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void starsAndNotesAreGroupedOpenTheirDetailAndAStarRemovedThereLeavesTheList() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        UserProfile up = App.data().getUserProfile();
        // The profile is written directly: a note on one session, a star on another and a star on
        // a speaker.
        up.Add("agenda", "note", "S100", "0", "store", "Bring the ECG slides");
        up.Add("agenda", "like", "S202", "0", "store", "S202");
        up.Add("speakers", "like", "P1", "0", "store", "P1");
        host.touch("link:urn:norbera:all:favorites::");

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Agenda", "Opening Keynote: Hearts in Motion",
                "ECG Reading Workshop", "Speakers", "Alice Morgan")));
        // Groups come in the order agenda before speakers.
        assertTrue(texts.indexOf("Agenda") < texts.indexOf("Speakers"));

        host.touch("tap:ECG Reading Workshop");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertEquals("S202", host.top().getIntent().getStringExtra("uid"));
        // the star is taken off on the session's page; the list shows it on return
        up.Remove("agenda", "like", "S202");
        // Going back must show the list read again from the profile, not the rows it held when it
        // was left.
        host.touch("back");
        assertEquals(FavoriteListActivity.class, host.top().getClass());
        assertFalse(host.texts().contains("ECG Reading Workshop"));
        assertTrue(host.texts().contains("Opening Keynote: Hearts in Motion"));
    }

    @Test
    public void groupsHoldEachStarredOrNotedItemOnceNewestFirstAndLeaveOutKindsWithNone() {
        App.data().init(); // as the splash opens the event
        UserProfile up = App.data().getUserProfile();
        // Each entry here carries a time value that the source uses to order items.
        up.Add("agenda", "like", "S100", "0", "1800000000", "store", "S100");
        up.Add("agenda", "note", "S100", "0", "1800000005", "store", "A note");
        up.Add("agenda", "like", "S202", "0", "1800000003", "store", "S202");
        // A schedule entry is neither a star nor a note, so this session does not count.
        up.Add("agenda", "schedule", "S105", "0", "1800000009", "store", "S105");
        up.Add("media", "note", "M1", "0", "1800000001", "store", "Slides");
        up.Add("speakers", "like", "P2", "0", "1800000002", "store", "P2");
        // The speaker star is removed again, so the speakers kind has no items and gets no group.
        up.Remove("speakers", "like", "P2");

        FavoriteDataSource source = FavoriteDataSource.create(App.getAppContext(), "urn:norbera:all:favorites::", null);
        // onResume loads the rows, so the counts are read after it.
        source.onResume();
        assertEquals(2, source.getGroupCount());
        assertEquals("agenda", source.getTableName(0));
        assertEquals(2, source.getChildrenCount(0));
        // S100 comes first. Its star and note count as one item, and its newest entry, the note at
        // 1800000005, is later than S202's star at 1800000003.
        assertEquals("S100", source.getId(0, 0));
        assertEquals("S202", source.getId(0, 1));
        assertEquals("media", source.getTableName(1));
    }
}
