package com.norbera.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norbera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import standin.EventServer;

/** A map image that arrives after the map index shows (offline at first) fills its own tile. */
@RunWith(RobolectricTestRunner.class)
public class MapImageDownloadTest {
    @Test
    public void mapImageArrivingLaterFillsItsOwnTile() throws Exception {
        App.resetData();
        assertTrue(App.data().init());
        Host host = new Host(null);
        // The index is shown before the server starts, so the map images are not yet available.
        host.start(NorbeRaLaunchFactory.CreateEPWebIntent(host.context(), "urn:norbera:all:mapview:index:", "", ""));
        EventServer server = new EventServer(Paths.get("stubs/server/data"));
        server.start(8888);
        try {
            // The download is started by hand, with the image library's own key for the Expo Hall
            // image.
            App.data().getDownloadLibraryManager().getImageLibrary()
                    .GetItem("http://127.0.0.1:8888/doc/clients/demo/aps18/event_images/map_expo.png?1").Download();
            host.run(10000);
        } finally {
            // Stopped in finally, so port 8888 is free for the next test even if the run throws.
            server.stop();
        }
        String sent = shadowOf(((MapEPWebActivity) host.top()).epWebView).getLastLoadedUrl();
        // Expo Hall is the first tile (#map0), before the venue's maps
        assertTrue(sent, sent.startsWith("javascript: $('#map0_image').css('background-image', 'url(\"/")
                && sent.contains("map_expo.png"));
    }
}
