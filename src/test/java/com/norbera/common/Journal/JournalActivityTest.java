/*
 * Runs the app against an EventServer on port 8888 that serves a copy of the server data in a
 * temporary folder, so the test can rewrite the journal file mid-run. It opens the Journal layout,
 * checks the volume's issues, opens an issue's articles and one article's PDF. It then replaces
 * journal.xml, first with a non-journal page and then with an added issue, to show that the screen
 * keeps its list on a bad answer and shows the new issue on a good one.
 */
package com.norbera.common.Journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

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
import java.util.List;

import standin.EventServer;

/** The journal (the layout "Journal"): volumes and issues from the server, an issue's articles, updates. */
@RunWith(RobolectricTestRunner.class)
public class JournalActivityTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder(new File("target"));

    private EventServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void issuesListTheirArticlesWhichOpenTheirDocumentAndTheServersNewerJournalShows() throws Exception {
        // a stand-in server whose journal can change
        Path data = folder.getRoot().toPath().resolve("data");
        // The copy is served, not the checked-in stubs, so the edits below leave the original
        // files unchanged.
        StandInServer.copy(Paths.get("stubs/server/data"), data);
        server = new EventServer(data);
        server.start(8888);
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        host.top().startActivity(NorbeRaLaunchFactory.CreateLayoutIntent(host.top(), "Journal"));
        host.run(2000);
        assertEquals(JournalActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(),
                host.texts().containsAll(List.of("Heart Journal, Volume 12", "Issue 1 (April)", "Issue 2 (May)")));

        host.touch("tap:Issue 2 (May)"); // icons="0": it can't be opened
        assertTrue(host.texts().contains("[toast] The issue could not be opened"));
        assertEquals(JournalActivity.class, host.top().getClass());

        host.touch("tap:Issue 1 (April)");
        assertEquals(IssueActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Reviews", "Early Heart Failure Care: A Review",
                "Original research", "Wearable ECG in Practice")));
        host.touch("tap:Wearable ECG in Practice"); // its PDF, downloaded for the reader
        host.run(2000);
        // The downloaded PDF's name ends in _art102.pdf; exactly one such file must be in the
        // app's directory.
        assertTrue(new File(FilesUtil.getDir()).list((dir, name) -> name.endsWith("_art102.pdf")).length == 1);

        Path journal = data.resolve("journal/journal.xml");
        String xml = new String(Files.readAllBytes(journal), "UTF-8");
        Files.write(journal, "<html>Not found</html>".getBytes("UTF-8")); // not a journal: the one in stays
        host.touch("back");
        assertEquals(JournalActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Issue 1 (April)"));

        Files.write(journal, xml.replace("</volume>", "<issue title=\"Issue 3 (June)\" icons=\"1\""
                + " url=\"http://127.0.0.1:8888/journal/issue_2027_2.xml\" image=\"\"/></volume>").getBytes("UTF-8"));
        // Opening and leaving an issue makes the journal screen request journal.xml again on
        // return.
        host.touch("tap:Issue 1 (April)");
        host.touch("back"); // the journal screen asks for journal.xml again
        assertTrue(host.texts().toString(), host.texts().contains("Issue 3 (June)"));
        host.touch("tap:Issue 3 (June)");
        assertTrue(host.texts().toString(), host.texts().contains("Early Heart Failure Care: A Review"));
    }
}
