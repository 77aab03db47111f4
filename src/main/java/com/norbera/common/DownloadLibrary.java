/*
 * Keeps a url-to-item map of files fetched into an event folder, and mirrors each item's url, path
 * and flags in library_<name>.xml. The constructor rebuilds the map from that file, AddItem adds
 * rows, and Save and DeleteItem keep the file in step. Items download on a thread pool shared by
 * every library. When a download ends, DownloadDone updates the item's flags and posts the result
 * to every registered handler on the main thread, and NotifyPercent relays progress the same way.
 */
package com.norbera.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Manifest.LibraryXml;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A set of files fetched from URLs into an event folder (images, documents, journal files),
 * kept in library_<name>.xml (LibraryXml) so they survive restarts. Downloads run in the
 * background; the registered handlers hear about every item on the main thread.
 */
public class DownloadLibrary {
    private static final String TAG = "DownloadLibrary";

    /**
     * The pool is static, so all libraries together run at most three downloads at once.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private final String mConfid;
    private final String mType;
    private final LibraryXml mLibraryXml;
    /**
     * The map keeps insertion order, so AddNextToDownload picks the earliest-added item still to
     * fetch.
     */
    private final LinkedHashMap<String, DownloadLibraryItem> mItems = new LinkedHashMap<String, DownloadLibraryItem>();
    /**
     * The main-thread loops iterate over a snapshot, so Register or UnRegister during a
     * notification does not disturb them.
     */
    private final CopyOnWriteArrayList<DownloadLibraryItem.DownloadLibraryHandler> mHandlers =
            new CopyOnWriteArrayList<DownloadLibraryItem.DownloadLibraryHandler>();
    private NetworkFile.NetworkFileHandler mNetworkFileHandler = null;

    /**
     * Opens (or starts) the library "name" of event confid; type is written to new items
     * (image, doc, xml).
     */
    public DownloadLibrary(String confid, String name, String type) {
        mConfid = confid;
        mType = type;
        String xmlPath = FilesUtil.getFile(confid, "library_" + name + ".xml");
        mLibraryXml = new LibraryXml(xmlPath);
        // OpenFile is tried only when the file exists, so a new library starts empty.
        if (new File(xmlPath).exists() && mLibraryXml.OpenFile(xmlPath)) {
            int n = mLibraryXml.getNumSubItems(0);
            for (int i = 0; i < n; i++) {
                NorbeRaElement e = mLibraryXml.GetElement(0, i);
                String url = e.GetAttribute("url");
                String path = e.GetAttribute("path");
                // Entries without a url or a path are skipped.
                if (url.length() == 0 || path.length() == 0) {
                    continue;
                }
                // An entry marked local whose file is gone is loaded as not local, so it is
                // fetched again.
                boolean local = e.GetAttribute("local").equals("true") && new File(path).exists();
                // Any value other than "false" means the item is still to be downloaded.
                boolean download = !e.GetAttribute("download").equals("false");
                mItems.put(url, new DownloadLibraryItem(this, url, path, local, download));
            }
        }
    }

    public synchronized DownloadLibraryItem GetItem(String url) {
        return mItems.get(url);
    }

    public boolean AddItem(String url) {
        return AddItem(url, "", "", false, false);
    }

    public boolean AddItem(String url, boolean bEncrypt) {
        return AddItem(url, "", "", false, bEncrypt);
    }

    /**
     * Adds url and starts its download when online. False when it is already in the library or
     * is not a URL.
     */
    public boolean AddItem(String url, String user, String pass, boolean bPost, boolean bEncrypt) {
        if (url == null || url.length() == 0) {
            return false;
        }
        DownloadLibraryItem item;
        synchronized (this) {
            // The check and the put happen under one lock, so two callers adding the same url
            // create only one item.
            if (mItems.containsKey(url)) {
                return false;
            }
            item = new DownloadLibraryItem(this, url, FilesUtil.getFile(mConfid, FileNameFor(url)), false, true);
            item.SetUsernamePassword(user, pass);
            item.SetPost(bPost);
            item.SetEncrypt(bEncrypt);
            item.SetNetworkFileHandler(mNetworkFileHandler);
            mItems.put(url, item);
            mLibraryXml.AddLibraryItem(mType, false, true, url, item.GetFilePath());
            SaveXml();
        }
        // The download starts outside the lock, and offline items stay queued until
        // DownloadPending or AddNextToDownload runs.
        if (ConnectivityUtil.isOnline()) {
            item.Download();
        }
        return true;
    }

    /** Removes the item and its file. */
    public synchronized void DeleteItem(String url) {
        DownloadLibraryItem item = mItems.remove(url);
        if (item != null) {
            item.Cancel();
            new File(item.GetFilePath()).delete();
            mLibraryXml.DeleteLibraryItem(url);
            SaveXml();
        }
    }

    /** Drops the stored file so that the item is fetched again. */
    public void ResetItem(String url) {
        DownloadLibraryItem item = GetItem(url);
        if (item != null) {
            new File(item.GetFilePath()).delete();
            // SetLocal(false) also sets the download flag back to true and saves the item.
            item.SetLocal(false);
        }
    }

