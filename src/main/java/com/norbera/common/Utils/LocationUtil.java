package com.norbera.common.Utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.norbera.common.App;

/**
 * The device's location services as the user profile records them.
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";

    /**
     * True when the user keeps the app from locating the device: location is off in the device
     * settings, or the app holds no location permission.
     */
    public static boolean locationServicesOptOut() {
        Context ctx = App.getAppContext();
        boolean permitted = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager lm = locationManager();
        boolean enabled = lm != null && (Build.VERSION.SDK_INT < 28
                ? providerEnabled(LocationManager.GPS_PROVIDER) || providerEnabled(LocationManager.NETWORK_PROVIDER)
                : lm.isLocationEnabled());
        return !permitted || !enabled;
    }

    /** Bluetooth (beacon) location: the device has Bluetooth LE and it is switched on. */
    public static boolean locationServicesBluetoothAvailable() {
        Context ctx = App.getAppContext();
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            LogUtil.w(TAG, "Bluetooth state not readable: " + e.getLocalizedMessage());
            return false;
        }
    }

    public static boolean locationServicesNetworkAvailable() {
        return providerEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean locationServicesGpsAvailable() {
        return providerEnabled(LocationManager.GPS_PROVIDER);
    }

    private static boolean providerEnabled(String provider) {
        LocationManager lm = locationManager();
        return lm != null && lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider);
    }

    private static LocationManager locationManager() {
        return (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
