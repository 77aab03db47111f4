/*
 * Reads the bundled event through the table classes in the way the screens call them. It covers
 * the agenda's date list and per-date id lists, a session's speakers and sub-sessions, selectors
 * that narrow lists, index and table search, map regions and defines. Each test resets and
 * initialises the data first and takes the agenda table from it.
 */
package com.norbera.common.Table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.LocationRegion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bundled event's database read through the tables, as the data sources and screens call them. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTableTest {
    /**
     * Agenda table taken from freshly initialised data before each test.
     */
    private AgendaTable agenda;

    @Before
    public void openEvent() {
        App.resetData();
        assertTrue(App.data().init());
        agenda = (AgendaTable) App.data().getTable("agenda");
    }

    /** As SessionTabDataSource.buildIdList: one id list per date, top-level sessions only. */
    private List<String> sessionsOf(String date) {
        // The date is a selector only for this one list. It is removed again, so the later calls
        // in a test see only the selectors that test set itself.
        agenda.getCurrentSelectorSet().Add("date", date);
        // Copied into a list of its own before the selector is removed.
        List<String> ids = new ArrayList<>(agenda.GetIdListBlankLast("start", "sessnum", "title"));
        agenda.getCurrentSelectorSet().Remove("date");
        return ids;
    }

    @Test
    public void sessionsOfADateComeByStartThenCategoryThenNumber() {
        // The distinct session dates come back in ascending order.
        assertEquals(Arrays.asList("2027-05-20", "2027-05-21"), agenda.getValueListFromCurrentSelectors("date"));
        // at 10:30 the symposium (category position 2) before the workshops W2, W3; sub-sessions left out
        assertEquals(Arrays.asList("S200", "S201", "S202", "S203", "S204", "S205"), sessionsOf("2027-05-21"));
    }

    @Test
    public void aSessionHasItsSpeakersCategoriesAndSubSessions() {
        AgendaData session = new AgendaData();
        assertTrue(agenda.GetTableData("S101", session));
        assertEquals("Symposium", session.GetCategory());
        assertEquals("P2,P3", session.GetSpeaker());

        // Pre-filled with three empty objects. GetListFromIds returns how many it filled, here two
        // for the ids P2 and P3, in the order the ids are given.
        ArrayList<TableData> speakers = new ArrayList<>(Arrays.asList(new SpeakerData(), new SpeakerData(), new SpeakerData()));
        assertEquals(2, App.data().getTable("speakers").GetListFromIds(session.GetSpeaker(), speakers, false));
        assertEquals("Ben Carter", ((SpeakerData) speakers.get(0)).GetName());

        ArrayList<TableData> subs = new ArrayList<>(Arrays.asList(new AgendaData(), new AgendaData(), new AgendaData()));
        agenda.clearSelector("parent");
        // S101 has two sub-sessions, ordered by sessnum, with S101-1 first.
        assertEquals(2, agenda.GetSubSessionList("S101", "sessnum", subs, false));
        assertEquals("S101-1", subs.get(0).GetId());

        assertFalse(agenda.GetTableData("NOSUCH", new AgendaData()));
    }

    @Test
    public void selectorsNarrowTheList() {
        // Several values in one selector are joined by ";" and an item matching any of them is
        // kept, so workshops and posters both pass.
        agenda.AddSelector("categoryid", "Workshop;Posters");
        assertEquals(Arrays.asList("S202", "S203", "S204"), sessionsOf("2027-05-21"));
        // Counts the first day's items that also pass the category selector.
        assertEquals(2, agenda.GetNumItemIdsFromSelector("date", "2027-05-20", null));

        agenda.clearSelector("categoryid");
        // A time range is written as its two ends joined by "##-##". Together with metaid2 it
        // leaves only S202 and S203.
        agenda.AddSelector("start", "10:00:00##-##12:00:00");
        agenda.AddSelector("metaid2", "Basic");
        assertEquals(Arrays.asList("S202", "S203"), sessionsOf("2027-05-21"));
    }

    @Test
    public void searchFindsAWordInTheIndexAndInTheTable() {
        DataIndexTable index = (DataIndexTable) App.data().getTable("dataindex");
        ArrayList<String> ids = new ArrayList<>();
        assertTrue(index.DataIndexExists("agenda"));
        // Searches the data index for the agenda table; matching ids are appended to ids.
        index.ExactSearch("agenda", new ArrayList<>(List.of("heart")), new ArrayList<>(), ids, null, true, false, true);
        assertEquals(Arrays.asList("S101", "S101-1", "S201-3"), ids);
        // a leading stop word is passed over, and an excluded word may hold a quote
        ids.clear();
        index.ExactSearch("agenda", new ArrayList<>(List.of("the", "heart")), new ArrayList<>(List.of("o'brien")), ids, null, true, false, true);
        assertEquals(Arrays.asList("S101", "S101-1", "S201-3"), ids);

        ids.clear();
        // Searches the agenda over its own search fields, with "failure" as the word to find and
        // "novel" as the word to exclude.
        agenda.GetTableSearch(new ArrayList<>(List.of("failure")), new ArrayList<>(), new ArrayList<>(List.of("novel")),
                ids, null, null, agenda.GetTableSearchFields(), 10, 0, false, false, false);
        // S101-2 by its description, S101-1 left out by "novel"
        assertEquals(Arrays.asList("S101", "S101-2"), ids);
    }

    @Test
    public void mapRoomsInARegionAndDefinesByName() {
        MapsTable maps = (MapsTable) App.data().getTable("maps");
        ArrayList<String> rooms = new ArrayList<>();
        // Collects the Level 2 rooms that lie in the region. It returns true when at least one is
        // found and false for a region holding none.
        assertTrue(maps.GetLocationsFromRegion(new LocationRegion(100, 100, 400, 200), "Level 2", rooms));
        assertEquals(Arrays.asList("Room 201", "Room 202"), rooms);
        assertFalse(maps.GetLocationsFromRegion(new LocationRegion(0, 0, 10, 10), "Level 2", new ArrayList<>()));

        DefinesTable defines = (DefinesTable) App.data().getTable("defines");
        // GetDefine writes the value into the first slot of this array and returns whether the
        // define exists.
        String[] value = new String[1];
        assertTrue(defines.GetDefine("EP_WIDGET_MESSAGES", value));
        assertEquals("true", value[0]);
        assertFalse(defines.GetDefine("NO_SUCH_DEFINE", value));
    }
}