    /** Starts the next item still to be fetched, if none is being fetched. */
    public boolean AddNextToDownload() {
        DownloadLibraryItem next = null;
        synchronized (this) {
            for (DownloadLibraryItem item : mItems.values()) {
                if (item.IsDownloading()) {
                    // One running download is enough to stop this call, so it starts at most one
                    // item at a time.
                    return false;
                }
                if (next == null && !item.Local() && item.GetDownload()) {
                    next = item;
                }
            }
        }
        return next != null && next.Download();
    }

    /** Starts every item still to be fetched. */
    void DownloadPending() {
        // Items() returns a copy, so downloads are started without holding the library lock.
        for (DownloadLibraryItem item : Items()) {
            if (!item.Local() && item.GetDownload()) {
                item.Download();
            }
        }
    }

    /** Stops the downloads in progress. */
    public void cancel() {
        for (DownloadLibraryItem item : Items()) {
            item.Cancel();
        }
    }

    public void Register(DownloadLibraryItem.DownloadLibraryHandler handler) {
        if (handler != null) {
            mHandlers.addIfAbsent(handler);
        }
    }

    public void UnRegister(DownloadLibraryItem.DownloadLibraryHandler handler) {
        mHandlers.remove(handler);
    }

    /** Progress of the downloads started from now on goes to handler. */
    public void SetNetworkFileHandler(NetworkFile.NetworkFileHandler handler) {
        mNetworkFileHandler = handler;
    }

    NetworkFile.NetworkFileHandler GetNetworkFileHandler() {
        return mNetworkFileHandler;
    }

    synchronized int GetNumItems() {
        return mItems.size();
    }

    synchronized int GetNumLocalItems() {
        int n = 0;
        for (DownloadLibraryItem item : mItems.values()) {
            if (item.Local()) {
                n++;
            }
        }
        return n;
    }

    private synchronized ArrayList<DownloadLibraryItem> Items() {
        return new ArrayList<DownloadLibraryItem>(mItems.values());
    }

    void Execute(Runnable download) {
        sExecutor.execute(download);
    }

    /** Writes the item's state to the library file. */
    synchronized void Save(DownloadLibraryItem item) {
        // An item deleted while its download ran is not written back into the file.
        if (mItems.containsKey(item.GetUrl())) {
            mLibraryXml.SetLibraryItem(item.GetUrl(), String.valueOf(item.Local()),
                    String.valueOf(item.GetDownload()), item.GetFilePath());
            SaveXml();
        }
    }

    private void SaveXml() {
        if (!mLibraryXml.Save()) {
            LogUtil.e(TAG, "Unable to save the library of " + mConfid);
        }
    }

    /** Result of an item's download (NetworkFile code), on the download thread. */
    void DownloadDone(final DownloadLibraryItem item, final int result) {
        final String url = item.GetUrl();
        LogUtil.i(TAG, "Download " + url + ": " + result);
        // A cancelled download changes no flags and notifies no handler.
        if (result == NetworkFile.NF_CANCELLED) {
            return;
        }
        if (result == NetworkFile.NF_OK) {
            item.SetDownload(false);
            // SetLocal saves both flags. For 404 the download flag is cleared and saved
            // explicitly, so pending runs skip that url. Any other failure leaves the flags as
            // they were, so a later DownloadPending tries the item again.
            item.SetLocal(true);
        } else if (result == 404) {
            item.SetDownload(false);
            Save(item);
        }
        sMain.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadLibraryItem.DownloadLibraryHandler handler : mHandlers) {
                    if (result == NetworkFile.NF_OK) {
                        handler.DownloadLibraryUpdate(url);
                    } else if (result == 401) {
                        handler.DownloadLibraryAuthenticationError(url);
                    } else if (result == 403) {
                        handler.DownloadLibraryPermissionError(url);
                    } else if (result == 404) {
                        handler.DownloadLibraryFileNotFoundError(url);
                    } else {
                        // Only NF_NO_SPACE sets bNoSpace to true, and every other code passes
                        // false.
                        handler.DownloadLibraryUpdateFailed(url, result == NetworkFile.NF_NO_SPACE);
                    }
                }
            }
        });
    }

    void NotifyPercent(final String url, final int percent) {
        // Nothing is posted when no handler is registered.
        if (mHandlers.isEmpty()) {
            return;
        }
        sMain.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadLibraryItem.DownloadLibraryHandler handler : mHandlers) {
                    handler.DownloadLibraryUpdatePercent(url, percent);
                }
            }
        });
    }

    /** dl_<hash of url>_<last segment>: unique per URL, keeps the extension. */
    private static String FileNameFor(String url) {
        String last = Uri.parse(url).getLastPathSegment();
        // For a url ending in ".../files/report(1).pdf" the last segment becomes "report_1_.pdf",
        // giving "dl_<hex of url hash>_report_1_.pdf". A url with no path segment ends in "_".
        last = (last == null) ? "" : last.replaceAll("[^A-Za-z0-9._@-]", "_");
        return "dl_" + Integer.toHexString(url.hashCode()) + "_" + last;
    }
}
