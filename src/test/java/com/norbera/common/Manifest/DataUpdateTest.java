/*
 * Builds a repository copy in a temporary folder whose manifest announces data version 2 with a
 * renamed session, serves it from an EventServer on port 8888, and walks the app through the
 * update prompts. The manifest first demands app 9.0.0, which brings a newer-app warning. Once it
 * is lowered to 8.2.1, a recheck offers the update over mobile data and then asks to update now,
 * and the applied data must carry version 2 and the new session title. Finally, an
 * insufficient-space event posted on the EventBus must show exactly one warning.
 */
package com.norbera.common.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.EventServer;

/** Data updates while the app runs: the server's newer manifest, its prompts, the update applied. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder(new File("target"));
    private EventServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Replaces every occurrence of from with to in the file's UTF-8 text; if from is absent the
     * file is written back unchanged.
     */
    private static void edit(Path file, String from, String to) throws Exception {
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void newerDataIsOfferedDownloadedAndAppliedOnceItsAppVersionFitsAndCellDataIsAllowed() throws Exception {
        // a stand-in server publishing version 2 of the sample event (a session renamed), first for app 9.0
        Path repo = folder.getRoot().toPath();
        // Server data and assets are copied into the same relative layout under the folder; the
        // EventServer root below points into it.
        StandInServer.copy(Paths.get("stubs/server/data"), Files.createDirectories(repo.resolve("stubs/server")).resolve("data"));
        Path manifest = repo.resolve("src/main/assets/data/manifest.xml");
        StandInServer.copy(Paths.get("src/main/assets/data"), Files.createDirectories(manifest.getParent().getParent()).resolve("data"));
        edit(manifest, "version=\"1\" app_version=\"8.2.1\"", "version=\"2\" app_version=\"9.0.0\"");
        // The manifest now names course_2.jet, a copy of course_1.jet that is edited below to
        // retitle S101.
        edit(manifest, "course_1.jet", "course_2.jet");
        Path course = Files.createDirectories(repo.resolve("target/merged-assets/data")).resolve("course_2.jet");
        Files.copy(Paths.get("target/merged-assets/data/course_1.jet"), course);
        // The edit is made before the server starts, so the downloaded data already carries the
        // renamed session.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(course.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE agenda SET title = 'Updated Keynote' WHERE sessionid = 'S101'");
        db.close();
        server = new EventServer(repo.resolve("stubs/server/data"));
        server.start(8888);

        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(15000);
        assertTrue(host.texts().toString(), host.texts().contains("This data needs a newer version of the app."));
        host.touch("tap:OK");

        edit(manifest, "9.0.0", "8.2.1");
        App.data().startManifestUpdates(); // the next check (as "Later" asks for one)
        host.run(2000);
        assertTrue(host.texts().toString(),
                host.texts().contains("A data update is available. Download it over your mobile data connection?"));
        host.touch("tap:Use mobile data");
        host.run(3000);
        assertTrue(host.texts().toString(), host.texts().contains("A data update is available. Update now?"));
        host.touch("tap:Update");
        host.run(15000);
        assertEquals("2", App.getManifest().getManifestVersion());
        AgendaData session = new AgendaData();
        App.data().getTable("agenda").GetTableData("S101", session);
        assertEquals("Updated Keynote", session.GetTitle());

        // the database reports a full disk: one warning
        EventBus.getDefault().post(new NorbeRaDatabase.DisplayInsufficientSpaceDialogEvent());
        host.run(500);
        // The warnings are counted, not just found, so a second dialog from the same event fails
        // the check.
        assertEquals(host.texts().toString(), 1, host.texts().stream().filter(t -> t.startsWith("Insufficient space")).count());
    }
}
