package com.norbera.common.XmlData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.norbera.common.App;
import com.norbera.common.CustomIntHtmlViewActivity;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.host.Host;
import com.norbera.host.ShadowScriptWebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import standin.EventServer;

/** Alerts, feeds and ads kept current: what the stand-in server publishes later reaches the screens. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdatesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host(null);
    private EventServer server;

    /**
     * Starts a stand-in server on the usual port whose event has the built alert and feed
     * databases with the given SQL run on them, and its own ad.xml.
     */
    private void serveNewer(String alertSql, String feedSql, String adXml) throws Exception {
        // The databases are copied under the temporary folder, so the SQL never changes the
        // repository's own built files.
        Path repo = folder.getRoot().toPath();
        Path sources = Files.createDirectories(repo.resolve("src/main/assets/data"));
        Files.copy(Paths.get("src/main/assets/data/defines_0.xml"), sources.resolve("defines_0.xml"));
        Path built = Files.createDirectories(repo.resolve("target/merged-assets/data"));
        String[][] jets = {{"alert.jet", alertSql}, {"feed.jet", feedSql}};
        for (String[] jet : jets) {
            Files.copy(Paths.get("target/merged-assets/data", jet[0]), built.resolve(jet[0]));
            SQLiteDatabase db = SQLiteDatabase.openDatabase(built.resolve(jet[0]).toString(), null, SQLiteDatabase.OPEN_READWRITE);
            // Statements are split on ';', so no SQL given here may hold a semicolon inside a
            // string literal; an empty string runs nothing.
            for (String sql : jet[1].split(";")) {
                if (!sql.trim().isEmpty()) {
                    db.execSQL(sql);
                }
            }
            db.close();
        }
        Path data = Files.createDirectories(repo.resolve("stubs/server/data/aps18"));
        Files.write(data.resolve("ad.xml"), adXml.getBytes("UTF-8"));
        // The .txt files from the server data folder are copied one level above the event folder.
        for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/data"), "*.txt")) {
            Files.copy(file, data.getParent().resolve(file.getFileName().toString()));
        }
        // The server gets the parent folder, which holds the aps18 event directory.
        server = new EventServer(data.getParent());
        server.start(8888);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aNewAlertOnTheServerAppearsOnTheDashboard() throws Exception {
        FeedDbData.Stop(); // as in a new process
        host.start(host.launcherIntent());
        host.run(12000); // offline: the bundled alerts
        WebView page = host.find(WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to APS 2027"));

        // A4 is inserted with a validity running far into the future, and the alert version is
        // raised to 2.
        serveNewer("INSERT INTO alert VALUES ('A4', 'Lunch', 'Lunch is served in the Expo Hall.', '', '', '', '', "
                + "'alert', '2018-01-01 00:00', '2099-12-31 23:59', '', '', 3); UPDATE alert_version SET version = 2",
                "", "<Ads/>");
        // the next poll while the dashboard shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(App.data().getQueryRate()));
        // Idling for the query rate triggers the next poll; the extra 10 s let the download finish
        // and the page be updated by script.
        host.run(10000);
        String pushed = String.join("\n", ShadowScriptWebView.scripts(page));
        // The new alert arrives as a script pushed into the open page, not as a reload of the
        // page.
        assertTrue(pushed, pushed.contains("<div class=\"alert\" data-id=\"A4\"")
                && pushed.contains("Lunch is served in the Expo Hall."));
    }

    @Test
    public void aNewerFeedOnTheServerUpdatesTheOpenPage() throws Exception {
        // The server starts before init, so the app meets a feed already at version 2 with a newer
        // row.
        serveNewer("", "INSERT INTO feeds VALUES ('aps18', 3, 1810900800, 'news', 'text', 'n3', 3, "
                + "'Posters move to Level 2.'); UPDATE feed_version SET version = 2", "<Ads/>");
        App.resetData();
        assertTrue(App.data().init());
        FeedDbData.Stop();
        // The custom page shows the news feed; view and room are values of the data-id URN.
        host.start(NorbeRaLaunchFactory.CreateIntent(host.context(), "urn:norbera:all:custom:data-id:view=news|room=Expo Hall", null));
        host.run(10000);
        WebView page = host.find(WebView.class);
        assertTrue(ShadowScriptWebView.scripts(page).contains("epFeed.Update();"));

        ((CustomIntHtmlViewActivity.EPFeedListener) shadowOf(page).getJavascriptInterface("epFeedListener"))
                .Get("aps18", "news", 1810999999, 10);
        // Half a second lets the listener's reply be evaluated in the page.
        host.run(500);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("Posters move to Level 2."));
    }

    @Test
    public void adsComeFromTheServersAdList() throws Exception {
        serveNewer("", "", "<Ads><Ad img=\"a.png\" url=\"urn:norbera:all:exhibitors:id:E1\" title=\"Acme\"/>"
                + "<Ad img=\"b.png\" url=\"https://www.example.com/\" title=\"CardioTech\"/></Ads>");
        App.resetData();
        assertTrue(App.data().init());
        // Both static ad caches are cleared, so the request goes to the server instead of reusing
        // an earlier list.
        ReflectionHelpers.setStaticField(AdData.class, "lastUpdateUnixTime", 0L); // as in a new process
        AdData.adXml = null;
        boolean[] updated = new boolean[1];
        AdData adData = new AdData(new AdData.AdDataHandler() {
            public void adDataUpdate() {
                updated[0] = true;
            }

            public void adDataUpdateFailed() {
            }
        });
        // as a detail screen's ad row asks for them
        adData.Request(App.data().defines().getDomain() + App.data().getDefine("AD_URL"));
        // The AdXml is taken before the app runs and is read afterwards, so it must reflect the
        // reply that arrives during run.
        AdXml ads = AdData.GetAdXml(adData);
        host.run(10000);
        assertTrue(updated[0]);
        // Both Ad elements sit under the first item, and index 1 is the second in document order.
        assertEquals(2, ads.getNumSubItems(0));
        assertEquals("CardioTech", ads.GetElement(0, 1).GetAttribute("title"));
    }
}
