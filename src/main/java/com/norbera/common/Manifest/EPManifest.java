/*
 * Sets up the local manifest for the current configuration when it is constructed. It resolves the
 * configuration id, parses the manifest, and if no manifest.xml exists in that configuration's
 * directory it copies the packaged assets there and parses again. The object counts as initialized
 * only when the final parse yields a version other than -1. The three XML getters fall back to
 * fixed relative files with suffix 0 when the base class leaves them null. A separate call checks
 * the database the base class supplies.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.File;

public class EPManifest extends BaseManifest {
    private static final String TAG = "EPManifest";

    /**
     * The constructor starts in NOT_INITIALIZED and moves to INITIALIZED only once a manifest
     * version has been parsed.
     */
    private enum State {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INITIALIZED}

    private State mState = State.NOT_INITIALIZED;

    public EPManifest() {
        this.mState = State.NOT_INITIALIZED;

        // Runs first because the copy check, the asset copy and the event directory all key on
        // this id.
        mConfid = getConfidAndCreateDirectory();

        // This first parse stays as the result when a local manifest.xml already exists.
        mManifestVersion = parseManifest();

        if (assetCopyRequired(mConfid)) {
            copyAssetToLocal();

            // Parses again so the version reflects the manifest that was just copied rather than
            // the earlier attempt.
            mManifestVersion = parseManifest();
        }

        // A version of -1 means the parse failed, so the state stays NOT_INITIALIZED.
        if (mManifestVersion != -1) {
            this.mState = State.INITIALIZED;
        }
    }

    /**
     * Returns true only in the INITIALIZED state and false otherwise.
     */
    public boolean isInitialized() {
        if (mState.equals(State.INITIALIZED)) {
            return true;
        } else if (mState.equals(State.NOT_INITIALIZED)) {
        }
        return false;
    }

    /**
     * A stored "confid" setting is used as is, and no directory is created for it here. When the
     * setting is null or empty, the id comes from EP_PROJECT_NAME in the defines XML and a
     * directory of that name is made under the app's files dir. A failed mkdirs is only logged;
     * the id is still saved and returned.
     */
    private String getConfidAndCreateDirectory() {
        String confid = SettingsHelper.getMainSettingString("confid");

        if ((confid == null) ||
                (confid.equals(""))) {
            DefinesXml definesXml = getDefinesXml();

            confid = definesXml.getDefine("EP_PROJECT_NAME");
            String sPath = App.getAppContext().getFilesDir().getAbsolutePath() +
                    "/" + confid;

            File subdirectory = new File(sPath, "");
            if (subdirectory.isDirectory()) {
                LogUtil.i(TAG, "Directory already exists: " + sPath);
            } else {
                boolean bResult = subdirectory.mkdirs();
                if (bResult) {
                    LogUtil.i(TAG, "Created directory: " + sPath);
                } else {
                    LogUtil.e(TAG, "Unable to create directory: " + sPath);
                }
            }
        } else {
            LogUtil.i(TAG, "*********************************************************");
            LogUtil.i(TAG, "*              EP Startup: " + confid + "                    ");
            LogUtil.i(TAG, "*********************************************************");
        }
        // Saving the id means later runs take the settings branch and skip the directory setup.
        SettingsHelper.setMainSettingString("confid", confid);

        return confid;
    }

    /**
     * True only when manifest.xml is absent from the configuration's directory; the file's
     * contents are not checked.
     */
    private boolean assetCopyRequired(String confid) {
        String localManifest = FilesUtil.getFile(confid, "manifest.xml");

        File f = new File(localManifest);

        if (!f.exists()) {
            return true;
        }

        return false;
    }

    /**
     * A failing item sets the result to false but does not stop the loop, so later items are still
     * copied.
     */
    private boolean copyAssetToLocal() {
        boolean bResult = true;

        FilesUtil.createEventDirectory(mConfid);

        int num = mManifestList.size();
        // The resource loop sits inside this check, so an empty manifest list also skips every
        // resource entry.
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                long nPreConvert, nPostConvert;

                ManifestItem item = mManifestList.get(i);
                // Manifest entries are read from the assets' "data/" folder under their own file
                // name.
                String assetFilename = "data/" + item.GetFileName();

                // Database items try unzipping first and fall back to a plain copy, so either a
                // zipped or a raw asset works.
                if (item.GetType() == ManifestItem.ManifestType.ManifestTypeDb) {
                    nPreConvert = System.nanoTime();

                    if (FilesUtil.unzipAssetToFile(mConfid, assetFilename, item.GetFileName())) {
                        LogUtil.i(TAG, "Successfully unzipped: " + item.GetFileName());
                    } else if (EPUtility.copyAssetToFile(assetFilename, item.GetFileName())) {
                        LogUtil.i(TAG, "Successfully copied: " + item.GetFileName());
                    } else {
                        LogUtil.e(TAG, "CopyAssetToLocal failed: " + assetFilename + " " +
                                item.GetFileName());
                        bResult = false;
                    }

                    nPostConvert = System.nanoTime();
                    // Dividing the nanoTime difference by 1,000,000 gives milliseconds, for
                    // example 2,500,000,000 ns becomes 2500 ms.
                    nPostConvert = (nPostConvert - nPreConvert) / 1000000;
                    LogUtil.i(TAG, "unzipAssetToFile or copyAssetToFile took " + nPostConvert +
                            "ms");
                } else {
                    nPreConvert = System.nanoTime();

                    if (EPUtility.copyAssetToFile(assetFilename, item.GetFileName())) {
                        LogUtil.i(TAG, "Successfully copied: " + item.GetFileName());
                    } else {
                        LogUtil.e(TAG, "CopyAssetToLocal failed: " + assetFilename + " " +
                                item.GetFileName());
                        bResult = false;
                    }
                    nPostConvert = System.nanoTime();
                    nPostConvert = (nPostConvert - nPreConvert) / 1000000;
                    LogUtil.i(TAG, "copyAssetToFile took " + nPostConvert + "ms");
                }
            }
            for (int i = 0; i < mAssetList.size(); i++) {
                String assetFilename = mAssetList.get(i).first;
                String fileName = mAssetList.get(i).second;
                // Each pair holds the asset name first and the target file name second. Names
                // ending in ".zip" are unzipped with the extra true flag, and all others are
                // copied as they are.
                if (mAssetList.get(i).first.endsWith(".zip")) {
                    if (!FilesUtil.unzipAssetToFile(mConfid, assetFilename, fileName, true)) {
                        LogUtil.w(TAG, "UnzipResourceToLocal failed: " + fileName);
                        bResult = false;
                    }
                } else if (!EPUtility.copyAssetToFile(assetFilename, fileName)) {
                    LogUtil.e(TAG, "CopyResourceToLocal failed: " + fileName);
                    bResult = false;
                }
            }
        }

        return bResult;
    }

    public boolean checkDatabase() {
        LogUtil.e(TAG, "Requesting database");

        NorbeRaDatabase epDatabase = getDatabase();

        // Without a database object there is nothing to check, so this reports failure.
        if (epDatabase == null) {
            LogUtil.e(TAG, "Error: NorbeRaDatabase is null");
            return false;
        }
        LogUtil.e(TAG, "Checking database");

        return (epDatabase.checkDatabase());
    }

    @Override
    public synchronized ActivityXml getActivityXml() {
        // The base getter runs first and may fill the field, so the fixed file below is opened
        // only when it is still null.
        super.getActivityXml();
        if (activityXml == null) {
            activityXml = new ActivityXml("./activity_" + "0" + ".xml", "activity");
            activityXml.Open();
        }
        return activityXml;
    }

    /**
     * Synchronized so that concurrent callers cannot both create and open a second DefinesXml.
     */
    @Override
    public synchronized DefinesXml getDefinesXml() {
        super.getDefinesXml();
        if (definesXml == null) {
            LogUtil.w(TAG, "Retrieving definesXml from raw");
            definesXml = new DefinesXml("./defines_" + "0" + ".xml", "defines");
            definesXml.Open();
        }
        return definesXml;
    }

    @Override
    public synchronized LayoutXml getLayoutXml() {
        super.getLayoutXml();
        if (layoutXml == null) {
            layoutXml = new LayoutXml("./layout_" + "0" + ".xml", "layout");
            layoutXml.Open();
        }
        return layoutXml;
    }


}
