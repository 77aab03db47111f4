/*
 * Collects build and device details into one Bundle that callers read back through the key
 * constants below. getInfo reads a revision and build date from a bundled text asset, asks App for
 * the release channel and manifest version, and adds the device model, Android release, a UTC
 * timestamp, free external storage and the storage state. Failures while reading the asset or the
 * storage size are logged and leave those entries as empty strings, so the bundle is still built.
 */
package com.norbera.common.Utils;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.norbera.common.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class BuildInfoHelper {
    private static final String TAG = "BuildInfoHelper";

    /* Keys to query Bundle returned by getInfo() */
    public static final String REV_NUM = "revision_number";
    public static final String BUILD_DATE = "build_date";
    public static final String RELEASE = "release";
    public static final String MANIFEST = "getManifest";
    public static final String DEVICE = "device";
    public static final String APP_VERSION = "app_version";
    public static final String ANDROID_VERSION = "android_version";
    public static final String TIMESTAMP = "timestamp";
    public static final String SD_CARD_FREE_MB = "sd_card_free_mb";
    public static final String EXT_STORAGE_STATE = "external_storage_state";

    public static Bundle getInfo(){

        String rev_num = "", build_date = "";

        AssetManager asset = App.getAppContext().getAssets();
        try {
            InputStream is = asset.open("data/build.txt");
            if (is != null) {
                //Get the text file as an input stream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                //Convert the input stream to a string
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line).append('\n');
                }
                //Close the input stream
                reader.close();
                is.close();
                String rev_date = total.toString();

                // The asset text must contain at least two hyphens: the second and third
                // hyphen-separated pieces become the revision and build date, so text "a-b-c\n"
                // gives revision "b" and date "c\n", keeping the newline the read loop appended.
                String[] rev_date_split = rev_date.split("-");
                rev_num = rev_date_split[1];
                build_date = rev_date_split[2];
            }
            else {
                LogUtil.e(TAG, "open asset data/build.txt failed");
            }
        } catch (IOException ex) { //Catches the FileNotFound and generic IOExceptions
            LogUtil.e(TAG, "Unable to get build.txt from assets");
        }

        //Returns the current timestamp
        String timestamp = EPTime.GetDateTime(EPTime.LOC_UTC,EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);


        String release = "";
        // The check is case-sensitive, so only a manifest URL define containing lowercase "proof"
        // marks the build as Proof; any other value gives Live.
        if(App.data().getDefine("MANIFEST_URL_LOCATION").contains("proof")) {
            release += "Proof";
        } else {
        	release += "Live";
        }
        String manifest = App.getManifest().getManifestVersion();

        String device = android.os.Build.MODEL;
        String appVersion = "8.2.1";
        String androidVersion = android.os.Build.VERSION.RELEASE;

        String sdCardFreeMb = "";

        //get available sd card space
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The block size is cast to long before multiplying, so the product of the two int
            // values is computed in long and cannot overflow int.
            long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            // Dividing by 1048576 (2^20) turns bytes into whole mebibytes and drops any fraction
            // before formatting; 5,000,000,000 bytes gives 4768, which the "#.##" pattern prints
            // as "4768" with no decimals.
            long megAvailable = bytesAvailable / 1048576;

            DecimalFormat df = new DecimalFormat("#.##");
            sdCardFreeMb = df.format(megAvailable);
        } catch (Exception e) {
            LogUtil.w(TAG, "Error checking sd card space: " + e.getLocalizedMessage());
        }

        //get external storage state
        String externalStorageState = Environment.getExternalStorageState();


        Bundle info = new Bundle();
        info.putString(REV_NUM, rev_num);
        info.putString(BUILD_DATE, build_date);
        info.putString(RELEASE,release);
        info.putString(MANIFEST,manifest);
        info.putString(DEVICE, device);
        info.putString(APP_VERSION,appVersion);
        info.putString(ANDROID_VERSION,androidVersion);
        info.putString(TIMESTAMP, timestamp);
        info.putString(SD_CARD_FREE_MB, sdCardFreeMb);
        info.putString(EXT_STORAGE_STATE, externalStorageState);

        return info;
    }
}
