package com.norbera.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a received bitmap into its image view; post it to the UI thread (runOnUiThread). Without a
 * bitmap it shows the default image resource, when one was given.
 */
public class ImageDisplayer implements Runnable {
    private final ImageView view;
    private final Bitmap bitmap;
    private final int defaultImg;

    public ImageDisplayer(ImageView view, Bitmap bitmap, int defaultImg) {
        this.view = view;
        this.bitmap = bitmap;
        this.defaultImg = defaultImg;
    }

    @Override
    public void run() {
        if (view == null) return;
        if (bitmap != null) view.setImageBitmap(bitmap);
        else if (defaultImg != 0) view.setImageResource(defaultImg);
    }
}
