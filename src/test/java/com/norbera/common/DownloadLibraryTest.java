package com.norbera.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norbera.common.Defines.DefinesProfileView;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** A screen's picture fetched into the event's image library from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLibraryTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static final String PICTURES = "http://127.0.0.1:8888/doc/clients/demo/aps18/event_images/";

    /**
     * Records every update or failure the view reports, in order; failures carry a failed prefix.
     */
    private final List<String> told = new ArrayList<>();

    private final DefinesProfileView.DefinesProfileViewHandler handler = new DefinesProfileView.DefinesProfileViewHandler() {
        public void onDefinesProfileImageClick() {
        }

        public void onDefinesProfileViewUpdate(String img) {
            told.add(img);
        }

        public void onDefinesProfileViewUpdateFailed(String img) {
            told.add("failed " + img);
        }
    };

    /** Builds a profile view of the picture, as the attendee screen does, and lets the download run. */
    private DownloadLibraryItem show(String url) throws InterruptedException {
        DefinesProfileView view = new DefinesProfileView(handler);
        view.SetIconImage(url);
        view.SetParameters("Anna", "Berg", "", "");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(view.BuildView(screen));
        DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();
        // Polls up to 100 times at 50 ms, about five seconds, until the item exists and is no
        // longer downloading, while the download proceeds outside this thread.
        for (int i = 0; i < 100 && (library.GetItem(url) == null || library.GetItem(url).IsDownloading()); i++) {
            Thread.sleep(50);
        }
        // Idling the main looper runs tasks queued there, so callbacks reach the handler before
        // the item is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return library.GetItem(url);
    }

    @Test
    public void profilePictureIsDownloadedOnceAndItsViewTold() throws Exception {
        assertTrue(App.data().init());
        DownloadLibraryItem item = show(PICTURES + "people_u1001.png");

        assertEquals(List.of(PICTURES + "people_u1001.png"), told);
        assertTrue(item.Local());
        byte[] png = new byte[4];
        try (FileInputStream in = new FileInputStream(item.GetFilePath())) {
            in.read(png);
        }
        // A PNG file begins with the byte 0x89 followed by the letters PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, png);
        // the library file keeps it for the next start
        DownloadLibrary reopened = new DownloadLibrary(App.data().getCurrentConfid(), "images", "image");
        assertTrue(reopened.GetItem(PICTURES + "people_u1001.png").Local());

        // a picture the server doesn't have: not stored, not fetched again
        DownloadLibraryItem missing = show(PICTURES + "people_u9999.png");
        assertFalse(missing.Local());
        assertFalse(new File(missing.GetFilePath()).exists());
        assertFalse(missing.GetDownload());
        // Only the first picture's update is recorded; the missing picture reported neither an
        // update nor a failure.
        assertEquals(1, told.size());
    }
}
