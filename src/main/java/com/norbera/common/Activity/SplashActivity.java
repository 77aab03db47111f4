/*
 * Shows a splash image while a SplashHandler, started on a background thread in onCreate, drives
 * app startup and calls back through the SplashHandler.Interface methods here. Those callbacks
 * switch the view to the sponsor logo, open login or queue authentication messages, report
 * database errors, and finally continueToNextActivity, which records the startup in the user
 * profile and opens the main tabs activity with the URN from the launching intent. Static flags
 * are shared by every instance in the process: bFirstLoad makes onResume skip the first resume,
 * and bAppPasswordAuthRunning keeps login and authentication from being started twice. Result code
 * 10 is passed upward with setResult to ask callers to exit.
 */
package com.norbera.common.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.AppPasswordHandler;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.SplashHandler;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.wang.avi.AVLoadingIndicatorView;

public class SplashActivity extends NorbeRaActivity implements SplashHandler.Interface {
    private static String TAG = "SplashActivity";

    /**
     * Set to true in continueToNextActivity and read through splashShown(); nothing in this class
     * sets it back to false.
     */
    private static boolean bSplashShown = false;

    /**
     * Shared by displayLogin and displayAuthenticate so that a repeated call while one is pending
     * does nothing; cleared by resetAppPasswordAuthRunning, continueToNextActivity and the exit
     * path of onResume.
     */
    private static boolean bAppPasswordAuthRunning = false;
    /**
     * Because it is static and only ever set to false, any later SplashActivity created in the
     * same process takes the onResume branch on its very first resume.
     */
    private static boolean bFirstLoad = true; // Used to prevent this from being called twice on launch
    private boolean bAlertNoWifiOnStartSeen = false;

    private SplashHandler mSplashHandler;
    private Bitmap mBitmap;

    private ImageView mSplashImageView;

    private AVLoadingIndicatorView mLoadingIndicatorView;

    /**
     * Taken from the "urn" extra; stays null when the intent has no extras, and onResume may
     * replace it with an empty string.
     */
    private String mUrn;
    // Indicates a soft restart.
    private boolean bSoftRestart;

    protected final String mIdentifier = "urn:norbera:udent:app";

    // Handler used for user profile syncing
    private Handler mUpHandler = new Handler();
    private Runnable upRunnable = null;

    /**
     * Creates the handler lazily on first use, so it exists only once a login or authentication
     * message (what 101 or 103) has to be posted.
     */
    protected AppPasswordHandler GetAppPasswordHandler() {
        if (mAppPasswordHandler == null) {
            mAppPasswordHandler = new AppPasswordHandler(this);
        }
        return mAppPasswordHandler;
    }

    private AppPasswordHandler mAppPasswordHandler = null;

    private AlertDialog mAlertDialog = null;
    private EditText mUserEdit = null;
    private EditText mPassEdit = null;

    private static String lastUrn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreate() " + SettingsHelper.getConfid() + ".");

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mUrn = extras.getString("urn");
            LogUtil.i("SplashActivity", "HasURN: " + mUrn);

