package com.norbera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * window.Android of a custom page: values the page keeps between visits, in the page's own
 * preferences file (PREF_&lt;table&gt;_&lt;uid&gt;). A page calls Android.getItem(key),
 * Android.setItem(key, value) and Android.removeItem(key).
 */
public class HomeCustomJsInterface
{
    private final SharedPreferences mPrefs;

    public HomeCustomJsInterface(Context context, String prefsName)
    {
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** @return the value stored for key, "" when there is none */
    @JavascriptInterface
    public String getItem(String key)
    {
        return mPrefs.getString(key, "");
    }

    @JavascriptInterface
    public void setItem(String key, String value)
    {
        mPrefs.edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public void removeItem(String key)
    {
        mPrefs.edit().remove(key).apply();
    }
}
