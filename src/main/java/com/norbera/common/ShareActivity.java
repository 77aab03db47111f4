/*
 * Presents a short list of share targets for one item, named by a URN passed in the launching
 * intent, and sends that item to Twitter, Facebook or email. BeforeActivityCreated reads the URN,
 * parses it once into type, activity and id values, and picks which targets appear. The list view
 * then asks for one button per target, and each button's tag routes its click through onClick to a
 * handler. The handlers build links, titles and message bodies from the parsed fields and the
 * app's defines. Twitter text is prepared on a background task that may shorten the link through
 * the TinyURL service before the tweet composer opens.
 */
package com.norbera.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTwitterHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler, View.OnClickListener, DefinesImageView.DefinesImageViewHandler {

	private static final String TAG = "ShareActivity";

	/**
	 * Facebook's callback manager must receive activity results, which onActivityResult forwards
	 * to it.
	 */
	private CallbackManager mFbCallbackManager;
	private ShareDialog mFbShareDialog;

	protected DefinesListView definesListView = null;
	private BaseAdapter listViewAdapter = null;
	/**
	 * Stays empty if the intent carries no "urn" extra, because the read in BeforeActivityCreated
	 * catches the failure and only logs it.
	 */
	private String urn = "";
	/**
	 * Single-element arrays act as out parameters for ParseURNForTypeAndActivity; index 0 holds
	 * the parsed value.
	 */
	private String[] activity = new String[1];
	private String[] type = new String[1];
	private ArrayList<String> valueList = new ArrayList<String>();
	/**
	 * List positions matched against item numbers; 100 is a position a list of NUM_SHARE_TYPES
	 * items (3 or 1) never asks for, so that target gets no button. BeforeActivityCreated resets
	 * all of these.
	 */
	private int SHARE_LINKEDIN = 100;				//no LinkedIn
	private int SHARE_TWITTER = 0;
	private int SHARE_FACEBOOK = 1;
	private int SHARE_EMAIL = 2;
	private int NUM_SHARE_TYPES = 3;
	private EPTwitterHelper mTwitterHelper;

	// -------------------------------------------------------------------------------------------

    private String Encode(String fragment)
    {
		// Returns an empty string if encoding fails; UTF-8 is a charset every Java platform must
		// support.
		String result = "";
		try {
			result += URLEncoder.encode(fragment, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "Unsupported encoding: " + e.getLocalizedMessage());
		}
		return result;
    }
    
	private String GetIcon(int item)
	{
		String res = "";
		if (item == SHARE_TWITTER) {
			res = "nav_twitter";
		} else if (item == SHARE_FACEBOOK) {
			res = "nav_facebook";
		} else if (item == SHARE_LINKEDIN) {
			res = "nav_linkedin";
		} else if (item == SHARE_EMAIL) {
			res = "nav_email";
		} else {
			// Any unmatched position falls back to the Twitter icon.
			res = "nav_twitter";
		}
		return res;
	}

	private String GetText(int item)
	{
		String res = "";
		if (item == SHARE_TWITTER) {
			res = "Twitter";
		} else if (item == SHARE_FACEBOOK) {
			res = "Facebook";
		} else if (item == SHARE_LINKEDIN) {
			res = "LinkedIn";
		} else if (item == SHARE_EMAIL) {
			res = EPLocal.getString(35);
		} else {
			res = EPLocal.getString(275);
		}
		return res;
	}
	
	private String GetActivity(int item)
	{
		// The result becomes the button tag that onClick compares against.
		String res = "";
		if (item == SHARE_TWITTER) {
			res = "tweet";
		} else if (item == SHARE_FACEBOOK) {
			res = "facebook";
		} else if (item == SHARE_LINKEDIN) {
			res = "linkedIn";
		} else if (item == SHARE_EMAIL) {
			res = "email";
		} else {
			res = EPLocal.getString(275);
		}
		return res;
	}

	private String CreateLinkEscaped()
	{
		return Encode(CreateLink(urn));
	}

	private static String GetServerFromRootDomain()
	{
		String server = App.data().getDefine("ROOT_DOMAIN");
		// The local address is rewritten to the emulator's host loopback, but neither form matches
		// any branch below, so local servers yield an empty string.
		if (server.equals("http://localhost:8888/")) {
			server = "http://10.0.2.2:8888/";
		}
		if (server.contains("prod.sharehost.example")) {
			return "prod.sharehost.example";
		} else if (server.contains("stage.sharehost.example")) {
			return "stage.sharehost.example";
		} else if (server.contains("prod.shareadmin.example")) {
			return "prod.shareadmin.example";
		} else if (server.contains("stage.shareadmin.example")) {
			return "stage.shareadmin.example";
		}
		// Callers treat an empty result as unknown; CreateLink then falls back to the production
		// admin host.
		return "";
	}

	public static String CreateLink(String urnIn)
	{
		String res = "";
		// Non-URN input yields an empty link, which the Twitter task uses to switch to a text-only
		// tweet.
		if (EPUtility.IsURN(urnIn)) {
			res = "http://vendor.example/";
			String server = GetServerFromRootDomain();
			if (server.length() == 0) {
				server = "prod.shareadmin.example";
			}

			String[] activity = new String[1];
			String[] type = new String[1];
			ArrayList<String> valueList = new ArrayList<String>();
			EPUtility.ParseURNForTypeAndActivity(urnIn, activity, type, valueList);
			res += "appinfo.php?page=";
			// Capitalises the first letter of the type, so "session" becomes "Session" in the page
			// parameter.
			res += type[0].substring(0, 1).toUpperCase() + type[0].substring(1);
			res += "&project=";
			res += App.data().getDefine("EP_PROJECT_NAME");
			res += "&server=";
			res += server;
			res += "&id=";
			// Only the first parsed value is used as the id; with no values the link ends at
			// "&id=".
			if (valueList.size() >= 1) {
				res += valueList.get(0);
			}
		}
		return res;
	}

	private String CreateImg()
	{
		String res = "";
		res += App.data().getDefine("ROOT_DOMAIN");
		res += "doc/clients/";
		res += App.data().getDefine("EP_ORG_NAME");
		res += "/";
		res += App.data().getDefine("EP_PROJECT_NAME");
		res += "/";

		String imgName = "event_static_images/icon_large.png";
		res += imgName;
		return res;
	}

	private String CreateUnEscapedTitle()
	{
		return CreateUnEscapedTitle(100);
	}

	/**
	 * Finds a display title by one of three routes: the media table for "xpub" items, a title URN
	 * for other URNs, or a lookup of the raw string as a media URL in the "mediaext" table.
	 */
	private String CreateUnEscapedTitle(int maxSize)
	{
		String title = "";
		String type;
		ArrayList<String> valueList;
		if (EPUtility.IsURN(this.urn)) {
			type = this.type[0];
			valueList = this.valueList;

			if (type.equals("xpub")) {
				MediaTable mediaTable = (MediaTable)App.data().getTable("media");
				MediaData mediaData = new MediaData();
				mediaTable.GetTableDataMainOnly(valueList.get(0), mediaData);
				title = mediaData.GetName();
			} else {
				String urn2 = EPUtility.CreateURN(type, "title", valueList.get(0));
				title = NorbeRaLaunchFactory.RetrieveValueFromURN(urn2);

				if (title.length() > maxSize) {
					// Only this branch trims; a 150-character title is cut to its first 99
					// characters when maxSize is 100.
					title = title.substring(0, maxSize - 1);
				}
			}
		}
		else {
			MediaTable mediaTable = (MediaTable)App.data().getTable("mediaext");
			if (mediaTable != null) {
				ArrayList<String> idList = new ArrayList<String>();
				mediaTable.GetTableSearchId("mediaurl", urn, idList);
				// A URL that matches no row, or several rows, leaves the title empty.
				if (idList.size() == 1) {
					MediaData mediaData = new MediaData();
					if (mediaTable.GetTableData(idList.get(0), mediaData)) {
						title = mediaData.GetName();
					}
				}
			}
		}
		return title;
	}

	private String CreateEscapedTitle()
	{
		return Encode(CreateUnEscapedTitle());
	}
	
	/**
	 * Reads one byte at a time into memory until end of stream, then decodes the bytes with the
	 * platform's default charset.
	 */
	private static String readInputStreamAsString(InputStream in) throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while(result != -1) {
			byte b = (byte)result;
			buf.write(b);
			result = bis.read();
		}		
		return buf.toString();
	}

	private void twitterButtonPressed()
	{
		// The progress bar is dismissed in the task's onPostExecute once the tweet text is ready.
		CreateProgressBar();

		GetTwitterTinyURL tinyURLTask = new GetTwitterTinyURL();
		tinyURLTask.execute();
	}

	private void facebookButtonPressed()
	{
		String title = App.data().getDefine("CONFERENCE_NAME");
		CreateImg();

		String link = CreateLink(urn);
		String desc = "";
		// A URN gets "app name | title"; anything else gets a sentence built from localized
		// strings around the conference name and quoted title.
		if (EPUtility.IsURN(urn)) {
			desc += App.data().getDefine("EP_APP_NAME");
			desc += " | ";
			desc += CreateUnEscapedTitle();
		} else {
			desc += EPLocal.getString(170) + " '";
			desc += App.data().getDefine("CONFERENCE_NAME") + "' ";
			desc += EPLocal.getString(370) + " " + EPLocal.getString(391) + " '";
			desc += CreateUnEscapedTitle();
			desc += "'";
		}

		// When the dialog cannot show link content, the button does nothing.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(title)
					.setContentUrl(Uri.parse(link))
					.setContentDescription(desc)
					.build();

			mFbShareDialog.show(linkContent, ShareDialog.Mode.WEB);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so the Facebook SDK can finish the share dialog flow.
		mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void linkedinButtonPressed()
	{
		// Every query value is URL-escaped except the app name, where only spaces are replaced;
		// "%20%7C%20" is an escaped " | " separator.
		String link = CreateLinkEscaped();
		String title = "http://www.linkedin.com/shareArticle?mini=true&url=";
		title += link;
		title += "&title=";
		title += App.data().getDefine("EP_APP_NAME").replace(" ", "%20");
		title += "%20%7C%20";
		title += CreateEscapedTitle();
		title += "&source=";
		title += "powered%20by%20NorbeRa";
		title += "&summary=";
		title += CreateEscapedTitle();
		title += "&_mSplash=1";
		LogUtil.i(TAG, "Share LinkedIn: " + title);
		NorbeRaLaunchFactory.LaunchWebActivity(this, title);
	}

	private void emailButtonPressed()
	{
		// Two paths: "xpub" items get an HTML email linking to the current slide, while all other
		// types hand a favorites-style JSON payload to EmailNotes, which builds a URN that is then
		// launched.
		if (type[0] != null && type[0].equals("xpub")) {
			// open url in email
			MediaTable mediaTable = (MediaTable)App.data().getTable("media");
			MediaData mediaData = new MediaData();
			mediaTable.GetTableDataMainOnly(valueList.get(0), mediaData);
			String url = mediaData.GetURL();

			String subject = App.data().getDefine("EP_APP_NAME");
			String body = "<html><head>\n";
			body += "<style type=\"text/css\">\n";
			body += "</style>\n";
			body += "</head><body>\n";
			body += "<h3 style=\"color:#505050;font-style:italic;\">";
			body += App.data().getDefine("EP_APP_NAME");
			body += " " + EPLocal.getString(110) + " for\n";
			body += "<i>" + mediaData.GetName() + "</i>";
			body += "</h3>\n";
			// The slide index taken from SlidesActivity forms the page parameter of the link and
			// also picks the note appended below it.
			int curIndex = 	SlidesActivity.GetCurIndex(valueList.get(0));
			body += "\n\n<p><a href=\"" + url + "/index.php?page=" + curIndex + "\">";
			body += EPLocal.getString(352) + " " + EPLocal.getString(111);
			body += "</a></p><p>\n";
			body += NotesViewActivity.GetNote("media", "note", valueList.get(0), String.valueOf(curIndex));
			body += "</p><hr style=\"color:#c00;background-color:#c00;height:1px;border:none;\" /><br />\n";
			body += "<p align=\"right\"><font color=\"gray\"> " + EPLocal.getString(96) +
					" <a href=\"http://www.vendor.example\">NorbeRa</a></font></p>\n";
			body += "</body></html>";
			NorbeRaLaunchFactory.LaunchEmailActivity(this, "", subject, body);
		} else {
			EmailNotes emailNotes = new EmailNotes();
			final String[] json = new String[1];
			final String[] err = new String[1];
			String confiname = App.data().getDefine("CONFERENCE_NAME");
			String n = App.data().getDefine("EP_EMAIL_REPORT_TITLE");
			json[0] = "";

			// The JSON opens with the item's table: media for HTML media, agenda for a session,
			// else the shared table (speakers, members, exhibitors) or media (pdf, html...).
			if (type[0].equals("int/html") || type[0].equals("IntHtml")) {
				json[0] = "{\"media\":{\"";
				MediaTable mediaTable = (MediaTable)App.data().getTable("media");
				MediaData mediaData = new MediaData();
				if (mediaTable.GetTableData(valueList.get(0), mediaData)) {
					n = confiname + " | " + mediaData.GetName();
				} else {
					n = "Abstract";
				}
			} else if (type[0].equals("session")) {
				json[0] = "{\"agenda\":{\"";
				AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");
				AgendaData agendaData = new AgendaData();
				if (agendaTable.GetTableData(valueList.get(0), agendaData)) {
					n = confiname + " | " + agendaData.GetTitle();
				} else {
					n = "Session";
				}
			} else {
				json[0] = "{\"" + (Arrays.asList("speakers", "members", "exhibitors").contains(type[0]) ? type[0] : "media") + "\":{\"";
			}

			// For type "session" and id "42" the payload becomes
			// {"agenda":{"42":{"current":"42"}}}.
			json[0] += valueList.get(0);
			json[0] += "\":{\"current\":\"";
			json[0] += valueList.get(0);
			json[0] += "\"}}}";

			final String[] urn = new String[1];
			// BuildURN fills urn[0] or err[0]; this activity closes only after the URN launches,
			// so a failure keeps the share list open.
			if (emailNotes.BuildURN("favorites", n, json[0], urn, err, false)) {
				if (NorbeRaLaunchFactory.LaunchURN(this, urn[0])) {
					this.finish();
				} else {
					LogUtil.e("FavoritesListActivity", urn[0]);
				}
			} else {
				LogUtil.e("FavoritesListActivity", "BuildURN failed: " + json[0]);
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	// DefinesListView interface

	@Override
	public View DefinesListViewItemView(View v, ViewGroup parent, int item) {
		// Each row is a centered layout around one full-width button; the button, not the row,
		// receives clicks, which is why DefinesListViewOnItemClick is empty.
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setMinimumHeight(60);
		linLayout.setPadding(0, 10, 0, 10);
		linLayout.setBackgroundColor(0x000000);
		linLayout.setGravity(Gravity.CENTER);

		Button button = new Button(this);
		button.setBackgroundColor(App.data().defines().BANNER_COLOR);
		String tag = GetActivity(item);
		// The tag carries the target name that onClick dispatches on.
		button.setTag(tag);
		button.setOnClickListener(this);
		button.setMinimumWidth(EPUtility.getScreenWidth() - 80);
		
		String img = GetIcon(item);
		Bitmap bitmap;
		float scale_factor = 1.0f;
		
		if (EPUtility.useHighDensity()) {
			// High-density devices load the "@2x" variant of the icon asset.
			img += "@2x";
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		bitmap = FilesUtil.getBitmapFromAssetImages("images/" + img);
		int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    // scale by the display's scaled density
	    float scaleWidth = metrics.scaledDensity * scale_factor;
	    // Scales the icon by the display's scaledDensity, so a 40x40 bitmap at scaledDensity 2.0
	    // becomes 80x80.
	    float scaleHeight = metrics.scaledDensity * scale_factor;
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
	    
		button.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
		button.setText(GetText(item));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		button.setTextColor(0xFFFFFFFF);

		linLayout.addView(button);

		return linLayout;
	}

	@Override
	public void DefinesListViewOnItemClick(View v, int item) {
	}

	// -------------------------------------------------------------------------------------------
	// OnClickListener interface

	@Override
	public void onClick(View v) {
		// Tags that match no branch are ignored.
		if (v.getTag().equals("tweet")) {
			twitterButtonPressed();
		} else if (v.getTag().equals("linkedin")) {
			linkedinButtonPressed();
		} else if (v.getTag().equals("facebook")) {
			facebookButtonPressed();
		} else if (v.getTag().equals("email")) {
			emailButtonPressed();
		} else if (v.getTag().equals("HomeButton")) {
			// The home button is left to the parent class's click handling.
			super.onClick(v);
		}
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public BaseAdapter GetListViewAdapter() {
		// Created once and reused on every call.
		if (listViewAdapter == null) {
			listViewAdapter = new CustomViewAdapter(this);
		}
		return listViewAdapter;
	}
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		mFbCallbackManager = CallbackManager.Factory.create();
		mFbShareDialog = new ShareDialog(this);

		try {
			// getExtras() returns null when the intent has no extras, which throws here and leaves
			// urn empty.
			urn = getIntent().getExtras().getString("urn");
		} catch (Exception e) {
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
		}

		// Hiding Twitter leaves email as the only button at position 0; every other target moves
		// to the unreachable position 100.
		if (App.data().getDefine("EP_HIDE_ALL_TWITTER").equals("true")) {
			SHARE_LINKEDIN = 100;
			SHARE_TWITTER = 100;
			SHARE_FACEBOOK = 100;
			SHARE_EMAIL = 0;
			NUM_SHARE_TYPES = 1;
		} else {
			SHARE_LINKEDIN = 100;		// no LinkedIn option
			SHARE_TWITTER = 0;
			SHARE_FACEBOOK = 1;
			SHARE_EMAIL = 2;
			NUM_SHARE_TYPES = 3;
		}

		// Parsed once here; CreateUnEscapedTitle and emailButtonPressed read the stored fields
		// instead of parsing again.
		EPUtility.ParseURNForTypeAndActivity(urn, activity, type, valueList);
		if (type[0] != null && type[0].equals("issue")) {
			// Treating "issue" as "IntHtml" sends such items down the media-table branch of the
			// email payload.
			type[0] = "IntHtml";
		}

		return true;
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		return true;
	}

	@Override
	protected boolean HasHandler() {
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView definesView) {
		// Wraps the list in a vertical layout with a translucent dark background and a large top
		// padding, so the buttons sit in a panel below the top of the screen.
		DefinesLinearView verLayout = new DefinesLinearView(false);
		verLayout.SetBackgroundColor("#AA000000");
		verLayout.SetPadding(EPUtility.DP(25), EPUtility.DP(150), EPUtility.DP(25), 0);
		definesListView = (DefinesListView) definesView;
		definesListView.SetSeparator(false);
		definesListView.SetBackgroundColor(0x00000000);
		((DefinesListView) definesView).SetHandler(this);
		verLayout.AddDefinesView(definesListView);
		return verLayout;
	}

	@Override
	public void onDefinesImageViewUpdate(String tag)
	{
	}
	
	@Override
	public void onDefinesImageViewUpdateFailed(String tag)
	{
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public int NumDefinesListViewItems() {
		return NUM_SHARE_TYPES;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View v, int item) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate builds the views for it to take effect.
		setTheme(R.style.CustomIntHtmlViewActivityTheme);
		super.onCreate(savedInstanceState);

		// Created here because onResume registers its receiver without a null check.
		mTwitterHelper = new EPTwitterHelper(this, this);
	}

	@Override
	protected void onResume() {
		// Registered on resume and unregistered on pause, so the receiver is active only while the
		// activity is in the foreground.
		mTwitterHelper.registerReceiver();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mTwitterHelper != null) {
			mTwitterHelper.unregisterReceiver();
		}
		super.onPause();
	}

	// -------------------------------------------------------------------------------------------

	private class GetTwitterTinyURL extends AsyncTask<URL, Integer, Long> {

		/**
		 * Written in doInBackground and read in onPostExecute, which runs on the main thread after
		 * the background work finishes.
		 */
		String link = "";

		protected Long doInBackground(URL... urls) {

			String urlString; // URL to call

			// get tiny version of title and link
			link = CreateLink(urn);
			// A URN link is shortened through the TinyURL API; without one, a descriptive sentence
			// is built as the tweet text instead.
			if (link.length() > 0) {
				urlString = "http://tinyurl.com/api-create.php?url=";
				urlString += link;
				try {
					URL url = new URL(urlString);
					URLConnection conn = url.openConnection();
					// Connect and read each time out after five seconds; an IOException leaves
					// link as the full unshortened URL.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					InputStream is = conn.getInputStream();
					if(is != null) {
						link = ShareActivity.readInputStreamAsString(is);
						// Keeps the shortened URL minus its first seven characters.
						link = link.substring(7, link.length());
					} else {
						link = ""; // link not loaded...
					}
				} catch (MalformedURLException e) {
					LogUtil.e(TAG, "MalformedURLException: " + e.getLocalizedMessage());
				} catch (IOException e) {
					LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
				}
			} else {
				String TWEET_SURFIX = App.data().getDefine("TWITTER_HASH_TAG");
				int replaceCount = (TWEET_SURFIX.length());
				link += EPLocal.getString(170) + " '";
				link += App.data().getDefine("CONFERENCE_NAME") + "' ";
				link += EPLocal.getString(370) + " " + EPLocal.getString(391) + " '";
				link += CreateUnEscapedTitle();
				link += "'";
				// Keeps room for the hashtag: with a 5-character hashtag, a 160-character sentence
				// is cut to 132 characters, trailing spaces are removed, and "..." is appended.
				if (link.length() > (137)) {
					int offset = 0;
					if (TWEET_SURFIX.length() > 0) {
						offset = (replaceCount);
					}
					link = link.substring(0, (137) - offset);

					while(link.endsWith(" ")) {
						link = link.substring(0, link.length() - 1);
					}

					link += "...";
				}
				// Colons are percent-encoded as "%3A"; no other characters are escaped.
				link = link.replace(":", "%3A");
			}

			// The result is not used; the text travels to onPostExecute through the link field.
			return null;

		}

		protected void onProgressUpdate(Integer... progress) {
			;
		}

		@SuppressWarnings("deprecation")
		protected void onPostExecute(Long result) {

			// The composer opens even if shortening failed, using whatever text link holds at that
			// point.
			NorbeRaLaunchFactory.LaunchEPTweetComposerActivity(ShareActivity.this,link);
			if (mProgressBar != null) {
				mProgressBar.dismiss();
			}
		}
	}

}
