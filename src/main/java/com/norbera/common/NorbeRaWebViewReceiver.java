package com.norbera.common;

/**
 * The receiver a WebActivity is given by whoever opens it (setWebViewReceiver), to hear about the
 * page it shows. The app's screens set none and nothing is reported to it yet.
 */
public class NorbeRaWebViewReceiver
{
}
