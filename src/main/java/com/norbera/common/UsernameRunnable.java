/*
 * Shows a modal dialog prefilled with the username and password stored under a fixed identifier,
 * saves the edited values on OK and notifies an AppPasswordHandler. run builds the dialog through
 * Create with this object as click listener, and onClick dispatches on the clicked view's tag: OK
 * stores both fields, dismisses, shows a toast and sends message 102, while cancel dismisses and
 * calls usernameRunnableCanceled. The dialog and edit fields exist only after Create, so Show and
 * onClick depend on it having run. The no-argument constructor leaves the activity and handler
 * null.
 */
package com.norbera.common;

import android.app.Activity;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

public class UsernameRunnable implements Runnable, View.OnClickListener {
	private static final String TAG	= "UsernameRunnable";
    
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mBuilder;
    private EditText mUserEdit = null;
    private EditText mPassEdit = null;
    private Activity mActivity;
    /**
     * Key under which the credentials are read in Create and written in onClick.
     */
    protected final String mIdentifier = "urn:norbera:udent:app"; 
    private AppPasswordHandler mAppPasswordHandler;
    
	public UsernameRunnable() { }
	
    public UsernameRunnable(Activity activity, AppPasswordHandler appPasswordHandler) {
        mActivity = activity;
        mAppPasswordHandler = appPasswordHandler;
    }

    private AlertDialog GetAlertDialog() {
        return mAlertDialog;
    }
    
    private String GetIdentifier() {
    	return mIdentifier != null ? mIdentifier : "";
    }

    /**
     * Returns false before Create has built the dialog.
     */
    public boolean isVisible() {
        return mAlertDialog != null ? mAlertDialog.isShowing() : false;    
    }
    
    /**
     * These getters return an empty string until Create has made the edit fields.
     */
    protected String getUserEdit() {
    	return mUserEdit != null ? mUserEdit.getText().toString() : "";
    }
    protected String getPassEdit() {
    	return mPassEdit != null ? mPassEdit.getText().toString() : "";
    }
    
    /**
     * Calling this before Create throws a NullPointerException, since mAlertDialog is still null.
     */
    public void Show() {
        mAlertDialog.show();
    }
    
    public AlertDialog Create(Activity activity, View.OnClickListener onClickListener) {

        // Get the stored username and password
    	String user = App.data().getUsername(GetIdentifier());
    	String pass = App.data().getPassword(GetIdentifier());
        
        // Get a Builder
        mBuilder = new AlertDialog.Builder(activity, App.data().GetDialogTheme());
        
        // Setup Users and Passwords fields
        mUserEdit = new EditText(activity);
        // These tags are not matched by onClick, which reacts only to "user:ok" and "user:cancel".
        mUserEdit.setTag("user");
        mUserEdit.setText(user);
        mPassEdit = new EditText(activity);
        mPassEdit.setTag("pass");
        mPassEdit.setText(pass);
        
        // Get title
        String title = EPLocal.getString(230);
        
        // Populate our alertbox with the data we want
        View v = NorbeRaViewFactory.CreateUsernameDialogView(
                activity,
                onClickListener,
                "tab_ideafactory_sta_sel",
                title,
                "",
                null,
                null,
                mUserEdit,
                mPassEdit
        );
        
        // Set our alert box view
        mBuilder.setView(v);
        // With both cancel paths disabled, the dialog closes only through the OK or cancel
        // branches of onClick.
        mAlertDialog = mBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);

        return mAlertDialog; 
    }
	
	public void run() {
		// Each run reloads the stored credentials, so values saved by a previous OK appear
		// prefilled.
		Create(mActivity, (View.OnClickListener)this).show();
	}

	public void onClick(View v) {

        // Don't handle null tags
        if ((v.getTag() == null)) {
            
        	return;
        }

        // User clicked OK
        if (v.getTag().equals("user:ok")) {
            
            AlertDialog alertDialog = GetAlertDialog();
            
            // Store the entered username and password
            App.data().setUsername(GetIdentifier(), getUserEdit());
            // Both values are read from the fields before the dialog is dismissed.
            App.data().setPassword(GetIdentifier(), getPassEdit());
            // Close the dialog
            alertDialog.dismiss();
            
            Toast.makeText(App.getAppContext(), EPLocal.getString(220), Toast.LENGTH_SHORT).show();
            
            // Let our handler know that we should proceed with the task that
            // was originally attempted.
            Message message = new Message();
            // The handler receives 102 as the signal to resume the task; cancellation uses a
            // direct method call instead of a message.
            message.what = 102;
            mAppPasswordHandler.sendMessage(message);
            
        } else if (v.getTag().equals("user:cancel")) {
            // Close the dialog
            LogUtil.d(TAG, "AppAuthentication dialog canceled!");
            
        	AlertDialog alertDialog = GetAlertDialog();
            alertDialog.dismiss();
          
            // Tell the handler we canceled.
            mAppPasswordHandler.usernameRunnableCanceled();
        }
    }
}
