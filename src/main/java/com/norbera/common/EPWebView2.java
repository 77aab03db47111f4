package com.norbera.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

/**
 * Web view of HTML built by the app (custom pages, item descriptions). Relative paths resolve in
 * the event folder; URN and http(s) links go to the launch interface; page loads and errors are
 * reported to the handler; script alerts show as toasts.
 */
public class EPWebView2 extends WebView
{
    private static final String TAG = "EPWebView2";

    /** Opens links and runs work on the UI thread for the page's script interfaces. */
    public LaunchInterface launchInterface;

    private final ActivityIndicatorInterface mIndicator;
    private final ToastHandler mToastHandler;
    private DefinesWebView.DefinesWebViewHandler mHandler = null;

    /**
     * @param userData data of the page; none of the pages this view shows uses any
     */
    @SuppressLint("SetJavaScriptEnabled")
    public EPWebView2(Context context, Object userData, ActivityIndicatorInterface indicator, ToastHandler toastHandler,
                      LaunchInterface launchInterface)
    {
        super(context);
        this.launchInterface = launchInterface;
        mIndicator = indicator;
        mToastHandler = toastHandler;
        // Script is on for the pages' own code. File access lets them reach files in the event
        // folder.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new EPWebView2Client());
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // With no toast handler the alert is dropped, but it is still confirmed so the
                // script does not block.
                if (mToastHandler != null)
                {
                    mToastHandler.displayToast(message, EPWebView2.this);
                }
                result.confirm();
                return true;
            }
        });
    }

    /** The screen told about page loads and errors. */
    public void SetHandler(DefinesWebView.DefinesWebViewHandler handler)
    {
        mHandler = handler;
        mHandler.WebViewCreated(this);
    }

    /** Shows an HTML page. */
    public void LoadHTMLPage(String html)
    {
        // The event folder, with a trailing slash, is the base, so relative paths in the HTML
        // resolve inside it.
        loadDataWithBaseURL(Uri.fromFile(new java.io.File(FilesUtil.getDir())).toString() + "/", html, "text/html",
                "UTF-8", null);
    }

    /** Shows HTML text (a description or a message). */
    public void loadString(String html)
    {
        LoadHTMLPage(html);
    }

    private class EPWebView2Client extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Local pages load in the view; every other link is handled here.
            if (url.startsWith("file:") || url.startsWith("data:"))
            {
                return false;
            }
            // A URN or http(s) link the launch interface does not take falls through to another
            // app.
            if ((EPUtility.IsURN(url) || EPUtility.IsHTTP(url)) && launchInterface != null && launchInterface.Launch(url))
            {
                return true;
            }
            try
            {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (ActivityNotFoundException e)
            {
                LogUtil.e(TAG, "No app for " + url);
            }
            // Always true: this view never loads a non-local page itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            if (mIndicator != null)
            {
                // Started with no message; stopped when the page finishes loading.
                mIndicator.startActivityIndicator("");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (mIndicator != null)
            {
                mIndicator.stopActivityIndicator();
            }
            if (mHandler != null)
            {
                mHandler.onPageFinished(view, url);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LogUtil.e(TAG, "Page error " + errorCode + " " + description + ": " + failingUrl);
            if (mHandler != null)
            {
                mHandler.WebError();
            }
        }
    }
}
