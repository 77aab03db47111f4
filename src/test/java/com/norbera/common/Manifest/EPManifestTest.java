/*
 * Opens the bundled event through App.resetData() and App.data().init(), then checks the manifest
 * that results, its defines, its database and the update check. The first three tests start from
 * openEvent. The update test works in three steps: it lets App.getManifest() put the bundled files
 * on the device, lowers the version in the local manifest.xml, and resets again, so the launched
 * app finds an older copy than the server's.
 */
package com.norbera.common.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/** The bundled event opened as the splash opens it (App.data().init()), its defines, database and updates. */
@RunWith(RobolectricTestRunner.class)
public class EPManifestTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Data is reset before every init(). init() must return true before App.getManifest() is read.
     */
    private EPManifest openEvent() {
        App.resetData();
        assertTrue(App.data().init());
        return App.getManifest();
    }

    @Test
    public void bundledEventIsCopiedAndParsedIntoItsManifestItems() {
        EPManifest manifest = openEvent();

        assertEquals("1", manifest.getManifestVersion());
        ArrayList<String> files = new ArrayList<>();
        // Each listed item must also exist as a file in the aps18 folder, so this checks the copy
        // as well as the parse.
        for (ManifestItem item : manifest.mManifestList) {
            files.add(item.GetFileName());
            assertTrue(item.GetFileName(), new File(FilesUtil.getFile("aps18", item.GetFileName())).isFile());
        }
        // The list keeps the manifest's order, with the .jet database first; the next assertion
        // checks that first item's type.
        assertEquals("[course_1.jet, defines_0.xml, layout_0.xml, activity_0.xml, categories_0.xml, exhcategories_0.xml]",
                files.toString());
        assertEquals(ManifestItem.ManifestType.ManifestTypeDb, manifest.mManifestList.get(0).GetType());
        assertTrue(manifest.manifestExists());
    }

    @Test
    public void definesReadTheirValuesAndAnUnknownNameReadsEmpty() {
        openEvent();

        assertEquals("aps18", App.data().getDefine("EP_PROJECT_NAME"));
        // An unknown define name gives the empty string rather than null.
        assertEquals("", App.data().getDefine("NO_SUCH_DEFINE"));
        Defines defines = App.data().defines();
        assertEquals("http://127.0.0.1:8888/events/aps18/manifest.xml", defines.getManifestUrl());
        assertFalse(defines.userMustAuthenticate());
        assertEquals("Speakers", defines.getActivityTitle("Speakers"));
        // The speakers table has no filter URN in the bundled defines, so the call returns false
        // and the one-slot array is not needed.
        assertFalse(defines.tableHasFilterUrn("speakers", new String[1]));
    }

    @Test
    public void databaseQueryFillsRowsAndABadQueryFillsNone() {
        NorbeRaDatabase db = openEvent().getDatabase();

        ArrayList<AgendaData> rows = new ArrayList<>();
        // Three AgendaData objects go into the list before the query. The call returns 3, and
        // ORDER BY a.start puts the day's earliest session, S200, first.
        for (int i = 0; i < 3; i++) rows.add(new AgendaData());
        int n = db.GetItemList("SELECT * FROM agenda a WHERE a.date = ? ORDER BY a.start", new String[] {"2027-05-21"}, rows);
        assertEquals(3, n);
        assertEquals("S200", rows.get(0).GetId());
        assertEquals("Keynote: The Future of Cardiology", rows.get(0).GetTitle());
        // A query on a table that does not exist returns 0 instead of throwing.
        assertEquals(0, db.GetItemList("SELECT * FROM nosuchtable", null, rows));
    }

    @Test
    public void serversNewerManifestIsDownloadedAndOffered() throws Exception {
        // an older copy of the event on the device: the bundled files with the manifest's version lowered
        App.resetData();
        // On reset data this call puts the bundled files in the event folder, so manifest.xml
        // exists to be edited below.
        App.getManifest();
        Path local = new File(FilesUtil.getFile("aps18", "manifest.xml")).toPath();
        // With the local version lowered from 1 to 0, the server's version 1 is newer. The reset
        // below makes the launch read the edited file.
        Files.write(local, new String(Files.readAllBytes(local), StandardCharsets.UTF_8)
                .replace("version=\"1\"", "version=\"0\"").getBytes(StandardCharsets.UTF_8));
        App.resetData();

        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(15000);
        // After the splash has run, the update version recorded is the server's 1.
        assertEquals(1, App.data().getManifestUpdateVersion());
        // Robolectric's network is a metered one: the app asks before downloading
        host.touch("tap:Use mobile data");
        host.run(5000);

        // The update prompt shows only after the mobile-data choice is tapped.
        assertTrue(host.texts().toString(), host.texts().contains("A data update is available. Update now?"));
    }
}
