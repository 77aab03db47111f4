/*
 * Tracks one event download through a four-value state. The constructor either finds the manifest
 * already present or starts a download task on the thread-pool executor. GetState resolves a
 * finished task into DOWNLOADED or FAILED on demand. Cancelling is possible only while the state
 * still reads DOWNLOADING.
 */
package com.norbera.common.Manifest;

import android.os.AsyncTask;

import com.norbera.common.Utils.LogUtil;

/**
 * The download of one event's data package from its manifest URL (a ManifestDownloadTask).
 */
public class RemoteManifest {
    private static final String TAG = "RemoteManifest";

    public enum State {
        DOWNLOADING,
        DOWNLOADED,
        FAILED,
        CANCELLED
    }

    private final String mConfid;
    /**
     * Stays null when the manifest already existed; the size getters then return 0.
     */
    private ManifestDownloadTask mTask = null;
    private State mState;

    /**
     * Starts downloading the event's package unless its manifest is already in its folder.
     */
    RemoteManifest(String confid, String manifestUrl) {
        mConfid = confid;
        if (new BaseManifest(confid).manifestExists()) {
            mState = State.DOWNLOADED;
        } else {
            mState = State.DOWNLOADING;
            mTask = new ManifestDownloadTask(confid, 0, manifestUrl, true);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized State GetState() {
        // The task's result is read lazily on the first call after it finishes; mState is
        // DOWNLOADING only when mTask was created.
        if (mState == State.DOWNLOADING && mTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                mState = mTask.get() ? State.DOWNLOADED : State.FAILED;
            } catch (Exception e) {
                LogUtil.e(TAG, "Download of " + mConfid + ": " + e.getLocalizedMessage());
                mState = State.FAILED;
            }
        }
        return mState;
    }

    public synchronized void cancelTask() {
        // GetState runs first so that a download that has already finished is not marked
        // cancelled.
        if (mTask != null && GetState() == State.DOWNLOADING) {
            mTask.cancel(true);
            // CANCELLED is final, because GetState only changes a DOWNLOADING state.
            mState = State.CANCELLED;
        }
    }

    long getPackageDownloadSize() {
        return mTask == null ? 0 : mTask.getPackageDownloadSize();
    }

    long getPackageFileSize() {
        return mTask == null ? 0 : mTask.getPackageFileSize();
    }
}
