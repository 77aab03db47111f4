package com.norbera.common.Manifest;

import com.norbera.common.Utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the current event's manifest, knows when a downloaded update waits to be announced, and
 * runs the downloads of other events.
 */
public class ManifestManager {
    private static final String TAG = "ManifestManager";
    /**
     * Ten minutes. This rate stays until a manifest gives a positive update_app_rate.
     */
    private static final int DEFAULT_REQUEST_RATE = 600;

    /** Seconds between requests to the event server (manifest update_app_rate). */
    public int manifestRequestRate = DEFAULT_REQUEST_RATE;

    private EPManifest mManifest = null;
    private int mNotifiedVersion = -1;
    private final Map<String, RemoteManifest> mEventDownloads = new HashMap<>();

    /**
     * The manifest is created once and later calls return the same object. Its update rate is
     * applied only then, and a rate of 0 or less keeps the previous one.
     */
    public synchronized EPManifest getManifest() {
        if (mManifest == null) {
            mManifest = new EPManifest();
            if (mManifest.mUpdateAppRate > 0) {
                manifestRequestRate = mManifest.mUpdateAppRate;
            }
        }
        return mManifest;
    }

    /**
     * True while the event folder holds a newer manifest (a downloaded update) than the one in use
     * and it has not been announced yet.
     */
    public boolean notificationRequired() {
        EPManifest manifest = getManifest();
        int localVersion = ManifestParser.parseManifestLocalForVersion(manifest.mConfid, new String[1],
                new int[1], new int[1]);
        // mNotifiedVersion stops a second notice for the same downloaded version. A still newer
        // download notifies again.
        return localVersion > manifest.mManifestVersion && localVersion != mNotifiedVersion;
    }

    /**
     * Records the version now on disk, not the one in use, so notificationRequired stays false
     * until a newer file arrives.
     */
    public void setNotified() {
        mNotifiedVersion = ManifestParser.parseManifestLocalForVersion(getManifest().mConfid, new String[1],
                new int[1], new int[1]);
    }

    public synchronized void shutdown() {
        // Cancels every running event download and forgets them all.
        for (RemoteManifest download : mEventDownloads.values()) {
            download.cancelTask();
        }
        mEventDownloads.clear();
    }

    /**
     * Starts downloading the event confid listed in projects; null when it is not listed.
     */
    public synchronized RemoteManifest startEventDownload(ProjectsXml projects, String confid) {
        for (int i = 0; i < projects.getNumSubItems(0); i++) {
            if (projects.GetProjectConfid(i).equals(confid)) {
                // A second start for the same event cancels the earlier download first, so at most
                // one runs per confid.
                cancelEventDownload(confid);
                RemoteManifest download = new RemoteManifest(confid, projects.GetProjectManifestUrl(i));
                mEventDownloads.put(confid, download);
                return download;
            }
        }
        LogUtil.e(TAG, "Event not in the projects list: " + confid);
        return null;
    }

    public synchronized void cancelEventDownload(String confid) {
        RemoteManifest download = mEventDownloads.remove(confid);
        if (download != null) {
            download.cancelTask();
        }
    }

    public boolean eventManifestExists(String confid) {
        return new BaseManifest(confid).manifestExists();
    }

    public synchronized long getPackageDownloadSize(String confid) {
        RemoteManifest download = mEventDownloads.get(confid);
        // Gives 0 when no download for confid was started or it was cancelled. getPackageFileSize
        // below does the same.
        return download == null ? 0 : download.getPackageDownloadSize();
    }

    public synchronized long getPackageFileSize(String confid) {
        RemoteManifest download = mEventDownloads.get(confid);
        return download == null ? 0 : download.getPackageFileSize();
    }
}
