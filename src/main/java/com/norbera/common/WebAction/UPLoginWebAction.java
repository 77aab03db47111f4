/*
 * Drives the login pages shown in an EPWebView and the login that follows from them. ReplaceInPage
 * fills the page placeholders and builds a jQuery onReady script that shows or hides parts of the
 * page, based on defines and on opt. A form submit reaches ActionSubmitDict, which saves urn,
 * jsonObj and epWebView and posts mRunInUI; that runnable starts a user profile login, shows a
 * switch-user page, or opens an SSO URL in a custom tab. PageLoading then spots the SSO redirect
 * and posts mRunLoginInUI with the rebuilt tokenUrl. Before each login the handler registers with
 * UserProfile, and the success and failure callbacks unregister it and load the next page.
 */
package com.norbera.common.WebAction;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.EPWebView;
import com.norbera.common.Manifest.Defines;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login action handler that is also the user profile's result callback. It is registered just
 * before a login starts and unregistered in both UserProfileSyncSuccess and
 * UserProfileSyncFailure, so one login gives at most one pair of register and unregister calls.
 */
public class UPLoginWebAction extends EPWebActionHandler implements com.norbera.common.UserProfile.UserProfileHandler  
{
    private static final String TAG = "UPLoginWebAction";
    private static final boolean INTENSE_DEBUG = false;

    /**
     * Username taken from the last submitted form and trimmed in mRunInUI; UserProfileSyncSuccess
     * stores it as the "uplogin/user" item.
     */
    protected String user = "";
    /**
     * SSO redirect URL whose http(s) scheme PageLoading has swapped for the service name;
     * mRunLoginInUI reads it when it calls UserProfile.Login.
     */
    protected String tokenUrl = "";

    // Set when cancelling the login should reset the current page.
    protected boolean resetOnCancel = false;

    /**
     * The error key goes to the superclass, where ReplaceInPage reads it as error. The option is
     * kept in opt, and the code later checks it for "bypass", "display_cancel_reset" and
     * "hide_cancel".
     */
    UPLoginWebAction(String error, String option)
    {
        super(error);
    	opt = option;
    }

    /**
     * The webURN argument is ignored; the text is a localized string followed by " ...".
     */
    public String GetRunningMessage(String webURN)
    {
        return EPLocal.getString(382) + " ...";
    }

    /**
     * Empty on purpose: this handler only needs the sync success and failure callbacks from the
     * interface.
     */
    public void UserProfileUpdate(UserProfileItem up)
    {

    }

    /**
     * Protected URN getters let a subclass send the flow to other pages. LoginUrn is compared with
     * the submitted urn in mRunInUI, and ReplaceInPage puts it into the page when cancel is
     * hidden.
     */
    protected String LoginUrl()
    {
    	return "urn:norbera:all:webview:link:login_login.html";
    }

    protected String NoInternetUrl()
    {
    	return "urn:norbera:all:webview:link:page_nointernet.html";
    }

    protected String LoginUrn()
    {
    	return "urn:norbera:all:webview:action:ep_up_login";
    }

    protected String LoginNoThanks()
    {
    	return "urn:norbera:all:webview:link:login_nothanks.html";
    }
    
    /**
     * Runs only once epWebView has been captured. Pending URL scheme data that is HTTP is treated
     * as the SSO redirect and passed to PageLoading. In any other case the current URN is reloaded
     * and the login page is then loaded with the spinner showing; both loads run, in that order.
     */
    public void Resume() {
    	if(epWebView!=null) {
    		String data = App.data().getUserProfile().GetURLSchemeData();

    		if(EPUtility.IsHTTP(data)==false) {
    			epWebView.LoadURN(epWebView.GetUrl(), error);
    		}
    	
    		if(EPUtility.IsHTTP(data)) {
    			if(data != null & data.length() > 0) {
    				// The stored data is cleared before it is processed, so a later Resume cannot
    				// replay the same redirect.
    				App.data().getUserProfile().StoreURLSchemeData("");
    				PageLoading(epWebView.activity, data);
    			}
    			else {
    				LogUtil.e(TAG, "Invalid URL Scheme");
    			}
    		}
    		else {
	    		epWebView.LoadURN(LoginUrl(),"");
	    		// These two scripts show the activity indicator and hide the content area;
	    		// onPageFinished applies the same toggle after each load.
	    		epWebView.evaluateJavascript("$('.activity_indicator').css('display','block');", null);
	    		epWebView.evaluateJavascript("$('.content_area').css('display','none');", null);
    		}

    	}
    }

