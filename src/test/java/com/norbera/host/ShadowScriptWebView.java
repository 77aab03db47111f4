package com.norbera.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: the web view runs no JavaScript here, so it keeps every script the app runs in its
 * page (evaluateJavascript and javascript: URLs), in order, and the last form it posted (which
 * ShadowPostingWebView sends).
 */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowPostingWebView {
    /**
     * Never cleared, so it holds the scripts of every page the view has loaded, oldest first.
     */
    private final List<String> scripts = new ArrayList<>();
    private String posted;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Only javascript: URLs count as scripts. The prefix is cut off and the rest trimmed, so
        // "javascript: go()" gives "go()".
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()).trim());
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void postUrl(String url, byte[] postData) {
        // Set before the post is sent and replaced by each later post. The body is read as UTF-8
        // text.
        posted = url + " " + new String(postData, java.nio.charset.StandardCharsets.UTF_8);
        super.postUrl(url, postData);
    }

    /** The last form post: its URL, a space, its body; null when none. */
    public static String posted(WebView view) {
        return ((ShadowScriptWebView) Shadow.extract(view)).posted;
    }

    /** The scripts the app has run in the view's pages. */
    public static List<String> scripts(WebView view) {
        // This is the live list, not a copy, so scripts run later also show up in it.
        return ((ShadowScriptWebView) Shadow.extract(view)).scripts;
    }
}
