/*
 * Shows one user's profile as a header, a profile view with the user's photo, and a single list
 * row with a visibility toggle and an optional edit link. When the viewer owns the profile,
 * tapping the photo offers to pick or take a new picture if none is set, or to remove the current
 * one. A chosen picture goes through onActivityResult, where it is copied or located on disk,
 * turned upright from its EXIF orientation, and handed to ImgurHelper. The upload callbacks write
 * the new URL into the user profile and the image library. mPhotoFile carries the camera's output
 * path between launchCamera, instance-state saving and onActivityResult.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbera.common.Data.UserData;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesProfileView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Journal.NorbeRaListActivity;
import com.norbera.common.Table.UserTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.ImgurHelper;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listens to the profile view (photo taps and finished image loads) and to ImgurHelper (upload
 * results), so both flows come back to this activity.
 */
public class UserProfileActivity extends NorbeRaListActivity implements DefinesProfileView.DefinesProfileViewHandler, ImgurHelper.ImgurHelperInterface { 
	private final String TAG = "UserProfileActivity";
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int INTENT_GET_FILEPATH = 0;
	private static final int INTENT_TAKE_PICTURE = 1;
	
	/**
	 * Source choices passed from the upload dialog to getImageForImgur; they are never used as
	 * request codes.
	 */
	private static final int IMAGE_FROM_CAMERA = 10;
	private static final int IMAGE_FROM_FILE = 20;
	
	private DefinesProfileView mProfileView;
	private ToggleButton mVisibleToggle;
	private DefinesTitleButtonHeaderView mResultsHeaderView;
    private File mPhotoFile = null;//for the camera image
	
	private UserTable mUserTable = null;
	private UserData mUserData = new UserData();

