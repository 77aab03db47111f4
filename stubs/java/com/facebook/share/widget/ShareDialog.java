/*
 * Stand-in for the Facebook SDK's ShareDialog (a sign-in/share service that can't be had here).
 * Instead of Facebook's web dialog it hands the link to Android's share sheet.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    /**
     * Ignores mode, which the SDK's dialog follows.
     */
    public void show(ShareLinkContent content, Mode mode) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.title);
        send.putExtra(Intent.EXTRA_TEXT, content.description + "\n" + content.url);
        activity.startActivity(Intent.createChooser(send, content.title));
    }
}
