package com.norbera.common.View;

import android.app.Activity;

/**
 * Told about taps on a list row and its picture, and about the row's picture arriving.
 */
public interface EPListItemHandler {
    void onListItemClick(Activity activity, String id);

    void onListItemImageClick();

    void onListItemImageUpdate(String img);

    void onListItemImageUpdateFailed(String img);
}
