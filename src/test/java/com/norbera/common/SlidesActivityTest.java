/*
 * Opens media item M6 as a slide deck in a WebView and reads the URL the WebView shadow last
 * loaded to know which page is showing. One test pages through the deck, adds a note stored per
 * media id and page, and reopens the item at the page it left. The other test inserts a media row
 * whose window has ended, then checks that launching items outside their window shows a message
 * instead of opening them.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.webkit.WebView;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Slide decks and their notes; media outside its availability window. */
@RunWith(RobolectricTestRunner.class)
public class SlidesActivityTest {
    /**
     * Each page URL is this prefix followed by the page number, starting at 1.
     */
    private static final String DECK = "http://127.0.0.1:8888/slides/Imaging_the_Failing_Heart/index.php?page=";

    private final Host host = new Host(null);

    @Before
    public void openEvent() {
        // The clock is fixed before the data opens, so availability checks compare against one
        // known time.
        SystemClock.setCurrentTimeMillis(1767268800000L); // the network's time: 2026-01-01 12:00 UTC
        // Resets the app data before init, so each test opens the event anew.
        App.resetData();
        assertTrue(App.data().init());
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), "urn:norbera:all:media:id:M6", null));
    }

    private String slide() {
        return shadowOf(host.find(WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void slidesStepThroughTheDeckKeepTheirPlaceAndTakeNotes() {
        assertEquals(DECK + "1", slide());
        host.touch("tap:<");
        // Going back from page 1 stays on page 1.
        assertEquals(DECK + "1", slide());
        host.touch("tap:>");
        host.touch("tap:>");
        assertEquals(DECK + "3", slide());

        host.touch("tap:Notes");
        assertEquals(NotesViewActivity.class, host.top().getClass());
        host.touch("type:Contrast echo views");
        host.touch("tap:Done");
        // The note is stored as a media/note row keyed by the media id and the page number, here
        // page 3.
        assertEquals("Contrast echo views", App.data().getUserProfile().GetItem("media", "note", "M6", "3").GetVal());

        host.touch("back");
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), "urn:norbera:all:media:id:M6", null));
        // The reopened deck resumes at page 3, the last page shown.
        assertEquals(DECK + "3", slide());
    }

    @Test
    public void mediaOutsideItsWindowShowsTheEmbargoMessageInstead() {
        // Writes directly into the event's database file so that M9 has an availability window
        // lying before the fixed clock.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FilesUtil.getDir() + "/course_1.jet", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO media (confid, mediaid, name, starttime, endtime, mediatype, mediaurl) VALUES "
                + "('aps18', 'M9', 'Old slides', '2018-05-01 09:00:00', '2018-06-01 18:00:00', 'xpub', 'http://x')");
        db.close();
        // LaunchURN returns false when an item is refused. M1's window starts after the fixed
        // clock, so the message gives its start time.
        assertFalse(NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:media:id:M1"));
        assertTrue(host.texts().toString(), host.texts().contains("This item is available from 5/20/27 9:00 AM."));
        host.touch("tap:OK");
        assertFalse(NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:media:id:M9"));
        assertTrue(host.texts().toString(), host.texts().contains("This item was available until 6/1/18 6:00 PM."));
        // Neither refused launch replaces the slides screen on top.
        assertEquals(SlidesActivity.class, host.top().getClass());
    }
}
