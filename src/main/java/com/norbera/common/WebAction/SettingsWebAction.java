/*
 * Drives a settings web page and the credential dialogs it opens. ReplaceInPage fills the
 * template's onready script, showing or hiding sections according to app defines, and fills
 * localized labels. A submitted action has its URN stored by ActionSubmitDict and is handled on
 * the UI thread by mRunInUI, which opens the matching dialog or profile page and then stops the
 * activity indicator. Each dialog method sets the shared identifier and edit-field fields that
 * onClick reads when OK is pressed to save the username and password, so a dialog must be shown
 * before onClick can save anything.
 */
package com.norbera.common.WebAction;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.EPWebView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsWebAction extends EPWebActionHandler implements View.OnClickListener
{
	/**
	 * Both are replaced each time a dialog is shown; onClick dismisses the most recent one.
	 */
	protected AlertDialog.Builder builder;
	protected AlertDialog alertDialog;

	/**
	 * A null field means the current dialog does not contain that input, and onClick branches on
	 * which ones are present.
	 */
	protected EditText badgeEdit = null;
	protected EditText userEdit = null;
	protected EditText passEdit = null;

	/**
	 * Written by ActionSubmitDict and read by mRunInUI on the UI thread.
	 */
	String urn = null;
	/**
	 * Key under which credentials are read when a dialog opens and saved on OK.
	 */
	protected String identifier;

	SettingsWebAction(String _nextAction)
	{
		super(_nextAction);
	}

	/**
	 * The argument is ignored; the message is always the same localized string plus " ...".
	 */
	public String GetRunningMessage(String s)
	{
		return EPLocal.getString(108) + " ...";
	}
	
	public String ReplaceInPage(EPWebView epWebView,String str)
	{
		String onReady = "";

		// Defines are compared as exact strings, so any value other than "true" hides the profile
		// section.
		if (!App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
			onReady += "$('#USERPROFILE').hide();";
		} else {
			onReady += "$('#USERPROFILE').show();";
		}

		if (App.data().getDefine("EP_ICS_ENABLED").equals("Disabled")) {
			onReady += "$('#SCHEDULE').hide();";
		} else {
			onReady += "$('#SCHEDULE').show();";
		}

		// The slides section is shown only when the setting is neither "Disabled" nor "Enabled";
		// the PDF check below follows the same rule.
		if (App.data().getDefine("EP_SECURE_PPT_FILES_SETTING").equals("Disabled")
				|| App.data().getDefine("EP_SECURE_PPT_FILES_SETTING").equals("Enabled")) {
			onReady += "$('#SLIDES').hide();";
		} else {
			onReady += "$('#SLIDES').show();";
		}

		if (App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Disabled")
				|| App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Enabled")) {
			onReady += "$('#PDF').hide();";
		} else {
			onReady += "$('#PDF').show();";
		}

		// Twitter can only be hidden here; otherwise its visibility is left to the page.
		if (App.data().getDefine("EP_HIDE_ALL_TWITTER").equals("true")) {
			onReady += "$('#TWITTER').hide();";
		}

		// String.replace substitutes every occurrence of each placeholder.
		return str.replace("##ONREADY##", onReady)
						.replace("##DATASYNC##", EPLocal.getString(449))
						.replace("##SLIDEAUTH##", EPLocal.getString(217))
						.replace("##PDFAUTH##", EPLocal.getString(450))
						.replace("##TWITTER##", EPLocal.getString(121))
						.replace("##SCHEDSETTINGS##", EPLocal.getString(255));
	}

	/**
	 * Runs on the UI thread because it creates views and dialogs.
	 */
	final Runnable mRunInUI = new Runnable()
	{
		public void run()
		{
			// A null or unrecognised URN opens nothing, but the activity indicator is still
			// stopped.
			if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_up_settings"))
			{
				ShowUserProfileSettings();
			}
			else if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_twitter_settings"))
			{
				ShowTwitterSettings();
			}
			else if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_ics_settings"))
			{
				ShowScheduleSettings();
			}
			else if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_slide_settings"))
			{
				ShowSlideSettings();
			}
			else if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_pdf_settings"))
			{
				ShowPdfSettings();
			}

			epWebView.StopActivityIndicator();
		}
	};

	public boolean ActionSubmitDict(JSONObject jsonObj,EPWebView epWebView)
	{
		this.epWebView = epWebView;

		try
		{
			// If "urn" is missing, the exception is logged and urn keeps its previous value.
			urn = jsonObj.getString("urn");
		}
		catch (JSONException e)
		{
			LogUtil.e("UPLoginWebAction","JSONException: " + e.getLocalizedMessage());
		}

		// Returns at once; the dialog or page opens later on the UI thread.
		epWebView.activity.runOnUiThread(mRunInUI);

		return false;
	}

	public void onClick(View v)
	{
		// Tags come from the dialog view built by NorbeRaViewFactory and must match "user:ok"
		// and "user:cancel".
		if (v.getTag().equals("user:ok"))
		{
			// The username field is stored when there is no badge field, the badge is empty, or a
			// password was entered; otherwise the badge is stored as the username. Without a
			// username field the badge is always stored.
			if (userEdit != null && (badgeEdit == null || badgeEdit.getText().toString().length()==0 || passEdit != null && passEdit.getText().toString().length()>0))
			{
				App.data().setUsername(identifier,userEdit.getText().toString());
			}
			else
			{
				App.data().setUsername(identifier,badgeEdit.getText().toString());
			}

			if (passEdit != null)
			{
				App.data().setPassword(identifier,passEdit.getText().toString());
			}
			else
			{
				// A dialog without a password field, such as an ID-only schedule login, saves an
				// empty password.
				App.data().setPassword(identifier,"");
			}

			alertDialog.dismiss();
		}
		else if (v.getTag().equals("user:cancel"))
		{
			alertDialog.dismiss();
		}
		else
		{
			LogUtil.e("SettingsWebAction","Invalid tag");
		}
	}

	public void ShowTwitterSettings()
	{
		// Identifiers keep each service's credentials separate.
		identifier = "urn:norbera:udent:twitter";

		String user = App.data().getUsername(identifier);
		String pass = App.data().getPassword(identifier);

		builder = new AlertDialog.Builder(epWebView.activity, App.data().GetDialogTheme());

		badgeEdit = null;
		userEdit = new EditText(epWebView.activity);
		userEdit.setText(user);
		passEdit = new EditText(epWebView.activity);
		passEdit.setText(pass);

		View view = NorbeRaViewFactory.CreateUsernameDialogView(
				epWebView.activity,this,"nav_twitter","Twitter Authentication","",null,null,userEdit,passEdit);

		builder.setView(view);

		alertDialog = builder.create();

		alertDialog.show();
	}

	public void ShowScheduleSettings()
	{
		identifier = "urn:norbera:udent:ics";

		String user = App.data().getUsername(identifier);
		String pass = App.data().getPassword(identifier);

		builder = new AlertDialog.Builder(epWebView.activity, App.data().GetDialogTheme());

		String badgeHint = App.data().getDefine("EP_ICS_USER_DLG_ID_HINT");
		String subTitle = App.data().getDefine("EP_ICS_USER_DLG_SUBTITLE");
		String loginType = App.data().getDefine("EP_ICS_LOGIN_TYPE");

		// A login type containing both "Username" and "ID" gives a dialog with all three fields.
		if (loginType.contains("Username"))
		{
			userEdit = new EditText(epWebView.activity);

			if (user.length()>0)
				userEdit.setText(user);

			passEdit = new EditText(epWebView.activity);
			passEdit.setText(pass);
		}
		else
		{
			userEdit = null;
			passEdit = null;
		}

		if (loginType.contains("ID"))
		{
			badgeEdit = new EditText(epWebView.activity);

			// A stored username with an empty password is shown as the badge, matching how onClick
			// saves a badge: as the username with an empty password.
			if (pass.length()==0)
				badgeEdit.setText(user);
		}
		else
		{
			badgeEdit = null;
		}

		String userMsg = App.data().getDefine("EP_ICS_USER_DLG_MSG");

		View view = NorbeRaViewFactory.CreateUsernameDialogView(
				epWebView.activity,this,"ep_addtoschedule",userMsg,subTitle,badgeHint,badgeEdit,userEdit,passEdit);

		builder.setView(view);

		alertDialog = builder.create();
		alertDialog.show();
	}

	public void ShowSlideSettings()
	{
		identifier = "urn:norbera:udent:xpub";

		String user = App.data().getUsername(identifier);
		String pass = App.data().getPassword(identifier);

		builder = new AlertDialog.Builder(epWebView.activity, App.data().GetDialogTheme());

		badgeEdit = null;
		userEdit = new EditText(epWebView.activity);
		userEdit.setText(user);
		passEdit = new EditText(epWebView.activity);
		passEdit.setText(pass);

		View view = NorbeRaViewFactory.CreateUsernameDialogView(
				epWebView.activity,this,"ep_slides","Slide Authentication","",null,null,userEdit,passEdit);

		builder.setView(view);

		alertDialog = builder.create();

		alertDialog.show();
	}

	public void ShowPdfSettings()
	{
		identifier = "urn:norbera:udent:pdf";

		String user = App.data().getUsername(identifier);
		String pass = App.data().getPassword(identifier);

		builder = new AlertDialog.Builder(epWebView.activity, App.data().GetDialogTheme());

		badgeEdit = null;
		userEdit = new EditText(epWebView.activity);
		userEdit.setText(user);
		passEdit = new EditText(epWebView.activity);
		passEdit.setText(pass);

		View view = NorbeRaViewFactory.CreateUsernameDialogView(
				epWebView.activity,this,"ep_slides","PDF Authentication","",null,null,userEdit,passEdit);

		builder.setView(view);

		alertDialog = builder.create();

		alertDialog.show();
	}

	public void ShowUserProfileSettings()
	{
		// A "loggedin" status opens the logout page. Otherwise the login page opens with
		// "display_register" when online, or the no-internet page when offline.
		UserProfileItem upData = App.data().getUserProfile().GetItem("system","uplogin", "status");

		if (upData != null && upData.GetVal().equals("loggedin"))
		{
			NorbeRaLaunchFactory.LaunchEPWebActivity(epWebView.activity, "urn:norbera:all:webview:link:login_logout.html", "");
		}
		else
		{
			if (ConnectivityUtil.isOnline())
					NorbeRaLaunchFactory.LaunchEPWebActivity(epWebView.activity, "urn:norbera:all:webview:link:login_login.html", "display_register");
			else
					NorbeRaLaunchFactory.LaunchEPWebActivity(epWebView.activity,"urn:norbera:all:webview:link:page_nointernet.html" ,"");
		}
	}
}
