package com.norbera.common.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbera.common.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The event folders and files. Every event lies flat in its own folder
 * <app files dir>/<confid>; bundled files come from the APK assets.
 */
public class FilesUtil {
    private static final String TAG = "FilesUtil";

    /** The folder of the current event. */
    public static String getDir() {
        return getDir(App.data().getCurrentConfid());
    }

    /** The folder of an event, created when missing (no trailing slash). */
    public static String getDir(String confid) {
        // A null confid gives the files dir itself.
        File dir = new File(App.getAppContext().getFilesDir(), confid == null ? "" : confid);
        // mkdirs returns false for an existing folder, hence the isDirectory check first. A
        // failure is only logged and the path is still returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "Unable to create directory: " + dir.getAbsolutePath());
        }
        return dir.getAbsolutePath();
    }

    public static String getFile(String confid, String name) {
        return getDir(confid) + "/" + name;
    }

    /** Path of a database in the app's databases folder. */
    public static String getDatabaseFile(String name) {
        return App.getAppContext().getDatabasePath(name).getAbsolutePath();
    }

    /** Opens an event file; null when it does not exist. */
    public static FileInputStream openFileInput(String confid, String name) {
        try {
            return new FileInputStream(getFile(confid, name));
        } catch (FileNotFoundException e) {
            LogUtil.i(TAG, "openFileInput: no " + name + " for " + confid);
            // The caller closes a non-null stream.
            return null;
        }
    }

    public static void createEventDirectory(String confid) {
        getDir(confid);
    }

    /**
     * The asset is a zip: its first file entry is written to the event file dest.
     * False when the asset is missing or is not a zip.
     */
    public static boolean unzipAssetToFile(String confid, String asset, String dest) {
        return unzipAssetToFile(confid, asset, dest, false);
    }

    /**
     * With allEntries, every entry of the zip asset is extracted into the event folder, keeping
     * its relative path (dest then only names the zip in the log); otherwise see the 3-argument form.
     */
    public static boolean unzipAssetToFile(String confid, String asset, String dest, boolean allEntries) {
        try (InputStream in = App.getAppContext().getAssets().open(asset)) {
            if (allEntries) {
                return extract(in, new File(getDir(confid)), true) > 0;
            }
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Only the first file entry is written; the rest of the archive is ignored.
                    return writeStream(zis, getFile(confid, dest));
                }
            }
        } catch (IOException e) {
            LogUtil.i(TAG, "unzipAssetToFile " + asset + " -> " + dest + ": " + e.getLocalizedMessage());
        }
        return false;
    }

    /** Extracts dir + file (a zip) into dir, each entry by its file name only. */
    public static boolean unzip(String dir, String file) {
        return unzipFile(dir, file, false);
    }

    /** Extracts dir + file (a zip) into dir, keeping the entries' relative paths. */
    public static boolean unzip_universal(String dir, String file) {
        return unzipFile(dir, file, true);
    }

    public static boolean copyFileToFile(String src, String dest) {
        try (InputStream in = new FileInputStream(src)) {
            return writeStream(in, dest);
        } catch (IOException e) {
            LogUtil.e(TAG, "copyFileToFile " + src + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * An app image by name (".png" added when the name has none): an absolute path, else the
     * current event's folder, else the bundled asset images/.
     */
    public static Bitmap getBitmap(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Absolute paths get neither ".png" nor the fallbacks.
        if (name.startsWith("/")) {
            return BitmapFactory.decodeFile(name);
        }
        String file = withPng(name);
        Bitmap bm = decodeEventFile(file);
        return bm != null ? bm : decodeAsset("images/" + file);
    }

    /** A bundled asset image, e.g. "images/nav_email@2x" (".png" added when missing). */
    public static Bitmap getBitmapFromAssetImages(String path) {
        return decodeAsset(withPng(path));
    }

    /**
     * A static image of the event (splash, sponsor, banner) by base name: the event folder first
     * (downloaded update), then the bundled event (asset data/), then asset images/.
     */
    public static Bitmap getStaticEventBitmap(String name) {
        String file = withPng(name);
        Bitmap bm = decodeEventFile(file);
        if (bm == null) {
            bm = decodeAsset("data/" + file);
        }
        return bm != null ? bm : decodeAsset("images/" + file);
    }

    /** Drawable resource id by name (extension ignored); 0 when there is none. */
    public static int getDrawableResource(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole; "icon.png" becomes "icon".
        String resName = dot > 0 ? name.substring(0, dot) : name;
        Context ctx = App.getAppContext();
        int id = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        if (id == 0) {
            LogUtil.w(TAG, "No drawable named " + resName);
        }
        return id;
    }

    //---------------------------------------------------------------------------------------------

    /** Writes the stream to the file path (parent folders created); the stream is not closed. */
    static boolean writeStream(InputStream in, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LogUtil.e(TAG, "Unable to create directory: " + parent);
            return false;
        }
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[16384];
            int n;
            // On a ZipInputStream, read returns -1 at the end of the current entry, so only that
            // entry is copied.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write " + destPath + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    private static boolean unzipFile(String dir, String file, boolean keepPaths) {
        // dir and file are joined without a separator, so dir must end with "/".
        try (InputStream in = new FileInputStream(dir + file)) {
            // An archive with no file entries counts as success here, while the allEntries asset
            // form returns false for it.
            return extract(in, new File(dir), keepPaths) >= 0;
        } catch (IOException e) {
            LogUtil.e(TAG, "unzip " + dir + file + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    /** Extracts every file entry into dir; returns the number written, -1 on an error. */
    private static int extract(InputStream in, File dir, boolean keepPaths) throws IOException {
        // The trailing separator keeps a sibling folder with the same prefix, e.g. ".../ev10"
        // against root ".../ev1/", from passing the startsWith check.
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
        int count = 0;
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            // Without keepPaths, "a/b/c.txt" is written as dir/c.txt, and entries sharing a file
            // name overwrite each other in zip order.
            String name = keepPaths ? entry.getName() : new File(entry.getName()).getName();
            File out = new File(dir, name);
            // The canonical path resolves "../" and links, so an entry that would land outside dir
            // stops the whole extraction with -1; entries written before it stay on disk.
            if (!out.getCanonicalPath().startsWith(root)) {
                LogUtil.e(TAG, "Refused zip entry outside " + dir + ": " + entry.getName());
                return -1;
            }
            // writeStream leaves zis open and reads only to the end of the current entry, so the
            // next getNextEntry continues with the following entry.
            if (!writeStream(zis, out.getPath())) {
                return -1;
            }
            count++;
        }
        return count;
    }

    private static String withPng(String name) {
        // An extension counts only after the last "/": "logo" becomes "logo.png", "logo.jpg"
        // stays, and "v1.2/logo" becomes "v1.2/logo.png".
        return name.lastIndexOf('.') > name.lastIndexOf('/') ? name : name + ".png";
    }

    private static Bitmap decodeEventFile(String file) {
        // getDir creates the current event folder as a side effect.
        File f = new File(getDir(), file);
        return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    private static Bitmap decodeAsset(String path) {
        try (InputStream in = App.getAppContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.w(TAG, "No asset image " + path);
            return null;
        }
    }
}
