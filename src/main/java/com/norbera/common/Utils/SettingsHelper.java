package com.norbera.common.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.norbera.common.App;

/**
 * The app's main settings (not tied to one event), kept in one SharedPreferences file.
 * Unset strings read "" and unset flags read false.
 */
public class SettingsHelper {
    private static final String PREFS_NAME = "main_settings";

    private static final String KEY_CELL_DATA_UPDATE = "urn:norbera:all:manifest:celldata:update";
    private static final String KEY_CELL_DATA_PROMPTED = "urn:norbera:all:manifest:celldata:prompted";
    private static final String KEY_DID_YOU_KNOW = "urn:norbera:all:didyouknow:";

    private static SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The conference id the app currently runs. */
    public static String getConfid() {
        return getMainSettingString("confid");
    }

    public static String getMainSettingString(String key) {
        return prefs().getString(key, "");
    }

    public static void setMainSettingString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getMainSettingBool(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void setMainSettingBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    /** Removes a setting; true when it existed. */
    public static boolean removeSetting(String key) {
        SharedPreferences p = prefs();
        if (!p.contains(key)) {
            return false;
        }
        return p.edit().remove(key).commit();
    }

    /** Key of the flag saying the app password of confid was accepted. */
    public static String createAppAuthenticatedIdentifier(String confid) {
        return "urn:norbera:" + confid + ":app:authenticated";
    }

    public static void setAppAuthenticatedBool(String confid, boolean authenticated) {
        setMainSettingBool(createAppAuthenticatedIdentifier(confid), authenticated);
    }

    /** Whether event data updates may be downloaded over cell data. */
    public static void setUpdateOverCellData(boolean allowed) {
        setMainSettingBool(KEY_CELL_DATA_UPDATE, allowed);
    }

    /** Records that the user answered the cell-data question. */
    public static void setPromptedForCellData() {
        setMainSettingBool(KEY_CELL_DATA_PROMPTED, true);
    }

    /**
     * Shows a "did you know" hint once per key; later calls with the same key do nothing.
     */
    public static void didYouKnow(Activity activity, String key, String message) {
        String settingKey = KEY_DID_YOU_KNOW + key;
        if (activity == null || activity.isFinishing() || getMainSettingBool(settingKey)) {
            return;
        }
        new AlertDialog.Builder(activity, App.data().GetDialogTheme())
                .setMessage(message)
                .setPositiveButton(EPLocal.getString(82), null)
                .show();
        setMainSettingBool(settingKey, true);
    }
}