	/**
	 * Set from the "userid" extra; mTable comes from the "table" extra and stays "" when that
	 * extra is absent.
	 */
	private String mUserid = "";
	private String mUrl = "";
	private String mTable = "";
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) { 
        // If the extras are missing, the exception is only logged and mUserid and mTable keep
        // their empty defaults for the lookups below.
        try 
        {
        	Bundle extras = getIntent().getExtras();  
        	mUserid = extras.getString("userid"); 
        	if (extras.getString("table") != null) {
        		mTable = extras.getString("table"); 
        	}
        } 
        catch(Exception e)
        {
        	LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
        
        // Looks up the table by name and fills mUserData for this user; the image and names read
        // next come from that snapshot.
        mUserTable = (UserTable) App.data().getTable(mTable);
		
        mUserTable.GetTableData(mUserid, mUserData);

        String img = mUserData.GetImage();
		String first = mUserData.GetFirst();
		String last = mUserData.GetLast();
		
		// mUrl is the photo just uploaded: onDefinesProfileViewUpdate acts once it has loaded.
		mUrl = "";
		
		// The profile view is built here because SetHandler adds this same instance to the layout,
		// so it has to exist before SetHandler runs.
		mProfileView = new DefinesProfileView(this);
		mProfileView.setStoreImages(true);
		mProfileView.SetIconImage(img);
		setCameraButtonImage(img);
		
        mProfileView.SetParameters(first, last, "", "");
		
        // title is inherited and read by SetHandler for the header; the caption override applies
        // only when EP_ENABLE_CAPTIONS is "true" and EP_CAPTION_USER is non-empty.
        title = EPLocal.getString(465);
		if (App.data().getDefine("EP_ENABLE_CAPTIONS").equals("true") && App.data().getDefine("EP_CAPTION_USER").length() > 0)
		{
			title = App.data().getDefine("EP_CAPTION_USER");
		}
		
		return true;
	} 
	
	/**
	 * Shows the camera icon when the image is "" and the x icon otherwise. This matches
	 * onDefinesProfileImageClick, which offers an upload for an empty image and a removal
	 * otherwise. On other users' profiles, and before mProfileView exists, it does nothing.
	 */
	private void setCameraButtonImage(String img) {
		if(mProfileView != null && isMyProfile()) {
			if(img.equals("")) {
				mProfileView.SetForegroundDrawable("button_camera@2x");
			} else {
				mProfileView.SetForegroundDrawable("button_x@2x");
			}
		}
	}
	
    @Override
    protected DefinesView SetHandler(DefinesView definesView) 
    {
    	// Stacks the header, the profile view and the list in that order; the order of the
    	// AddDefinesView calls is the on-screen order.
    	DefinesLinearView verLayout = new DefinesLinearView(false);
    	verLayout.SetWidthWrap(false);
    	verLayout.SetHeightWrap(false);
    	
		mResultsHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mResultsHeaderView.SetTitle(title);
		
		// expListView is inherited; SetHandler(this) makes this activity supply the section count,
		// row count and row views below.
		expListView = new DefinesExpListView();
		expListView.SetHandler(this);
		expListView.HideDividers();
		expListView.SetBackgroundColor(Color.WHITE);
		
		verLayout.AddDefinesView(mResultsHeaderView);
		verLayout.AddDefinesView(mProfileView);
		verLayout.AddDefinesView(expListView);
		
		return verLayout;
	}
	
	@Override
	public View CreateGroupView(int section, boolean isExpanded) 
	{
		return NorbeRaViewFactory.CreateGroupViewNoArrow(this);
	}
	
	@Override
	public View FillGroupView(int section, View v, boolean isExpanded) {
	    return NorbeRaViewFactory.FillGroupViewNoArrow(this, v, "");
	}
	
	 @Override
	    protected void onResume() {
	        // For speaker or member tables with filtering enabled, the right header button shows
	        // the inverted filter icon when both selectors are empty, and the normal icon when
	        // either is set. The data-set change then rebuilds the row, which re-reads the user's
	        // state.
	        super.onResume();
	        
	    	if((mTable.equals("speakers") && App.data().defines().EP_ENABLE_SPEAKERS_FILTERING) ||
	    		(mTable.equals("members") && App.data().defines().EP_ENABLE_MEMBERS_FILTERING))
	    	{
		    	if(mUserTable.GetSelectorValue("metaid1").equals("") && mUserTable.GetSelectorValue("metaid2").equals("")) 
		    	{
		    		if (mResultsHeaderView != null)
		    		{
		    			mResultsHeaderView.SetImg("menuab_filter_inv_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		    		}
		    	}
		    	else
		    	{
		    		if (mResultsHeaderView != null)
		    		{
		    			mResultsHeaderView.SetImg("menuab_filter_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		    		}
		    	}
	    	}
	    	
			GetExpListViewAdapter().notifyDataSetChanged();
	 }
	
	private boolean isMyProfile() {
		// True only when the shown user id equals the signed-in user's id; it gates photo editing.
		return mUserid.equals(App.data().getUserProfile().GetMyId());
	}
	
	private void imgurUploadOptionDialog() {
		// The camera choice is offered only when the device reports a camera; otherwise the file
		// picker opens directly. The negative button has no listener and only dismisses the
		// dialog.
		if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			builder.setMessage(EPLocal.getString(466));
			builder.setPositiveButton(EPLocal.getString(467), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   getImageForImgur(IMAGE_FROM_CAMERA);
		           }
		    });
			builder.setNeutralButton(EPLocal.getString(468), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   getImageForImgur(IMAGE_FROM_FILE);
		           }
		    });
			builder.setNegativeButton(EPLocal.getString(13), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();			
		}
		else {
			getImageForImgur(IMAGE_FROM_FILE);
		}
	}
	
	/**
	 * Any value other than the two IMAGE_FROM_* constants starts nothing.
	 */
	private void getImageForImgur(int imageSource) {
		if(imageSource == IMAGE_FROM_FILE) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, EPLocal.getString(466)), INTENT_GET_FILEPATH);
		}
		else if(imageSource == IMAGE_FROM_CAMERA) {
			launchCamera();
		}
	}
	
	private void launchCamera() {
		// The camera writes its picture to the path in EXTRA_OUTPUT, so onActivityResult reads
		// mPhotoFile rather than the returned intent. If the file cannot be created, the failure
		// is logged and no camera starts.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
		try {
			String directoryStr = FilesUtil.getDir(App.data().getCurrentConfid());
			File directory = new File(directoryStr);
			mPhotoFile = File.createTempFile("tempImg", ".jpg", directory);
			mPhotoFile.delete(); //only the unique path is needed; the camera writes the file
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
			
			startActivityForResult(intent, INTENT_TAKE_PICTURE);
		} catch (Exception e) {
			LogUtil.i(TAG, "Can't create file to take picture.");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mPhotoFile != null) {
			outState.putString("mPhotoFile", mPhotoFile.getPath());
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String photoPath = savedInstanceState.getString("mPhotoFile");
		if(photoPath != null) {
			mPhotoFile = new File(photoPath);
		}
	}
	
	/**
	 * Asks for confirmation. On the positive button it removes the stored photo entry, clears the
	 * cached photo for the signed-in user, and resets the view and camera icon. It is reached only
	 * through onDefinesProfileImageClick, after isMyProfile has passed.
	 */
	private void removeImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(EPLocal.getString(464));
		builder.setNegativeButton(EPLocal.getString(13), null);
		builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   UserProfile up = App.data().getUserProfile();
						
       				up.Remove("user", "profile", "photo", "0");
       				up.AddUserPhoto(up.GetMyId(), "");
       				
       				mProfileView.SetIconImage("");
       				setCameraButtonImage("");
       				mProfileView.Refresh();
	           }
	    });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String fileManagerString = "";
			if(data != null && requestCode == INTENT_GET_FILEPATH) {
				mProfileView.SetProgressVisible(true);
				Uri selectedImageUri = data.getData();
				fileManagerString = GetFullPathFromURI(selectedImageUri);
			}
			else if(requestCode == INTENT_TAKE_PICTURE){
				mProfileView.SetProgressVisible(true);
				fileManagerString = mPhotoFile.getPath();
			} else {
				return;
			}
			// A null path comes from GetFullPathFromURI when the cursor is empty or no temp file
			// was made; the failure callback hides the progress indicator that was just shown.
			if (fileManagerString == null) {
				imgurUploadFailure();
				return;
			}
			// The EXIF rotation is negated here and negated again inside rotateImageFile. For
			// example, ROTATE_90 gives 90, is passed as -90, and the matrix rotates by +90.
			int rotation = getImageRotation(fileManagerString);
			fileManagerString = rotateImageFile(fileManagerString, (-1)*rotation);
			ImgurHelper imgurHelper = new ImgurHelper(this);
			imgurHelper.uploadImage(fileManagerString, 100);
		}else if(resultCode == Activity.RESULT_CANCELED && requestCode == INTENT_TAKE_PICTURE) {
			Toast.makeText(this, "Error saving image", Toast.LENGTH_LONG).show();
			mProfileView.SetProgressVisible(false);
		}
	}
	
	/**
	 * Copies the picked content into a new temp file in the cache directory and returns its
	 * absolute path, since the content URI is not a file path that ExifInterface or BitmapFactory
	 * can open. Returns null when the query cursor is empty or no temp file could be made.
	 */
	private String GetFullPathFromURI(Uri uri) {
		String fullPath = null;
		ContentResolver cr = getContentResolver();
		// The cursor only checks that the URI resolves to at least one row; the bytes themselves
		// are read through openInputStream.
		Cursor cur = cr.query(uri, null, null, null, null);
		if(cur.moveToFirst()) {
			File fileOnDisk = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				fileOnDisk = File.createTempFile("tmp", ".png", this.getCacheDir());
				input = getContentResolver().openInputStream(uri);
				output = new FileOutputStream(fileOnDisk);
				
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				int bytesRead;
				while((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
				output.flush();
			}catch(FileNotFoundException e) {
				LogUtil.e(TAG, "File Not Found Exception:" + e.getLocalizedMessage());
			}catch(IOException e) {
				LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
			}finally {
	            // Closes both streams whether or not the copy threw, checking each for null
	            // because either open may have failed.
	            try {
	                if (output != null) output.close();
	                if (input != null) input.close();
	            } catch (IOException e) {
	                LogUtil.e(TAG, "IOException " + e.getLocalizedMessage());
	            }
	        }
			// Once the temp file was created its path is returned, even if the copy failed part way.
			if (fileOnDisk != null) fullPath = fileOnDisk.getAbsolutePath();
		}else {
			LogUtil.e(TAG, "Unable to move cursor");
		}
		return fullPath;
	}
	
	@Override
	public void imgurUploadSuccess(String newUrl) {
		// A null URL is only logged, and nothing in the profile or view changes.
		if(newUrl != null) {
			// Registers the new URL with the image download library before the profile view is
			// pointed at it.
			DownloadLibrary imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
			imageLibrary.AddItem(newUrl);
			
			UserProfile up = App.data().getUserProfile();
			
			// Persists the URL under the user/profile/photo key and updates the per-user photo
			// cache, the same pair that removeImageDialog clears.
			up.AddWithPerm("disc", "user", "profile", "photo", "0", "store", newUrl);
			up.AddUserPhoto(up.GetMyId(), newUrl);
			
			// mUrl is set before SetIconImage so that onDefinesProfileViewUpdate can recognise
			// this URL when the view reports it has loaded.
			mUrl = newUrl;
			mProfileView.SetIconImage(newUrl);
			mProfileView.Refresh();
			mProfileView.SetProgressVisible(false);
		}
		else {
			LogUtil.e(TAG, "Unable to download user photo");
		}
	}

	@Override
	public void imgurUploadFailure() {
		// Also the path for a null file path in onActivityResult; it hides the progress indicator
		// shown there and redraws the view.
		Toast.makeText(this, "Image upload failure", Toast.LENGTH_SHORT).show();
		mProfileView.SetProgressVisible(false);
		mProfileView.Refresh();
	}
	
	@Override 
	protected void onDestroy(){
	    super.onDestroy();
	    // Deletes only the camera output file; the cache copies made by GetFullPathFromURI and
	    // rotateImageFile are not removed here.
	    if(mPhotoFile != null) {
	        mPhotoFile.delete();
	    }
	}
	
	@Override
	protected int GetNumberOfSections() {
		return 1;
	}

	@Override
	protected String GetSectionTitle(int groupIndex) {
		return "";
	}

	@Override
	protected int GetNumberOfRows(int groupIndex) {
		int ret = 0;

		if (groupIndex == 0) 
		{
			ret = 1;
		}
		return ret;
	}

	@Override
	public View DefinesExpListViewItemView(View v, int groupPosition, int childPosition, boolean isLastChild) 
	{
		if (groupPosition == 0 && childPosition == 0)
		{
			final int p10 = EPUtility.DP(10);
			final int p20 = EPUtility.DP(20);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setBackgroundColor(Color.WHITE);

			if(GetUserEditData()) {
				LinearLayout horLayout = new LinearLayout(this);
				horLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				horLayout.setGravity(Gravity.CENTER_VERTICAL);
				horLayout.setBackgroundColor(Color.WHITE);
				layout.addView(horLayout);
				
				TextView toggleText1 = new TextView(this);
				toggleText1.setText(EPLocal.getString(547));
				toggleText1.setTextColor(Color.BLACK);
				toggleText1.setTextSize(20);
				toggleText1.setPadding(p10, p10, p10, p10);
				toggleText1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				horLayout.addView(toggleText1);
				
				LinearLayout toggleLayout1 = new LinearLayout(this);
				toggleLayout1.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				toggleLayout1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				toggleLayout1.setPadding(p10, p10, p10, p10);
				horLayout.addView(toggleLayout1);
				
				TextView toggleText2 = new TextView(this);
				toggleText2.setText(EPLocal.getString(548));
				toggleText2.setTextColor(Color.BLUE);
				toggleText2.setTextSize(20);
				toggleText2.setPadding(p10, p10, p10, p10);
				toggleText2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				toggleLayout1.addView(toggleText2);
				
				toggleText2.setOnClickListener(new Button.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						EditProfilePressed();
					}
				});
				
				View view = new View(this);
				// A divider two pixels high, since a LayoutParams height is given in pixels.
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 2));
				view.setBackgroundColor(Color.BLACK);
				layout.addView(view);
				
				TextView messageText1 = new TextView(this);
				messageText1.setText(EPLocal.getString(549));
				messageText1.setTextColor(Color.GRAY);
				messageText1.setTextSize(20);
				messageText1.setBackgroundColor(Color.WHITE);
				messageText1.setPadding(p10, p10, p10, p20);
				layout.addView(messageText1);
			}
			
			View view = new View(this);
			view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 2));
			view.setBackgroundColor(Color.BLACK);
			layout.addView(view);
			
			LinearLayout horLayout = new LinearLayout(this);
			horLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			horLayout.setGravity(Gravity.CENTER_VERTICAL);
			horLayout.setBackgroundColor(Color.WHITE);
			layout.addView(horLayout);
			
			TextView toggleText = new TextView(this);
			toggleText.setText(EPLocal.getString(460));
			toggleText.setTextColor(Color.BLACK);
			toggleText.setTextSize(20);
			toggleText.setPadding(p10, p10, p10, p10);
			toggleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			horLayout.addView(toggleText);
			
			LinearLayout toggleLayout = new LinearLayout(this);
			toggleLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			toggleLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			toggleLayout.setPadding(p10, p10, p10, p10);
			horLayout.addView(toggleLayout);
			
			mVisibleToggle = new ToggleButton(this);
			
			// Re-reads the table each time the row is built, so the toggle reflects the latest
			// state after onResume refreshes the list. Only the exact state "hide" leaves it
			// unchecked; "avail", "" or any other value shows it checked.
			mUserTable = (UserTable) App.data().getTable(mTable);
			mUserTable.GetTableData(mUserid, mUserData);
			boolean z = !mUserData.GetState().equals("hide");
			mVisibleToggle.setChecked(z);
			
			// A click listener is used, so the setChecked call above does not fire it; only a user
			// tap writes a state.
			mVisibleToggle.setOnClickListener(new Button.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					VisibleSwitchPressed();
				}
			});
			toggleLayout.addView(mVisibleToggle);
			
			View view2 = new View(this);
			view2.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 2));
			view2.setBackgroundColor(Color.BLACK);
			layout.addView(view2);
			
			TextView messageText = new TextView(this);
			messageText.setText(EPLocal.getString(459));
			messageText.setTextColor(Color.GRAY);
			messageText.setTextSize(20);
			messageText.setBackgroundColor(Color.WHITE);
			messageText.setPadding(p10, p10, p10, p10);
			layout.addView(messageText);
			
			v = layout;
		}
		return v;
	}
	
	private boolean GetUserEditData()
	{
		// True only when the EP_USER_PROFILE_EDIT define is exactly "true".
		return (App.data().getDefine("EP_USER_PROFILE_EDIT").equals("true"));
	}
	
	private void EditProfilePressed()
	{
		// Launches the URN held in EP_USER_CAN_EDIT_PROFILE; an empty define makes the link do
		// nothing.
		final String v = App.data().getDefine("EP_USER_CAN_EDIT_PROFILE");
		if (v.length() > 0)
		{
			NorbeRaLaunchFactory.LaunchURN(this, v);
		}
	}
	
	private void VisibleSwitchPressed()
	{
		UserProfile up = App.data().getUserProfile();
		if (mVisibleToggle != null && mVisibleToggle.isChecked())
		{
			up.AddUserState(up.GetMyId(), "avail");
			up.AddWithPerm("disc", "user", "profile", "state", "0", "store", "avail");
		}
		else
		{
			up.AddUserState(up.GetMyId(), "hide");
			up.AddWithPerm("disc", "user", "profile", "state", "0", "store", "hide");
		}
	}

	@Override
	public void onDefinesProfileViewUpdate(String url) {
		// Only the load of mUrl reacts here, so the initial image load from BeforeActivityCreated
		// does not change the icon unless its URL equals mUrl.
		if(mUrl.equals(url)) {
			setCameraButtonImage(url);
			mProfileView.Refresh();
		}
	}

	@Override
	public void onDefinesProfileViewUpdateFailed(String url) {
		
	}
	
	@Override
	public void onDefinesProfileImageClick() {
		// Taps on other users' photos are ignored. The table is re-read so that an upload or
		// removal made since creation decides the dialog. An image of only whitespace counts as
		// none.
		if(isMyProfile()) {
			mUserTable = (UserTable) App.data().getTable(mTable);
			mUserTable.GetTableData(mUserid, mUserData);
			String image = mUserData.GetImage();
			if(image.trim().equals("")) {
				imgurUploadOptionDialog();
			}
			else {
				removeImageDialog();
			}
		}
	}
	
	private int getImageRotation(String photoPath) {
		// Returns 0 when EXIF cannot be read, when the tag is missing (it defaults to NORMAL), and
		// for any orientation other than the three rotations, including the flipped ones.
		int rotation = 0;
		ExifInterface ei;
		try {
			ei = new ExifInterface(photoPath);
		} catch (IOException e1) {
			LogUtil.e(TAG, "Error: Unable to get EXIF information");
			return rotation;
		}
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
       	switch (orientation)  {          
       		case ExifInterface.ORIENTATION_ROTATE_90:
       			rotation = 90;
    	         		LogUtil.i(TAG, "Image rotation: 90");
       			break;
       		case ExifInterface.ORIENTATION_ROTATE_180:
       			rotation = 180;
			          	LogUtil.i(TAG, "Image rotation: 180");
       			break;
       		case ExifInterface.ORIENTATION_ROTATE_270:
       			rotation = 270;
			          	LogUtil.i(TAG, "Image rotation: 270");
       			break;
       		default:
       			LogUtil.i(TAG, "Image rotation: 0");
		          break;           
       	}
		return rotation;
	}
	
	private String rotateImageFile(String photopath, int rotateByDegrees) {
		// A zero angle returns the path untouched without decoding. Otherwise the decoded bitmap
		// is rotated by -rotateByDegrees into a new bitmap, with filtering on. It is written as
		// JPEG at quality 100 to a cache file named from the current milliseconds.
		LogUtil.i(TAG, "Rotate image by degrees: " + rotateByDegrees);
		if (rotateByDegrees != 0){      
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the decoded bitmap at the file's pixel size instead of scaling
			// it for screen density.
			options.inScaled = false;
			Bitmap bitmapOrg = BitmapFactory.decodeFile(photopath, options);
        
			Matrix m = new Matrix();
			m.postRotate(-rotateByDegrees);
          
			Bitmap bitmapRotated = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), m, true);
          
			//create temporary file to write new rotated image to use for upload
			File tempfile = new File(this.getCacheDir(), "temp_"+String.valueOf(System.currentTimeMillis())+".jpg");
			try { 
			  	FileOutputStream fOut = new FileOutputStream(tempfile); 
			        bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			        fOut.flush();
			        fOut.close();
			      		LogUtil.i(TAG, "Rotation successful");
			
			    	// The path switches to the rotated file only after a full write. If opening or
			    	// writing fails, the original path is returned and the unrotated image is
			    	// uploaded.
			    	photopath = tempfile.getAbsolutePath(); 
			}catch(FileNotFoundException e){
				LogUtil.e(TAG, "FileNotFoundException: Could not access temp file");
			}catch(IOException e) {
				LogUtil.e(TAG, "IOException: Could not access temp file");
			}
		}
		return photopath;
	}
}