            bSoftRestart = extras.getBoolean("softRestart");
        }

        setContentView(R.layout.activity_splash);

        mSplashImageView = (ImageView) findViewById(R.id.splash_image_view);

        mLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(
                R.id.avloadingIndicatorView);

        // Make sure splash shows behind any alerts
        displaySplash();

        // Start the splash handler in the background; it loads the database
        // first if the event is downloaded
        mSplashHandler = new SplashHandler(this);
        // startSplash runs off the UI thread on AsyncTask's shared executor, after displaySplash
        // has already put the default image on screen.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mSplashHandler.startSplash();
            }
        });

        lastUrn = mUrn;
    }

    @Override
    public void startSyncUserProfile() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                App.startup_bg(SplashActivity.this);
                // mUpHandler was created with the activity on the main thread, so syncing work it
                // receives runs there; 30000 is passed to StartSyncing along with it.
                App.data().getUserProfile().StartSyncing(mUpHandler, 30000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The dialog cannot be dismissed with back; the positive button sets result 10 and finishes
     * this activity so callers can exit too, while Cancel only closes the dialog.
     */
    protected void ShowDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, App.data().GetDialogTheme());
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(EPLocal.getString(82),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(10);
                                SplashActivity.this.finish();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();

        alert.show();

    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume() " + SettingsHelper.getConfid() + ".");

        super.onResume();

        // The first resume is skipped because onCreate already started the splash handler; later
        // resumes, such as returning from a child activity, re-enter the handler at its
        // repeat-complete step.
        if (bFirstLoad == false) {
            // A pending exit request finishes with result 10, clears the auth guard and resets the
            // exit flag so the next launch does not exit at once.
            if (App.data().GetApplicationExit()) {
                setResult(10);
                finish();
                resetAppPasswordAuthRunning();
                App.data().bExitApplication = false;
            } else {
                // The parent URN clears the current confid and the URN before completing, so the
                // main activity is opened without a URN to forward.
                if (mUrn != null && mUrn.equals("urn:norbera:all:event:parent:")) {
                    // Force back to the parent app.
                    App.data().setCurrentConfid("");
                    mUrn = "";
                    mSplashHandler.gotoRepeatComplete();
                } else if (App.data().defines().userMustLogin() == false
                        && App.data().defines().userMustAuthenticate() == false) {
                    mSplashHandler.gotoRepeatComplete();
                } else {
                    resetAppPasswordAuthRunning();
                    mSplashHandler.gotoRepeatComplete();
                }

                // Checked on every later resume; the dialog's positive button ends the activity
                // with result 10.
                if (EPUtility.externalDriveAvailable() == false) {
                    ShowDialog(
                            "Unable to locate external sdcard, required to run app. Please disconnect from computer or insert sdcard and restart.");
                }
            }
        }

        bFirstLoad = false;
    }

    @Override
    protected boolean blockManifestUpdatePrompt() {
        return true;
    }

    @Override
    public void alertNoWifiOnStart() {
    }

    public void displayBlank() {
        mLoadingIndicatorView.setVisibility(View.GONE);
        mSplashImageView.setBackgroundColor(Color.BLACK);
        mSplashImageView.setVisibility(View.GONE);
    }

    @Override
    public void displaySplash() {
        // Loads the "Default@2x" image and shows the loading indicator, since this is called
        // before initialization has finished.
        mBitmap = FilesUtil.getStaticEventBitmap("Default@2x");
        // Assume app is in the middle of initialization
        mLoadingIndicatorView.setVisibility(View.VISIBLE);
        mSplashImageView.setBackgroundColor(Color.BLACK);
        mSplashImageView.setPadding(0, 0, 0, 0);
        mSplashImageView.setImageBitmap(mBitmap);

    }

    @Override
    public void displayLogo() {
        // Turn off loading icon
        mLoadingIndicatorView.setVisibility(View.GONE);

        {
            // Check the max heap size
            long heapSizeMax = Runtime.getRuntime().maxMemory();
            LogUtil.i(TAG, "StopSplash Memory: " + heapSizeMax / 1024 + "Kb");
            // The limit is 1024 * 20000 = 20,480,000 bytes, about 19.5 MB; a device whose heap
            // limit is 16 MB (16,777,216 bytes) gets the warning dialog.
            if (heapSizeMax < (1024 * 20000)) {
                ShowDialog(EPLocal.getString(338));
            }

            int dp25 = EPUtility.DP(25);

            mSplashImageView.setPadding(dp25, dp25, dp25, dp25);

        }

        String background = App.data().getDefine("SPONSOR_SPLASH_BG_COLOR")
                .trim();
        // A define such as "1A2B3C" becomes "#1A2B3C" so Color.parseColor accepts it; a value it
        // still rejects falls back to magenta.
        if (background.startsWith("#") == false) {
            background = "#" + background;
        }

        int bg;
        try {
            bg = Color.parseColor(background);
        } catch (IllegalArgumentException iae) {
            LogUtil.e(TAG, "IllegalArgumentException: " + iae.getLocalizedMessage());
            bg = Color.MAGENTA;
        }

        mSplashImageView.setBackgroundColor(bg);

        SettingsHelper.getMainSettingString("confid");

        String sponsorImagePath = App.data().getDownloadLibraryManager()
                .getEventStaticImagePath("sponsor.png");

        // A non-empty downloaded sponsor path is decoded from that file; otherwise the bundled
        // "sponsor" image is used.
        if (sponsorImagePath != null && !sponsorImagePath.equals("")) {
            BitmapDrawable nullDrawable = new BitmapDrawable(sponsorImagePath);
            mBitmap = nullDrawable.getBitmap();
        } else {
            mBitmap = FilesUtil.getStaticEventBitmap("sponsor");
        }

        mSplashImageView.setImageBitmap(mBitmap);

    }

    public void resetAppPasswordAuthRunning() {
        bAppPasswordAuthRunning = false;
    }

    @Override
    public void displayLogin() {
        // When online the web login is opened once, guarded by the static flag; when offline a
        // toast is shown and message 103 is posted to the password handler after 5000 ms.
        if (ConnectivityUtil.isOnline()) {
            if (bAppPasswordAuthRunning == false) {
                bAppPasswordAuthRunning = true;
                // Only the "Event" project type gets a cancel-and-reset login; every other type
                // hides cancel and exits on back.
                if (App.data().getDefine("EP_PROJECT_TYPE").equals("Event")) {
                    // Event apps: login has a cancel button that resets
                    NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                            "", "display_cancel_reset");
                } else {
                    // Other project types: no cancel button, back exits
                    NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                            "hide_cancel", "exit_on_back");
                }
                
            }
        } else {
            Toast.makeText(this, EPLocal.getString(231), Toast.LENGTH_LONG).show();
            Message msg = new Message();
            msg.what = 103;
            GetAppPasswordHandler().sendMessageDelayed(msg, 5000);
        }
    }

    @Override
    public boolean displayAuthenticate() {
        // Returns false only when the guard is clear and the device is offline; if authentication
        // is already running it returns true without posting anything.
        boolean bOnline = true;
        if (bAppPasswordAuthRunning == false) {
            if (ConnectivityUtil.isOnline()) {
                bAppPasswordAuthRunning = true;
                Message msg = new Message();
                msg.what = 101;
                // Message 101 is delayed 2000 ms and posted to the password handler, which starts
                // the authentication.
                GetAppPasswordHandler().sendMessageDelayed(msg, 2000);
            } else {
                Toast.makeText(this, EPLocal.getString(231), Toast.LENGTH_LONG).show();
                Message msg = new Message();
                msg.what = 103;
                GetAppPasswordHandler().sendMessageDelayed(msg, 5000);
                bOnline = false;
            }
        }
        return bOnline;
    }

    @Override
    public boolean delayLogo() {
        // Tells the splash handler to hold off the sponsor logo while the manifest is not yet
        // initialized.
        return !App.getManifest().isInitialized();
    }

    @Override
    public void continueToNextActivity() {
        // Clears the auth guard and marks the splash as shown before tracking startup and hiding
        // both views.
        bAppPasswordAuthRunning = false;
        bSplashShown = true;
        trackAppStartup();
        mLoadingIndicatorView.setVisibility(View.GONE);
        mSplashImageView.setVisibility(View.GONE);
        // Continue to main
        String mCurrentUrn = mUrn;
        // The empty-string substitute only feeds the log line; the launch below receives mUrn as
        // it is, null included.
        if (mCurrentUrn == null) {
            mCurrentUrn = "";
        }

        LogUtil.i(TAG, "Continuing to MainTabsActivity (forwarding URN: " + mCurrentUrn + ")");
        NorbeRaLaunchFactory.LaunchMainTabsActivity(this, mUrn);
    }

    public static boolean splashShown() {
        return bSplashShown;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Exit from the SplashActivity when a child activity requests it
        if (resultCode == 10) {
            App.data().exit();
            // Resume activities a level down
            setResult(10);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void errorLoadingDatabase() {
        LogUtil.e(TAG, "Error Loading Database!");
        ShowDialog("Error loading database");
    }

    private void trackAppStartup() {
        UserProfile up = App.data().getUserProfile();
        // A soft restart increments or creates the "restart" item for this UID; a normal start
        // reports the startup and download, then increments or creates the "count" item.
        if (bSoftRestart) {
            if (up.ItemExists("app", "restart", "", up.GetUID())) {
                up.Increment("app", "restart", "", up.GetUID(), "1");
            } else {
                up.AddWithPrivate("app", "restart", "", up.GetUID(), "1");
            }
        } else {
            UserProfileHelper.trackAppStartup();
            EPUtility.notifyServerOfAppDownload();
            // Increment if count exists
            if (up.ItemExists("app", "count", "")) {
                up.Increment("app", "count", "", up.GetUID(), "1");
            } else {
                // Create if not
                up.AddWithPerm("privt", "app", "count", "", up.GetUID(),
                        "store", "1");
            }
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause() " + SettingsHelper.getConfid() + ".");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy() " + SettingsHelper.getConfid() + ".");
        super.onDestroy();
    }

    @Override
    public Activity interfaceActivity() {
        return this;
    }

    // Called when the user cancels from the activity in which they entered
    // their username/password
    public void AppAuthenticationCanceled() {
        // Have the SplashHandler exit the splash activity.
        mSplashHandler.appAuthenticationCanceled();
    }
}
