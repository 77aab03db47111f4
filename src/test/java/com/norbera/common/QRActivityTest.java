/*
 * Feeds pictures to the scanner with host.touch("camera:...") and checks where each scan leads: a
 * contact prompt, a routed screen, a web page, or further scanning. camera() writes a 400x400 PNG
 * into a temporary folder, with a ZXing QR code drawn in its centre, or all white for null.
 * scanned() counts the profile's scan history, which shows which scans are kept. NATIVE graphics
 * mode is set so bitmaps carry real pixels.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Scanning codes with the camera (its stand-in sees a picture) and the scan history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    private Host start(String urn) {
        assertTrue(App.data().init());
        // Each call makes a new Host and stores it in the field that camera() uses.
        host = new Host(null);
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), urn, null));
        return host;
    }

    /** Points the camera at a white picture with the code, if any, in the middle, where the scanner looks. */
    private void camera(String code) throws Exception {
        BufferedImage picture = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // With no code there is no matrix, so every pixel below is white.
        BitMatrix matrix = code == null ? null : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Pixels from 100 to 299 on both axes read the 200x200 matrix offset by 100, which
                // leaves a 100 px white margin on each side. For example, (150,120) reads cell
                // (50,20).
                boolean dark = matrix != null && x >= 100 && y >= 100 && x < 300 && y < 300 && matrix.get(x - 100, y - 100);
                // 0 is black and 0xFFFFFF is white.
                picture.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        File file = folder.newFile();
        ImageIO.write(picture, "png", file);
        host.touch("camera:" + file.getPath());
    }

    private static int scanned() {
        return App.data().getUserProfile().GetScannedHistory(new ArrayList<Map<String, String>>());
    }

    @Test
    public void scannedCardIsAddedToContactsAndItsHistoryRowOpensIt() throws Exception {
        start("urn:norbera:all:qr:history:");
        // Inside the organisation, \\; escapes a semicolon, and the contact shows it as a plain
        // ";".
        camera("MECARD:N:Okafor,Ben;ORG:University Medical Centre\\; Cardiology;EMAIL:ben.okafor@example.com;;");
        host.touch("tap:Scan");
        assertTrue(host.texts().contains("Ben Okafor - add to contacts?"));
        host.touch("tap:OK");
        ArrayList<Map<String, String>> contacts = new ArrayList<>();
        assertEquals(1, App.data().getUserProfile().GetContacts(contacts));
        // The contact id joins the last and first names with a colon.
        assertEquals("Okafor:Ben", contacts.get(0).get("tid"));

        assertEquals(QRHistoryActivity.class, host.top().getClass());
        host.touch("tap:Ben Okafor");
        assertEquals(ContactActivity.class, host.top().getClass());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("[field Organization] University Medical Centre; Cardiology",
                "[field Email] ben.okafor@example.com")));
    }

    @Test
    public void urnOpensItsScreenUrlOpensFilledAndAnUnreadablePictureKeepsScanning() throws Exception {
        start("urn:norbera:all:qr:history:");
        camera("urn:norbera:all:speakers:id:P2");
        host.touch("tap:Scan");
        // An app URN routes to its screen, with the URN as the url extra.
        assertEquals("urn:norbera:all:speakers:id:P2", host.top().getIntent().getStringExtra("url"));
        // The picture is switched to white before going back, so the scanner finds nothing when it
        // returns.
        camera(null);
        host.touch("back");
        host.touch("back");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Ben Carter"));

        // ##CONFID## is replaced by the event's project name before the page opens.
        camera("http://127.0.0.1:8888/web/page.php?page=qr&project=##CONFID##");
        host.touch("tap:Scan");
        assertEquals(WebActivity.class, host.top().getClass());
        assertEquals("http://127.0.0.1:8888/web/page.php?page=qr&project=aps18", host.top().getIntent().getStringExtra("url"));
        // a link with the user's values is not kept
        assertEquals(1, scanned());

        camera(null);
        host.touch("back");
        // With a white picture the scanner keeps looking, the top screen stays QRActivity, and the
        // history stays at one.
        host.touch("wait:3000");
        assertEquals(QRActivity.class, host.top().getClass());
        assertEquals(1, scanned());
    }

    @Test
    public void cardWithoutBothNamesIsRefusedAndTheContactsScannerShowsOtherCodes() throws Exception {
        start("urn:norbera:all:qr:history:");
        // With the last name empty, the card is refused with a toast and no history entry is made.
        camera("MECARD:N:,Ben;EMAIL:ben@example.com;;");
        host.touch("tap:Scan");
        assertTrue(host.texts().contains("[toast] A contact needs a first and a last name"));
        assertEquals(0, scanned());
        host.touch("back");
        host.touch("back");

        // The picture is set before the contacts scanner starts, because the scanner reads it
        // right away.
        camera("Table 7");
        start("urn:norbera:all:qr:contact:");
        assertEquals(CustomIntHtmlViewActivity.class, host.top().getClass());
        // A code that is not a card goes to the qrdecoder custom view, and its data URN carries
        // the scanned content in qrdata.
        assertEquals("urn:norbera:all:custom:data-id:view=qrdecoder|qrdata=VGFibGUgNw==",
                host.top().getIntent().getStringExtra("data"));
    }
}
