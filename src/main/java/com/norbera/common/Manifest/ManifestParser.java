/*
 * Reads manifest XML from a local file, an HTTP response or a caller's stream, and reports its
 * version, app version, update rate and item checks. Every entry point passes one stream to parse,
 * which walks the start tags with a pull parser and fills a Content. The Manifest tag gives the
 * header values. Each Item becomes a ManifestItem through ManifestItemFactory, and each Asset
 * becomes a src/file pair. Results go back through one-element arrays, which the local and remote
 * readers reset before reading, and -1 stands for no readable manifest throughout.
 */
package com.norbera.common.Manifest;

import android.util.Base64;
import android.util.Pair;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads manifest.xml: {@code <Manifest version="N" app_version="8.2.1" update_app_rate="600">}
 * with {@code <Item type="db" file="course_N.jet"/>} and {@code <Asset src="data/x" file="x"/>} lines.
 */
public class ManifestParser {
    private static final String TAG = "ManifestParser";
    /**
     * Used for both the connect and the read timeout of the remote GET, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /** What a manifest holds. */
    static class Content {
        /**
         * Stays -1 when the Manifest tag is absent or its version attribute is not a number;
         * parseManifestAllLocal then returns false.
         */
        int version = -1;
        String appVersion = "";
        int updateAppRate = 0;
        final ArrayList<ManifestItem> items = new ArrayList<>();
        /**
         * Each pair holds the Asset's src first and its file second, both trimmed, with "" for a
         * missing attribute.
         */
        final ArrayList<Pair<String, String>> assets = new ArrayList<>();
    }

    /**
     * Parses and closes the stream; null when it is not a readable manifest.
     */
    static Content parse(InputStream is) {
        if (is == null) {
            return null;
        }
        Content content = new Content();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            // Nesting is not checked, so Item and Asset tags are collected wherever they appear,
            // and a later Manifest tag overwrites the header values of an earlier one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("Manifest")) {
                    // For example, " 12 " gives 12, and both a missing attribute and "abc" give
                    // -1.
                    content.version = toInt(parser.getAttributeValue(null, "version"), -1);
                    content.appVersion = orEmpty(parser.getAttributeValue(null, "app_version"));
                    content.updateAppRate = toInt(parser.getAttributeValue(null, "update_app_rate"), 0);
                } else if (tag.equals("Item")) {
                    content.items.add(ManifestItemFactory.CreateManifestItem(
                            orEmpty(parser.getAttributeValue(null, "type")),
                            orEmpty(parser.getAttributeValue(null, "file"))));
                } else if (tag.equals("Asset")) {
                    content.assets.add(new Pair<>(orEmpty(parser.getAttributeValue(null, "src")),
                            orEmpty(parser.getAttributeValue(null, "file"))));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to parse manifest: " + e.getLocalizedMessage());
            // Items already read are dropped, so a manifest that breaks partway yields null rather
            // than a partial list.
            return null;
        } finally {
            try {
                // Runs on both success and failure, so a caller's stream is always closed and must
                // not be read again.
                is.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "close: " + e.getLocalizedMessage());
            }
        }
        return content;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A missing attribute arrives as null, and catching the NullPointerException sends it to the
     * same fallback as a non-number.
     */
    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Reads the manifest.xml of event confid: app version, update rate (seconds) and number of
     * items into the arrays; returns the manifest version, -1 when there is none.
     */
    public static int parseManifestLocalForVersion(String confid, String[] appVersion, int[] updateAppRate,
                                                   int[] numFiles) {
        appVersion[0] = "";
        updateAppRate[0] = 0;
        numFiles[0] = 0;
        Content content = null;
        File file = new File(FilesUtil.getFile(confid, "manifest.xml"));
        if (file.isFile()) {
            try {
                // The file can vanish between the isFile check and the open, and the
                // FileNotFoundException is caught below; once opened, parse closes the stream.
                content = parse(new FileInputStream(file));
            } catch (IOException e) {
                LogUtil.e(TAG, "parseManifestLocalForVersion: " + e.getLocalizedMessage());
            }
        }
        if (content == null) {
            return -1;
        }
        appVersion[0] = content.appVersion;
        updateAppRate[0] = content.updateAppRate;
        numFiles[0] = content.items.size();
        return content.version;
    }

    /**
     * Version of the manifest at url; -1 when it cannot be read.
     */
    public static int parseManifestRemoteForVersion(String url) {
        // The app version is read into a throwaway array and discarded.
        return parseManifestRemote(url, new String[1]);
    }

    /**
     * GETs the manifest at url with the download credentials; its app version goes into
     * appVersion[0]. Returns its version, -1 when it cannot be read.
     */
    static int parseManifestRemote(String url, String[] appVersion) {
        appVersion[0] = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The two EPUtility values are joined as user:password for Basic authentication.
            // NO_WRAP keeps the Base64 text free of line breaks that would corrupt the header.
            String credentials = EPUtility.genAuthParam1() + ":" + EPUtility.genAuthParam2();
            connection.setRequestProperty("Authorization", "Basic " +
                    Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            int code = connection.getResponseCode();
            // Any status other than 200 counts as unreadable, and the body is not parsed.
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, "Remote manifest " + url + ": HTTP " + code);
                return -1;
            }
            Content content = parse(connection.getInputStream());
            if (content == null) {
                return -1;
            }
            appVersion[0] = content.appVersion;
            return content.version;
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "Remote manifest " + url + ": " + e.getLocalizedMessage());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Whether every item of the manifest read from the stream lies in the folder of confid; its
     * version goes into version[0]. Closes the stream.
     */
    public static boolean parseManifestAllLocal(String confid, InputStream manifest, int[] version) {
        Content content = parse(manifest);
        if (content == null) {
            return false;
        }
        // The version is stored before the file check, so the caller gets it even when a missing
        // file makes the result false.
        version[0] = content.version;
        for (ManifestItem item : content.items) {
            if (!ManifestItemFactory.FileExistsLocal(item.GetFileName(), confid)) {
                LogUtil.e(TAG, "Missing manifest file: " + item.GetFileName());
                return false;
            }
        }
        // Even with every file present, a manifest without a readable version fails.
        return content.version != -1;
    }
}
