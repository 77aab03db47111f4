/*
 * Fetches a PDF through the shared download library and hands the local copy to an external PDF
 * viewer. On creation, a non-HTTP address is parsed as a URN, and a "media"/"id" URN is resolved
 * to the stored media URL. onResume registers this activity with the library and calls
 * InitiateDownload, which reuses or adds a library item and attaches generated credentials for
 * secure PDFs on the root domain. The library then reports back through the DownloadLibrary
 * callbacks. Most of them ignore URLs other than this screen's url; they launch the viewer on
 * success or toast and finish on failure. onPause cancels and unregisters, so every resume
 * restarts the flow.
 */
package com.norbera.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as the download library handler, as the click listener for the credential dialog's buttons,
 * and as its cancel listener.
 */
public class PdfActivity extends BaseDetailActivity implements DownloadLibraryItem.DownloadLibraryHandler, View.OnClickListener, DialogInterface.OnCancelListener, NetworkFile.NetworkFileHandler
{
	// debug
	private static String TAG = "PdfActivity";
	/**
	 * Key for GetItem and for matching callback URLs; holds either the extra "url" or the media
	 * URL resolved from a URN.
	 */
	protected String url = "";
	/**
	 * Re-fetched from the manager in InitiateDownload, onResume and onPause rather than trusted
	 * from an earlier call.
	 */
	protected DownloadLibrary downloadLibrary = null;
	/**
	 * Set after the login web screen is launched once, so a second authentication error while
	 * still logged out closes the activity instead of relaunching login.
	 */
	protected boolean bEPConnectLogin = false;
	protected boolean bPost = false;
	/**
	 * Passed to every AddItem and SetEncrypt call in this class.
	 */
	protected boolean bEncrypt = false;
	/**
	 * Ensures the permission dialog is built at most once per activity instance.
	 */
	protected boolean b403Error = false;
	/**
	 * alertDialog, userEdit and passEdit are only created in DownloadLibraryAuthenticationError;
	 * onClick relies on them having been built there.
	 */
	private Dialog alertDialog;
	private EditText userEdit = null;
	private EditText passEdit = null;
	/**
	 * Comes from the "uid" extra or from the single URN value, and is reported to the base class
	 * through GetUid.
	 */
	private String mediaId = "";
	private boolean bMarkedViewed = false;
	/**
	 * Out-parameter filled by ParseURNForTypeAndActivity with the URN's values.
	 */
	private ArrayList<String> valueArray = new ArrayList<String>();
	
	//=======================================================================================================================

	private void ShowProgress(boolean bShow)
	{
	}
	
