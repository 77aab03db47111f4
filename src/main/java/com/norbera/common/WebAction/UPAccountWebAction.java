package com.norbera.common.WebAction;

import com.norbera.common.App;
import com.norbera.common.EPWebView;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileRegister;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONObject;

/**
 * The account actions of the login pages: ep_up_logout (login_logout.html), ep_up_switchuser
 * (login_switchuser.html: log out, then log in as the user the login page cached) and
 * ep_up_register (login_registration.html, through UserProfileRegister). A login started here ends
 * as the login page's does, in UPLoginWebAction's profile callbacks.
 */
public class UPAccountWebAction extends UPLoginWebAction implements UserProfileRegister.UserProfileRegisterHandler
{
    private static final String TAG = "UPAccountWebAction";
    private static final String UDENT = "urn:norbera:udent:userprofile";
    private static final String ACTION = "urn:norbera:all:webview:action:";
    private static final String PAGE = "urn:norbera:all:webview:link:";

    /** The password of the account being registered. */
    private String mPass = "";

    UPAccountWebAction(String error, String option)
    {
        super(error, option);
    }

    @Override
    public boolean ActionSubmitDict(final JSONObject dict, final EPWebView epWebView)
    {
        this.epWebView = epWebView;
        final String urn = dict.optString("urn");
        epWebView.runOnUIThreadDelayed(new Runnable()
        {
            public void run()
            {
                UserProfile up = App.data().getUserProfile();
                if (urn.equals(ACTION + "ep_up_logout"))
                {
                    up.Logout();
                    epWebView.StopActivityIndicator();
                    epWebView.RequestLoadURN(PAGE + "login_logout.html", "error_logged_out");
                }
                else if (urn.equals(ACTION + "ep_up_switchuser"))
                {
                    up.Logout();
                    user = App.data().getUsername(UDENT);
                    up.Register(UPAccountWebAction.this);
                    up.Login();
                    epWebView.RequestLoadURN(PAGE + "login_loggingin.html", "");
                }
                else
                {
                    user = dict.optString("username").trim();
                    mPass = dict.optString("password");
                    if (!new UserProfileRegister().Register(user, mPass, dict.optString("password2"),
                            dict.optString("firstname").trim(), dict.optString("lastname").trim(), UPAccountWebAction.this))
                    {
                        UserProfileRegisterFailure(UserProfileRegister.UP_REG_ERRCODE_INVALID_SERVER_RESPONSE, "");
                    }
                }
            }
        });
        return false;
    }

    /** The new account's user name and password fill the login page. */
    public void UserProfileRegisterSuccess()
    {
        LogUtil.i(TAG, "Registered " + user);
        App.data().setUsername(UDENT, user);
        App.data().setPassword(UDENT, mPass);
        epWebView.StopActivityIndicator();
        epWebView.RequestLoadURN(LoginUrl(), "");
    }

    public void UserProfileRegisterFailure(int errcode, String errstr)
    {
        LogUtil.i(TAG, "UserProfileRegisterFailure: " + errcode + ", " + errstr);
        String cls = "error_server";
        if (errcode == UserProfileRegister.UP_REG_ERRCODE_INVALID_EMAIL)
        {
            cls = "error_email";
        }
        else if (errcode == UserProfileRegister.UP_REG_ERRCODE_EMAIL_ALREADY_REGISTERED)
        {
            cls = "error_registered";
        }
        else if (errcode == UserProfileRegister.UP_REG_ERRCODE_PASSWORDS_DO_NOT_MATCH)
        {
            cls = "error_passwords";
        }
        else if (errcode == UserProfileRegister.UP_REG_ERRCODE_INVALID_FORM)
        {
            cls = "error_form";
        }
        epWebView.StopActivityIndicator();
        epWebView.RequestLoadURN(PAGE + "login_registration.html", cls);
    }
}
