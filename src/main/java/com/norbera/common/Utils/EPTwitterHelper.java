/*
 * Listens for the tweet composer's broadcast results and shows a dialog for each outcome.
 * registerReceiver builds a receiver for the upload success, upload failure and compose-cancel
 * actions and registers it on the stored context. unregisterReceiver removes it, so the two calls
 * are meant to be paired on the same helper. A failed upload reads the original text from the
 * retry intent and offers to reopen the composer with it through the stored activity.
 */
package com.norbera.common.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;

public class EPTwitterHelper {
    private final static String TAG = "EPTwitterHelper";

    private Context mContext;
    private Activity mActivity;

    /**
     * Replaced on each registerReceiver call; unregisterReceiver removes only the receiver stored
     * here.
     */
    private BroadcastReceiver twitterBroadcastReceiver;
    private IntentFilter twitterReceiverFilter;

    /**
     * Action strings broadcast by the Twitter tweet composer; they must match its actions exactly
     * for the filter built in registerReceiver to deliver them.
     */
    private static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    private static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    private static final String COMPOSE_CANCEL = "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL";

    public EPTwitterHelper(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public void registerReceiver() {
        twitterBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d("Twitter", "TweetBroadcast Received");

                if (UPLOAD_SUCCESS.equals(intent.getAction())) {
                    tweetSuccessDialog(context);
                }
                else if (UPLOAD_FAILURE.equals(intent.getAction())) {
                    LogUtil.d("Twitter", "upload Fail, my broadcast receiver");
                    String tweetText = "";
                    // The failure broadcast carries the composer's retry intent, whose extras hold
                    // the text being sent; if the intent or its extras are missing the dialog
                    // quotes an empty string.
                    Intent retryIntent = intent.getParcelableExtra("EXTRA_RETRY_INTENT");
                    Bundle retryExtras = (retryIntent != null) ? retryIntent.getExtras() : null;
                    if (retryExtras != null) {
                        // Gives the bundle this class's loader before reading, so extras written
                        // with library classes can be unparcelled.
                        retryExtras.setClassLoader(this.getClass().getClassLoader());
                        tweetText = retryExtras.getString("EXTRA_TWEET_TEXT");
                    }
                    tweetFailDialog(context, tweetText);

                }
                else if (COMPOSE_CANCEL.equals(intent.getAction())) {
                    LogUtil.d(TAG, "tweet compose cancel broadcast received");
                }
            }
        };
        //  listen for tweet composer results
        twitterReceiverFilter = new IntentFilter();
        twitterReceiverFilter.addAction(UPLOAD_FAILURE);
        twitterReceiverFilter.addAction(UPLOAD_SUCCESS);
        twitterReceiverFilter.addAction(COMPOSE_CANCEL);
        // Registering on mContext keeps the receiver live until unregisterReceiver is called on
        // the same context.
        mContext.registerReceiver(twitterBroadcastReceiver, twitterReceiverFilter);
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(twitterBroadcastReceiver);
    }

    private void tweetSuccessDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context, App.data().GetDialogTheme())
                .setTitle("Sent")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    private void tweetFailDialog(Context context, final String tweetText) {
        LogUtil.d("Twitter", "fail dialog, last tweet text: " + tweetText);
        // The dialogs use the context delivered to onReceive together with the app's dialog theme.
        AlertDialog alertDialog = new AlertDialog.Builder(context, App.data().GetDialogTheme())
            .setTitle("Cannot send tweet")
                .setMessage("The tweet \"" + tweetText + "\" cannot be sent because it is a duplicate tweet, or the connection to Twitter failed.")
                .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Reopens the composer prefilled with the failed text, using the activity
                        // stored at construction.
                        NorbeRaLaunchFactory.LaunchEPTweetComposerActivity(mActivity, tweetText);
                    }
                })
            .create();

        alertDialog.show();
    }
}
