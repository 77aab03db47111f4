/*
 * Hosts an EPWebView as the whole screen of an activity, set up from intent extras that choose the
 * page, error text, option flags and whether links open externally. BuildActivityAfterViewsCreated
 * builds the view and a cancelable progress dialog, then returns the result of loading the page.
 * The back key is routed by the option flags, then by web history. Cancelling the dialog cancels
 * the web view, and two Runnable inner classes show or hide that same dialog.
 */
package com.norbera.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

public class EPWebActivity extends NorbeRaDefinesActivity implements DefinesWebView.DefinesWebViewHandler, ActivityIndicatorInterface, DialogInterface.OnCancelListener{
	private static final String TAG = "EPWebActivity";
	protected EPWebView epWebView = null;
	/**
	 * Flag string from the "opt" extra; it starts empty and is reset to empty if the extra is
	 * missing, so the contains() checks in onKeyDown never see null.
	 */
	protected String opt = "";
	/**
	 * Stays null until BuildActivityAfterViewsCreated runs, which is why both Runnables check it
	 * first.
	 */
	private Dialog progressDialog = null;
	
	/**
	 * Passed to the EPWebView constructor as its user data.
	 */
	protected Object GetUserDataObject(){
		return this;
	}
	/**
	 * Returns false on every path, including after the back key has been handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Option flags are matched as substrings of opt, so "exit_on_back" wins when both
			// flags are present. They are the start's login gate: once logged in, back leaves.
			if (opt.contains("exit_on_back") && App.data().defines().userMustLogin()) {
				Toast.makeText(App.getAppContext(), EPLocal.getString(219), 
						Toast.LENGTH_SHORT).show();
				setResult(10);
				App.data().SetApplicationExit();
				finish();
			}
			else if (opt.contains("display_cancel_reset") && App.data().defines().userMustLogin()){
				String edition = App.data().getDefine("EP_EDITION");
				
				// Express and Enterprise editions soft-restart instead of finishing with result 10
				// as other editions do.
				if (edition.equals("Express") || edition.equals("Enterprise")){
		    		NorbeRaLaunchFactory.LaunchSoftRestart(this, "urn:norbera:all:event:parent:", false);	    		
		    	}
				else{
					setResult(10);
					finish();	
				}
			}
			else if(epWebView != null){
				// Web history is used up first; at its start, a root activity (bRoot is inherited)
				// passes the key to the superclass, and any other finishes.
				if (epWebView.canGoBack()) {
					epWebView.goBack();
				} 
				else {
			    	if (bRoot)
			    		super.onKeyDown(keyCode, event);
			    	else
			    		finish();
				}
			}
			else
				finish();
			
		}
		return false;
	}
	public boolean WebLoad(String url){return true;}
	public void startActivityIndicator(String msg){}
	public void stopActivityIndicator(){}
	public void WebViewCreated(WebView view) {}
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		return true;
	}
	protected boolean BuildActivityAfterViewsCreated() {
		LogUtil.d("WebActivity", "BuildActivityAfterViewsCreated\n");
		epWebView= new EPWebView(this,GetUserDataObject(),this, null);
		epWebView.Init(this);
		epWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(epWebView);
		// With setCancelable(true), the back key can cancel the dialog, which reaches onCancel and
		// stops the web view.
		progressDialog = new Dialog(this);
		progressDialog.setOnCancelListener(this);
		progressDialog.setCancelable(true);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setTitle("TESTING TESTING");
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setPadding(5, 5, 5, 5);
		ProgressBar progressbar = new ProgressBar(this);
		linearLayout.addView(progressbar);
		progressDialog.addContentView(linearLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// With the "nodialog" extra only the plain theme is set; without it the web view gets
		// fixed 320 by 480 dimensions.
		if(getIntent().hasExtra("nodialog"))
			super.setTheme(android.R.style.Theme);
		else {
			epWebView.SetDimensions(320, 480);
		}
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		String error = extras.getString("error");
		opt = extras.getString("opt");
		String str	= extras.getString("str");
		// getBoolean returns false when the extra is absent, so links stay internal by default.
		bLaunchLinksExternal	= extras.getBoolean("launchLinksExternal");
		
		
		// Missing extras become empty strings before LoadPage, whose result becomes this method's
		// result.
		if(url == null) url = "";
		if(error == null) error = "";
		if(opt == null) opt = "";
		if(str == null) str = "";
		epWebView.setLaunchLinksExternal(bLaunchLinksExternal);
		return epWebView.LoadPage(str,url,error,opt);
	}
	private boolean bLaunchLinksExternal=false;
	
	protected boolean HasHandler() {
		return false;
	}

	public void CallDidYouKnow(Context context, int ind) {
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	protected DefinesView SetHandler(DefinesView view){
		super.setTheme(android.R.style.Theme);
		return null;
	}
	public boolean LoadURN(String URN){
		return false;
	}
	public boolean LoadURN(String URN, String userData) {
		return false;
	}
	/**
	 * Does the same as the dialog's onCancel below, so both cancel paths stop the web view load.
	 */
	public void OnCancel() {
		epWebView.Cancel();
	}
	public boolean WebLink(String url){return false;}
	
	/**
	 * A web error closes the activity rather than showing an error page here.
	 */
	public void WebError(){
		finish();
	}

	protected boolean blockManifestUpdatePrompt(){
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		epWebView.Cancel();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(epWebView != null){
			epWebView.Resume();
			// Reset the web view to the top if it is scrolled down
			LogUtil.d(TAG," epWebView ScrollY() "+ epWebView.getScrollY());
			// A view that is already at the top is left alone.
			if(epWebView.getScrollY() > 0 )
				epWebView.setScrollY(0);
			LogUtil.d(TAG," epWebView ScrollY() "+ epWebView.getScrollY());
		}		
	}
	
	
	
/**
 * Shows the shared progress dialog when run. The message passed in is stored in msg.
 */
public class ProgressDisplay implements Runnable {
	public String msg;
	public ProgressDisplay(String msg2){
		msg = msg2;
		
	}
	@Override
	public void run() {
		if(progressDialog != null)
			progressDialog.show();
	}

}

/**
 * Uses hide() rather than dismiss(), so the same dialog object stays in place for later
 * ProgressDisplay runs.
 */
public class ProgressDismiss implements Runnable {

	@Override
	public void run() {
		if(progressDialog != null)
			progressDialog.hide();
	}
	
}
}
