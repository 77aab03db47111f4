package com.norbera.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

/**
 * Drives the app-password flow for the splash screen: prompting, testing credentials, and closing
 * the activity.
 */
public class AppPasswordHandler extends Handler {

    private static final String TAG = "AppPasswordHandler";

    // Constants to allow other classes to send messages. Currently, only
    // messages with what set to one of these constants is handled by this
    // handler. 
    public static final int GETPASSWORD = 101;
    public static final int TESTPASSWORD = 102;
    public static final int SHUTDOWN =103;
    public static final int RESET_AND_SHUTDOWN = 104;

    // Activity that this handler belongs to.
    private SplashActivity mActivity;
    public UsernameRunnable mUsernameRunnable;

    /**
     * Create a handler that process messages used to manage the User
     * information collection and management process.
     *
     * @param activity The activity that this handler should "Handle"
     */
    public AppPasswordHandler(SplashActivity activity) {
        mActivity = activity;
        mUsernameRunnable = new UsernameRunnable(activity,this);
    }

    public boolean isVisible()
    {
        // After the dialog is canceled the runnable is null, so this reports not visible instead
        // of throwing.
        return mUsernameRunnable != null ? mUsernameRunnable.isVisible() : false;
    }
    public AlertDialog Create(Activity activity, View.OnClickListener okclick)
    {
        return mUsernameRunnable.Create(activity,okclick);
    }
    public void Show()
    {
        mUsernameRunnable.Show();
    }
    @Override
    public void handleMessage(Message msg) {

        switch(msg.what)
        {
            case GETPASSWORD:
                mActivity.runOnUiThread(mUsernameRunnable);
                break;
            case TESTPASSWORD:
                // Each test runs a new task, since an AsyncTask instance can be executed only
                // once.
                AppAuthCheckAsync AppAuthCheckAsync = new AppAuthCheckAsync(mActivity,mUsernameRunnable,this);
                AppAuthCheckAsync.execute();
                break;
            case SHUTDOWN:
                mActivity.finish();
                break;
            case RESET_AND_SHUTDOWN:
                // Switches back to the primary conference both in memory and in the stored
                // settings before the activity closes.
                String confidhash = App.data().getPrimaryConfid();
                App.data().setCurrentConfid(confidhash);
                SettingsHelper.setMainSettingString("confid", confidhash);
                mActivity.finish();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
    public void onClick(View v){
        mUsernameRunnable.onClick(v);
    }

    public void usernameRunnableCanceled(){
        LogUtil.d(TAG, "AppAuth dialog canceled...");
        // Cleared here so isVisible() returns false. Create, Show and onClick would throw after
        // this point.
        mUsernameRunnable = null;
        mActivity.AppAuthenticationCanceled();
    }
}
