package com.norbera.common.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.LocationRegion;
import com.norbera.common.RemoteScheduleManager;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.MapsTable;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

/**
 * Static helpers: URNs, URLs and hash codes, screen sizes, images, files, versions, dates and
 * times, and a few app-wide prompts and server notices.
 *
 * URN form: urn:norbera:&lt;scope&gt;:&lt;activity&gt;:&lt;type&gt;:&lt;values&gt;. Everything after the fifth ':' is the
 * values part; values are separated by '|', a value may be name=value, and a value's text may be a
 * list of sub-values separated by ';'. CreateURNValue/CreateURNSubValue percent-escape the
 * separators they put a value inside, ParseURNValue/ParseURNSubValue undo that.
 */
public class EPUtility {
    private static final String TAG = "EPUtility";

    /**
     * This prefix is matched case-insensitively after trimming. CreateURN always writes the scope
     * "all", but parsing accepts any scope.
     */
    private static final String URN_PREFIX = "urn:norbera:";
    private static final String VALUE_SEP = "|";
    private static final String SUBVALUE_SEP = ";";

    private static final String DB_DATE = "yyyy-MM-dd";
    private static final String DB_TIME = "HH:mm:ss";
    private static final String DB_TIME_NO_SEC = "HH:mm";

    /** Half the side, in map pixels, of the square searched around a session's room. */
    private static final int NEAR_ME_RANGE = 150;
    /** App starts before the rate prompt shows, and again after "later". */
    private static final int RATE_PROMPT_STARTS = 10;
    private static final String KEY_RATE_PROMPT = "urn:norbera:all:app:rate:prompt";
    private static final String KEY_DOWNLOAD_NOTIFIED = "urn:norbera:all:app:download:notified";
    private static final int TIMEOUT_MS = 30000;

    private static DisplayMetrics sMetrics;

    //---------------------------------------------------------------------------------------------
    // URN and URL tests
    //---------------------------------------------------------------------------------------------

    public static boolean IsURN(String str) {
        // A string shorter than the prefix gives false rather than throwing.
        return str != null && str.trim().regionMatches(true, 0, URN_PREFIX, 0, URN_PREFIX.length());
    }

