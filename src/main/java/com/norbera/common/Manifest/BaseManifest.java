package com.norbera.common.Manifest;

import android.util.Pair;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * An event's manifest.xml (in the event folder) with its items, and the readers and database of
 * the files it lists. The bundled event's manifest is read from the assets until it is copied.
 */
public class BaseManifest {
    private static final String TAG = "BaseManifest";

    protected String mConfid;
    protected int mManifestVersion = -1;
    protected int mUpdateAppRate = 0;
    protected ArrayList<ManifestItem> mManifestList = new ArrayList<>();
    protected ArrayList<Pair<String, String>> mAssetList = new ArrayList<>();

    protected DefinesXml definesXml;
    protected LayoutXml layoutXml;
    protected ActivityXml activityXml;
    private CategoriesXml categoriesXml;
    private ExhCategoriesXml exhCategoriesXml;
    private NorbeRaDatabase database;

    public BaseManifest() {
    }

    public BaseManifest(String confid) {
        mConfid = confid;
        // The manifest is read once here; -1 means none could be read.
        mManifestVersion = parseManifest();
    }

    /**
     * Reads the event's manifest into the item and asset lists; returns its version, -1 when there
     * is none.
     */
    protected int parseManifest() {
        InputStream is = null;
        File local = new File(FilesUtil.getFile(mConfid, "manifest.xml"));
        try {
            // The copy in the event folder wins. Only the primary event falls back to the bundled
            // asset; for any other event without a file, is stays null.
            if (local.isFile()) {
                is = new FileInputStream(local);
            } else if (mConfid != null && mConfid.equals(App.data().getPrimaryConfid())) {
                is = App.getAppContext().getAssets().open("data/manifest.xml");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open manifest of " + mConfid + ": " + e.getLocalizedMessage());
        }
        // When content is null, the item and asset lists keep their earlier contents.
        ManifestParser.Content content = ManifestParser.parse(is);
        if (content == null) {
            LogUtil.e(TAG, "No manifest for " + mConfid);
            return -1;
        }
        mManifestList = content.items;
        mAssetList = content.assets;
        mUpdateAppRate = content.updateAppRate;
        return content.version;
    }

    public boolean manifestExists() {
        return new File(FilesUtil.getFile(mConfid, "manifest.xml")).isFile();
    }

    public String getManifestVersion() {
        return String.valueOf(mManifestVersion);
    }

    private ManifestItem findItem(ManifestItem.ManifestType type) {
        for (ManifestItem item : mManifestList) {
            if (item.GetType() == type) {
                return item;
            }
        }
        return null;
    }

    private String itemPath(ManifestItem.ManifestType type, String fallback) {
        ManifestItem item = findItem(type);
        // Null only when the manifest lists no such item and there is no fallback. Otherwise the
        // listed name, else the fallback, resolved in the event folder.
        if (item == null && fallback == null) {
            return null;
        }
        return FilesUtil.getFile(mConfid, item != null ? item.GetFileName() : fallback);
    }

    /**
     * The event database (the manifest's db item), opened; null when it cannot be opened.
     */
    public synchronized NorbeRaDatabase getDatabase() {
        // The database is cached only after OpenFile succeeds, so a failed open is tried again on
        // the next call.
        if (database == null) {
            ManifestItem item = findItem(ManifestItem.ManifestType.ManifestTypeDb);
            if (item == null) {
                LogUtil.e(TAG, "The manifest of " + mConfid + " lists no database");
                return null;
            }
            NorbeRaDatabase db = new NorbeRaDatabase(FilesUtil.getDir(mConfid), item.GetFileName(), false);
            if (db.OpenFile()) {
                database = db;
            }
        }
        return database;
    }

    /** The manifest's defines file, or null when it lists none. */
    public synchronized DefinesXml getDefinesXml() {
        // The path is looked up on every call, but the file is opened only the first time. A
        // reader already opened is kept even if the manifest later names another file.
        String path = itemPath(ManifestItem.ManifestType.ManifestTypeDefines, null);
        if (definesXml == null && path != null) {
            definesXml = new DefinesXml(path, "defines");
            definesXml.Open();
        }
        return definesXml;
    }

    /** The manifest's layout file, or null when it lists none. */
    public synchronized LayoutXml getLayoutXml() {
        String path = itemPath(ManifestItem.ManifestType.ManifestTypeLayout, null);
        if (layoutXml == null && path != null) {
            layoutXml = new LayoutXml(path, "layout");
            layoutXml.Open();
        }
        return layoutXml;
    }

    /** The manifest's activity file, or null when it lists none. */
    public synchronized ActivityXml getActivityXml() {
        String path = itemPath(ManifestItem.ManifestType.ManifestTypeActivity, null);
        if (activityXml == null && path != null) {
            activityXml = new ActivityXml(path, "activity");
            activityXml.Open();
        }
        return activityXml;
    }

    /** The agenda categories (categories_0.xml unless the manifest names the file). */
    public synchronized CategoriesXml getCategoriesXml() {
        if (categoriesXml == null) {
            // Always opened, even when the manifest lists no categories item; the fixed file name
            // is used then.
            categoriesXml = new CategoriesXml(
                    itemPath(ManifestItem.ManifestType.ManifestTypeCategories, "categories_0.xml"), "categories");
            categoriesXml.Open();
        }
        return categoriesXml;
    }

    /** The exhibitor categories (exhcategories_0.xml unless the manifest names the file). */
    public synchronized ExhCategoriesXml getExhCategoriesXml() {
        if (exhCategoriesXml == null) {
            exhCategoriesXml = new ExhCategoriesXml(
                    itemPath(ManifestItem.ManifestType.ManifestTypeExhCategories, "exhcategories_0.xml"),
                    "exhcategories");
            exhCategoriesXml.Open();
        }
        return exhCategoriesXml;
    }

    /**
     * Removes what an interrupted or finished update leaves in the event folder: the downloaded
     * package, the new manifest's temporary copy and databases of other manifest versions.
     */
    public void cleanupManifestFiles() {
        ManifestItem db = findItem(ManifestItem.ManifestType.ManifestTypeDb);
        File[] files = new File(FilesUtil.getDir(mConfid)).listFiles();
        // Nothing is deleted without a parsed manifest (version -1) or when the folder cannot be
        // listed.
        if (files == null || mManifestVersion == -1) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Databases of other versions go, along with their -wal, -shm and -journal files. With
            // course_12.jet current, course_11.jet-wal is deleted and course_12.jet-wal is kept.
            // With no db item, no database file is deleted.
            boolean oldDb = db != null && name.matches("course_\\d+\\.jet(-wal|-shm|-journal)?")
                    && !name.startsWith(db.GetFileName());
            if (name.equals("manifest_tmp.xml") || name.matches("(min_)?package_\\d+\\.zip") || oldDb) {
                // A failed delete is only logged; the file stays for the next cleanup.
                LogUtil.i(TAG, "cleanupManifestFiles: " + name + (file.delete() ? " deleted" : " not deleted"));
            }
        }
    }
}
