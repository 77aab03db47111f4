package com.norbera.common;

import com.norbera.common.Manifest.ManifestManager;
import com.norbera.common.Utils.ConnectivityUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download libraries of the events: images met at run time, the event's static images and
 * event images (both fetched from the event's folder on the server), and documents.
 */
public class DownloadLibraryManager {
    private static final String IMAGES = "images";
    private static final String STATIC = "static";
    private static final String EVENT = "event";
    private static final String DOCS = "docs";

    private final ManifestManager mManifestManager;
    /** Keyed by confid + "/" + library name. */
    private final HashMap<String, DownloadLibrary> mLibraries = new HashMap<String, DownloadLibrary>();

    public DownloadLibraryManager(ManifestManager manifestManager) {
        mManifestManager = manifestManager;
    }

    private static String CurrentConfid() {
        return App.data().getCurrentConfid();
    }

    /**
     * Synchronized so that two threads asking for the same library get the same instance.
     */
    private synchronized DownloadLibrary GetLibrary(String confid, String name, String type) {
        String key = confid + "/" + name;
        DownloadLibrary library = mLibraries.get(key);
        if (library == null) {
            library = new DownloadLibrary(confid, name, type);
            mLibraries.put(key, library);
        }
        return library;
    }

    /** Fetches what the current event's libraries still lack. */
    public void startDownloadLibraryDownloads() {
        // Offline, nothing starts. Items added later still start on their own when online.
        if (!ConnectivityUtil.isOnline()) {
            return;
        }
        String confid = CurrentConfid();
        getImageLibrary(confid).DownloadPending();
        getStaticImageLibrary(confid).DownloadPending();
        getEventImageLibrary(confid).DownloadPending();
        getDownloadLibrary().DownloadPending();
    }

    public DownloadLibrary getImageLibrary() {
        return getImageLibrary(CurrentConfid());
    }

    public DownloadLibrary getImageLibrary(String confid) {
        return GetLibrary(confid, IMAGES, "image");
    }

    public DownloadLibrary getStaticImageLibrary(String confid) {
        return GetLibrary(confid, STATIC, "image");
    }

    public DownloadLibrary getEventImageLibrary(String confid) {
        return GetLibrary(confid, EVENT, "image");
    }

    /** The documents (PDFs) of the current event. */
    public DownloadLibrary getDownloadLibrary() {
        return GetLibrary(CurrentConfid(), DOCS, "doc");
    }

    /** Local path of the current event's static image name ("" until it is downloaded). */
    public String getEventStaticImagePath(String name) {
        // Static images live under event_static_images/ of the manifest's folder.
        return LocalPath(getStaticImageLibrary(CurrentConfid()), "event_static_images/" + name);
    }

    /** Local path of the current event's image name, e.g. "event_images/cat_bg_1.png". */
    public String getEventImagePath(String name) {
        return LocalPath(getEventImageLibrary(CurrentConfid()), name);
    }

    /**
     * The local file of the event folder's file name in library; when the library doesn't know
     * it yet, it is queued, so that a later call finds it.
     */
    private String LocalPath(DownloadLibrary library, String name) {
        String base = mManifestManager.getManifest().getDefinesXml().getDefines().getManifestUrl();
        // For example, ".../ev/manifest.xml" with "event_images/cat_bg_1.png" gives
        // ".../ev/event_images/cat_bg_1.png".
        int slash = base.lastIndexOf('/');
        if (slash < 0) {
            // A manifest URL without a slash has no folder to fetch from.
            return "";
        }
        String url = base.substring(0, slash + 1) + name;
        DownloadLibraryItem item = library.GetItem(url);
        if (item == null) {
            // Also starts the download when online. This call still returns "".
            library.AddItem(url);
            return "";
        }
        return item.Local() ? item.GetFilePath() : "";
    }

    /**
     * Only the three image libraries count; documents are left out.
     */
    public int totalEventFiles(String confid) {
        return getImageLibrary(confid).GetNumItems() + getStaticImageLibrary(confid).GetNumItems()
                + getEventImageLibrary(confid).GetNumItems();
    }

    public int totalLocalEventFiles(String confid) {
        return getImageLibrary(confid).GetNumLocalItems() + getStaticImageLibrary(confid).GetNumLocalItems()
                + getEventImageLibrary(confid).GetNumLocalItems();
    }

    public boolean allEventLibrariesLocal(String confid) {
        // True for an event with no items at all (0 == 0).
        return totalEventFiles(confid) == totalLocalEventFiles(confid);
    }

    /** Forgets (and stops) the libraries of events other than the current one. */
    public synchronized void closeEventLibraries() {
        // The trailing "/" keeps confid "12" from matching keys of confid "123".
        String prefix = CurrentConfid() + "/";
        for (String key : new ArrayList<String>(mLibraries.keySet())) {
            if (!key.startsWith(prefix)) {
                // Stops the removed library's downloads. A later call for that event rebuilds the
                // library from its file.
                mLibraries.remove(key).cancel();
            }
        }
    }
}
