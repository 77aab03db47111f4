package com.norbera.common;

/**
 * Implemented by screens and views that can show a busy indicator while content loads.
 */
public interface ActivityIndicatorInterface {
    void startActivityIndicator(String title);

    void stopActivityIndicator();
}
