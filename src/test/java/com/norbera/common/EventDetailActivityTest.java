/*
 * Drives EventDetailActivity through the app's URN launcher. For a listed event it downloads,
 * deletes, downloads again and opens the event, then returns to the parent event. For an event the
 * list does not hold, the screen offers only Download, and backing out of the progress leaves
 * nothing behind. The test treats the presence of manifest.xml in the event's own directory as
 * proof of a download.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** An event of the projects list (urn:norbera:all:event:id:&lt;confid&gt;): download, activate, delete, back. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void anotherEventIsDownloadedDeletedActivatedAndLeftForTheParentApp() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:event:id:aps17");
        host.run(2000);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Not downloaded", "APS 2017", "Download")));
        // This file's existence is checked after each step to tell whether aps17 is currently
        // downloaded.
        File manifest = new File(FilesUtil.getDir("aps17"), "manifest.xml");

        host.touch("tap:Download");
        host.run(2000);
        assertTrue(manifest.exists());
        // After a download a dialog offers to open the event; Cancel keeps the current event so
        // the detail screen's buttons can be checked.
        host.touch("tap:Cancel"); // not now
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Downloaded", "Activate", "Delete")));
        host.touch("tap:Delete");
        host.touch("tap:OK");
        assertFalse(manifest.exists());
        assertTrue(host.texts().contains("Download"));

        host.touch("tap:Download");
        host.run(2000);
        host.touch("tap:OK"); // open it: the app starts again on that event
        host.run(12000);
        assertEquals("aps17", App.data().getCurrentConfid());
        assertTrue(App.getManifest().isInitialized());

        // The parent URN switches the app back to aps18, the event it was launched with.
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:event:parent:");
        host.run(12000);
        assertEquals("aps18", App.data().getCurrentConfid());
    }

    @Test
    public void anEventTheListDoesNotHoldShowsNothingToDownloadAndCancellingTheProgressCloses() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:event:id:aps99");
        host.run(2000);
        assertEquals(List.of("Not downloaded", "Download"), host.texts());
        host.touch("tap:Download");
        // Back pressed during the download progress closes the screen before any manifest is
        // written.
        host.touch("back");
        assertTrue(host.top().getClass() != EventDetailActivity.class);
        assertFalse(new File(FilesUtil.getDir("aps99"), "manifest.xml").exists());
    }
}
