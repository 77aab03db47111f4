/*
 * Contract for a web host: load-finished callback, URL launch, UI-thread execution and closing.
 */
package com.norbera.common;

import android.webkit.WebView;

public interface LaunchInterface
{
    void onContentLoadFinished(WebView view, String url);

    boolean Launch(String url);

    void executeOnUIThread(Runnable run);

    void Close();
}
