package com.norbera.common;

import com.norbera.common.Utils.EPUtility;

/**
 * One file of a DownloadLibrary: its URL, the local file it is stored in, whether that file is
 * there, and how to fetch it (credentials, POST, encrypted storage).
 */
public class DownloadLibraryItem {

    /** Told (on the main thread) about every item of the libraries it is registered with. */
    public interface DownloadLibraryHandler {
        public void DownloadLibraryUpdate(String url);

        public void DownloadLibraryUpdatePercent(String url, int percent);

        public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace);

        public void DownloadLibraryAuthenticationError(String url);

        public void DownloadLibraryPermissionError(String url);

        public void DownloadLibraryFileNotFoundError(String url);
    }

    private final DownloadLibrary mLibrary;
    private final String mUrl;
    private final String mPath;
    /**
     * Written on the download thread and read elsewhere, hence volatile.
     */
    private volatile boolean bLocal;
    /** False once the server reported the file missing: pending downloads skip it. */
    private volatile boolean bDownload;
    private boolean bEncrypt = false;
    private boolean bPost = false;
    private String mUser = "";
    private String mPass = "";
    /**
     * Wins over the library's handler when set.
     */
    private NetworkFile.NetworkFileHandler mNetworkFileHandler = null;
    /** Set while a download runs. */
    private NetworkFile mNetworkFile = null;

    DownloadLibraryItem(DownloadLibrary library, String url, String path, boolean local, boolean download) {
        mLibrary = library;
        mUrl = url;
        mPath = path;
        bLocal = local;
        bDownload = download;
    }

    String GetUrl() {
        return mUrl;
    }

    public String GetFilePath() {
        return mPath;
    }

    public boolean Local() {
        return bLocal;
    }

    public boolean GetLocal() {
        return bLocal;
    }

    public void SetLocal(boolean local) {
        bLocal = local;
        // Marking a file not local also re-enables download, so even an item that got a 404 is
        // fetched again.
        if (!local) {
            bDownload = true;
        }
        // Every SetLocal writes the library file.
        mLibrary.Save(this);
    }

    boolean GetDownload() {
        return bDownload;
    }

    /**
     * Doesn't save. Callers call Save themselves when needed.
     */
    void SetDownload(boolean download) {
        bDownload = download;
    }

    public void SetEncrypt(boolean encrypt) {
        bEncrypt = encrypt;
    }

    public void SetPost(boolean post) {
        bPost = post;
    }

    public void SetUsernamePassword(String user, String pass) {
        mUser = (user == null) ? "" : user;
        mPass = (pass == null) ? "" : pass;
    }

    public void SetNetworkFileHandler(NetworkFile.NetworkFileHandler handler) {
        mNetworkFileHandler = handler;
    }

    synchronized boolean IsDownloading() {
        return mNetworkFile != null;
    }

    synchronized void Cancel() {
        if (mNetworkFile != null) {
            mNetworkFile.cancel();
        }
    }

    /**
     * Starts fetching the file in the background (again, if it is already local); the library's
     * handlers hear the result. False when the URL can't be fetched.
     */
    public boolean Download() {
        // Items that aren't HTTP are never fetched and stay not local.
        if (!EPUtility.IsHTTP(mUrl)) {
            return false;
        }
        final NetworkFile networkFile;
        synchronized (this) {
            // At most one NetworkFile per item. A second call reports success without starting
            // another download.
            if (mNetworkFile != null) {
                return true;
            }
            networkFile = new NetworkFile();
            // Set before the task is queued, so IsDownloading is true while the task waits for a
            // pool thread.
            mNetworkFile = networkFile;
        }
        networkFile.setAuthentication(mUser, mPass, bPost);
        // Encryption and credentials are read when the download starts. Later setters apply to the
        // next download.
        final boolean encrypt = bEncrypt;
        mLibrary.Execute(new Runnable() {
            @Override
            public void run() {
                int result = networkFile.readFileFromNetwork(mUrl, mPath, encrypt, new NetworkFile.NetworkFileHandler() {
                    @Override
                    public void NetworkFileProgressUpdate(String url, int progress) {
                        // Looked up on each update, so a library handler set mid-download is used
                        // when the item has none.
                        NetworkFile.NetworkFileHandler handler = (mNetworkFileHandler != null)
                                ? mNetworkFileHandler : mLibrary.GetNetworkFileHandler();
                        if (handler != null) {
                            handler.NetworkFileProgressUpdate(url, progress);
                        }
                        mLibrary.NotifyPercent(url, progress);
                    }
                });
                synchronized (DownloadLibraryItem.this) {
                    // Cleared before DownloadDone, so whatever reacts to the result can start a
                    // new download.
                    mNetworkFile = null;
                }
                mLibrary.DownloadDone(DownloadLibraryItem.this, result);
            }
        });
        return true;
    }
}
