/*
 * Opens media PDFs on the bundled event through a Host and reads the outcome in three places.
 * Intents sent outside the app collect in host.outside, toasts are read through ShadowToast, and
 * the top activity shows whether an in-app screen stayed open. openEvent can add a second defines
 * file before init, and that file changes how secured documents are stored and opened. open()
 * builds the router intent for a URN and runs the host ten seconds so downloads can finish.
 */
package com.norbera.common;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.norbera.host.Host;
import com.norbera.host.StandInServer;
import com.radaee.reader.PDFReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** PDFs of media items: the external viewer, protected documents, errors, the in-app reader. */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Each test gets its own host, and openEvent must run before open so the event data exists.
     */
    private final Host host = new Host(null);

    /** Opens the bundled event as the splash does, with a second defines file (when given). */
    private void openEvent(String defines) throws Exception {
        if (defines != null) {
            // The extra defines file is given before init so that init reads it along with the
            // bundled one.
            host.defines(new File("src/test/resources/defines/" + defines));
        }
        assertTrue(App.data().init());
    }

    private void open(String urn) {
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), urn, null));
        host.run(10000);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pdfIsDownloadedAndHandedToTheViewer() throws Exception {
        openEvent(null);
        open("urn:norbera:all:media:id:M4");
        // No app screen is left: the PDF activity hands the file over and closes.
        assertNull(host.top());
        Intent viewer = host.outside.get(0);
        assertEquals("application/pdf", viewer.getType());
        // The handed-over file starts with the PDF header, so the downloaded content reached the
        // viewer. ISO-8859-1 maps each byte to one character.
        assertTrue(new String(Files.readAllBytes(Paths.get(viewer.getData().getPath())), ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    public void protectedPdfAsksForCredentialsUntilTheServerTakesThem() throws Exception {
        openEvent(null);
        open("urn:norbera:all:media:id:M5");
        assertTrue(host.texts().contains("Document login"));
        host.touch("tap:OK");
        // OK with empty fields is refused locally with a toast.
        assertEquals("Please enter a valid username.", toast());

        host.touch("type:Username=anna.berg@example.com");
        host.touch("type:Password=anna2017");
        host.touch("tap:OK");
        host.run(5000);
        // A password the server rejects leaves the dialog open with an empty password field, and
        // nothing is sent out.
        assertTrue(host.outside.isEmpty() && host.texts().contains("[field Password] "));

        host.touch("type:Username=anna.berg@example.com");
        host.touch("type:Password=anna2018");
        host.touch("tap:OK");
        host.run(5000);
        assertEquals("application/pdf", host.outside.get(0).getType());
        // Accepted credentials are stored under the pdf URN.
        assertEquals("anna.berg@example.com", App.data().getUsername("urn:norbera:udent:pdf"));
    }

    @Test
    public void missingFileNoNetworkAndNoViewerAreReported() throws Exception {
        openEvent(null);
        // This is a direct intent with a URL the server does not have, which gives a not-found
        // toast and no screen.
        host.start(new Intent(host.context(), PdfActivity.class).putExtra("url", "http://127.0.0.1:8888/docs/missing"));
        host.run(10000);
        assertEquals("File Not Found", toast());
        assertNull(host.top());

        ConnectivityManager network = (ConnectivityManager) host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the activity reports it, and the previous network is restored for
        // the next case.
        shadowOf(network).setActiveNetworkInfo(null);
        open("urn:norbera:all:media:id:M4");
        assertEquals("No network connection", toast());
        shadowOf(network).setActiveNetworkInfo(online);

        // With checkActivities on, Robolectric resolves started intents against registered
        // activities, so the viewer intent finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("urn:norbera:all:media:id:M4");
        assertEquals("The document cannot be opened on this device", toast());
    }

    @Test
    public void securedPdfIsStoredEncryptedAndOpensInTheAppsReader() throws Exception {
        openEvent("securepdf.xml");
        open("urn:norbera:all:media:id:M5"); // an attendees' document: the app's own credentials
        assertEquals(IntPdfActivity.class, host.top().getClass());
        assertTrue(host.outside.isEmpty());
        // The reader view's adapter holds a single entry.
        assertEquals(1, ((ListView) host.find(PDFReader.class)).getAdapter().getCount());

        String url = "http://127.0.0.1:8888/docs/secure/Speaker_Handbook.pdf";
        byte[] stored = Files.readAllBytes(Paths.get(App.data().getDownloadLibraryManager().getDownloadLibrary()
                .GetItem(url).GetFilePath()));
        // The stored copy does not start with the PDF header, so it is not kept in plain form.
        assertFalse(new String(stored, ISO_8859_1).startsWith("%PDF-"));
        // the reader got the whole document back
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new URL(url).openConnection();
        get.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                ("anna.berg@example.com:anna2018").getBytes(ISO_8859_1), android.util.Base64.NO_WRAP));
        try (InputStream in = get.getInputStream()) {
            // The file the reader opened is taken as the first one in the cache's pdf_tmp folder.
            Path opened = Files.list(host.context().getCacheDir().toPath().resolve("pdf_tmp")).findFirst().get();
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(opened));
        }
    }
}
