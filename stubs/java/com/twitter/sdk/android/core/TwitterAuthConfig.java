/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (a sign-in/share service that can't be had here):
 * the consumer key and secret the app hands it.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    final String consumerKey;
    final String consumerSecret;

    /**
     * Null key or secret is accepted; Twitter Kit throws.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