    /**
     * Returns true when the caller should go ahead and show the login page. With external auth on,
     * the first cancel stores kickoff "nothanks", loads the no-thanks page and returns false; on
     * the next cancel kickoff is already "nothanks", so it returns true. With external auth off it
     * always returns true.
     */
    public boolean CancelActionRequested(EPWebView epWebView)
    {
        UserProfile up = App.data().getUserProfile();

        boolean bNoThanks = false;
        UserProfileItem upiKickOffItem = up.GetItem("system", "uplogin", "kickoff");
        if (upiKickOffItem != null && upiKickOffItem.GetVal().equals("nothanks"))
        {
            bNoThanks = true;
        }

        boolean bLoginPage = true;
        // IF authentication is enabled, and user profile is NOT set to 'nothanks'
        if (App.data().getDefine("EP_CONNECT_EXTERNAL_AUTH_ENABLED").equals("true") && bNoThanks == false)
        {
            // Add userprofile store as 'nothanks'
            up.AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "nothanks" );
            // Show the 'NoThanks' page instead of the login page
            epWebView.RequestLoadURN(LoginNoThanks(), "");
            bLoginPage = false;
        }

        return bLoginPage;
    }

    /**
     * Always true here. A subclass that returns false makes CreateErrorString add "hide_cancel"
     * and makes ReplaceInPage hide the cancel button and rewrite the login action URN.
     */
    protected boolean DisplayCancel()
    {
        return true;
    }

    public void SetResetOnCancel(boolean val)
    {
        resetOnCancel = val;
    }
    public boolean ResetOnCancel()
    {
        return resetOnCancel;
    }

    /**
     * Adds the hide-cancel flag only when cancel is not displayed. For example "error_server"
     * becomes "error_server:hide_cancel", and "" becomes "hide_cancel". With DisplayCancel true
     * the input comes back unchanged.
     */
    protected String CreateErrorString(String tempError)
    {
        String retString = tempError;
        if (DisplayCancel() == false)
        {
            if (retString.length() == 0)
            {
                retString = "hide_cancel";
            }
            else
            {
                retString = retString + ":hide_cancel";
            }
        }

        return retString;
    }

    /**
     * Maps the login response code to an error key and reloads the login page with it, passing opt
     * along so the page keeps its mode.
     */
    public void UserProfileSyncFailure(int responseCode, String message)
    {
        LogUtil.i("UPLoginWebAction", "UserProfileSyncFailure: " + responseCode + ", " + message);

        UserProfile up = App.data().getUserProfile();
        // Unregistering first means this handler gets no further callbacks from the profile that
        // has just failed.
        up.UnRegister(this);

        // Kickoff goes back to "login", so the next cancel on the login page takes the no-thanks
        // path in CancelActionRequested again.
        epWebView.StopActivityIndicator();

        // Reset kickoff of userprofile to login
        up.AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "login" );

        if (responseCode == 1035)
        {
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_server"), opt);
        }
        else
        if (responseCode == 1001)
        {
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_invalid_user"), opt);
        }
        else
        if (responseCode == 1004)
        {
            // With external auth the inactive-user key has no resend variant.
            if (App.data().getDefine("EP_CONNECT_EXTERNAL_AUTH_ENABLED").equals("true"))
            {
                // No resend option with external authentication.
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_inactive_user"), opt);
            }
            else
            {
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_inactive_user_resend"), opt);
            }

        }
        else
        if (responseCode == 1011)
        {
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_invalid_time"), opt);
        }
        else
        if (responseCode == 1002)
        {
            // With external auth but no password reset, the "_only" key is used; in that same
            // setup ReplaceInPage hides the .error_invalid_pass element.
            if (App.data().getDefine("EP_CONNECT_EXTERNAL_AUTH_ENABLED").equals("true"))
            {
                if (App.data().getDefine("EP_EXTERNAL_PASSWORD_RESET_ENABLED").equals("true"))
                {
                    epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_invalid_pass"), opt);
                }
                else
                {
                    epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_invalid_pass_only"), opt);
                }
            }
            else
            {
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_invalid_pass"), opt);
            }
        }
        else
        if (responseCode == 1003)
        {
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_userpass_not_set"), opt);
        }
        else
        if (responseCode == 1010)
        {
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_timeout"), opt);
        }
        else
        if (responseCode == 1005)
        {
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_auth"), opt);
        }
        else
        {
            // Unlike the other branches, any unmatched code skips CreateErrorString, so
            // "hide_cancel" is never appended here.
            epWebView.RequestLoadURN(LoginUrl(), "error_server", opt);
        }

    }

    /**
     * Marks the user logged in, saves the user and SSO service that mRunInUI compares against on
     * the next submit, and sets kickoff to "nothanks". It then runs the remote schedule when
     * online and loads the success page.
     */
    public void UserProfileSyncSuccess()
    {
        App.data().defines();

        if (Defines.EP_DEBUG)
        {
            Log.i("UPLoginWebAction", "UserProfileSyncSuccess");
        }

        UserProfile up = App.data().getUserProfile();
        // Unregistered before the profile writes below, so the Sync call does not call back into
        // this handler.
        up.UnRegister(this);

        up.AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin" );
        up.Sync("disc");
        // The saved user and service are what mRunInUI reads later as prevuser and prevService to
        // decide whether a submit is a user switch.
        up.AddWithPerm("priv", "system", "uplogin", "user", "0", "store", user );
        up.AddWithPerm("priv", "system", "uplogin", "service", "0", "store", GetSSOService() );
        // Set kickoff to nothanks so they are not prompted if they come back to the login screen.
        up.AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "nothanks" );
        // The remote schedule is skipped while offline; nothing here retries it later.
        if(ConnectivityUtil.isOnline()) {
            EPUtility.getRemoteScheduleManager(null, true).Run();
        }

        epWebView.StopActivityIndicator();
        // CreateErrorString("") gives either "" or "hide_cancel", depending on DisplayCancel.
        epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_success.html", CreateErrorString(""));
    }
    	
    /**
     * Needs urn, jsonObj and epWebView to have been set by ActionSubmitDict. When offline it just
     * reloads the login page. When online it takes one of three branches: a switch-user prompt, a
     * standard login, or an SSO hand-off.
     */
    final Runnable mRunInUI = new Runnable() { 
	    public void run() { 
            if (ConnectivityUtil.isOnline() == true)
            {
                String[] globalactivity = new String[1];
                String[] globaltype = new String[1];
                ArrayList<String> globalvalues = new ArrayList<String>();

                // The submitted URN must parse and carry exactly one value, which is either an SSO
                // service name or something else. Any other URN makes this runnable do nothing.
                if (EPUtility.ParseURNForTypeAndActivity(urn, globalactivity, globaltype, globalvalues) &&
                    globalvalues.size() == 1)
                {
                    String pass = "";

                    // If a key is missing, the exception is logged and the work goes on. If
                    // username is missing, user keeps its earlier value and pass stays empty; if
                    // only password is missing, user is set and pass stays empty.
                    try
                    {
                        user = jsonObj.getString("username");
                        pass = jsonObj.getString("password");
                    }
                    catch (JSONException e)
                    {
                        LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
                    }

                    // Important to do this on username and password!
                    user = user.trim();
                    pass = pass.trim();

                    UserProfile up = App.data().getUserProfile();
                    String prevuser = "";
                    UserProfileItem upi = up.GetItem("system", "uplogin", "user");
                    if (upi != null) prevuser = upi.GetVal();

                    String prevService = "";
                    upi = up.GetItem("system", "uplogin", "service");
                    if (upi != null) prevService = upi.GetVal();

                    String service = "";
                    // The selected service is saved, or cleared, before the branches below, so it
                    // stays stored even when the switch-user branch is taken.
                    if (IsSSOService(globalvalues.get(0)) == true)
                    {
                        SetSSOService(globalvalues.get(0));
                        service = globalvalues.get(0);
                    }
                    else
                    {
                        SetSSOService("");
                    }

                    // A switch is detected only outside bypass, and only against non-empty earlier
                    // values. For example, prevuser "a" with user "b" goes to the switch page. So
                    // does prevService "x" with a standard login, where service is "". With no
                    // earlier user or service this branch never fires.
                    if (!opt.equals("bypass") && ((prevuser.length() > 0 && prevuser.equals(user) == false) || (prevService.length() > 0 && prevService.equals(service) == false)))
                    {
                        epWebView.StopActivityIndicator();

                        // Cache the user and password for the new user profile they want to load
                        //
                        App.data().setUsername("urn:norbera:udent:userprofile", user);
                        App.data().setPassword("urn:norbera:udent:userprofile", pass);

                        // When the current profile holds any items, the switch page is loaded with
                        // "error_unsaved".
                        if (up.GetUserProfileItems() > 0)
                        {
                            epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_switchuser.html", "error_unsaved");
                        }
                        else
                        {
                            epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_switchuser.html", "");
                        }
                    }
                    else
                    if (urn.equals(LoginUrn()) && opt.equals("bypass") == false)
                    {
                        if (user != null && pass != null)
                        {
                            App.data().setUsername("urn:norbera:udent:userprofile", user);
                            App.data().setPassword("urn:norbera:udent:userprofile", pass);
                        }
                        // Registering before Login makes sure the sync result reaches
                        // UserProfileSyncSuccess or UserProfileSyncFailure.
                        up.Register(UPLoginWebAction.this);
                        up.Login();

                        epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_loggingin.html", "");
                    }
                    else
                    if (IsSSOService(globalvalues.get(0)))
                    {
                        String url = "EP_SSO_";
                        url += service.toUpperCase();
                        url += "_URL";

                        url = App.data().getDefine(url);

                       if (url.startsWith("http://localhost:8888/"))
                       {
                           url = url.replace("localhost:8888", "10.0.2.2:8888");
                           url = url.replace("localhost%3A8888", "10.0.2.2%3A8888");
                       }

                       // Before we encode, create payload
                       HashMap<String,String> parameterMap = new HashMap<String, String>();
                       parameterMap.put("confid", App.data().getCurrentConfid());
                       parameterMap.put("os","android");

                       JSONObject jsonObject = new JSONObject(parameterMap);
                       String jsonStr = jsonObject.toString();
                       byte[] jsonBytes = jsonStr.getBytes(Charset.forName("UTF-8"));

                       // URL Safe Base64 for the dashes instead of pluses
                       // and underscore instead of forward slashes
                       //
                       String encodedData = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
                       // For example, an encoded "ab+/cd==" becomes "ab-_cd,,". NO_WRAP above
                       // keeps line breaks out of the value.
                       encodedData = encodedData.replace('+', '-');
                       encodedData = encodedData.replace('/', '_');

                       // Padding '=' is replaced by ','
                        encodedData = encodedData.replace('=', ',');

                        epWebView.evaluateJavascript("$('.activity_indicator').css('display','block');", null);
                        epWebView.evaluateJavascript("$('.content_area').css('display','none');", null);
                        // The SSO URL define may hold the ++OS++ and ++BASE64++ placeholders; they
                        // are filled only after the payload is encoded.
                        url = url.replace("++OS++", "android");
                        url = url.replace("++BASE64++", encodedData);
                        // Open the custom tab after a delay of 0.5 seconds
                        Handler handler = new Handler();

                        // url is reassigned several times above, so Java will not let an anonymous
                        // runnable capture it. The named class takes the final value through its
                        // constructor instead.
                        class DelayCustomTabRunnable implements Runnable{
                            String url;
                            DelayCustomTabRunnable(String url_){
                                this.url = url_;
                            }
                            public void run(){
                                openCustomTab(this.url);
                            }
                        }

                        // The custom tab opens 500 ms after the indicator scripts are sent, on the
                        // thread that created this Handler.
                        handler.postDelayed(new DelayCustomTabRunnable(url), 500);
                    }
                }
            }
            else
            {
                // Offline: the login page is reloaded with no specific error key.
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString(""));
            }
        }
    };

    /**
     * Posted by PageLoading 100 ms after registering, so tokenUrl is already set when this runs.
     */
    final Runnable mRunLoginInUI = new Runnable() {
        public void run()
        {
            UserProfile up = App.data().getUserProfile();
            up.Login(tokenUrl);
        }
    };

    /**
     * Returns "" when no SSO service item has been stored.
     */
    public String GetSSOService()
    {
        String retVal = "";

        //Get service type
        UserProfile up = App.data().getUserProfile();
        UserProfileItem upi = up.GetItem("system", "uplogin_sso", "name", "0");
        if (upi != null)
        {
            retVal = upi.GetVal();
        }

        return retVal;
    }

    /**
     * Stores the name under "uplogin_sso/name" at index "0", the same path GetSSOService reads. An
     * empty name clears the selection.
     */
    public void SetSSOService(String name)
    {
        UserProfile up = App.data().getUserProfile();
        up.AddWithPerm("priv", "system", "uplogin_sso", "name", "0", "store", name);
    }

    public boolean IsSSOService(String name)
    {
        if (name.equals("private") ||
            name.equals("facebook") ||
            name.equals("google") ||
            name.equals("linkedin") ||
            name.equals("twitter") ||
            name.equals("doximity"))
            return true;

        return false;
    }

    /**
     * While URL scheme data is waiting, the spinner stays visible and the content stays hidden;
     * once it is empty the page content is shown. Resume uses the same two scripts.
     */
    public void onPageFinished(Context context, WebView view, String url)
    {
        UserProfile up = App.data().getUserProfile();
        String data = up.GetURLSchemeData();

        if(!data.isEmpty()) {
            view.evaluateJavascript("$('.activity_indicator').css('display','block');", null);
            view.evaluateJavascript("$('.content_area').css('display','none');", null);
        }
        else {
            view.evaluateJavascript("$('.activity_indicator').css('display','none');", null);
            view.evaluateJavascript("$('.content_area').css('display','block');", null);
        }
    }


    public void PageLoading(Context context, String url)
    {
        String redirect_url = App.data().getDefine("ROOT_DOMAIN");
        if (redirect_url.equals("http://localhost:8888/"))
        {
            redirect_url = "http://10.0.2.2:8888/";
        }

        String sso_service = GetSSOService();
        if (sso_service.length() > 0)
        {
            epWebView.StopActivityIndicator();

            // For "private", the stored service is overwritten with the configured type, so from
            // here on GetSSOService returns that type.
            if (sso_service.equals("private"))
            {
                String private_sso_type = App.data().getDefine("EP_SSO_PRIVATE_TYPE");
                SetSSOService(private_sso_type);
                redirect_url += private_sso_type;
                redirect_url += ".php";
            }
            else
            {
                redirect_url += sso_service;
                redirect_url += ".php";
            }

            // ":443" is removed only for this comparison; tokenUrl is still built from the
            // original url.
            if (url.replace(":443", "").startsWith(redirect_url))
            {
                LogUtil.i("UPLoginWebAction", "Contains token");
                String temp;

                // Swap the http(s) scheme for the SSO service scheme
                temp = GetSSOService();
                temp += "://";

                // A url with neither scheme leaves tokenUrl at its earlier value.
                if(url.startsWith("https://")) {
                    tokenUrl = url.replace("https://", temp);
                }
                else if(url.startsWith("http://")) {
                    tokenUrl = url.replace("http://", temp);
                }

                if (sso_service.equals("private"))
                {
                    String private_sso_type = App.data().getDefine("EP_SSO_PRIVATE_TYPE");
                    tokenUrl = tokenUrl.replace("private://", private_sso_type + "://");
                }

                UserProfile up = App.data().getUserProfile();
                // Registering before the delayed login makes sure the result callbacks reach this
                // handler.
                up.Register(this);
                mHandler.postDelayed(mRunLoginInUI, 100);
            }
        }
    }

    /**
     * Returns an empty page as-is, without capturing epWebView. Otherwise it builds two parallel
     * lists, orig and repl, and applies them in one pass. Every orig entry must be matched by a
     * repl entry at the same index.
     */
    public String ReplaceInPage(EPWebView epWebView, String strPage)
    {
        if (strPage.length() != 0)
        {
            // Grab any necessary data
        	this.epWebView = epWebView;
        	String username = App.data().getUsername("urn:norbera:udent:userprofile");
            String password = App.data().getPassword("urn:norbera:udent:userprofile");
            String EP_APP_NAME = App.data().getDefine("EP_APP_NAME");
            
            List<String> orig = new ArrayList<String>();
            List<String> repl = new ArrayList<String>();

            // Set default message... and always set incase they set it back
            String resetPasswordCaption = EPLocal.getString(430); // "Reset Password"

            // Setup Data Replacements
            orig.add("##EP_APP_NAME##");				repl.add(EP_APP_NAME);
            orig.add("##USERNAME##");                   repl.add(username);
            orig.add("##PASSWORD##");                   repl.add(password);
            orig.add("##EP_USERPROFILE_USERNAME_HINT##");  	repl.add(App.data().getDefine("EP_USERPROFILE_USERNAME_HINT"));
            String pwordHint = App.data().getDefine("EP_USERPROFILE_PASSWORD_HINT");
            // An empty hint, or the literal "Password", is swapped for a localized string.
            if (pwordHint.equals("") || pwordHint.equals("Password"))
            {
                pwordHint = EPLocal.getString(85);
            }
            orig.add("##EP_USERPROFILE_PASSWORD_HINT##");
            repl.add(pwordHint);
            orig.add("##EP_USERPROFILE_LOGIN_DESCRIPTION##");   repl.add(App.data().getDefine("EP_USERPROFILE_LOGIN_DESCRIPTION"));

            // Setup Local Replacements
            orig.add("##TITLE##");						repl.add(EPLocal.getString(394));
            orig.add("##USERNAMELABEL##");              repl.add(EPLocal.getString(133));
            orig.add("##CANCEL##");                     repl.add(EPLocal.getString(13));
            orig.add("##CLOSE##");                      repl.add(EPLocal.getString(412));
            orig.add("##YOUMUSTAGREE##");               repl.add(EPLocal.getString(413));
            orig.add("##NONETTRYAGAIN##");             repl.add(EPLocal.getString(55));
            orig.add("##LOGGEDOUT##");                  repl.add(EPLocal.getString(414));
            orig.add("##USERDATADELETED##");            repl.add(EPLocal.getString(415));
            orig.add("##ACCTNOTYETACTIVE##");           repl.add(EPLocal.getString(416));
            orig.add("##RESENDACTIVATION##");          repl.add(EPLocal.getString(417));
            orig.add("##INVALIDUSERNAME##");            repl.add(EPLocal.getString(418));
            orig.add("##INVALIDPASSWORD##");            repl.add(EPLocal.getString(419));
            orig.add("##INVALIDLOGIN##");               repl.add(EPLocal.getString(420));
            orig.add("##USERNAMEPWORDNOTSET##");        repl.add(EPLocal.getString(421));
            orig.add("##TIMEOUTTRYLATER##");           repl.add(EPLocal.getString(422));
            orig.add("##INVALIDDEVICETIME##");          repl.add(EPLocal.getString(423));
            orig.add("##SERVERERROR##");               repl.add(EPLocal.getString(424));
            orig.add("##AUTHERROR##");                 repl.add(EPLocal.getString(6));
            orig.add("##EMAILREGISTERED##");            repl.add(EPLocal.getString(425));
            orig.add("##LOGINNOTREGISTERED##");         repl.add(EPLocal.getString(426));
            orig.add("##ENTERVALID##");                repl.add(EPLocal.getString(427));
            orig.add("##REGISTER##");                  repl.add(EPLocal.getString(401));
            orig.add("##NOW##");                       repl.add(EPLocal.getString(81));
            orig.add("##FORGOTPASS##");                repl.add(EPLocal.getString(429));
            orig.add("##PLEASEACCEPT##");              repl.add(EPLocal.getString(431));  // Please accept
            orig.add("##IACCEPT##");                   repl.add(EPLocal.getString(432));  // I accept the
            orig.add("##SVCAGREEMENT##");              repl.add(EPLocal.getString(433));  // service agreement
            orig.add("##AND##");                       repl.add(EPLocal.getString(370));  // and
            orig.add("##PRIVACYPOLICY##");               repl.add(EPLocal.getString(434));  // privacy policy
            orig.add("##SUBMIT##");                    repl.add(EPLocal.getString(116));  // EP_LOC_LATIN_SUBMIT_BUTTON
            // Agreement 'href' tag placeholder
            orig.add("##HREF_TAG_FOR_IOS##");           repl.add("");

            // onReady collects jQuery statements that end up in ##ONREADY##. The first one shows
            // the element whose class is the current error key.
            String onReady = "";
            if (error.length() > 0)
            {
                onReady = "$('." + error + "').show();";
            }

            if (App.data().getDefine("EP_CONNECT_EXTERNAL_AUTH_ENABLED").equals("true"))
            {
                String regEnabled = App.data().getDefine("EP_USERPROFILE_EXTERNAL_REGISTRATION_ENABLED");
                if (regEnabled.equals("true"))
                {
                    String regURL = App.data().getDefine("EP_USERPROFILE_REGISTRATION_URL");
                    // The built-in registration link URN is swapped for the external registration
                    // URL.
                    orig.add("urn:norbera:all:webview:link:login_registration.html"); repl.add(regURL);
                    onReady += "$('.display_register').show();";
                }
                else
                {
                    onReady += "$('.display_register').hide();";
                }

                String passResetEnabled = App.data().getDefine("EP_EXTERNAL_PASSWORD_RESET_ENABLED");
                if (passResetEnabled.equals("true"))
                {
                    String passResetURL = App.data().getDefine("EP_EXTERNAL_PASSWORD_RESET_URL");
                    String replace = "href=\"";
                    replace += passResetURL;
                    replace += "\"";
                    // This matches only when the page contains exactly this inline reset handler
                    // markup; then it is replaced by a plain href to the external reset URL.
                    orig.add("href=\"javascript:void(0)\" onclick=\"javascript:return SendResetEmail();\"");
                    repl.add(replace);
                    String caption = App.data().getDefine("EP_EXTERNAL_PASSWORD_RESET_CAPTION");
                    if (caption.length() > 0)
                    {
                        resetPasswordCaption = caption;
                    }

                    onReady += "$('.display_pass_reset').show();";
                }
                else
                {
                    //auth enabled, but pass reset disabled, so hide it
                    onReady += "$('.display_pass_reset').hide();";

                    //since pass reset is disabled, do not show invalid password
                    onReady += "$('.error_invalid_pass').hide();";
                }
            }
            else
            {
                //auth disabled, so show pass reset
                onReady += "$('.display_pass_reset').show();";
                
                //ALWAYS show register unless purposely disabled
                if (!opt.equals("display_cancel_reset") && !opt.equals("hide_cancel"))
                {
                    onReady += "$('.display_register').show();";
                }
            }

            // Accept Policy
            onReady += "$('.display_acceptpolicy').show();";

            // RESET PASSWORD
            orig.add("##RESETPASS##"); repl.add(resetPasswordCaption);

            // Each SSO define set to "true" adds a statement showing that service's login button;
            // buttons for disabled services are not touched here.
            String temp = App.data().getDefine("EP_SSO_PRIVATE_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_private').show();";
            }

            temp = App.data().getDefine("EP_SSO_FACEBOOK_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_facebook').show();";
            }

            temp = App.data().getDefine("EP_SSO_LINKEDIN_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_linkedin').show();";
            }

            temp = App.data().getDefine("EP_SSO_GOOGLE_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_google').show();";
            }

            temp = App.data().getDefine("EP_SSO_DOXIMITY_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_doximity').show();";
            }
            
            temp = App.data().getDefine("EP_SSO_TWITTER_ENABLED");
            if (temp.equals("true"))
            {
                onReady += "$('.display_sso_twitter').show();";
            }

            temp = App.data().getDefine("EP_STD_LOGIN_ENABLED");
            // Standard login fields are hidden, and the alternative block shown, when standard
            // login is disabled or in bypass mode.
            if (temp.equals("false") || opt.equals("bypass"))
            {
                onReady += "$('.display_std_login').hide();";
                onReady += "$('.display_not_std_login').show();";
            }
            else
            {
                onReady += "$('.display_std_login').show();";
                onReady += "$('.display_not_std_login').hide();";
            }

            // "display_cancel_reset" swaps the plain cancel button for the cancel-and-reset one,
            // whatever DisplayCancel returns.
            if (opt.equals("display_cancel_reset"))
            {
                onReady += "$('.display_cancel_reset').show();";
                onReady += "$('.display_cancel').hide();";
            }
            else
            {
                onReady += "$('.display_cancel_reset').hide();";
                if (DisplayCancel())
                {
                    onReady += "$('.display_cancel').show();";
                }
                else
                {
                    // Point the login action at this handler's login URN.
                    orig.add("urn:norbera:all:webview:action:ep_up_login"); repl.add(LoginUrn());

                    onReady += "$('.display_cancel').hide();";
                }
            }

            // Case-sensitivity replacements
            orig.add("##CASE_SENSITIVE##");
            orig.add("##CASE_SENSITIVE_BOOLEAN##");
            if (App.data().getDefine("EP_CONNECT_LOGIN_CASE_SENSITIVE").equals("true"))
            {
                repl.add("");
                repl.add("false");
            }
            else
            {
                repl.add("style=\"text-transform:lowercase\"");
                repl.add("true");
            }

            orig.add("##EP_SSO_PRIVATE_LABEL##");
            repl.add(App.data().getDefine("EP_SSO_PRIVATE_LABEL"));

            orig.add("##LOGINTOACCESS##");
            repl.add(EPLocal.getString(513)); // EP_LOC_LATIN_LOGIN_TO_ACCESS_SESSION


            // ##BYPASSMSG## is always given a value, so the placeholder never stays in the page.
            if (opt.equals("bypass"))
            {
                orig.add("##BYPASSMSG##");
                repl.add("<div style='color:red;'>Bypass Login Mode: Only for use by supervised users, may cause data deletion or corruption.</div>");
            }
            else
            {
                orig.add("##BYPASSMSG##");
                repl.add("");
            }

            orig.add("##CONFID##");                     repl.add(App.data().getCurrentConfid());
            // ONREADY is added last, after every statement has been added. StringUtils.replaceEach
            // does one pass without rescanning its output, so placeholders inside the inserted
            // values are not expanded. If the two arrays differ in length, it throws
            // IllegalArgumentException.
            orig.add("##ONREADY##");                    repl.add(onReady);

            // Perform all replacements.
            strPage = StringUtils.replaceEach(strPage, orig.toArray(new String[0]), repl.toArray(new String[0]));
        }

        return strPage;
    }

    // --------------
    // CHROME CUSTOM TABS
    // --------------
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    /**
     * If the package is present and enabled, the URL opens in a custom tab with the banner color
     * and a back-arrow close icon, pinned to that package. Otherwise a toast is shown and the
     * hosting activity is finished.
     */
    public void openCustomTab(String url){
        if (isAppInstalled(CUSTOM_TAB_PACKAGE_NAME)) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(App.data().defines().BANNER_COLOR);
            builder.setCloseButtonIcon(EPUtility.CreateBitampFromAssets("images/ic_arrow_back.png"));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(CUSTOM_TAB_PACKAGE_NAME);
            customTabsIntent.launchUrl(epWebView.activity, Uri.parse(url));
        } else {
            Toast.makeText(epWebView.activity, "Please install and/or enable Chrome!", Toast.LENGTH_SHORT).show();
            epWebView.activity.finish();
        }
    }
    /**
     * getApplicationEnabledSetting throws IllegalArgumentException for a package that is not
     * present, which leaves the result false. The explicitly disabled states also give false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = epWebView.getContext().getPackageManager();
        boolean installed = false;
        try {
            int state =pm.getApplicationEnabledSetting( packageName );
            if(state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                installed = true;
        } catch (IllegalArgumentException e) {
            // Package not found
        }
        return installed;
    }

    /**
     * Saves the web view, the submitted dictionary and its urn for mRunInUI, then hands the work
     * to the UI thread. If "urn" is missing, this.urn keeps its earlier value. The return value is
     * always false.
     */
    public boolean ActionSubmitDict(JSONObject dict, EPWebView epWebView)
    {
        this.epWebView = epWebView;
        this.jsonObj = dict;

        try
        {
            this.urn = jsonObj.getString("urn");
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
        }

        // Process the submission on the UI thread
        epWebView.runOnUIThreadDelayed(mRunInUI);

        return false;
    }

    /**
     * A no-argument Handler is bound to the Looper of the thread that builds this object; it is
     * used to post mRunLoginInUI.
     */
    private Handler mHandler = new Handler();

    // Saved by ActionSubmitDict for mRunInUI.
    //
    String urn = null;
    /**
     * Overwritten on every submit, so mRunInUI always works on the latest dictionary.
     */
    JSONObject jsonObj = null;
}
