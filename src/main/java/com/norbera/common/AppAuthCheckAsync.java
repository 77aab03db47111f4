/*
 * Checks the app password typed into the username dialog against a token URL off the UI thread and
 * reports the outcome. doInBackground downloads the reply for the typed user name and password
 * into token.txt and reads it whole. It sets verified when the reply starts with "received", or
 * invalidReturnVal when it starts with an XML declaration. After a successful download that is not
 * verified, it asks AppPasswordHandler to show the password dialog again. onPostExecute then shows
 * a localized toast and either records the confid as authenticated or reruns the username dialog.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.widget.Toast;

import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppAuthCheckAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AppAuthCheckAsync";
    private Activity mActivity;
    private UsernameRunnable mUsernameRunnable;
    private AppPasswordHandler mAppPasswordHandler;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls, so no
     * further synchronization is used.
     */
    boolean verified = false;
    boolean invalidReturnVal = false;
    public AppAuthCheckAsync(Activity activity, UsernameRunnable usernameRunnable, AppPasswordHandler appPasswordHandler){
        LogUtil.i(TAG, "Creating AppAuthCheckAsync");
        mActivity = activity;
        mUsernameRunnable = usernameRunnable;
        mAppPasswordHandler = appPasswordHandler;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        String urlstr = App.data().defines().EP_APP_PASSWORD_TOKEN_URL;
        String requirekey = mUsernameRunnable.getUserEdit();
        String requirehash = mUsernameRunnable.getPassEdit();

        NetworkFile networkFile = new NetworkFile();
        networkFile.setAuthentication(requirekey, requirehash, false);

        String filedestination = FilesUtil.getDir();
        filedestination += "token.txt";
        int netstatus = networkFile.readFileFromNetwork(urlstr,filedestination,requirekey,requirehash,false);
        // A nonzero status skips reading and messaging, leaving both flags false, so onPostExecute
        // takes the failure branch.
        if (netstatus == 0) {
            // the token response has been downloaded

                try {
                    File token_file = new File(filedestination);
                    FileInputStream fileInputStream = new FileInputStream(token_file);
                    BufferedReader bufreader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuffer bufferedtext = new StringBuffer("");
                    String line;
                    String NL = System.getProperty("line.separator");
                    // A line separator is appended after each line, so the reply's first
                    // characters reach the prefix checks unchanged.
                    while ((line = bufreader.readLine()) != null) {
                        bufferedtext.append(line + NL);
                    }
                    bufreader.close();
                    String everline = bufferedtext.toString();

                    LogUtil.v(TAG, everline);
                    // Only the start of the reply is tested, and an XML reply is reported apart
                    // from a plain rejection.
                    if (everline.startsWith("received"))
                        verified = true;
                    else if (everline.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
                        invalidReturnVal = true;
                } catch (IOException e) {
                    LogUtil.e(TAG, "Unable to get build.txt from assets: " + e.getLocalizedMessage());
                }
                // Also reached after an IOException, since verified stays false; the handler's
                // GETPASSWORD case reruns the username runnable on the UI thread.
                if (!verified) {
                    Message verifyFailed = new Message();
                    verifyFailed.what = AppPasswordHandler.GETPASSWORD;
                    mAppPasswordHandler.sendMessage(verifyFailed);
                }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param){
        String toastresult;
        Context globalcontext = App.getAppContext();
        if (verified) {
            toastresult = EPLocal.getString(200);
            Toast.makeText(globalcontext, toastresult, Toast.LENGTH_SHORT).show();
            // The authenticated flag is stored per confid, so another confid needs its own check.
            SettingsHelper.setAppAuthenticatedBool(SettingsHelper.getConfid(),true);
        }
        else if (invalidReturnVal) {
            toastresult = EPLocal.getString(202);
            Toast.makeText(globalcontext, toastresult, Toast.LENGTH_LONG).show();
        }
        else if (!verified) {
            // Reached when neither flag was set, including after a failed download; a second
            // message follows when the device is offline.
            toastresult = EPLocal.getString(201);
            Toast.makeText(globalcontext, toastresult, Toast.LENGTH_SHORT).show();
            if(!ConnectivityUtil.isOnline()) {
                String noMap = EPLocal.getString(202);
                Toast.makeText(globalcontext, noMap, Toast.LENGTH_SHORT).show();
            }
            Message shutdownrequest = new Message();
            shutdownrequest.what = AppPasswordHandler.SHUTDOWN;
            // The username runnable is rerun directly so the user can enter the credentials again;
            // no message is sent to the handler here.
            mActivity.runOnUiThread(mUsernameRunnable);
        }
    }
}
