/*
 * Holds the process-wide application instance and lazily created shared state, and brings up the
 * third-party SDKs and the discoverable data. onCreate stores the instance and its application
 * context in static fields, so getApp, getAppContext and data() return null if used before
 * onCreate has run. startup_bg runs these steps in order: set the language, merge discoverable
 * data, initialise the SDKs, create the background manager, open defines_0.xml and load the
 * manifest. resetData drops the cached data and manifest manager so the next access rebuilds them.
 */
package com.norbera.common;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.norbera.common.Manifest.DefinesXml;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.ManifestManager;
import com.norbera.common.Utils.BuildInfoHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.facebook.FacebookSdk;
import com.squareup.leakcanary.LeakCanary;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * This is the main Base App...
 */

public abstract class App extends Application implements EPBaseInfoInterface {
    private static final String TAG = "App";

    private static ApplicationData mApplicationData;
    private static App mApplication;
    private static ManifestManager mManifestManager;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static accessor depends on these two assignments, because getApp and getAppContext
        // return the fields as they are.
        mApplication = this;
        mContext = getApplicationContext();
    }

    /**
     * The language is set and initialised first so later steps that fetch localized strings see
     * it; getApp() must already be non-null here.
     */
    public static void startup_bg(Context context) {
        // must get language when starting service (activity is already setup)
        int localInt = EPUtility.GetLocalForAtivLocal();
        EPLocal.SetLanguage(localInt);
        EPLocal.init();

        // getManifest() inside UpdateDiscoverableData creates the manifest manager if none exists
        // yet, so the manifest is loaded before the SDKs start.
        getApp().UpdateDiscoverableData(context);
        getApp().startup();

        // The returned manager is not kept here.
        data().getBackgroundMgr();

        DefinesXml defxml = new DefinesXml("./defines_0.xml", "defines");
        defxml.Open();

        getManifest();
    }

    /**
     * Copies user and messaging rows from the course file into userprofile.db when the course
     * file's timestamp is newer than the one last stored for the user. For example, stored 1000
     * and course 1500 runs the merge and stores 1500, while stored 1000 and course 1000 changes
     * nothing.
     */
    public void UpdateDiscoverableData(Context context) {
        long curts = System.currentTimeMillis();

        long usrlastts = 0;

        // first - get the last TS of discoverable used by the user
        try {
            // Any non-numeric stored value ends the method here, before the manifest or any
            // database is touched.
            usrlastts = Long.parseLong(UserProfile.GetLastTsDisc());
        } catch (NumberFormatException e) {
            return;
        }

        // determine the discoverable version
        String manver = getManifest().getManifestVersion();
        int iver = Integer.parseInt(manver);

        if (iver < 0)
            return;

        // now - check the manifest
        NorbeRaDatabase ep = new NorbeRaDatabase(null, "course_" + manver + ".jet", false);

        if (!ep.OpenFile())
            return;

        // select the discoverable timestamp from the manifest
        String select = "SELECT value FROM defines WHERE name='DISCOVERABLE_DATA_LAST_UPDATED' ";
        // A missing or empty timestamp row closes the course file and leaves the profile
        // untouched.
        String dbts = ep.GetValue(select);
        if (dbts.isEmpty()) {
            ep.close();
            return;
        }

        long manifestts = 0;

        // check if the timestamp in the manifest is newer than the version we got
        // last time
        try {
            manifestts = Long.parseLong(dbts);
        } catch (NumberFormatException e) {
            ep.close();
            return;
        }

        // Only a strictly newer course timestamp triggers the copy.
        if (manifestts > usrlastts) {

            String directory = FilesUtil.getDir();

            // must check existence of userprofile.db, could have deleted this
            // file
            String fileloc = directory + "/userprofile.db";
            File us = new File(fileloc);
            // When the profile database is missing the stored timestamp is not updated, so a later
            // call with the file present will still merge.
            if (us.exists()) {

                NorbeRaDatabase mut = new NorbeRaDatabase(null, "userprofile.db", false);
                if (mut.OpenFile()) {

                    // Read before any deletion so the logged-on user's messaging rows can be kept
                    // below.
                    String userid = mut.GetValue("SELECT val FROM userprofile WHERE eptable='user' AND type='id' AND idx='0'");

                    // attach database...
                    fileloc = directory + "/course_" + iver + ".jet";
                    // Attaching the course file as schema course lets the INSERT ... SELECT
                    // statements read course.user and course.messaging on the same connection.
                    String sql = "ATTACH DATABASE '" + fileloc + "' AS course";
                    mut.Execute(sql);

                    // The user table is emptied entirely and refilled from the course file, so
                    // only rows present there remain.
                    sql = "DELETE FROM user;";
                    mut.Execute(sql);

                    // keep the messaging rows of the logged on user
                    sql = "DELETE FROM messaging";
                    // With an empty id every messaging row is deleted; single quotes are doubled
                    // so the id stays inside the SQL string literal.
                    if (!userid.isEmpty())
                        sql += " WHERE userid<>'" + userid.replace("'", "''") + "';";
                    mut.Execute(sql);

                    // copy the discoverable data over from the course file
                    sql = "INSERT INTO user (confid, userid, first, last, image, name, state) "
                            + "SELECT confid, userid, first, last, image, name, state FROM course.user";
                    mut.Execute(sql);

                    sql = "INSERT INTO messaging (confid, userid, eptable, tid, ts, val) "
                            + "SELECT confid, userid, eptable, tid, ts, val FROM course.messaging";
                    mut.Execute(sql);

                    // flag that we have updated discover for overwriting
                    UserProfile.SetLastTsDisc(Long.toString(manifestts));
                    LogUtil.i(TAG, "UpdateDiscoverableData: " + (System.currentTimeMillis() - curts) + "ms");

                    mut.close();
                }
            }
        }

        // Each path that opened the course file closes it before returning.
        ep.close();
    }

    public void startup() {
        LeakCanary.install(this);

        // setup the app api keys
        // Facebook
        // Crashlytics
        // Twitter
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Setting the custom keys reads data(), which creates ApplicationData from the stored
        // context if it does not exist yet.
        startCrashlytics(mContext);
        initializeTwitter();
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static App getApp() {
        return mApplication;
    }

    /**
     * Synchronized so concurrent first calls create a single manager.
     */
    public static synchronized ManifestManager getManifestManager() {
        if (mManifestManager == null) {
            mManifestManager = new ManifestManager();
        }
        return mManifestManager;
    }

    public static EPManifest getManifest() {
        return getManifestManager().getManifest();
    }

    public static synchronized ApplicationData data() {
        if (mApplicationData == null) {
            mApplicationData = new ApplicationData(getAppContext());
        }

        return mApplicationData;
    }

    /**
     * The next data() or getManifestManager() call builds fresh instances.
     */
    public static void resetData() {
        mApplicationData = null;
        mManifestManager = null;
    }

    static {
        // Loads the native sqliteX library when the class is initialised, before any instance
        // method runs.
        System.loadLibrary("sqliteX");
    }


    private void startCrashlytics(Context context){

        final String identifier = getCrashlyticsIdentifier();

        final Crashlytics crashlytics =
                new Crashlytics();

        final Fabric fabric =
                new Fabric.Builder(context)
                    .kits(crashlytics)
                    .appIdentifier(identifier)
                    .build();
        // Custom keys are set only after Fabric.with has registered the Crashlytics kit.
        Fabric.with(fabric);
        getApp().setCrashlyticsVariables();
    }

    private void setCrashlyticsVariables(){
        // Setup Crashlytics Custom Variables
        Bundle bundle = BuildInfoHelper.getInfo();
        // Keys read from the build-info bundle; any key it lacks yields null for that value.
        String revNumber = bundle.getString("revision_number");

        // App
        Crashlytics.setString("Package", getApplicationContext().getPackageName());
        Crashlytics.setString("Revision", revNumber);
        Crashlytics.setString("App Version", bundle.getString("app_version"));
        Crashlytics.setString("Manifest", bundle.getString("getManifest"));
        Crashlytics.setString("Release", bundle.getString("release"));

        // Build
        Crashlytics.setString("Build Date", bundle.getString("build_date"));
        Crashlytics.setString("Timestamp", bundle.getString("timestamp"));

        // Device
        Crashlytics.setString("ABI 1", Build.CPU_ABI);
        Crashlytics.setString("ABI 2", Build.CPU_ABI2);

        // User
        Crashlytics.setString("Confid", data().getCurrentConfid());
        // The user identifier is set only when the profile has a non-empty id.
        if(!data().getUserProfile().GetMyId().equals("")){
            Crashlytics.setUserIdentifier(data().getUserProfile().GetMyId());
        }
    }

    private String getCrashlyticsIdentifier(){
        return "com.norbera.common";
    }


    private static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static String TWITTER_CONSUMER_SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";

    private void initializeTwitter() {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_CONSUMER_KEY,
                TWITTER_CONSUMER_SECRET_KEY);
        // Uses the application context saved in onCreate together with the consumer key pair from
        // the static fields above.
        TwitterConfig config = new TwitterConfig.Builder(mContext)
                .twitterAuthConfig(authConfig)
                .build();
        Twitter.initialize(config);
    }
}
