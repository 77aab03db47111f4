/*
 * Sends an account registration form as an HTTP POST and turns the server's XML reply into a
 * success or failure callback. Register stores the handler, builds the request URL from a
 * configured define, fixed query parameters and the current confid, then hands paired name and
 * value lists to HttpPost with this object as its callback. HttpPost later calls HttpPostSuccess
 * or HttpPostError, which parse the reply with ResponseXml and report through the stored handler.
 * The AsyncTask overrides do no registration work.
 */
package com.norbera.common;

import android.content.Context;
import android.os.AsyncTask;

import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserProfileRegister extends AsyncTask<URL, Context, String> implements HttpPost.HttpPostHandler {
	private static final String TAG = "UserProfileRegister";
	private HttpPost userProfileRegPost = null;

	/**
	 * Codes handed to UserProfileRegisterFailure; 5000 covers transport errors, unparsable
	 * replies, encoding failures and any server message not matched below.
	 */
	public static final int UP_REG_ERRCODE_INVALID_SERVER_RESPONSE = 5000;
	public static final int UP_REG_ERRCODE_INVALID_FORM = 5001;
	public static final int UP_REG_ERRCODE_INVALID_EMAIL = 5002;
	public static final int UP_REG_ERRCODE_EMAIL_ALREADY_REGISTERED = 5003;
	public static final int UP_REG_ERRCODE_PASSWORDS_DO_NOT_MATCH = 5004;
	public static final int UP_REG_ERRCODE_REGISTRATION_FAILURE = 5005;
	public static final int UP_REG_ERRCODE_INVALID_ID = 5006;
	public static final int UP_REG_ERRCODE_CANCELLED = 5007;
	public static final int UP_REG_ERRCODE_INVALID_DATA = 5008;

	public interface UserProfileRegisterHandler {
		public void UserProfileRegisterSuccess();

		public void UserProfileRegisterFailure(int errcode, String errstr);
	}

	/**
	 * Set only by Register; the callbacks call it without a null check, so a callback arriving
	 * before Register would throw a NullPointerException.
	 */
	private UserProfileRegisterHandler upRegHandler;

	public boolean Register(String username, String password, String password2, String firstname, String lastname, UserProfileRegisterHandler handler) {

		// Keep a reference to the registration handler
		upRegHandler = handler;

		// Map localhost to the emulator's host address
		String uri = App.data().getDefine("EP_USERPROFILE_REGISTRATION_URL")
				.replace("http://localhost:8888/", "http://10.0.2.2:8888/");

		if ((uri == null) || (uri.equals(""))) {
			LogUtil.e(TAG, "Invalid UserProfile URL");
			return false;
		}

		// Add APP URL parameters
		uri = uri + "?webapi=true&action=register&type=attendee&confid=";

		// The confid goes both into the query string here and into the first POST field below.
		uri = uri + App.data().getCurrentConfid();

		userProfileRegPost = new HttpPost(uri, this);

		// Now get post data ready
		ArrayList<String> postNames = new ArrayList<String>();
		// Names and values are matched by position, so this list and postVals must keep the same
		// order and length.
		postNames.add("confid");
		postNames.add("firstname");
		postNames.add("lastname");
		postNames.add("username");
		postNames.add("password");
		postNames.add("password2");

		ArrayList<String> postVals = new ArrayList<String>();
		postVals.add(App.data().getCurrentConfid());
		postVals.add(firstname);
		postVals.add(lastname);
		postVals.add(username);
		postVals.add(password);
		postVals.add(password2);

		// A true result only means the request was handed off; the outcome arrives later through
		// HttpPostSuccess or HttpPostError.
		if (userProfileRegPost.Request(uri, postNames, postVals)) {
			return true;
		} else {
			LogUtil.i(TAG, "Unable to update UserProfile");
			return false;
		}
	}

	// There was an error
	public void HttpPostError(String returnData) {
		// returnData is ignored; every transport error is reported as 5000.
		upRegHandler.UserProfileRegisterFailure(UserProfileRegister.UP_REG_ERRCODE_INVALID_SERVER_RESPONSE, "Invalid Server Response");
		return;
	}

	@SuppressWarnings("deprecation")
	public void HttpPostSuccess(Map<String, List<String>> connData) {
		ResponseXml responseXml;

		try {
			String sVal;

			// The reply body is read from the first entry under the key "connData" and re-encoded
			// as UTF-8 bytes for the parser.
			sVal = connData.get("connData").get(0);
			InputStream connDataStream = new ByteArrayInputStream(sVal.getBytes("UTF-8"));

			responseXml = new ResponseXml();

			// Try and fetch the response
			if (!responseXml.Parse(connDataStream)) {
				upRegHandler.UserProfileRegisterFailure(UserProfileRegister.UP_REG_ERRCODE_INVALID_SERVER_RESPONSE, "Invalid Server Response");
				return;
			}

			if (responseXml.IsSuccess()) {

				// All good!
				upRegHandler.UserProfileRegisterSuccess();

			} else {
				// For example, a reply whose data is "INVALID_EMAIL" maps to 5002, while an
				// unknown string such as "TIMEOUT" falls to 5000.
				int errcode;

				// Copy error string to errstr
				final String errmsg = responseXml.GetData();

				// Map the server error to an error code
				if (errmsg.equals("INVALID_ID")) {
					errcode = UP_REG_ERRCODE_INVALID_ID;
				} else if (errmsg.equals("INVALID_FORM")) {
					errcode = UP_REG_ERRCODE_INVALID_FORM;
				} else if (errmsg.equals("INVALID_EMAIL")) {
					errcode = UP_REG_ERRCODE_INVALID_EMAIL;
				} else if (errmsg.equals("EMAIL_ALREADY_REGISTERED")) {
					errcode = UP_REG_ERRCODE_EMAIL_ALREADY_REGISTERED;
				} else if (errmsg.equals("PASSWORDS_DO_NOT_MATCH")) {
					errcode = UP_REG_ERRCODE_PASSWORDS_DO_NOT_MATCH;
				} else if (errmsg.equals("REGISTRATION_FAILURE")) {
					errcode = UP_REG_ERRCODE_REGISTRATION_FAILURE;
				} else {
					// Invalid server response
					errcode = UP_REG_ERRCODE_INVALID_SERVER_RESPONSE;
				}

				// The error string passed on comes from GetMsg, whereas the code was chosen from
				// GetData.
				upRegHandler.UserProfileRegisterFailure(errcode, responseXml.GetMsg());
			}
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
			upRegHandler.UserProfileRegisterFailure(UserProfileRegister.UP_REG_ERRCODE_INVALID_SERVER_RESPONSE, "Invalid Server Response");
			return;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(String result) {
	}

	/**
	 * The returned string goes to onPostExecute, which ignores it.
	 */
	@Override
	protected String doInBackground(URL... params) {
		LogUtil.e(TAG, "UserProfileRegister running ...");
		return "Done ...";
	}
}
