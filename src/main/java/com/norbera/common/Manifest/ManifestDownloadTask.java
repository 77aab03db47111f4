/*
 * Runs one ManifestDownload on an AsyncTask background thread and then posts a final
 * ManifestDownloadEvent with percent 100 and the download's result. On cancellation it shows a
 * toast when the app-wide insufficient-space flag is set. It also reports the local package file's
 * size and the expected download size.
 */
package com.norbera.common.Manifest;

import android.os.AsyncTask;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class ManifestDownloadTask extends AsyncTask<URL, Void, Boolean> {

    private final String mConfid;
    private final int mVersion;
    private final boolean bEvent;
    private final ManifestDownload mManifestDownload;

    private static final String TAG = "ManifestDownloadTask";

    public ManifestDownloadTask(String confid, int version, String url, boolean event) {
        this.mConfid = confid;
        this.mVersion = version;
        this.bEvent = event;

        mManifestDownload = new ManifestDownload(confid, version, url, bEvent);
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        // A task cancelled before it starts returns false without contacting the server.
        if (isCancelled()) return false;

        return mManifestDownload.download();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after the download. Percent is 100 even on failure, so listeners
        // must read the success flag.
        EventBus.getDefault().post(new ManifestDownload.ManifestDownloadEvent(mConfid, 100, result.booleanValue()));
    }

    @Override
    protected void onCancelled() {
        LogUtil.e(TAG, "Async task Cancelled");

        if (App.data().bInsufficientSpace) {
            Toast.makeText(App.getAppContext(),
                    "Insufficient space to download data update. Please increase space.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the local package_N.zip for the version given to the constructor. File.length gives 0
     * when that file does not exist.
     */
    public long getPackageFileSize() {
        String sPath = FilesUtil.getDir(mConfid);

        String sPackagePath = sPath + "/package_" + mVersion + ".zip";
        File fFile = new File(sPackagePath);
        return fFile.length();
    }

    /**
     * Delegates to the download object, which holds 0 until its size probe has run.
     */
    public long getPackageDownloadSize() {
        return mManifestDownload.getPackageDownloadSize();
    }
}
