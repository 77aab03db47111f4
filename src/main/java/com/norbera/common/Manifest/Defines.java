package com.norbera.common.Manifest;

import android.graphics.Color;

import com.norbera.common.App;
import com.norbera.common.Utils.SettingsHelper;

/**
 * Typed view of the event's defines (App.data().defines()). Colours hold "#RRGGBB" strings that
 * callers hand to Color.parseColor, so a missing or malformed define falls back to a plain colour.
 */
public class Defines {

    /**
     * Static, and overwritten each time a Defines is built, so the last one built sets it
     * app-wide.
     */
    public static boolean EP_DEBUG = false;

    public final int BANNER_COLOR;
    public final String HEADER_COLOR;
    public final String EP_BACKGROUND_COLOR;
    public final String EP_FOREGROUND_COLOR;
    public final String EP_APP_PASSWORD_TOKEN_URL;
    public final String EP_SUBSESSION_TITLE;
    public final boolean EP_APP_TESTMODE;
    public final boolean EP_ENABLE_MEMBERS_FILTERING;
    public final boolean EP_ENABLE_SPEAKERS_FILTERING;
    public final boolean EP_ENABLE_PERSONALIZED_SCHEDULE;
    public final boolean EP_HIDE_ALL_LIKE_HANDOUTS;
    public final boolean EP_HIDE_ALL_NOTE_HANDOUTS;
    public final boolean EP_HIDE_NEAR_ME;
    public final boolean EP_HIDE_SCHEDULE_BUTTON;

    private final DefinesXml mDefinesXml;

    Defines(DefinesXml definesXml) {
        mDefinesXml = definesXml;

        // color() has already checked the value, so this parse cannot throw. Only the banner
        // colour is kept as an int.
        BANNER_COLOR = Color.parseColor(color("BANNER_COLOR", "#1F3A5F"));
        HEADER_COLOR = color("HEADER_COLOR", "#1F3A5F");
        EP_BACKGROUND_COLOR = color("EP_BACKGROUND_COLOR", "#FFFFFF");
        EP_FOREGROUND_COLOR = color("EP_FOREGROUND_COLOR", "#000000");
        EP_APP_PASSWORD_TOKEN_URL = get("EP_APP_PASSWORD_TOKEN_URL");
        EP_SUBSESSION_TITLE = get("EP_SUBSESSION_TITLE");
        EP_APP_TESTMODE = isTrue("EP_APP_TESTMODE");
        EP_ENABLE_MEMBERS_FILTERING = isTrue("EP_ENABLE_MEMBERS_FILTERING");
        EP_ENABLE_SPEAKERS_FILTERING = isTrue("EP_ENABLE_SPEAKERS_FILTERING");
        EP_ENABLE_PERSONALIZED_SCHEDULE = isTrue("EP_ENABLE_PERSONALIZED_SCHEDULE");
        EP_HIDE_ALL_LIKE_HANDOUTS = isTrue("EP_HIDE_ALL_LIKE_HANDOUTS");
        EP_HIDE_ALL_NOTE_HANDOUTS = isTrue("EP_HIDE_ALL_NOTE_HANDOUTS");
        EP_HIDE_NEAR_ME = isTrue("EP_HIDE_NEAR_ME");
        EP_HIDE_SCHEDULE_BUTTON = isTrue("EP_HIDE_SCHEDULE_BUTTON");
        EP_DEBUG = isTrue("EP_DEBUG");
    }

    private String get(String name) {
        // getDefine returns "" for an unknown name, so get never returns null.
        return mDefinesXml.getDefine(name).trim();
    }

    private boolean isTrue(String name) {
        // Only "true", in any case, counts; "1" or "yes" read as false.
        return get(name).equalsIgnoreCase("true");
    }

    private String color(String name, String fallback) {
        String value = get(name);
        try {
            Color.parseColor(value);
            return value;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return fallback;
        }
    }

    /**
     * The user profile login screen is required (EP_USERPROFILE_LOGIN_REQUIRED) and nobody is
     * logged in.
     */
    public boolean userMustLogin() {
        // Read on every call, not at construction, so it follows the current login state.
        return isTrue("EP_USERPROFILE_LOGIN_REQUIRED") && !App.data().getUserProfile().IsLoggedIn();
    }

    /**
     * The app password is on (EP_APP_PW_SETTING other than "Disabled") and this event has not been
     * unlocked yet.
     */
    public boolean userMustAuthenticate() {
        // A missing EP_APP_PW_SETTING reads as "", which is not "Disabled", so the password is
        // treated as on.
        if (get("EP_APP_PW_SETTING").equals("Disabled")) {
            return false;
        }
        return !SettingsHelper.getMainSettingBool(
                SettingsHelper.createAppAuthenticatedIdentifier(SettingsHelper.getConfid()));
    }

    public String getManifestUrl() {
        return get("MANIFEST_URL_LOCATION");
    }

    public String getDomain() {
        return get("ROOT_DOMAIN");
    }

    public boolean isEvent() {
        return get("EP_PROJECT_TYPE").equals("Event");
    }

    /**
     * Title of an activity: its activity_0.xml entry, else its layout tab, else "".
     */
    public String getActivityTitle(String activity) {
        EPManifest manifest = App.getManifest();
        String title = manifest.getActivityXml().GetActivityTitle(activity);
        if (title.equals("")) {
            title = manifest.getLayoutXml().getLayoutTitle(activity);
        }
        return title;
    }

    /**
     * The filter definition URN of a table (define EP_&lt;TABLE&gt;_FILTER_URN) into urnOut[0].
     */
    public boolean tableHasFilterUrn(String table, String[] urnOut) {
        // For table "speakers" the define read is EP_SPEAKERS_FILTER_URN. urnOut needs at least
        // one slot; it is left untouched when this returns false.
        String urn = get("EP_" + table.toUpperCase() + "_FILTER_URN");
        if (urn.equals("")) {
            return false;
        }
        urnOut[0] = urn;
        return true;
    }
}
