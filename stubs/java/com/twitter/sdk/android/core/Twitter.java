/*
 * Stand-in for Twitter Kit's entry point (a sign-in/share service that can't be had here):
 * initialize() keeps the configuration; nothing talks to Twitter.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        // Each call replaces the config, whereas Twitter Kit keeps the first one.
        config = twitterConfig;
    }
}
