/*
 * Shows a map page in an embedded web view beneath a title header. BeforeActivityCreated stores
 * the "dataSource" and "title" extras, and GetUserDataObject reads the stored data source type to
 * choose which location data source to build. BuildActivityAfterViewsCreated stacks the header and
 * an EPWebView in a vertical layout and sets up a cancelable spinner dialog. It then reads the
 * "url", "error", "opt" and "str" extras and hands them to LoadPage.
 */
package com.norbera.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

public class MapEPWebActivity extends EPWebActivity implements ToastHandler {
	
	/**
	 * Null or an unmatched value makes GetUserDataObject fall back to the combined source.
	 */
	private String dataSourceType = null;
	private String title = null;

	/**
	 * Always returns true, even when the intent carries no extras and both fields stay null.
	 */
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
        if( extras != null ) {
        	this.dataSourceType = extras.getString("dataSource");
        	this.title = extras.getString("title");
        }
		return true;
	}

	/**
	 * The comparison is case-sensitive: "agenda" gives the agenda source, "exhibitors" gives the
	 * exhibitors source, and anything else, such as "Agenda" or null, gives a combined source
	 * keyed "exhibitors".
	 */
	@Override
	protected Object GetUserDataObject() {
		if( this.dataSourceType != null ) {
			if( this.dataSourceType.equals("agenda") ) {
				return new AgendaLocationDataSource("agenda", false);
			}
			if( this.dataSourceType.equals("exhibitors") ) {
				return new ExhibitorsLocationDataSource("exhibitors", false);
			}
		}
		return new CombinedLocationDataSource("exhibitors", false);
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		LogUtil.d("WebActivity", "BuildActivityAfterViewsCreated\n");
		
		LinearLayout verLayout = new LinearLayout(this);
		verLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		verLayout.setLayoutParams(params);
		
		// The header is created before the title is resolved, so it gets its text from the
		// SetTitle call below.
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		
		
		// A missing or empty title is replaced by EPLocal.getString(58), and the result is kept in
		// the field for later use.
		if( title == null || title.length() == 0 ) {
			title = EPLocal.getString(58);
		}
		
		mDefinesTitleButtonHeaderView.SetTitle(title);
		verLayout.addView( mDefinesTitleButtonHeaderView.BuildView(this) );
		
		// Create the web layout
		epWebView = new EPWebView(this, GetUserDataObject(), this, this);
		epWebView.Init(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		epWebView.setLayoutParams(layoutParams);
		epWebView.SetPushNewActivity(true);
		verLayout.addView( epWebView );
		
		//Set this screen to the on screen layout
		setContentView( verLayout );
		
        mProgressBar = new ProgressDialog(this);
        
        mProgressBar.setOnCancelListener(this);
        mProgressBar.setCancelable(true);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressBar.setMessage("");

        // Set theme to be full screen if there is the no-dialog flag in the intent
        if (getIntent().hasExtra("nodialog")) {
            super.setTheme(android.R.style.Theme);
        } else {
            epWebView.SetDimensions(320, 480);
        }
        
		//Retrieve any options
		String url = null;
		String error = null;
		String str = null;
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
        	url = extras.getString("url");
        	error = extras.getString("error");
        	this.opt = extras.getString("opt");
        	str = extras.getString("str");
        }

		// Absent extras become empty strings so LoadPage never receives null, and opt is kept in a
		// field.
		if( url == null )
			url = "";
		if( error == null )
			error = "";
		if( this.opt == null )
			this.opt = "";
		if( str == null )
			str = "";
		
		//Load the requested page
		return epWebView.LoadPage(str, url, error, this.opt);
	}
	
	/**
	 * The sender view is ignored; every message is shown as a short toast.
	 */
	@Override
	public void displayToast(String msg, View sender) {
		
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	
	
    /**
     * Updates both the window title and the header, which is null until
     * BuildActivityAfterViewsCreated has run.
     */
    public void SetTitle( String sTitle ) {
		title = sTitle;
		setTitle(title);
		
		//If there is an updated title control, set it
		if( mDefinesTitleButtonHeaderView != null )
		{
			mDefinesTitleButtonHeaderView.SetTitle(title);
		}
    }
	 
	
	


}
