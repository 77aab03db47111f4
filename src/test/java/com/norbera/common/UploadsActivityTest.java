/*
 * Logs in, opens the Uploads layout and picks files through the Camera or Gallery buttons. It then
 * checks the message shown and what lands in the profile and the image library. A real PNG must
 * upload to the server's uploads path, be stored as the global photo row and appear in the image
 * library. A file that is no picture, or one the chooser no longer has, must show the failure
 * message. The first of these also closes the screen without storing a photo.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Data.TableData;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Photo uploads (the layout "Uploads"): the picture uploaded and kept in the profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real picture decoding
public class UploadsActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static Host uploads() {
        // Logs in first, then launches the Uploads layout from the screen on top.
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        host.top().startActivity(NorbeRaLaunchFactory.CreateLayoutIntent(host.top(), "Uploads"));
        host.run(1000);
        return host;
    }

    /** The photo stored in the profile (global/photo/&lt;time&gt;), or null. */
    private static String storedPhoto() {
        // GetItemArrayFromTable fills this one-element list and returns the number of rows. Only
        // exactly one global row is read as a stored photo; any other count gives null.
        ArrayList<TableData> photos = new ArrayList<TableData>();
        photos.add(new UserProfileItem());
        return App.data().getUserProfile().GetItemArrayFromTable("global", photos) == 1
                ? ((UserProfileItem) photos.get(0)).GetVal() : null;
    }

    @Test
    public void pickedPhotosAreUploadedAndStoredInTheProfileAndTheImageLibrary() {
        Host host = uploads();
        assertEquals(UploadsActivity.class, host.top().getClass());

        host.touch("tap:Camera");
        host.touch("pick:src/main/assets/images/default_speaker.png");
        host.run(2000);
        assertTrue(host.texts().contains("Photo uploaded"));
        String link = storedPhoto();
        assertTrue(link, link.startsWith("http://127.0.0.1:8888/uploads/"));
        assertTrue(App.data().getDownloadLibraryManager().getImageLibrary().GetItem(link) != null);
    }

    @Test
    public void aFileThatIsNoPictureFailsAndClosesTheScreen() {
        Host host = uploads();
        host.touch("tap:Gallery");
        host.touch("pick:README.md");
        host.run(2000);
        assertTrue(host.texts().contains("The photo could not be uploaded."));
        host.touch("tap:OK");
        // After OK the upload screen is gone: either nothing is on top or a different screen is.
        assertTrue(host.top() == null || host.top().getClass() != UploadsActivity.class);
        assertNull(storedPhoto());
    }

    @Test
    public void aPictureGoneFromTheChooserFailsToo() {
        Host host = uploads();
        host.touch("tap:Gallery");
        host.touch("pick:gone.png");
        // The failure message is checked straight after the pick, with no run in between.
        assertTrue(host.texts().contains("The photo could not be uploaded."));
    }
}
