/*
 * Tests the speakers, members, exhibitors and media lists and the detail pages of their items.
 * list() loads the event data and opens a table's list by URN. ids() reads one group's child ids
 * from a detail data source. The screen tests check ordering, that a detail lists the item's
 * sessions, that sessions lead to their speakers, and that an exhibitor's name opens its booths on
 * the map. A data test checks the rows SessionDetailDataSource builds for each table. The
 * qualifier gives a tall screen, so more rows are laid out at once.
 */
package com.norbera.common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbera.common.App;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.MapEPWebActivity;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.WebActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The speakers, members, exhibitors and media lists, and the detail of their items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PeopleListsTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Loads the data without a splash and opens the table from its generic URN, whose type and id
     * are empty.
     */
    private Host list(String table) {
        assertTrue(App.data().init());
        Host host = new Host(null);
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), "urn:norbera:all:" + table + "::", null));
        return host;
    }

    /**
     * Walks the group's children by index. An empty group gives an empty list.
     */
    private static List<String> ids(SessionDetailDataSource rows, int group) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.getChildrenCount(group); i++) {
            ids.add(rows.getId(group, i));
        }
        return ids;
    }

    @Test
    public void exhibitorsByCategoryOpenTheirDetailAndTheirBoothsOnTheMap() {
        Host host = list("exhibitors");
        List<String> texts = host.texts();
        // Category headers precede their items, sponsors first. lastIndexOf is used because the
        // screen title also reads Exhibitors. An exhibitor's booths are joined by a comma.
        assertTrue(texts.toString(), texts.indexOf("Sponsors") < texts.indexOf("Acme Medical")
                && texts.indexOf("CardioTech") < texts.lastIndexOf("Exhibitors")
                && texts.lastIndexOf("Exhibitors") < texts.indexOf("Heart Journal Press")
                && texts.contains("Booth 101, Booth 102"));

        host.touch("tap:Acme Medical");
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        // The exhibitor's detail lists the sessions tied to it.
        assertTrue(host.texts().contains("Point-of-Care Ultrasound Workshop"));

        // Tapping the name again, now on the detail, opens the map at its booths.
        host.touch("tap:Acme Medical");
        Intent map = host.top().getIntent();
        assertEquals(MapEPWebActivity.class, host.top().getClass());
        // Several booths go into one location URN joined by a bar, and the source table travels as
        // a separate extra.
        assertEquals("urn:norbera:all:mapview:location:Booth 101|Booth 102", map.getStringExtra("url"));
        assertEquals("exhibitors", map.getStringExtra("dataSource"));
    }

    @Test
    public void speakersDetailListsHisSessionsWhichLeadToTheirSpeakers() {
        Host host = list("speakers");
        host.touch("tap:Ben Carter");
        List<String> texts = host.texts();
        // The first text is the screen title, the table's name.
        assertEquals("Speakers", host.texts().get(0));
        // A session comes before its sub-session, and both come before the next symposium.
        assertTrue(texts.toString(), texts.indexOf("Heart Failure Symposium") < texts.indexOf("Novel Therapies in Heart Failure")
                && texts.indexOf("Novel Therapies in Heart Failure") < texts.indexOf("Prevention Symposium"));

        host.touch("tap:Heart Failure Symposium");
        assertEquals("S101", host.top().getIntent().getStringExtra("uid"));
        // From the session detail, a speaker opens a detail page whose intent carries the
        // speaker's URN.
        host.touch("tap:Chen Li");
        assertEquals("urn:norbera:all:speakers:id:P3", host.top().getIntent().getStringExtra("url"));
        // the item's own row opens nothing
        host.touch("tap:Chen Li");
        // The top screen still carries the same URN, so no new page was opened.
        assertEquals("urn:norbera:all:speakers:id:P3", host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void detailRowsAreTheItemsRowAndDescriptionThenItsSessions() {
        assertTrue(App.data().init());
        // A null context works here. Group 0 holds the item's own row and then its description,
        // and group 1 holds its sessions from the agenda table.
        SessionDetailDataSource speaker = SessionDetailDataSource.create(null, "", "speakers", "P2");
        assertEquals(EPItemViews.TYPE.SPEAKER, speaker.getChildEnum(0, 0));
        assertEquals(EPItemViews.TYPE.SESSION_DETAIL_DESCRIPTION, speaker.getChildEnum(0, 1));
        assertEquals("agenda", speaker.getTableName(1));
        // Sessions are listed by id, a session before its sub-session.
        assertEquals(List.of("S101", "S101-1", "S201"), ids(speaker, 1));

        SessionDetailDataSource exhibitor = SessionDetailDataSource.create(null, "", "exhibitors", "E1");
        assertEquals(EPItemViews.TYPE.EXHIBITOR, exhibitor.getChildEnum(0, 0));
        assertEquals(List.of("S102"), ids(exhibitor, 1));

        // members have no sessions; an unknown id has no rows
        SessionDetailDataSource member = SessionDetailDataSource.create(null, "", "members", "u1001");
        assertEquals(EPItemViews.TYPE.ATTENDEE, member.getChildEnum(0, 0));
        // Members get only the first group, with no sessions group after it.
        assertEquals(1, member.getGroupCount());
        // An id missing from the table gives no groups at all rather than empty ones.
        assertEquals(0, SessionDetailDataSource.create(null, "", "speakers", "P99").getGroupCount());
    }

    @Test
    public void mediaListOpensAnItemsPageOrDocument() {
        Host host = list("media");
        List<String> texts = host.texts();
        assertTrue(texts.indexOf("Heart Failure Guide") < texts.indexOf("Opening Keynote Slides")
                && texts.indexOf("Opening Keynote Slides") < texts.indexOf("Society Website"));
        // A link-type media item opens in the in-app web screen, with its address as the url
        // extra.
        host.touch("tap:Society Website");
        assertEquals(WebActivity.class, host.top().getClass());
        assertEquals("https://www.example.org/", host.top().getIntent().getStringExtra("url"));
    }
}
