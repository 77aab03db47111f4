/*
 * Stand-in for the Facebook SDK's ShareLinkContent (a sign-in/share service that can't be had
 * here): the title, link and description of a share.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public final String title;
    public final Uri url;
    public final String description;

    private ShareLinkContent(String title, Uri url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }

    public static class Builder {
        private String title;
        private Uri url;
        private String description;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(title, url, description);
        }
    }
}
