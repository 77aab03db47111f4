/*
 * Logs in, opens the signed-in user's own profile by URN and drives its photo and visibility
 * controls. The photo test removes the photo, fails twice with bad picks, then uploads a real
 * picture. It checks the user data, the user/profile/photo row and the image library, and after a
 * sync checks what another attendee receives. The other test hides the user, checks that the hide
 * state reaches the server, and checks that Edit opens the page named by EP_USER_CAN_EDIT_PROFILE.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbera.common.Data.UserData;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** My profile (urn:norbera:all:user:id:&lt;my userid&gt;): my photo, my visibility, the edit link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real picture decoding
public class UserProfileActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static Host profile(String userId) {
        Host host = Attendees.login("anna.berg@example.com", "anna2018");
        NorbeRaLaunchFactory.LaunchURN(host.top(), "urn:norbera:all:user:id:" + userId);
        host.run(1000);
        return host;
    }

    private static void tapPhoto(Host host) {
        // The photo is clicked through its view id rather than found by text.
        host.top().findViewById(101).performClick(); // DefinesProfileView's photo
        host.run(500);
    }

    /**
     * Reads the user's record by id into a fresh UserData and returns its image link, which is
     * empty when there is no photo.
     */
    private static String myImage() {
        UserData me = new UserData();
        App.data().getUserProfile().GetUserDataFromId("u1001", me);
        return me.GetImage();
    }

    @Test
    public void myPhotoIsRemovedOrUploadedAndOtherAttendeesSeeIt() throws Exception {
        Host host = profile("u1001");
        assertEquals(UserProfileActivity.class, host.top().getClass());
        UserProfile up = App.data().getUserProfile();

        tapPhoto(host);
        // Confirming the dialog clears the photo: the image becomes empty and the profile row is
        // removed.
        host.touch("tap:OK");
        assertEquals("", myImage());
        assertFalse(up.ItemExists("user", "profile", "photo"));

        tapPhoto(host);
        host.touch("tap:Gallery");
        host.touch("pick:README.md"); // not a picture
        assertTrue(host.texts().contains("[toast] Image upload failure"));
        assertEquals("", myImage());

        // The toast count is taken before the second failure, so a newly shown toast can be told
        // apart from the earlier one.
        int toasts = ShadowToast.shownToastCount();
        tapPhoto(host);
        host.touch("tap:Gallery");
        host.touch("pick:gone.png"); // no longer in the chooser: the same failure toast again
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Image upload failure", ShadowToast.getTextOfLatestToast());

        tapPhoto(host);
        host.touch("tap:Camera");
        host.touch("pick:src/main/assets/images/default_speaker.png");
        host.run(2000);
        String link = myImage();
        assertTrue(link, link.startsWith("http://127.0.0.1:8888/uploads/"));
        assertEquals(link, up.GetItem("user", "profile", "photo").GetVal());
        assertTrue(App.data().getDownloadLibraryManager().getImageLibrary().GetItem(link) != null);

        // Runs the host until the next sync has sent the new photo to the server, then syncs as
        // another attendee.
        host.run(31000); // the next sync
        String ben = Attendees.sync("ben.okafor@example.com", "ben2018", "[]");
        assertTrue(ben, ben.contains("\"userid\":\"u1001\",\"first\":\"Anna\",\"last\":\"Berg\",\"image\":\"" + link + "\""));
    }

    @Test
    public void hidingMeReachesTheServerAndEditOpensTheProfilePage() throws Exception {
        Host host = profile("u1001");
        // Tapping ON hides the user: the switch then reads OFF and the user's state becomes hide.
        host.touch("tap:ON");
        assertTrue(host.texts().contains("OFF"));
        UserData me = new UserData();
        App.data().getUserProfile().GetUserDataFromId("u1001", me);
        assertEquals("hide", me.GetState());
        host.run(31000);
        String ben = Attendees.sync("ben.okafor@example.com", "ben2018", "[]");
        // The other attendee's sync response lists this user with the hide state.
        assertTrue(ben, ben.contains("\"name\":\"Anna Berg\",\"state\":\"hide\""));

        host.touch("tap:Edit");
        assertEquals(WebActivity.class, host.top().getClass());
        assertEquals(App.data().getDefine("EP_USER_CAN_EDIT_PROFILE"), host.top().getIntent().getStringExtra("url"));
    }
}
