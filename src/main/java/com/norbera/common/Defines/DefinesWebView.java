/*
 * Wraps a JavaScript-enabled WebView and a centered 40dp spinner in one FrameLayout, and routes
 * loads and link taps through a DefinesWebViewHandler. Loads asked for before BuildView are held
 * in pending, and BuildView replays them once the WebView exists. Zoom and spinner settings are
 * stored in fields, so they work whether they are set before or after BuildView. The inner Client
 * shows and hides the spinner around page loads and reports finished pages and errors to the
 * handler.
 */
package com.norbera.common.Defines;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

/**
 * A web page area. Loads asked for before BuildView are kept and run once the web view exists.
 * URN links go to the handler's LoadURN; other links load in place when the handler's WebLink
 * allows it, otherwise they open in the browser.
 */
public class DefinesWebView extends DefinesView {
    private static final String TAG = "DefinesWebView";

    /**
     * loadUrl asks WebLoad before loading, and a false return stops the load. Client asks WebLink
     * for each tapped non-URN link, and true lets the page load in place.
     */
    public interface DefinesWebViewHandler {
        boolean LoadURN(String urn);

        boolean LoadURN(String urn, String note);

        void OnCancel();

        void WebError();

        boolean WebLoad(String url);

        boolean WebLink(String url);

        void WebViewCreated(WebView webView);

        void onPageFinished(WebView webView, String url);
    }

    private Activity activity;
    private DefinesWebViewHandler handler = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    /**
     * The spinner is shown only while this is true, so turning it off also hides any spinner
     * already showing.
     */
    private boolean bProgOn = false;
    private boolean bZoomOn = false;
    /**
     * A value of 0 or less leaves the WebView's default scale.
     */
    private int zoomFactor = 0;

    private String url = "";
    /** A load asked for before BuildView: [0] url or html, [1] "url" / "str" / "post" */
    private String[] pending = null;
    /**
     * This is read only when pending[1] is "post".
     */
    private byte[] pendingPost = null;

    public DefinesWebView(Activity activity) {
        this.activity = activity;
    }

    public void SetActivity(Activity activity) {
        this.activity = activity;
    }

    public void SetHandler(DefinesWebViewHandler handler) {
        this.handler = handler;
    }

    /** Shows a spinner while a page loads. */
    public void SetProgOn(boolean on) {
        bProgOn = on;
        if (!on) StopActivityIndicator();
    }

    public void SetZoomOn() {
        bZoomOn = true;
        // Before BuildView the flag is only stored, and BuildView applies it.
        if (webView != null) ApplyZoom();
    }

    /** Initial scale in percent. */
    public void SetZoomFactor(int percent) {
        zoomFactor = percent;
        if (webView != null) ApplyZoom();
    }

    public void StopActivityIndicator() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /** Hands a YouTube link to the YouTube app or the browser; false when the url is no YouTube link. */
    public static boolean LaunchIfYouTube(Activity activity, String url) {
        if (url == null) return false;
        // The host check makes both "m.youtube.com" and "youtu.be" qualify, while a link with no
        // host, such as a URN, returns false.
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        if (!host.endsWith("youtube.com") && !host.endsWith("youtu.be")) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "LaunchIfYouTube: " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean loadUrl(String url) {
        if (url == null || url.length() == 0) return false;
        // A veto from the handler returns false before url is stored, so loadUrl() still reloads
        // the previous page.
        if (handler != null && !handler.WebLoad(url)) return false;
        this.url = url;
        if (webView == null) {
            // Only one pending load is kept, so a later request made before BuildView replaces an
            // earlier one.
            pending = new String[] {url, "url"};
            return true;
        }
        ShowProgress();
        webView.loadUrl(url);
        return true;
    }

    /** Loads the page last asked for again. */
    public boolean loadUrl() {
        // With no earlier page, url is still "" and the call returns false.
        return loadUrl(url);
    }

    public boolean loadString(String html) {
        if (html == null) return false;
        if (webView == null) {
            pending = new String[] {html, "str"};
            return true;
        }
        // The asset base URL makes relative links and images in the html resolve against the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        return true;
    }

    public void loadPostUrl(String url, byte[] postData) {
        this.url = url;
        if (webView == null) {
            pending = new String[] {url, "post"};
            pendingPost = postData;
            return;
        }
        ShowProgress();
        webView.postUrl(url, postData);
    }

    public void Cancel() {
        if (webView != null) webView.stopLoading();
        StopActivityIndicator();
        if (handler != null) handler.OnCancel();
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    public void clearHistory() {
        if (webView != null) webView.clearHistory();
    }

    @Override
    protected boolean FillsParent() {
        return true;
    }

    @Override
    public View BuildView(Context context) {
        FrameLayout frame = new FrameLayout(context);

        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new Client());
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT));
        if (bZoomOn || zoomFactor > 0) ApplyZoom();

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        int size = EPUtility.DP(40);
        frame.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        // Styled stores the frame, so GetView returns the FrameLayout and not the WebView.
        Styled(frame);
        if (handler != null) handler.WebViewCreated(webView);

        if (pending != null) {
            String[] load = pending;
            // Pending is cleared first, so loadString and loadPostUrl find the WebView and load it
            // directly instead of queuing the load again.
            pending = null;
            if (load[1].equals("url")) {
                ShowProgress();
                // This calls webView.loadUrl directly, because the handler's WebLoad already
                // approved this url when it was queued.
                webView.loadUrl(load[0]);
            }
            else if (load[1].equals("str")) loadString(load[0]);
            else loadPostUrl(load[0], pendingPost);
        }
        return frame;
    }

    private void ApplyZoom() {
        WebSettings settings = webView.getSettings();
        if (bZoomOn) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        // The scale is given in percent, so 150 shows the page at one and a half times its size.
        if (zoomFactor > 0) webView.setInitialScale(zoomFactor);
    }

    private void ShowProgress() {
        if (bProgOn && progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            if (EPUtility.IsURN(link)) {
                if (handler != null) handler.LoadURN(link);
                return true;
            }
            // When no handler is set, every non-URN link loads inside the WebView.
            if (handler == null || handler.WebLink(link)) return false;
            try {
                Context context = (activity != null) ? activity : view.getContext();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
            catch (ActivityNotFoundException e) {
                LogUtil.e(TAG, "No viewer for " + link);
            }
            // True is returned even when no app can open the link, so the current page stays.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String link, Bitmap favicon) {
            ShowProgress();
        }

        @Override
        public void onPageFinished(WebView view, String link) {
            StopActivityIndicator();
            if (handler != null) handler.onPageFinished(view, link);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.e(TAG, "onReceivedError(" + errorCode + "): " + failingUrl);
            StopActivityIndicator();
            if (handler != null) handler.WebError();
        }
    }
}