    /** An http(s) URL, also URL-encoded as a deep link carries one (http%3A%2F%2F...). */
    public static boolean IsHTTP(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        return s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8)
                || s.regionMatches(true, 0, "http%3A%2F%2F", 0, 13) || s.regionMatches(true, 0, "https%3A%2F%2F", 0, 14);
    }

    public static boolean IsMECARD(String str) {
        return str != null && str.trim().regionMatches(true, 0, "MECARD:", 0, 7);
    }

    public static boolean IsNumber(String str) {
        // Allows an optional minus, digits and an optional fraction. "-3.5" passes; "+3", ".5" and
        // "1e3" do not.
        return str != null && str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** An http(s) URL that carries a URN in its "urn" query parameter. */
    public static boolean IsURNEmbbeddedURL(String str) {
        if (!IsHTTP(str)) {
            return false;
        }
        try {
            // getQueryParameter decodes the value, so the URN comes back unencoded. It throws for
            // URIs that are not hierarchical, hence the catch.
            return IsURN(Uri.parse(str.trim()).getQueryParameter("urn"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True for a URN that parses; a URN of type "id" must also name ids that exist when its
     * activity is a table.
     */
    public static boolean isUrnIdValid(String urn) {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<>();
        // An empty activity, as in "urn:norbera:all::id:1", makes the URN invalid.
        if (!ParseURNForTypeAndActivity(urn, activity, type, values) || activity[0].isEmpty()) {
            return false;
        }
        if (!type[0].equals("id")) {
            return true;
        }
        if (values.isEmpty()) {
            return false;
        }
        EPTable table = App.data().getTable(activity[0]);
        for (String id : values) {
            // When the activity has no table, any non-empty id passes. An empty id, which "1||2"
            // or a trailing '|' produces, always fails.
            if (id.isEmpty() || (table != null && !table.GetTableData(id, table.createDataObject()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean ContainsUsernameHashCode(String str) {
        return str != null && (str.contains("##USERNAME##") || str.contains("++USERNAME++"));
    }

    //---------------------------------------------------------------------------------------------
    // URN parsing and building
    //---------------------------------------------------------------------------------------------

    /**
     * Parses a URN of the given activity and type; on a match out holds its values (raw).
     */
    public static boolean ParseURN(String urn, String activity, String type, ArrayList<String> out) {
        String[] parts = splitURN(urn);
        // The scope (parts[0]) is not compared. Activity and type are compared case-sensitively,
        // although the prefix is not.
        if (parts == null || !parts[1].equals(activity) || !parts[2].equals(type)) {
            return false;
        }
        // Values come back raw: escapes are not undone and name=value is not split. Use
        // ParseURNValue or ParseURNSubValue for that.
        addValues(parts[3], out);
        return true;
    }

    /** Parses any URN into its activity, type and values; "" and no values when it does not parse. */
    public static boolean ParseURNForTypeAndActivity(String urn, String[] activity, String[] type, ArrayList<String> out) {
        String[] parts = splitURN(urn);
        if (parts == null) {
            // On failure, out is not cleared, so it keeps whatever the caller put in it.
            activity[0] = "";
            type[0] = "";
            return false;
        }
        activity[0] = parts[1];
        type[0] = parts[2];
        addValues(parts[3], out);
        return true;
    }

    /** Splits a name=value URN value at its first '='; the value's escapes are undone. */
    public static boolean ParseURNValue(String value, String[] name, String[] val) {
        if (value == null) {
            return false;
        }
        int eq = value.indexOf('=');
        // Missing '=' or an empty name ("=x") fails. Only the value is unescaped, not the name,
        // and '=' inside the value is kept because the split is at the first one.
        if (eq <= 0) {
            return false;
        }
        name[0] = value.substring(0, eq);
        val[0] = unescape(value.substring(eq + 1));
        return true;
    }

    /** Splits a value into its ';'-separated sub-values, escapes undone. */
    public static boolean ParseURNSubValue(String value, ArrayList<String> out) {
        if (value == null) {
            return false;
        }
        out.clear();
        // A limit of -1 keeps empty sub-values: "a;;b" gives a, "", b, and "" gives a single empty
        // item.
        for (String sub : value.split(SUBVALUE_SEP, -1)) {
            out.add(unescape(sub));
        }
        return true;
    }

    /** The title of the item an "id" URN names, from the table of its activity. */
    public static boolean GeTitleFromURN(String urn, String[] title) {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<>();
        // Only the first id of the URN is looked up.
        if (!ParseURNForTypeAndActivity(urn, activity, type, values) || !type[0].equals("id") || values.isEmpty()) {
            return false;
        }
        EPTable table = App.data().getTable(activity[0]);
        if (table == null) {
            return false;
        }
        TableData data = table.createDataObject();
        // a person's title is a job title: a person is known by name
        String name = !table.GetTableData(values.get(0), data) ? null
                : data instanceof SpeakerData ? ((SpeakerData) data).GetName() : data.GetTitle();
        if (name == null || name.isEmpty()) {
            return false;
        }
        title[0] = name;
        return true;
    }

    public static String CreateURN(String activity, String type, ArrayList<String> values) {
        return CreateURN(activity, type, CreateSeparatedString(values, VALUE_SEP, false));
    }

    /** A URN whose values part is given as is. */
    public static String CreateURN(String activity, String type, String values) {
        // The values are appended without escaping, so a value containing '|' reads back as two
        // values. A ':' in activity or type shifts the fields that splitURN finds.
        return URN_PREFIX + "all:" + activity + ":" + type + ":" + (values == null ? "" : values);
    }

    /** The URN URL-encoded, to be carried in a URL (e.g. after "?urn="). */
    public static String CreateURNAsURL(String activity, String type, ArrayList<String> values) {
        return URLEncodeStr(CreateURN(activity, type, values));
    }

    public static String CreateURNValue(String name, String value) {
        // '%' is escaped along with '|', so unescape restores the exact text: "a|b%" becomes
        // "a%7Cb%25". '=' needs no escape, since ParseURNValue splits at the first one.
        return name + "=" + escape(value, "%" + VALUE_SEP);
    }

    public static String CreateURNSubValue(ArrayList<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(SUBVALUE_SEP);
            }
            // '|' is escaped as well as ';', so the joined list stays a single URN value. The item
            // "x;y" becomes "x%3By".
            sb.append(escape(values.get(i), "%" + SUBVALUE_SEP + VALUE_SEP));
        }
        return sb.toString();
    }

    /** Joins the items with sep; quote puts each item in single quotes (SQL lists). */
    public static String CreateSeparatedString(ArrayList<String> list, String sep, boolean quote) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(sep);
                }
                // Quotes inside an item are not doubled here; ConditionSearchTermForQuery does
                // that.
                sb.append(quote ? "'" + list.get(i) + "'" : list.get(i));
            }
        }
        return sb.toString();
    }

    /** [scope, activity, type, values] or null when the URN does not have all five parts. */
    private static String[] splitURN(String urn) {
        if (!IsURN(urn)) {
            return null;
        }
        // The limit of 4 keeps every ':' after the type inside values, so
        // "urn:norbera:all:web:url:a:b" has the values "a:b". A trailing ':' gives an empty values
        // part, which means no values.
        String[] parts = urn.trim().substring(URN_PREFIX.length()).split(":", 4);
        return parts.length == 4 ? parts : null;
    }

    private static void addValues(String values, ArrayList<String> out) {
        out.clear();
        if (!values.isEmpty()) {
            // '|' is a regex metacharacter, hence the backslash. A limit of -1 keeps empty values
            // so positions hold: "a||b" gives three values.
            out.addAll(Arrays.asList(values.split("\\" + VALUE_SEP, -1)));
        }
    }

    private static String escape(String s, String chars) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (chars.indexOf(c) >= 0) {
                // Only '%', '|' and ';' are ever passed in chars, so each escape is exactly two
                // upper-case hex digits, e.g. '|' becomes "%7C".
                sb.append(String.format(Locale.US, "%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes %XX escapes (UTF-8); a '%' not followed by two hex digits stays. */
    private static String unescape(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Escaped bytes and literal text go into one byte stream decoded as UTF-8, so "%C3%A9"
            // becomes a single character.
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                // A surrogate pair is encoded as one code point, since either half on its own
                // would encode as '?'.
                int end = Character.charCount(s.codePointAt(i));
                byte[] b = s.substring(i, i + end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += end;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    //---------------------------------------------------------------------------------------------
    // Strings, hash codes and URLs
    //---------------------------------------------------------------------------------------------

    /**
     * Fills ##CONFID## / ++CONFID++ with the current event and ##USERNAME## / ++USERNAME++ with the
     * logged-in user's name ("" when logged out); encode URL-encodes what is filled in.
     */
    public static String ModifyURLWithHashCodes(String url, boolean encode) {
        if (url == null) {
            return null;
        }
        String confid = App.data().getCurrentConfid();
        String user = App.data().getUserProfile().IsLoggedIn()
                ? App.data().getUsername("urn:norbera:udent:userprofile") : "";
        // Encoding is applied after the logged-out check, so an empty user name stays "".
        if (encode) {
            confid = URLEncodeStr(confid);
            user = URLEncodeStr(user);
        }
        // replace is literal, not a regex, and replaces every occurrence.
        return url.replace("##CONFID##", confid).replace("++CONFID++", confid)
                .replace("##USERNAME##", user).replace("++USERNAME++", user);
    }

    /** UTF-8 form encoding; null stays null. */
    public static String URLEncodeStr(String str) {
        if (str == null) {
            return null;
        }
        try {
            // This is form encoding, so a space becomes '+' rather than "%20".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            return str;
        }
    }

    /** Points ##RES_IMG_PATH## at the bundled images (as the web views do). */
    public static String StringByReplacingResourceImgPathHashCode(String str) {
        return str == null ? "" : str.replace("##RES_IMG_PATH##", "file:///android_asset/images");
    }

    /** The entries whose key starts with prefix. */
    public static HashMap<String, String> FindPrefix(HashMap<String, String> map, String prefix) {
        HashMap<String, String> found = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() != null && e.getKey().startsWith(prefix)) {
                found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    /** The caption define when captions are enabled and it is set, else the fallback. */
    public static String CaptionOverride(String defineName, String fallback) {
        String caption = App.data().getDefine(defineName);
        // A set caption is ignored unless EP_ENABLE_CAPTIONS is exactly "true"; the comparison is
        // case-sensitive.
        if (App.data().getDefine("EP_ENABLE_CAPTIONS").equals("true") && caption.length() > 0) {
            return caption;
        }
        return fallback;
    }

    /** Makes a term safe inside a single-quoted SQL literal. */
    public static String ConditionSearchTermForQuery(String term) {
        // Only quotes are doubled: "O'Neil" becomes "O''Neil". The LIKE wildcards % and _ pass
        // through unchanged.
        return term == null ? "" : term.trim().replace("'", "''");
    }

    /** The longest start of str that fits in maxBytes bytes of UTF-8. */
    public static String truncateWhenUTF8(String str, int maxBytes) {
        if (str == null) {
            return null;
        }
        int bytes = 0;
        int i = 0;
        while (i < str.length()) {
            int cp = str.codePointAt(i);
            // These are UTF-8 lengths per code point. For "aé€" plus an emoji, the cost is 1+2+3+4
            // = 10 bytes; with maxBytes 6, "aé€" is kept. A character is never split, and maxBytes
            // ≤ 0 gives "".
            int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (bytes + len > maxBytes) {
                break;
            }
            bytes += len;
            i += Character.charCount(cp);
        }
        return str.substring(0, i);
    }

    //---------------------------------------------------------------------------------------------
    // Screen and graphics
    //---------------------------------------------------------------------------------------------

    private static synchronized DisplayMetrics metrics() {
        // The metrics are read lazily, once. The lock keeps one thread from reading them while
        // another is filling them.
        if (sMetrics == null) {
            updateResolutionSetting();
        }
        return sMetrics;
    }

    /** Re-reads the display metrics (after a rotation). */
    public static synchronized void updateResolutionSetting() {
        // setTo copies the values, so sMetrics stays fixed until the next call, even after a
        // rotation.
        sMetrics = new DisplayMetrics();
        sMetrics.setTo(App.getAppContext().getResources().getDisplayMetrics());
    }

    /** Density-independent pixels to pixels. */
    public static int DP(float dp) {
        // Rounds to the nearest pixel: DP(44) at density 2.625 is 115.5, which gives 116.
        return Math.round(dp * metrics().density);
    }

    public static int PixelHeight(Drawable drawable) {
        // Drawables without an intrinsic size (such as colours) report -1, which is clamped to 0.
        return drawable == null ? 0 : Math.max(0, drawable.getIntrinsicHeight());
    }

    public static int PixelWidth(Drawable drawable) {
        return drawable == null ? 0 : Math.max(0, drawable.getIntrinsicWidth());
    }

    /** Screen density in dpi. */
    public static int getDensity() {
        return metrics().densityDpi;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /** Whether the "@2x" images are the ones to use. */
    public static boolean useHighDensity() {
        // DENSITY_DEFAULT is 160 dpi, so hdpi (240) and above use the @2x images.
        return getDensity() > DisplayMetrics.DENSITY_DEFAULT;
    }

    public static boolean isTablet() {
        int size = App.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size classes are ordered values, so this matches both LARGE and XLARGE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Puts the event's banner image ("banner" / "banner@2x") into imageView, scaled to the screen
     * width; without one the banner is an empty strip in the banner colour.
     */
    public static void adjustAndSetBannerImage(Activity activity, ImageView imageView, LinearLayout layout) {
        Bitmap bm = useHighDensity() ? FilesUtil.getStaticEventBitmap("banner@2x") : null;
        if (bm == null) {
            bm = FilesUtil.getStaticEventBitmap("banner");
        }
        int width = getScreenWidth();
        // Without a bitmap, the banner is a 44dp strip, and setImageBitmap(null) clears any
        // earlier image.
        int height = DP(44);
        if (bm != null && bm.getWidth() > 0) {
            // Keeps the aspect ratio with integer division: a 640x100 banner on a 1080-pixel
            // screen is 168 pixels high.
            height = width * bm.getHeight() / bm.getWidth();
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageBitmap(bm);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        imageView.setMinimumHeight(height);
        if (layout != null) {
            layout.setBackgroundColor(App.data().defines().BANNER_COLOR);
        }
    }

    /** A bitmap from the APK assets; null when missing. */
    public static Bitmap CreateBitampFromAssets(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = App.getAppContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.w(TAG, "No asset " + path);
            return null;
        }
    }

    /** Whether dark text reads better on the colour. */
    public static boolean ColorIsLight(int color) {
        // Uses luma weights. Pure green gives 0.587, so it counts as light; pure red gives 0.299,
        // so it counts as dark.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance / 255 > 0.5;
    }

    /** Releases the drawables of a view tree so a destroyed screen does not keep them. */
    public static void UnbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Detaching the callback stops the drawable from holding a reference to the view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                UnbindDrawables(group.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are left in place.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Files and system
    //---------------------------------------------------------------------------------------------

    /** Copies an asset to dest; a dest without a leading '/' is a file of the current event. */
    public static boolean copyAssetToFile(String asset, String dest) {
        String path = dest.startsWith("/") ? dest : FilesUtil.getDir() + "/" + dest;
        try (InputStream in = App.getAppContext().getAssets().open(asset)) {
            return FilesUtil.writeStream(in, path);
        } catch (IOException e) {
            LogUtil.e(TAG, "copyAssetToFile: no asset " + asset);
            return false;
        }
    }

    public static void DeleteRecursive(File file) {
        // listFiles is null for a plain file or an unreadable directory, and then only the file
        // itself is deleted. Children go first, because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            LogUtil.e(TAG, "Unable to delete " + file);
        }
    }

    /** Whether the storage that holds the event files (FilesUtil) can be written. */
    public static boolean externalDriveAvailable() {
        File dir = App.getAppContext().getFilesDir();
        // This checks getFilesDir(), the app's internal storage, creating it if missing.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The EPLocal language of the device's locale. */
    public static int GetLocalForAtivLocal() {
        Locale locale = Locale.getDefault();
        String lang;
        String country;
        try {
            // A locale without a three-letter code throws here. The "" used instead makes
            // GetLocale return EN_US.
            lang = locale.getISO3Language();
        } catch (MissingResourceException e) {
            lang = "";
        }
        try {
            country = locale.getISO3Country();
        } catch (MissingResourceException e) {
            country = "";
        }
        return EPLocal.GetLocale(lang, country);
    }

    /** User name of the event-download credentials: the app's conference id. */
    public static String genAuthParam1() {
        return App.getApp().getAppConfid();
    }

    /** Password of the event-download credentials: SHA-1 of "confid:authid". */
    public static String genAuthParam2() {
        // With confid "abc" and authid "42", the text hashed is "abc:42". The result is 40
        // lower-case hex characters.
        return SHA1(App.getApp().getAppConfid() + ":" + App.getApp().getAppAuthId());
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String SHA1(String text) {
        return DigestUtils.sha1Hex(text);
    }

    /**
     * Compares dotted version numbers ("8.2.1"); cmp[0] is negative, 0 or positive as a is lower,
     * equal or higher than b. False when either is missing or not numeric.
     */
    public static boolean CompareAppVersions(String a, String b, int[] cmp) {
        if (a == null || b == null || a.trim().isEmpty() || b.trim().isEmpty()) {
            return false;
        }
        // Missing parts count as 0, so "8.2" equals "8.2.0", and parts compare as numbers, so
        // "8.10" is above "8.9". "8.2-beta" or "8..1" fails, and cmp is left untouched.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
                int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
                if (x != y) {
                    cmp[0] = x < y ? -1 : 1;
                    return true;
                }
            }
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "CompareAppVersions: " + a + " / " + b);
            return false;
        }
        cmp[0] = 0;
        return true;
    }

    /** Opens the app's download page (define ANDROID_DL_LINK). */
    public static void PromptToDownloadLatest(Activity activity) {
        openLink(activity, App.data().getDefine("ANDROID_DL_LINK"));
    }

    /**
     * Asks once the app has started RATE_PROMPT_STARTS times to rate it on its store page
     * (ANDROID_DL_LINK), with the event's message EP_RATE_APP_MSG; "later" asks again after as many
     * starts, OK never again.
     */
    public static void PromptToRateApp(final Activity activity) {
        String message = App.data().getDefine("EP_RATE_APP_MSG");
        final String link = App.data().getDefine("ANDROID_DL_LINK");
        String state = SettingsHelper.getMainSettingString(KEY_RATE_PROMPT);
        // Only the positive button stores "done"; otherwise state holds the start count at which
        // to ask next.
        if (activity == null || message.isEmpty() || link.isEmpty() || state.equals("done")) {
            return;
        }
        int starts = 0;
        UserProfileItem item = App.data().getUserProfile().GetItem("app", "count", "");
        if (item != null && IsNumber(item.GetVal())) {
            // The count may be stored as decimal text, so it is read as a double and truncated.
            starts = (int) Double.parseDouble(item.GetVal());
        }
        int due = IsNumber(state) ? Integer.parseInt(state) : RATE_PROMPT_STARTS;
        if (starts < due) {
            return;
        }
        // The next due count is stored before the dialog shows, so dismissing it and pressing the
        // negative button both defer it: shown at 12 starts, it asks again at 22.
        SettingsHelper.setMainSettingString(KEY_RATE_PROMPT, String.valueOf(starts + RATE_PROMPT_STARTS));
        new AlertDialog.Builder(activity, App.data().GetDialogTheme())
                .setMessage(message)
                .setPositiveButton(EPLocal.getString(82), (dialog, which) -> {
                    SettingsHelper.setMainSettingString(KEY_RATE_PROMPT, "done");
                    openLink(activity, link);
                })
                .setNegativeButton(EPLocal.getString(264), null)
                .show();
    }

    /**
     * Tells the server (define EP_APP_DOWNLOAD_URL) once per install that the app is in use:
     * a form POST with the event, user id and device; done when the server answers 2xx.
     */
    public static void notifyServerOfAppDownload() {
        final String url = App.data().getDefine("EP_APP_DOWNLOAD_URL");
        // The flag is written only after a 2xx answer, so a failed POST is tried again on the next
        // call.
        if (url.isEmpty() || SettingsHelper.getMainSettingBool(KEY_DOWNLOAD_NOTIFIED)) {
            return;
        }
        Bundle info = BuildInfoHelper.getInfo();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("confid", App.data().getCurrentConfid());
        fields.put("appconfid", App.getApp().getAppConfid());
        fields.put("uid", App.data().getUserProfile().GetUID());
        fields.put("os", "Android");
        fields.put("device", info.getString(BuildInfoHelper.DEVICE));
        fields.put("android_version", info.getString(BuildInfoHelper.ANDROID_VERSION));
        fields.put("app_version", info.getString(BuildInfoHelper.APP_VERSION));
        fields.put("revision", info.getString(BuildInfoHelper.REV_NUM));
        final StringBuilder body = new StringBuilder();
        // LinkedHashMap keeps the fields in this order. Keys are plain ASCII and values are
        // form-encoded, with a null value sent as "".
        for (Map.Entry<String, String> f : fields.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(f.getKey()).append('=')
                    .append(URLEncodeStr(f.getValue() == null ? "" : f.getValue()));
        }
        // The POST runs off the calling thread, as Android does not allow network access on the
        // main thread.
        new Thread(() -> {
            if (postForm(url, body.toString())) {
                SettingsHelper.setMainSettingBool(KEY_DOWNLOAD_NOTIFIED, true);
            }
        }, TAG).start();
    }

    /** The remote (ICS) schedule sync; activity may be null. */
    public static RemoteScheduleManager getRemoteScheduleManager(Activity activity, boolean bForce) {
        return new RemoteScheduleManager(activity, bForce);
    }

    /**
     * Sessions near the given one: in rooms of the same map within NEAR_ME_RANGE map pixels of its
     * room, on the same day and not over before it starts. agendaDataList gets their rows,
     * nearMeList one list per room: the room name, then its session ids.
     */
    public static void getNearMeList(AgendaData agendaData, ArrayList<TableData> agendaDataList,
                                     ArrayList<ArrayList<String>> nearMeList) {
        MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
        AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
        MapsData here = new MapsData();
        if (agendaData == null || mapsTable == null || agendaTable == null
                || !mapsTable.GetItemFromRoomname(agendaData.GetLocation(), here) || here.Get("mapname") == null) {
            return;
        }
        // This is a square of side 2 * NEAR_ME_RANGE (300 map pixels) around the session's room.
        LocationRegion region = new LocationRegion(here.GetMapX() - NEAR_ME_RANGE, here.GetMapY() - NEAR_ME_RANGE,
                2 * NEAR_ME_RANGE, 2 * NEAR_ME_RANGE);
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> rooms = new ArrayList<>();
        agendaTable.GetRegionItems(region, here.Get("mapname"), ids, rooms);
        Map<String, ArrayList<String>> byRoom = new LinkedHashMap<>();
        // ids and rooms are parallel lists; the shorter one bounds the loop.
        for (int i = 0; i < ids.size() && i < rooms.size(); i++) {
            AgendaData other = new AgendaData();
            // Start and stop compare as text, which orders correctly only for zero-padded times in
            // one format, such as HH:mm:ss. A session ending exactly when this one starts is left
            // out.
            if (ids.get(i).equals(agendaData.GetId()) || !agendaTable.GetTableData(ids.get(i), other)
                    || !other.GetDate().equals(agendaData.GetDate())
                    || other.GetStop().compareTo(agendaData.GetStart()) <= 0) {
                continue;
            }
            agendaDataList.add(other);
            // LinkedHashMap keeps rooms in the order first seen. Each room list starts with the
            // room name.
            ArrayList<String> room = byRoom.get(rooms.get(i));
            if (room == null) {
                room = new ArrayList<>();
                room.add(rooms.get(i));
                byRoom.put(rooms.get(i), room);
            }
            room.add(ids.get(i));
        }
        nearMeList.addAll(byRoom.values());
    }

    private static void openLink(Activity activity, String link) {
        if (link == null || link.isEmpty()) {
            return;
        }
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        Context ctx = activity != null ? activity : App.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "No app to open " + link);
        }
    }

    private static boolean postForm(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            LogUtil.i(TAG, "POST " + url + ": HTTP " + code);
            // Any 2xx counts as success, 204 included. Redirects and errors count as failure.
            return code / 100 == 2;
        } catch (IOException e) {
            LogUtil.e(TAG, "POST " + url + " failed: " + e.getLocalizedMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Dates and times. Database dates are yyyy-MM-dd, times HH:mm:ss, in the conference's zone.
    //---------------------------------------------------------------------------------------------

    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. No
        // zone is set, so parse and format both use the device zone and round trips keep the day.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects February 30 instead of rolling it into March.
        f.setLenient(false);
        ParsePosition at = new ParsePosition(0);
        // The ParsePosition overload returns null instead of throwing. Text with a time appended
        // is not a database date; CompareDate2 strips the time first.
        Date d = f.parse(text.trim(), at);
        // the whole text: "2:30 PM" is no "HH:mm" time
        return at.getIndex() == text.trim().length() ? d : null;
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static DateFormat hrDateFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    private static DateFormat hrTimeFormat() {
        return android.text.format.DateFormat.getTimeFormat(App.getAppContext());
    }

    private static String bestPattern(String skeleton) {
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    /** Negative, 0 or positive as date a is before, on or after date b (time parts ignored). */
    public static int CompareDate2(String a, String b) {
        Date da = DBDateToDate(GetDateFromDateTime(a));
        Date db = DBDateToDate(GetDateFromDateTime(b));
        if (da == null || db == null) {
            // When either date is unreadable, the raw texts are compared. A null compares as
            // "null".
            return Integer.signum(String.valueOf(a).compareTo(String.valueOf(b)));
        }
        return da.compareTo(db);
    }

    /** "2024-03-04" gives e.g. "Mon 3/4". */
    public static String ConvertDateToDayOfWeekPlusShortDate(String date) {
        Date d = DBDateToDate(date);
        if (d == null) {
            return date;
        }
        return new SimpleDateFormat("EEE " + bestPattern("Md"), Locale.getDefault()).format(d);
    }

    public static Date DBDateToDate(String date) {
        Date d = parse(DB_DATE, date);
        if (d == null) {
            LogUtil.e(TAG, "Not a database date: " + date);
        }
        return d;
    }

    public static String DBDateToHRDate(String date) {
        Date d = DBDateToDate(date);
        return d == null ? date : DateToHRDate(d);
    }

    public static Date DBTimeToDate(String time) {
        Date d = parse(DB_TIME, time);
        // Seconds are optional: "13:30" is read on the second attempt.
        return d != null ? d : parse(DB_TIME_NO_SEC, time);
    }

    /** Date as the user reads it; HRDateToDBDate reads it back. */
    public static String DateToHRDate(Date date) {
        return hrDateFormat().format(date);
    }

    /** Time as the user reads it (12/24 hour per the device); HRTimeToDBTime reads it back. */
    public static String DateToHRTime(Date date) {
        return hrTimeFormat().format(date);
    }

    /** A date shown by DateToHRDate (or already yyyy-MM-dd) as a database date; "" if unreadable. */
    public static String HRDateToDBDate(String date) {
        Date d = parse(DB_DATE, date);
        if (d == null && date != null) {
            try {
                // This parses with the device locale's medium format, so a date shown under
                // another locale may not be read.
                d = hrDateFormat().parse(date.trim());
            } catch (ParseException e) {
                LogUtil.e(TAG, "Unreadable date: " + date);
            }
        }
        return d == null ? "" : format(DB_DATE, d);
    }

    /** A time shown by DateToHRTime (or HH:mm[:ss]) as a database time; "" if unreadable. */
    public static String HRTimeToDBTime(String time) {
        Date d = DBTimeToDate(time);
        if (d == null && time != null) {
            try {
                d = hrTimeFormat().parse(time.trim());
            } catch (ParseException e) {
                LogUtil.e(TAG, "Unreadable time: " + time);
            }
        }
        // Always writes seconds: "1:30 PM" gives "13:30:00".
        return d == null ? "" : format(DB_TIME, d);
    }

    /** The date part of "yyyy-MM-dd HH:mm[:ss]". */
    public static String GetDateFromDateTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        String s = dateTime.trim();
        int sp = s.indexOf(' ');
        // Text without a space is returned whole, as the date.
        return sp < 0 ? s : s.substring(0, sp);
    }

    /** Minutes since midnight of the time part of "yyyy-MM-dd HH:mm[:ss]"; 0 without one. */
    public static int GetTimeInMinutesFromDateTime(String dateTime) {
        return TimeSinceMidnight(dateTime);
    }

    /** Minutes since midnight of "HH:mm[:ss]"; 0 when unreadable. */
    public static int GetTimeInMinutesFromTime(String time) {
        if (time == null) {
            return 0;
        }
        String[] hms = time.trim().split(":");
        if (hms.length < 2) {
            return 0;
        }
        try {
            // Seconds are ignored and hours are not range-checked: "13:30:45" gives 810 and
            // "25:10" gives 1510.
            return Integer.parseInt(hms[0].trim()) * 60 + Integer.parseInt(hms[1].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "2024-03-04" as a short localized date, e.g. "3/4". */
    public static String GetLocalizedShortDate2(String date) {
        Date d = DBDateToDate(date);
        return d == null ? date : new SimpleDateFormat(bestPattern("Md"), Locale.getDefault()).format(d);
    }

    /** "13:30:00" as the device shows times, e.g. "1:30 PM"; unreadable text is returned as is. */
    public static String GetLocalizedTime2(String time) {
        Date d = DBTimeToDate(time);
        return d == null ? time : DateToHRTime(d);
    }

    /** A conference-local "yyyy-MM-dd HH:mm[:ss]" as an iCalendar UTC stamp; "" if unreadable. */
    public static String GetUTCFromDateTime2(String dateTime) {
        // An unknown or empty TIMEZONE ID gives GMT.
        TimeZone conf = TimeZone.getTimeZone(App.data().getDefine("TIMEZONE"));
        for (String pattern : new String[] {DB_DATE + " " + DB_TIME, DB_DATE + " " + DB_TIME_NO_SEC}) {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            in.setTimeZone(conf);
            try {
                // The seconds pattern is tried first, because the shorter one would accept
                // "13:30:45" and silently drop ":45" as trailing text. The NullPointerException
                // catch covers a null dateTime.
                Date d = in.parse(dateTime.trim());
                SimpleDateFormat out = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                out.setTimeZone(TimeZone.getTimeZone("UTC"));
                // In a zone five hours behind UTC, 13:30 local is written as T183000Z.
                return out.format(d);
            } catch (ParseException | NullPointerException e) {
                // try the next pattern
            }
        }
        LogUtil.e(TAG, "GetUTCFromDateTime2: unreadable " + dateTime);
        return "";
    }

    /** Minutes since midnight of "HH:mm[:ss]" or "yyyy-MM-dd HH:mm[:ss]"; 0 without a time. */
    public static int TimeSinceMidnight(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        String s = dateTime.trim();
        // Without a space, lastIndexOf gives -1 and the whole text is taken. A date alone has no
        // ':' and gives 0.
        String time = s.substring(s.lastIndexOf(' ') + 1);
        return time.indexOf(':') < 0 ? 0 : GetTimeInMinutesFromTime(time);
    }

    /** Minutes since midnight (as text) to "HH:mm:ss"; "" if not a number. */
    public static String TsiTo24HourTime(String minutes) {
        try {
            int m = Integer.parseInt(minutes.trim());
            // Values are not wrapped: 810 gives "13:30:00" and 1500 gives "25:00:00".
            return String.format(Locale.US, "%02d:%02d:00", m / 60, m % 60);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    /** Minutes since midnight to "HH:mm". */
    public static String TsiTo24HourTimeNoSec(int minutes) {
        // 65 gives "01:05". As above, values of 1440 and more are not wrapped.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
