/*
 * Shows web content in a DefinesWebView that this activity owns and handles. SetHandler creates or
 * adopts the view and sets its zoom, then BuildActivityAfterViewsCreated reads the intent extras
 * "url" and "str" and chooses what to load. On each resume, a URN in _url is sent as a form POST
 * by LoadPageWithPost, after first sending a logged-out user to a login page once. Otherwise, when
 * there is no inline "str", LoadURL loads the configured address or an offline page. The activity
 * is the view's handler, so URNs and errors raised by the page come back to LoadURN and WebError,
 * and the back key walks web history before closing.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class WebActivity extends NorbeRaDefinesActivity implements DefinesWebView.DefinesWebViewHandler
{
    private static final String TAG = "WebActivity";
    /**
     * Set by SetHandler, or created in BuildActivityAfterViewsCreated if still null;
     * ReloadBaseURL, LoadURL, LoadPageWithPost and LoadURN use it without a null check, so it must
     * exist before they run.
     */
    protected DefinesWebView definesWebView = null;
    /**
     * The "url" intent extra, or an empty string when absent; onResume branches on whether it is a
     * URN.
     */
    protected String _url;
    /**
     * Set when onResume has launched the login page once, so the next resume that is still logged
     * out closes the activity instead of relaunching the login page again.
     */
    protected boolean bShownLogin = false;
    protected NorbeRaWebViewReceiver webViewReceiver;

    //---------------------------------------------------------------------------------------------
    //
    // BaseActivity methods(implemented/overridden)
    //
    //---------------------------------------------------------------------------------------------

    public void ReloadBaseURL()
    {
        // Clearing history first means the back key after a reload closes the activity rather than
        // returning to pages seen before it.
        definesWebView.clearHistory();

        if(!LoadURL()) { LogUtil.e(TAG, "ReloadBaseURL failed"); }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is acted on, but false is returned for every key, including back after
        // it has been handled.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            if(definesWebView != null)
            {
                definesWebView.Cancel();

                // Back steps through the page history; the activity finishes only when there is
                // nothing to go back to or no view exists.
                if(definesWebView.canGoBack()) { definesWebView.goBack(); }
                else                           { finish(); }
            }
            else { finish(); }
        }

        return false;
    }

    //---------------------------------------------------------------------------------------------
    //
    // NorbeRaDefinesActivity methods(implemented/overridden)
    //
    //---------------------------------------------------------------------------------------------

    protected boolean LoadPageWithPost(String urn)
    {
        boolean bResult;
        ArrayList<String> list_values = new ArrayList<String>();

        // ParseURN with "html" and "post" fills list_values with the URN's name/value items; any
        // other URN returns false and nothing is loaded.
        if(EPUtility.ParseURN(urn, "html", "post", list_values))
        {
            ArrayList<String> post_names  = new ArrayList<String>();
            ArrayList<String> post_values = new ArrayList<String>();
            String url = "";
            
            for(int iPtr=0; iPtr<list_values.size(); iPtr++)
            {
                String value    = list_values.get(iPtr);
                String[] name   = new String[1];
                String[] val    = new String[1];

                if(EPUtility.ParseURNValue(value, name, val))
                {
                    ArrayList<String> list_subvalues = new ArrayList<String>();
                    
                    if(EPUtility.ParseURNSubValue(val[0], list_subvalues))
                    {
                        // Only a value with exactly one sub-value is used; items that fail parsing
                        // or have several sub-values are dropped without error.
                        if(list_subvalues.size() == 1)
                        {
                            val[0] = list_subvalues.get(0);
                            
                            // The item named "url" becomes the POST target; every other item
                            // becomes a form field. If no "url" item is present, url stays empty.
                            if(name[0].compareTo("url") == 0)
                            {
                                // The scheme defaults to https; a value containing the one host
                                // checked here gets plain http. %3D is decoded to '=' before hash
                                // codes are substituted.
                                url = "https://";
                                
                                if(val[0].contains("10.0.2.2"))
                                {
                                    url = "http://";
                                }
                                
                                url += val[0].replace("%3D", "=");
                                url = EPUtility.ModifyURLWithHashCodes(url, false);
                            }
                            else
                            {
                                // Field values get hash codes substituted, then %3A, %40 and %2B
                                // are decoded back to ':', '@' and '+' so that URLEncodeStr
                                // encodes them only once.
                                String post_val = EPUtility.ModifyURLWithHashCodes(val[0], true).replace("%3A", ":").replace("%40", "@").replace("%2B", "+");
                                
                                // Names and encoded values are appended in step, so index i in
                                // both lists forms one pair.
                                post_names.add(name[0]);
                                
                                String post_val2 = EPUtility.URLEncodeStr(post_val);
                                
                                if(post_val == null)
                                {
                                    return(false);
                                }
                                
                                post_values.add(post_val2);
                            }
                        }
                    }
                }
            }
            
            String postString = "";
            
            // Joins the pairs as a form body, e.g. names [user, pass] with values [a, b] give
            // "user=a&pass=b"; with no fields the body is empty.
            for(int iPtr=0; iPtr<post_names.size(); iPtr++)
            {
                if(iPtr==0)
                {
                    postString += post_names.get(iPtr) + "=";
                }
                else
                {
                    postString += "&" + post_names.get(iPtr) + "=";
                }
                
                postString += post_values.get(iPtr);
            }
            
            // The body string is turned into bytes by EncodingUtils.getBytes with the charset name
            // given, and the method then reports true whatever the load does.
            definesWebView.loadPostUrl(url, EncodingUtils.getBytes(postString, "BASE64"));
            
            bResult = true;
        }
        else
        {
            bResult = false;
        }

        return(bResult);
    }

    protected boolean LoadURL()
    {
        boolean bResult;

        // When offline, a dismiss-only dialog is shown and a local page made from two localized
        // strings is loaded; the result is that of loadString.
        if(!ConnectivityUtil.isOnline())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
            builder.setMessage(EPLocal.getString(74)).setCancelable(false).setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            String title = EPLocal.getString(54);
            String desc = EPLocal.getString(55);
            // A black page with a white heading and a grey paragraph, sized to the device width.
            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\" /><body>";
            html += "<style type=\"text/css\">body {margin: 0; padding:0; background-color:#000000} p {margin:10; color:#BEBEBE} h1 {margin:10; color:#FFFFFF} </style>";
            title = "<h1>" + title + "</h1>";
            html += title;
            desc = "<p>" + desc + "</p>";
            html += desc;
            html += "</body></html>";

            bResult = definesWebView.loadString(html);
        }
        else if(mBaseActivity != null)
        {
            // With mBaseActivity set, the URL comes from the "url" attribute of GetActivity(this);
            // otherwise the no-argument loadUrl lets the view use its own address.
            String url = GetActivity(this).GetAttr("url");
            LogUtil.i(TAG, "DefinesWebView.loadUrl(" + url + ")");
            bResult = definesWebView.loadUrl(url);
        }
        else
        {
            LogUtil.i(TAG, "DefinesWebView.loadUrl()");
            bResult = definesWebView.loadUrl();
        }

        return(bResult);
    }

    protected boolean BeforeActivityCreated(Bundle data)
    {
        return(true);
    }

    protected boolean BuildActivityAfterViewsCreated()
    {
        LogUtil.v("WebActivity", "BuildActivityAfterViewsCreated");
        // The intent is expected to carry extras; "url" and "str" each fall back to an empty
        // string when missing.
        Bundle bundle	= getIntent().getExtras();
        _url = bundle.getString("url");
        String str = bundle.getString("str");
        if (_url == null) {_url = "";}
        if (str == null) {str = "";}

        // The offline page is shown only when there is no inline HTML, because a "str" page needs
        // no network.
        if(!ConnectivityUtil.isOnline()  && str.equals(""))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
            builder.setMessage("Network is currently unavailable!").setCancelable(false).setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            String title = EPLocal.getString(54);
            String desc = EPLocal.getString(55);
            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\" /><body>";
            html += "<style type=\"text/css\">body {margin: 0; padding:0; background-color:#000000} p {margin:10; color:#BEBEBE} h1 {margin:10; color:#FFFFFF} </style>";
            title = "<h1>" + title + "</h1>";
            html += title;
            desc = "<p>" + desc + "</p>";
            html += desc;
            html += "</body></html>";

            // The view may not exist yet on this path, in which case only the dialog appears.
            if (definesWebView != null) {
                definesWebView.loadString(html);
            }
        }
        else {
            // Builds the view here if SetHandler has not, with the parent activity as its context
            // and a white background, and makes it the content view.
            if (definesWebView == null) {
                definesWebView = new DefinesWebView(getParent());
                definesWebView.SetActivity(this);
                definesWebView.SetHandler(this);
                definesWebView.SetProgOn(true);
                definesWebView.SetBackgroundColor(Color.WHITE);
                setContentView(definesWebView.BuildView(this));
            }
            // Load order: an http(s) URL first, then inline HTML from "str", then LoadURL as the
            // fallback.
            if(EPUtility.IsHTTP(_url))
            {
                // LaunchIfYouTube returning true means the link was handled outside the view, so
                // nothing is loaded here.
                if (DefinesWebView.LaunchIfYouTube(this, _url) == true) {
                    ;    // ==> we're done
                } else {
                    LogUtil.i(TAG, "BuildView: Loading URL/STR");
                    definesWebView.loadUrl(_url);
                }
            }
            else if (str.equals("") == false)
            {
                definesWebView.loadString(str);
            }
            else if(!LoadURL()) {LogUtil.e(TAG, "LoadURL failed");}
        }

        return(true);
    }

    public void setWebViewReceiver(NorbeRaWebViewReceiver webViewReceiver) {
        this.webViewReceiver = webViewReceiver;
    }

    public NorbeRaWebViewReceiver getWebViewReceiver() {
        return this.webViewReceiver;
    }

    //---------------------------------------------------------------------------------------------
    //
    // NorbeRaDefinesActivity method(s) (overridden)
    //
    //---------------------------------------------------------------------------------------------

    protected boolean HasHandler()
    {
        return(true);
    }

    @SuppressWarnings("deprecation")
    protected DefinesView SetHandler(DefinesView definesView)
    {
        // A null argument gets a new view; otherwise the argument must be a DefinesWebView for the
        // cast. The argument is returned unchanged, so null in gives null out even though
        // definesWebView is set.
        if(definesView==null)
        {
            definesWebView = new DefinesWebView(this);
        }
        else
        {
            definesWebView = (DefinesWebView)definesView;
        }

        definesWebView.SetActivity(this);
        definesWebView.SetHandler(this);
        
        Bundle bundle       = getIntent().getExtras();
        // "zoom" is an optional integer extra; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String zoom         = bundle.getString("zoom");
        
        if(zoom==null) { zoom = ""; }
        
        definesWebView.SetProgOn(true);
        
        //
        // Zoom on
        //
        definesWebView.SetZoomOn();
        Display display = getWindowManager().getDefaultDisplay();
        float sw = (float)display.getWidth();
        float sh = (float)display.getHeight();

        LogUtil.v(TAG, "zoom = " + zoom);

        // Without a "zoom" extra, a landscape display (width greater than height) gets 125 and any
        // other gets 75, e.g. 1920x1080 gives 125 and a square screen gives 75.
        if(!zoom.equals(""))
        {
            definesWebView.SetZoomFactor(Integer.parseInt(zoom));
        }
        else
        {
            if(sw>sh) { definesWebView.SetZoomFactor(125); }
            else      { definesWebView.SetZoomFactor(75);  }
        }
        //
        // Done Zoom on
        //

        return(definesView);
    }

    //---------------------------------------------------------------------------------------------
    //
    // Activity methods(implemented/overridden)
    //
    //---------------------------------------------------------------------------------------------

    public void onPageFinished(WebView webview, String str) {};

    public void WebViewCreated(WebView webview) {};
    
    public boolean WebLoad(String str)
    {
        return(true);
    }

    public boolean WebLink(String str)
    {
        return(true);
    }
    
    /**
     * A URN raised by the page stops the progress display, then goes to NorbeRaLaunchFactory with
     * this activity, and the launch result is returned.
     */
    public boolean LoadURN(String urn)
    {
        definesWebView.SetProgOn(false);
        definesWebView.StopActivityIndicator();
        return(NorbeRaLaunchFactory.LaunchURN(WebActivity.this, urn, null));
    }
    
    public boolean LoadURN(String urn, String note)
    {
        // The two-argument form does nothing and reports true.
        return(true);
    }
    
    public void WebError()
    {
        // Any error reported by the view closes the activity.
        this.finish();
    }
    
    public void OnCancel() {}
    
    public void CallDidYouKnow(Context context, int index) {};
    
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Cancels the view after the base class has been destroyed.
        if(definesWebView != null) { definesWebView.Cancel(); }
    }
    
    public void onResume()
    {
        super.onResume();
        
        if(EPUtility.IsURN(_url))
        {
            // Login is required only when the URN carries a username hash code and the profile is
            // not logged in.
            if(EPUtility.ContainsUsernameHashCode(_url) && !App.data().getUserProfile().IsLoggedIn())
            {
                // Reached on the resume after the login page was shown, or when the database
                // reported low disk space: the flag resets and the activity closes unless it is
                // the root.
                if(bShownLogin || NorbeRaDatabase.bDatabaseError_LowDiskSpace)
                {
                    bShownLogin = false;
                    
                    if(!bRoot)
                    {
                        finish();
                    }
                }
                else
                {
                    // The flag is set before launching, so returning from the login page still
                    // logged out takes the branch above.
                    bShownLogin = true;
                    
                    NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
                }
            }
            else
            {
                // The POST is sent again on every resume, so the page reflects the current login
                // and hash codes.
                LoadPageWithPost(_url);
            }
        }
        // Inline HTML (extra "str") stays as shown: it needs no reload, and shows offline too.
        else if(android.text.TextUtils.isEmpty(getIntent().getStringExtra("str")) && !LoadURL())
        {
            LogUtil.e(TAG, "LoadURL failed");
        }
    }
}
