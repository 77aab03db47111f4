package com.norbera.common;

import android.view.View;

/**
 * Implemented by screens and views that can show a short message near a view.
 */
public interface ToastHandler {
    /**
     * anchor is the view the message is shown near.
     */
    void displayToast(String message, View anchor);
}
