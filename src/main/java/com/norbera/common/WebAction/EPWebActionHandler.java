package com.norbera.common.WebAction;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebView;

import com.norbera.common.EPWebView;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EPWebActionHandler {
	protected EPWebView epWebView;
	
	protected String[] errorList = null;
	protected String   error;
	protected String   opt;		// optional extra param
	
	private static final String TAG = "EPWebActionHandler";
	
	private static final boolean INTENSE_DEBUG = false;
	
	// the first colon-separated entry becomes the error
	EPWebActionHandler(String errStr) {
		// Only the first colon-separated part is used. For example, "a:b" gives error "a". The
		// input ":" splits to an empty array, so error stays null.
		errorList = errStr.split(":");
		if (errorList.length > 0)
			error = errorList[0];
	}
	
	public void SetError(String errStr) {
		// Null clears the error to an empty string rather than leaving the old value.
		error = "";
		if (errStr != null)
			error = errStr;
	}
	
	public void SetOpt(String optStr) {
		// Null becomes an empty string, so opt is never null after this call.
		opt = "";
		if (optStr != null)
			opt = optStr;
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView Destroy method called.
	// This will be implemented by sub classes as appropriate
	public void Destroy(){
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView Pause method called.
	// This will be implemented by sub classes as appropriate
	public void Pause() {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView Resume method called.
	// This will be implemented by sub classes as appropriate
	public void Resume() {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView EPViewReload method called.
	// This will be implemented by sub classes as appropriate
	public void EPViewReload() {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebChromeClient PageLoading method called.
	// This will be implemented by sub classes as appropriate
	public void PageLoading(Context ctx, String url) {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when WebViewClient onPageFinished method called.
	// This will be implemented by sub classes as appropriate
	public void onPageFinished(Context ctx, WebView view, String url) {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebViewClient DidFailWithError method called.
	// This will be implemented by sub classes as appropriate
	public boolean DidFailWithError(String sErr) {
		// Returning true passes the failure on to the subclass.
		return true;	// means we haven't handled this message sub class should handle this event
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView onWindowVisibilityChanged method called.
	// This will be implemented by sub classes as appropriate
	public void onWindowVisibilityChanged(int visibility) {
	}
	
	// This method is being called from all the sub classes who wants to receive
	// their associated unique url to display the running message.
	// This will be implemented by sub classes as appropriate
	public String GetRunningMessage(String urn) {
		return "";
	}

	// This method is being called from all the sub classes who wants to receive
	// notification when a cancel request is comes in for other process
	// This will be implemented by sub classes as appropriate. If any sub class
	// denies cancel, then any sub class will not receive notification via their
	// OnCancel method.
	public boolean CancelActionRequested(EPWebView epWebView) {
		Log.d("EPWebActionHandler", "+|+|+|+|+|+|CancelActionRequested....");
		// The default allows the cancel, and OnCancel handlers then run.
		return true;	// Confirmed that it's okay for other sub classes to process cancel action
	}

	// This method is being called from sub classes who allow cancel action and results into a  temination of other process
	// This will be implemented by sub classes as appropriate
	public void OnCancel() {
		Log.d("EPWebActionHandler", "+|+|+|+||++OnCancel");
		
	}
	public String ReplaceInPage(EPWebView epWebView, String urn) {
		
		// By default the urn is returned unchanged as the page content.
		return urn;
	}
	
	public boolean Action(String urn, EPWebView epWebView) {
		
		// False means the urn was not handled.
		return false;
	}
	
	// This method is being called from all the sub classes who wants to receive
	// notification when EPWebView EPWebChromeClient method called.
	// This will be implemented by sub classes as appropriate
	public boolean ActionSubmitDict(JSONObject json, EPWebView epWebView) {
		this.epWebView = epWebView;
		String urn = null;
		try {
			urn = json.getString("urn");
		} catch (JSONException e) {
			LogUtil.e("EPWebActionHandler", "JSONException: " + e.getLocalizedMessage());
		}
		
		// Returns true only when the JSON has a "urn" string. The view is stored even when it does
		// not.
		return urn != null;		// true if this message originated from our code
	}
	
	public String ReadHtml(Context activity, String file){
		AssetManager assetManager = activity.getAssets();
		String url = "";
		try {
		    InputStream ims = assetManager.open("html/"+file);
		    if (ims != null){
		    	// No charset is given, so the platform default decodes the file.
		    	BufferedReader in = new BufferedReader(new InputStreamReader(ims));
		        String str;
		        StringBuilder buf = new StringBuilder();
		        while ((str = in.readLine()) != null) {
		        	buf.append(str).append("\n");
		        }
		    	url = buf.toString();
		    }
		}catch(Exception e){
			
		}
	    	
		return url;
	}

}
