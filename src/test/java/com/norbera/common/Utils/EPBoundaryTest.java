package com.norbera.common.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.norbera.common.App;
import com.norbera.common.XmlData.AlertDbData;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Alerts with a location condition (urn:norbera:all:location:gps:&lt;lat,lng&gt;|&lt;radius&gt;|inside|outside). */
@RunWith(RobolectricTestRunner.class)
public class EPBoundaryTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /** The alerts the home page would show now. */
    private static boolean[] shown(AlertDbData alerts) {
        String html = alerts.GetAlertItemsAsHtmlFragment();
        return new boolean[] {html.contains("Inside"), html.contains("Outside"), html.contains("Unreadable")};
    }

    private static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void aLocationAlertShowsOnlyInsideOrOutsideItsCircleAsItAsks() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        shadowOf(App.getApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // an alert database as the server sends it (alert.zip): a 500 m circle round the venue
        File jet = new File(FilesUtil.getDir(), "alert.jet");
        jet.delete(); // the sample server's, downloaded at start
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(jet, null);
        db.execSQL("CREATE TABLE alert (id TEXT PRIMARY KEY, name TEXT, description TEXT, color TEXT, url TEXT, icon TEXT,"
                + " img TEXT, type TEXT, start TEXT, stop TEXT, device TEXT, usertype TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE alert_version (version INTEGER)");
        db.execSQL("INSERT INTO alert_version VALUES (1)");
        String[][] alerts = {{"Inside", "52.3700,4.8900|500|inside"}, {"Outside", "52.3700,4.8900|500|outside"},
            {"Unreadable", "north,4.8900|500|inside"}};
        for (String[] a : alerts) {
            db.execSQL("INSERT INTO alert VALUES (?, ?, '', '', '', ?, '', 'alert', '2018-01-01 00:00:00', '2099-12-31 23:59:59',"
                    + " '', '', 1)", new Object[] {a[0], a[0], "urn:norbera:all:location:gps:" + a[1]});
        }
        db.close();
        AlertDbData alertDb = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
        alertDb.ReOpenDatabase(jet.getPath());

        assertArrayEquals(new boolean[] {false, false, false}, shown(alertDb)); // no location known
        deviceAt(52.3705, 4.8902);
        assertArrayEquals(new boolean[] {true, false, false}, shown(alertDb));
        deviceAt(52.4000, 4.9500);
        assertArrayEquals(new boolean[] {false, true, false}, shown(alertDb));
    }
}
