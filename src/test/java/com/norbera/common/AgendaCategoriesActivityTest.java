/*
 * Opens the Agenda tab from a fresh start. Tapping a category must list only that category's
 * sessions, across both days, with the category's colour on the prefilter bar. An unknown category
 * id launched by URN must still show its filter bar but no day label.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Agenda tab's categories, each opening its sessions. */
@RunWith(RobolectricTestRunner.class)
public class AgendaCategoriesActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aCategoryOpensItsSessionsOfEveryDayInItsColour() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        host.touch("tap:Agenda");
        assertTrue(host.texts().containsAll(List.of("Schedule at a Glance", "Keynote", "Symposium", "Workshop", "Posters")));

        host.touch("tap:Symposium");
        SessionTabListActivity list = (SessionTabListActivity) host.top();
        assertEquals("#2471A3", list.getPrefilterBarColor());
        List<String> texts = host.texts();
        assertTrue(texts.containsAll(List.of("Filter: Symposium", "Heart Failure Symposium", "Arrhythmia Symposium")));
        // The keynote belongs to another category, so it must be filtered out of the Symposium
        // list.
        assertFalse(texts.contains("Opening Keynote: Hearts in Motion"));
        // Prevention Symposium appears only after switching to the second day, which shows the
        // list covers every day of the event.
        host.touch("tap:Fri 5/21");
        assertTrue(host.texts().contains("Prevention Symposium"));

        host.touch("back");
        // Launched from the Agenda screen with a category id the event lacks, so the screen shows
        // Filter: Nope and no Thu 5/20 label.
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:agenda:filter:categoryid=Nope");
        host.run(1000);
        texts = host.texts();
        assertTrue(texts.contains("Filter: Nope"));
        assertFalse(texts.contains("Thu 5/20"));
    }
}
