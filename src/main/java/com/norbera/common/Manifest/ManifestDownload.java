/*
 * Downloads and installs a remote data package for one configuration. It reads the remote version
 * from the manifest URL, builds the package URL in the same remote folder (a "min_" package for
 * event downloads), probes its size and checks free space. It then downloads with generated
 * credentials while posting progress on EventBus, and unzips into the configuration's directory.
 * Finally it checks that every file listed in the extracted manifest_tmp.xml exists locally, and
 * only then copies it over manifest.xml. Flags record how far the process got.
 */
package com.norbera.common.Manifest;

import android.os.Environment;

import com.norbera.common.App;
import com.norbera.common.EventDetailActivity;
import com.norbera.common.NetworkFile;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class ManifestDownload implements NetworkFile.NetworkFileHandler {

    protected String mConfid;
    protected String mUrl;

    private boolean bEvent = false;
    private boolean bDownloadSuccess = false;
    private boolean bUnpackSuccess = false;
    /**
     * This is set only once everything has succeeded, and it lifts the 99 percent cap on progress
     * events.
     */
    private boolean bDownloadAndUnpackSuccess = false;

    /**
     * The value from the constructor is replaced with the remote version at the start of
     * download().
     */
    private int mVersion;

    /**
     * Starts at 0, which is the value that makes the size probe retry.
     */
    private long mPackageContentLength = 0;

    private static final String TAG = "ManifestDownload";

    public ManifestDownload(String confid, int version, String url, boolean event) {
        this.mConfid = confid;
        this.mVersion = version;
        this.mUrl = url;
        this.bEvent = event;
    }

    public boolean download() {
        this.mVersion = ManifestParser.parseManifestRemoteForVersion(mUrl);
        if (mVersion == -1) {
            LogUtil.e(TAG, "Unable to retrieve remote version");
            return false;
        }

        String sPath = FilesUtil.getDir(mConfid);
        // Removing "manifest.xml" from the URL leaves the remote folder that holds the packages.
        String sTempURL = mUrl.replaceFirst("manifest.xml", "");

        // For example, version 7 is saved as package_7.zip in the configuration's directory.
        String sPackagePath = sPath + "/package_" + mVersion + ".zip";
        String sPackageURL;

        if (bEvent)
            sPackageURL = sTempURL + "/min_package_" + mVersion + ".zip";
        else
            sPackageURL = sTempURL + "/package_" + mVersion + ".zip";

        LogUtil.d(TAG, "Downloading " + sPackageURL);

        if (bEvent) {
            sPackageURL = sTempURL + "/min_package_" + mVersion + ".zip";
        }

        if (bEvent) {
            sPackageURL = sTempURL + "/min_package_" + mVersion + ".zip";
        }

        // Each attempt that returns 0 is tried again, up to five times in all.
        int i = 0; // Retry up to 5 times until a content length is returned
        while ((mPackageContentLength == 0) && (i < 5)) {
            mPackageContentLength = getRemoteFileSize(sPackageURL);
            i++;
        }

        if (insufficientSpace(mPackageContentLength)) {
            return false;
        }

        // When the loop used all five attempts, a fixed size of 100,000,000 bytes is used for the
        // progress offset and the reported size.
        if (i == 5) {
            mPackageContentLength = (long) 100000000;
            LogUtil.e(TAG, "Invalid package content length: setting to: " + mPackageContentLength);
        }

        if (bEvent) {
            // Event downloads pass the expected size to the event detail screen as its progress
            // offset.
            EventDetailActivity.setAuxProgressOffset(mPackageContentLength);
        }

        NetworkFile networkFile = new NetworkFile();

        String uid = EPUtility.genAuthParam1();
        String pwd = EPUtility.genAuthParam2();

        networkFile.setAuthentication(uid, pwd, false);

        // A nonzero result means failure. Passing this object as the handler routes progress to
        // NetworkFileProgressUpdate.
        int nResult = networkFile.readFileFromNetwork(sPackageURL, sPackagePath, false, this);
        if (nResult != 0) {
            LogUtil.e(TAG, "Failed to download: " + mUrl);
            return false;
        }

        LogUtil.v(TAG, "readFileFromNetwork Success");

        String theFile = "package_" + mVersion + ".zip";

        if (!ManifestItemFactory.FileExistsLocal(theFile, mConfid)) {
            LogUtil.e(TAG, "File does not exist: " + sPackagePath);
            return false;
        } else {
            bDownloadSuccess = true;
            LogUtil.v(TAG, "Local manifest file exists: " + theFile);
        }

        // The archive is extracted into the same configuration directory it was saved to.
        if (!FilesUtil.unzip_universal(sPath, "/" + theFile)) {
            LogUtil.e(TAG, "Unable to unzip package: " + sPackagePath);
            return false;
        }

        LogUtil.v(TAG, "Manifest unzip successful: " + theFile);

        try {
            // The package carries its manifest as manifest_tmp.xml, which is checked before it
            // replaces the live one.
            File oldManifestF = new File(sPath + "/manifest_tmp.xml");
            InputStream manifestDownloadedIs = new FileInputStream(oldManifestF);

            int[] newVersion = new int[1];

            if (!ManifestParser.parseManifestAllLocal(mConfid, manifestDownloadedIs, newVersion)) {
                LogUtil.i(TAG, "Manifest check of all files local failed: " + sPath + "/manifest.xml");
                return false;
            } else {
                LogUtil.i(TAG, "Manifest check of all files local succeeded: " + sPath + "/manifest.xml");
            }

            // manifest.xml is overwritten only after every file is confirmed local, so a failed
            // update keeps the previous manifest.
            if (FilesUtil.copyFileToFile(sPath + "/manifest_tmp.xml", sPath + "/manifest.xml")) {
                bUnpackSuccess = true;
                bDownloadAndUnpackSuccess = true;
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "FileNotFoundException failed: " + sPath);
            return false;
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Reads the Content-Length header through a plain connection. An exception is logged and gives
     * 0, which makes the caller probe again.
     */
    protected long getRemoteFileSize(String url) {
        long contentLength = 0;

        try {
            URL urlFile = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlFile.openConnection();
            contentLength = connection.getContentLength();
            connection.disconnect();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "Unable to get content-length: FileNotFoundException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to get content-length: IOException: " + e.getLocalizedMessage());
        }
        return contentLength;
    }

    /**
     * Progress is capped at 99 until download and unpack both succeed, leaving 100 for the final
     * event that carries the result.
     */
    @Override
    public void NetworkFileProgressUpdate(String url, int progress) {
        int newPercent = progress;
        if ((progress > 99) && (!bDownloadAndUnpackSuccess)) {
            newPercent = 99;
        }

        EventBus.getDefault().post(new ManifestDownloadEvent(mConfid, newPercent));
    }

    /**
     * The two-argument constructor, used for progress updates, always sets success to false. The
     * three-argument one carries the final outcome.
     */
    public static class ManifestDownloadEvent {
        public final String confid;
        public final int percent;
        public final boolean success;

        public ManifestDownloadEvent(String confid, int percent) {
            this.confid = confid;
            this.percent = percent;
            success = false;

        }

        public ManifestDownloadEvent(String confid, int percent, boolean success) {
            this.confid = confid;
            this.percent = percent;
            this.success = success;

        }
    }

    /**
     * A size equal to or larger than the usable external storage counts as insufficient. It also
     * sets the app-wide flag that the task's cancel handler reads.
     */
    private boolean insufficientSpace(long s) {
        long availableSpace = Environment.getExternalStorageDirectory().getUsableSpace();

        if (s >= availableSpace) {
            LogUtil.e(TAG, "Error: Insufficient space to download getManifest update");
            App.data().bInsufficientSpace = true;
            return true;
        }

        return false;
    }

    /**
     * Returns 0 until download() has probed the size, then the probed or fallback value.
     */
    public long getPackageDownloadSize() {
        return mPackageContentLength;
    }

    public boolean downloadSuccess() {
        return bDownloadSuccess;
    }

    public boolean unpackSuccess() {
        return bUnpackSuccess;
    }
}
