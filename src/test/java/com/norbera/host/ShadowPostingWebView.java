package com.norbera.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Host side: a web view's form post (WebView.postUrl), which Robolectric drops. As a device's web
 * view does, the form goes to the address (escaped as a browser escapes it) and the page that
 * answers is shown. The stand-in server on this machine speaks plain HTTP, so an https address of
 * 127.0.0.1 is posted over http.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        String html;
        try {
            URL u = new URL(url.replaceFirst("^https://127\\.0\\.0\\.1:", "http://127.0.0.1:"));
            // The many-argument URI constructor quotes characters that are illegal in a URI, such
            // as spaces, in the path and query.
            URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData);
            }
            // getInputStream throws for a status of 400 or more, so the error body is read and
            // shown instead.
            html = new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            html = "<p>" + e + "</p>";
        }
        loadUrl(url);
        loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
    }
}
