/*
 * Downloads the file behind an HTTP URL into the current event folder on a background thread and
 * reports the outcome on the main thread. Request(url) takes the file name from the URL's last
 * path segment and passes it to Request(url, fileName), which checks its input, fixes the target
 * folder and queues NetworkFile's download. The result is then posted to the handler, if there is
 * one.
 */
package com.norbera.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores the file behind a URL in the current event folder and tells its handler, on the main
 * thread, where it lies: UrlFileUpdate(url, folder ending with "/", file name) or
 * UrlFileUpdateFailed(url, code) with NetworkFile's result code.
 */
public class UrlFileStore {
    private static final String TAG = "UrlFileStore";

    /**
     * Shared by all instances, so downloads run one at a time in the order they were requested.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public interface UrlFileStoreHandler {
        public void UrlFileUpdate(String url, String path, String filename);

        public void UrlFileUpdateFailed(String url, int result);
    }

    private final UrlFileStoreHandler mHandler;

    public UrlFileStore(UrlFileStoreHandler handler) {
        mHandler = handler;
    }

    /** Stores url under its last path segment. */
    public boolean Request(String url) {
        String name = (url == null) ? null : Uri.parse(url).getLastPathSegment();
        if (name != null && (name.contains("/") || name.contains("\\") || name.equals("..") || name.equals("."))) {
            name = null;
        }
        return Request(url, name);
    }

    public boolean Request(final String url, final String fileName) {
        if (url == null || !EPUtility.IsHTTP(url) || fileName == null || fileName.length() == 0) {
            LogUtil.e(TAG, "Invalid request: " + url);
            return false;
        }
        // The folder is read now, on the caller's thread, so the download goes where the event
        // folder was when the request was made.
        final String dir = FilesUtil.getDir() + "/";
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final int result = new NetworkFile().readFileFromNetwork(url, dir + fileName, false, null);
                LogUtil.i(TAG, "Request " + url + " -> " + dir + fileName + ": " + result);
                // Without a handler the file is still fetched and the result is only logged.
                if (mHandler == null) {
                    return;
                }
                sMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == NetworkFile.NF_OK) {
                            mHandler.UrlFileUpdate(url, dir, fileName);
                        } else {
                            mHandler.UrlFileUpdateFailed(url, result);
                        }
                    }
                });
            }
        });
        // True means the download was queued, not that it finished.
        return true;
    }
}