	//=======================================================================================================================
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
        // If there are no extras the exception is only logged, leaving url and mediaId as empty
        // strings.
        try
        {
	        Bundle extras = getIntent().getExtras(); 
	        url = extras.getString("url");
	        bPost = extras.getBoolean("bPost");
			mediaId= extras.getString("uid");
        }
        catch(Exception excUse)
        {
        	LogUtil.e("PdfActivity", "BeforeActivityCreated: " + excUse.getLocalizedMessage());
        }
		// Only a URN whose activity is "media" and type is "id", with exactly one value, is
		// resolved; if the table lookup fails, url keeps the URN text.
		if(!EPUtility.IsHTTP(url))
		{
			// Single-element arrays serve as out-parameters for the parser.
			String[] activity = new String[1];
			String[]  type = new String[1];
			if(EPUtility.ParseURNForTypeAndActivity(url, activity, type, valueArray))
			{
				if(activity[0].equals("media") && type[0].equals("id") && valueArray.size() == 1)
				{
					MediaData mediaData = new MediaData();
					MediaTable mediaTable = (MediaTable) App.data().getTable("media");
					mediaId = valueArray.get(0);
					boolean success = mediaTable.GetTableData(mediaId, mediaData);
					if(success)
						url = mediaData.GetURL();
				}
			}
		}
		// The content is an empty top-aligned layout; what the user sees is the external viewer or
		// a toast.
		Context context = getBaseContext();
		DefinesLinearView linLayout = new  DefinesLinearView(false);
		linLayout.SetGravity(Gravity.TOP);
		setContentView(linLayout.BuildView(context));
        return true;
	}
	
	//=======================================================================================================================
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	//=======================================================================================================================
	
	protected void CloseActivity()
	{
		finish();
	}
	
	//=======================================================================================================================
	
	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		return true;
	}
	
	//=======================================================================================================================
	
	protected void InitiateDownload()
	{
		Context context = getBaseContext();
		// show progress dialog
		ShowProgress(true);
		// make sure there is a downoad library item, create one if necessary...
		downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
		// Registering lets the DownloadLibrary callbacks below reach this activity.
		downloadLibrary.Register(this);
		// Returns null when the library has no item for this url yet, which selects the add-new
		// branch below.
		DownloadLibraryItem libraryItem = downloadLibrary.GetItem(url);
		
		String user = "";
		String pass = "";
		
		// Credentials are generated only when secure PDFs are enabled and the URL authority
		// exactly equals ROOT_DOMAIN's authority; for example "host:8080" does not match "host",
		// because the port is part of the authority.
		if(App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Enabled"))
		{
	        URL url_domain;
			try
			{
			  url_domain = new URL (url);
			
	          String authorityUrl = url_domain.getAuthority();
	          
			  String ROOT_DOMAIN = new URL(App.data().getDefine("ROOT_DOMAIN")).getAuthority();
			  if(ROOT_DOMAIN.equals(authorityUrl))
			  {
				  // Local Url, use auth
				  user = EPUtility.genAuthParam1();
				  pass = EPUtility.genAuthParam2();
			  }
			}
			catch (MalformedURLException uriSynExc)
			{
				// A URL that cannot be parsed, such as an unresolved URN, is only logged, and the
				// download continues without credentials.
				LogUtil.i(TAG, uriSynExc.getMessage());
			}
		}
		
		
		if(libraryItem == null)
		{
			if(ConnectivityUtil.isOnline())
			{
				// setup download library item
				if(user.length() > 0)
				{
					downloadLibrary.SetNetworkFileHandler(this);
					downloadLibrary.AddItem(url, user, pass, bPost, bEncrypt);
					// get the library item
					DownloadLibraryItem item = downloadLibrary.GetItem(url);
					item.SetPost(bPost);
					item.SetEncrypt(bEncrypt);
				}
				else
				{
					downloadLibrary.SetNetworkFileHandler(this);
					// The unauthenticated overload takes no post flag.
					downloadLibrary.AddItem(url, bEncrypt);
				}
			}
			else
			{
				// Offline with nothing cached: toast string 74 and leave the screen.
				Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
				// close activity
				CloseActivity(); 
			}
		}
		else
		{
			// An existing item gets its credentials and flags refreshed before use, since they may
			// have been added without them.
			if(user.length() > 0)
			{
				LogUtil.i("PdfActivity", "InitiateDownload: " + url);
				LogUtil.i("PdfActivity", "InitiateDownload: user = " + user);
				libraryItem.SetUsernamePassword(user, pass);
				libraryItem.SetPost(bPost);
				libraryItem.SetEncrypt(bEncrypt);
			}
			// A cached file skips the network and goes straight to DownloadLibraryUpdate, which
			// opens the viewer.
			if(libraryItem.Local())
				DownloadLibraryUpdate(url);
			else
			{
				if(ConnectivityUtil.isOnline())
				{
					libraryItem.SetNetworkFileHandler(this);
					// Completion, failure and authentication problems arrive later through the
					// DownloadLibrary callbacks.
					libraryItem.Download();
				}
				else
				{
					Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
					// close activity
					CloseActivity(); 
				}
			}
		}
	}
	
	//=======================================================================================================================
	
	@Override
	protected String GetTable()
	{
		// The table name and GetUid together identify the media record for the base detail
		// activity.
		return "media";
	}

	//=======================================================================================================================
	
	@Override
	protected String GetUid()
	{
		return mediaId;
	}

	//=======================================================================================================================
	
	@Override
	protected DefinesView SetHandler(DefinesView definesView) {
		return null;
	}

	//=======================================================================================================================
	
	@Override
	protected boolean HasHandler()
	{
		return false;
	}

	//=======================================================================================================================
	
	@Override
	public void CallDidYouKnow(Context context, int DefinesLayoutID) {
		
	}

	//=======================================================================================================================
	
	@Override
	public void DownloadLibraryUpdate(String url)
	{    
		// The library is shared, so updates for other URLs are ignored.
		if(this.url.equals(url))
		{
			DownloadLibraryItem libraryItem = downloadLibrary.GetItem(url); 
			if(libraryItem != null)
			{
				// Until the item reports Local nothing happens, so intermediate updates are
				// no-ops.
				if(libraryItem.Local())
				{
				    LogUtil.i("PdfActivity", "Launching PDF Viewer: " + url);
		        
			        File file = new File(libraryItem.GetFilePath());
			        Uri path = Uri.fromFile(file);
			        Intent intent = new Intent(Intent.ACTION_VIEW); 
			        
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
			        intent.setDataAndType(path, "application/pdf"); 

			        LogUtil.i("PdfActivity", "Launching pdf viewer: " + path);
			        
			        // The record is marked viewed before the viewer launches, so it counts even if
			        // no viewer is installed.
			        if(!bMarkedViewed)
						MarkViewed();
					
					// With no app registered for application/pdf, string 204 is toasted; the
					// activity closes in either case.
					try
					{
						// launch pdf viewer   
						startActivity(intent);            
					}
					catch (ActivityNotFoundException e) 
					{
						Toast.makeText(this, EPLocal.getString(204), Toast.LENGTH_LONG).show();
					}
					
					// close activity
					CloseActivity(); 
				}
			}
		}
	}

	//=======================================================================================================================
	
	@Override
	public void DownloadLibraryUpdatePercent(String url, int percent)
	{
	    // Progress is logged for every URL; nothing is shown for this one.
	    LogUtil.i("PdfActivity", url + " download percentage: " + percent);
		if(this.url.equals(url))
		{
		}
	}

	//=======================================================================================================================
	
	/**
	 * @param bNoSpace
	 * true when no space is on the disk and the download is cancelled
	 */
	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace)
	{
		if(this.url.equals(url))
		{
			// No-space failures toast strings 205 and 363 together; otherwise online picks 514 and
			// offline picks 205.
			if(bNoSpace)
			{
				Toast.makeText(this, EPLocal.getString(205)+" - "+EPLocal.getString(363), Toast.LENGTH_LONG).show();
			}
			else
			{
				if(ConnectivityUtil.isOnline())
					Toast.makeText(this, EPLocal.getString(514), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, EPLocal.getString(205), Toast.LENGTH_LONG).show();
			}
				
			// close activity
			CloseActivity();
		}
	}
	
	//=======================================================================================================================
	
	@Override
	public void DownloadLibraryPermissionError(String url) 
	{
		// Unlike the other callbacks this does not compare the URL; confirming the dialog sets
		// result code 12 and finishes.
		if(!b403Error)
		{
			b403Error = true;
		    AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		    builder.setMessage(App.data().getDefine("EP_INVALID_PERMISSION_MSG"))
		           .setCancelable(false)
		           .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() 
		           {
		               @Override
		               public void onClick(DialogInterface dialog, int id) 
		               {
		            	   setResult(12);
		            	   finish();
		               }
		           });
		    AlertDialog alert = builder.create();
			// show can throw BadTokenException when the activity's window is no longer valid; that
			// is logged and ignored.
			try
			{
	     		alert.show();
			}
			catch(WindowManager.BadTokenException excUse)
			{       
	        	LogUtil.e(getLocalClassName(), excUse.getLocalizedMessage());
			}
		}
	}
	
	//=======================================================================================================================
	
	@Override
	public void DownloadLibraryAuthenticationError(String url)
	{
		if(this.url.equals(url))
		{
			// check connectivity
			if(ConnectivityUtil.isOnline())
			{
				// get DownloadLibraryItem
				DownloadLibraryItem libraryItem = downloadLibrary.GetItem(url);
				// check if its already local
				if(libraryItem != null && !libraryItem.Local())
				{
					// possible authentication required
					String user = "";
					String pass = "";
					// Credentials previously saved under the pdf key are applied to the item when
					// a username exists.
					user = App.data().getUsername("urn:norbera:udent:pdf");
					pass = App.data().getPassword("urn:norbera:udent:pdf");
					
					if(user.length() > 0)
					{
						LogUtil.i(TAG, "DownloadLibraryAuthenticationError: " + url);
						LogUtil.i(TAG, "DownloadLibraryAuthenticationError: user = " + user);
						libraryItem.SetUsernamePassword(user, pass);
						libraryItem.SetPost(bPost);
					}
					
					String userProfileEnabled =  App.data().getDefine("EP_USERPROFILE_ENABLED");
					String oneSignOnEnabled =  App.data().getDefine("EP_ONE_SIGN_ON_ENABLED");
					// Both defines must be exactly "true" to use the account login flow; otherwise
					// credentials are asked for directly.
					if(userProfileEnabled.equals("true") && oneSignOnEnabled.equals("true"))
					{
						// is user logged in
						if(!App.data().getUserProfile().IsLoggedIn())
						{
							// ask user to login
							if(!bEPConnectLogin)
							{
								// The first error launches the login web screen; onResume then
								// runs InitiateDownload again when the user returns.
								NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
								bEPConnectLogin = true;
							}
							else
							{
								// close activity
								CloseActivity();
							}
						}
						else
						{
							// Already logged in, so the whole download setup is retried.
							InitiateDownload();
						}
					}
					// ask user for username and password
					else
					{
						// Cleared so the dialog fields start empty rather than showing the stored
						// credentials.
						user = "";
						pass = "";
						
						// With secure PDFs enabled only string 243 is toasted; no dialog is shown
						// and the activity stays open.
						if(App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Enabled"))
						{
							Toast.makeText(this, EPLocal.getString(243), Toast.LENGTH_SHORT).show();
						}
						else
						{
				
							userEdit = new EditText(this);
							userEdit.setText(user);
							// Gaining focus forces the soft keyboard open for typing credentials.
							userEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus)
								{
									if(hasFocus)
									{
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
									}
								}
							});
							passEdit = new EditText(this);
							passEdit.setText(pass);
							passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus)
								{
									if(hasFocus)
									{
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
									}
								}
							});
							// This activity is passed as the view's click listener, so its buttons
							// reach onClick, which acts on the tags "user:ok" and "user:cancel".
							View view = NorbeRaViewFactory.CreateUsernameDialogView(this, this, "icon_paper", EPLocal.getString(450), "", null, null, userEdit, passEdit);
							alertDialog = new Dialog(this);
							alertDialog.setTitle(EPLocal.getString(218));
							alertDialog.setContentView(view);
							alertDialog.show();
							// The soft input mode is set after show, once the dialog has a window.
							alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							// Backing out of the dialog closes the activity through onCancel.
							alertDialog.setOnCancelListener(this);
							userEdit.requestFocus();
						}
					}
				}
			}
			else
			{
				Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
				
				// close activity
				CloseActivity(); 
			}
		}
	}

	@Override
	public void DownloadLibraryFileNotFoundError(String url) {
		
		if(url.equals(this.url)) {
			DownloadLibraryItem libraryItem = downloadLibrary.GetItem(url);
			// The non-local item is deleted so a later attempt does not reuse the failed entry.
			if(libraryItem!= null && !libraryItem.Local()) {
				
				downloadLibrary.DeleteItem(url);
				Toast.makeText(this, "File Not Found", Toast.LENGTH_LONG).show();
				finish();
			}
			
		}
		
	}
	
	//=======================================================================================================================
	
	@Override
	public void onClick(View v)
	{
		// check tag
		if(v.getTag() != null)
		{
			// get tag String
			String val = (String)v.getTag();
			// OK with an empty username refocuses the field and toasts 418; otherwise credentials
			// are saved, applied to the item, and a download starts.
			if(val.equals("user:ok"))
			{
				// make sure user entered a name
				if(userEdit.getText().toString().equals(""))
				{
					userEdit.requestFocus();
					Toast.makeText(this, EPLocal.getString(418), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Both fields' keyboards are hidden before the dialog can be dismissed.
					imm.hideSoftInputFromWindow(userEdit.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
		
					// store credentials
					App.data().setUsername("urn:norbera:udent:pdf", userEdit.getText().toString());
					App.data().setPassword("urn:norbera:udent:pdf", passEdit.getText().toString());
					// download library item
					DownloadLibraryItem libraryItem = downloadLibrary.GetItem(url);
					if(libraryItem != null)
					{
						libraryItem.SetUsernamePassword(userEdit.getText().toString(), passEdit.getText().toString());
						
						// The dialog is dismissed only when Download returns true; otherwise it
						// stays open for another attempt.
						libraryItem.SetPost(bPost);
						// download item
						if(libraryItem.Download())
						{
							alertDialog.dismiss();
						}
					}
					// show progress dialog
					ShowProgress(true);
				}
			}
			else if(val.equals("user:cancel"))
			{
				// hide soft keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userEdit.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
	
				// hide dialog
				alertDialog.dismiss();
				// close activity
				CloseActivity();
			}
			else
			{
				// Tags other than the two dialog tags, and untagged views, go to the base class.
				super.onClick(v);
			}
		}
		else
		{
			super.onClick(v);
		}
	}
	//=======================================================================================================================

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// close activity
		CloseActivity();
	}

	//=======================================================================================================================
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Every resume re-registers and restarts InitiateDownload, which is how a return from the
	    // login screen retries.
	    downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
	    downloadLibrary.Register(this);
	    InitiateDownload();
	}

	//=======================================================================================================================
	
	@Override
	public void onPause() {
	    super.onPause();
	    downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
	    // Pausing cancels the library's work and unregisters, so no callbacks arrive while this
	    // activity is in the background.
	    downloadLibrary.cancel();
	    downloadLibrary.UnRegister(this);
	}

	//=======================================================================================================================
	
	@Override
	public void NetworkFileProgressUpdate(String url, int percent)
	{
		// we are not using, so blank handler
	}
}
