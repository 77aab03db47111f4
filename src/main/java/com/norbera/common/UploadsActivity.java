/*
 * Lets a user add a photo to their profile. On resume, a logged-out user is sent once to a login
 * web page, and the screen finishes if they return still logged out; otherwise a camera-or-gallery
 * choice is offered once. The chosen image arrives in onActivityResult, is copied or found on
 * disk, turned upright from its EXIF orientation, and handed to ImgurHelper. ImgurHelper answers
 * through imgurUploadSuccess, which records the returned URL in the image library and user
 * profile, shows it and syncs the profile, or through imgurUploadFailure, which only offers to
 * close the screen.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesActivityIndicatorView;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesRelativeView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.ImgurHelper;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadsActivity extends NorbeRaDefinesActivity
implements ImgurHelper.ImgurHelperInterface{
	
	// Intent Results
	private static final int INTENT_GET_FILEPATH = 0;
	/**
	 * Request code for the camera; together with INTENT_GET_FILEPATH it tells onActivityResult
	 * which source answered.
	 */
	private static final int INTENT_TAKE_PICTURE = 1;
	/**
	 * Only the source choice passed to getImageForImgur; never sent as request codes.
	 */
	private static final int IMAGE_FROM_FILE = 20;
	private static final int IMAGE_FROM_CAMERA = 10;

	//UI elements
	private DefinesImageView mImageView;
	private final String TAG = "UploadActivity";
	private DefinesRelativeView mRelativeView;
	private DefinesActivityIndicatorView mActivityIndicatorView;
	private DefinesTitleButtonHeaderView mResultsHeaderView;
	/**
	 * Camera output file, kept through onSaveInstanceState so its path survives if the activity is
	 * recreated while the camera app is open.
	 */
	private File mPhotoFile = null;
	/**
	 * Ensures the source dialog opens once per instance; it is not saved in the bundle, so a
	 * recreated activity shows the dialog again.
	 */
	private boolean mDisplayImgur = false;
	/**
	 * Set before launching the login page, so the next resume that still finds the user logged out
	 * finishes instead of looping.
	 */
	private boolean mShowedLogin = false;
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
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
	protected void onResume(){
		super.onResume();
		
		//Check Login - if we aren't already showing a login screen
		if(App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")
				&& !App.data().getUserProfile().IsLoggedIn()){
			if(mShowedLogin){
				//We just completed a login screen and are still not logged in.  Get out of here!
				finishActivity();
			}else{
				mShowedLogin = true;
				NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
			}
		}else{
			if(mDefinesTitleButtonHeaderView != null){
				mDefinesTitleButtonHeaderView.ClearProgressIndicator();
			}
			// Display add image options
			if(!mDisplayImgur){
				// Set after showing, so later resumes, such as returning from the camera or
				// chooser, do not reopen the dialog.
				imgurUploadOptionDialog();
				mDisplayImgur = true;
			}
			
			this.CallDidYouKnow(this, 0);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		if(mDefinesTitleButtonHeaderView != null){
			mDefinesTitleButtonHeaderView.ClearProgressIndicator();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(mPhotoFile != null){
			outState.putString("mPhotoFile", mPhotoFile.getPath());
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		String photoPath = savedInstanceState.getString("mPhotoFile");
		if(photoPath != null){
			mPhotoFile = new File(photoPath);
		}
	}
	
	@Override
	protected DefinesView SetHandler(DefinesView definesView) {
		bRoot = false;
		// Layout order is header, image view, then a relative view holding the activity indicator,
		// which showActivityIndicator reveals later.
		DefinesLinearView verLayout = new DefinesLinearView(false);
		verLayout.SetWidthWrap(false);
		verLayout.SetHeightWrap(false);

		// Create the title & back bar
		mResultsHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mResultsHeaderView.SetTitle(EPLocal.getString(461));
		verLayout.AddDefinesView(mResultsHeaderView);
		
		mImageView = new DefinesImageView();
		verLayout.AddDefinesView(mImageView);
		
		//Activity indicator for loading photo (hidden)
		mActivityIndicatorView = new DefinesActivityIndicatorView();
		mActivityIndicatorView.SetHeader("");
		mActivityIndicatorView.SetLabel("");
		mActivityIndicatorView.BuildView(this);
		
		// Add everything to the DefinesRelativeView, and add the DefinesRelativeView to the root view
		mRelativeView = new DefinesRelativeView();
		mRelativeView.AddDefinesView(mActivityIndicatorView, this);
		mRelativeView.SetWidthWrap(false);
		mRelativeView.SetHeightWrap(false);
		verLayout.AddDefinesView(mRelativeView);

		return verLayout;
	}
	
	private void imgurUploadOptionDialog(){
		//Determine if this phone has a camera - use gallery if not
		if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			getImageForImgur(IMAGE_FROM_FILE);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this ,App.data().GetDialogTheme());
		builder.setMessage(EPLocal.getString(552));
		builder.setPositiveButton(EPLocal.getString(467), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				getImageForImgur(IMAGE_FROM_CAMERA);
			}
		});
		builder.setNegativeButton(EPLocal.getString(468), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				getImageForImgur(IMAGE_FROM_FILE);
			}
		});
		// The neutral button closes the screen without choosing an image.
		builder.setNeutralButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finishActivity();
			}
		});
		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void finishActivity(){
		this.finish();
	}
	
	private void getImageForImgur(int pImageSource){
		
		if(pImageSource == IMAGE_FROM_FILE){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, EPLocal.getString(466)), INTENT_GET_FILEPATH);
		}else if (pImageSource == IMAGE_FROM_CAMERA){			
			launchCamera();
		}
	}
		
	private void launchCamera(){	
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		try {
			String directoryStr = FilesUtil.getDir(App.data().getCurrentConfid());
			File directory = new File(directoryStr);
			// The temp file is created and then deleted, leaving a unique path in the confid's
			// folder for the camera app to write to through EXTRA_OUTPUT.
			mPhotoFile = File.createTempFile("tempImg", ".jpg", directory);
			mPhotoFile.delete();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
			startActivityForResult(intent, INTENT_TAKE_PICTURE); 
		} catch (Exception e) {
			LogUtil.i(TAG, "Can't create file to take picture.");
		}
	}
	
	/**
	 * On success it shows the indicator, resolves a local file path, rotates the image upright and
	 * starts the upload with ImgurHelper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData){
		super.onActivityResult(requestCode, resultCode, intentData);
		
		String fullFilePath = null;
		if(resultCode == RESULT_OK){
			showActivityIndicator(EPLocal.getString(152));

			// A gallery result is copied to a cache file first; a camera result is read from
			// mPhotoFile, which onRestoreInstanceState refills after recreation.
			if(intentData != null && requestCode == INTENT_GET_FILEPATH){
				Uri selectedImage = intentData.getData();
				fullFilePath = GetFullPathFromURI(selectedImage);
			}else if(requestCode == INTENT_TAKE_PICTURE){
				fullFilePath = mPhotoFile.getPath();
			}else{
				return;
			}
			// A null path, from a failed copy or an empty cursor, goes to the same failure dialog
			// the uploader uses.
			if (fullFilePath == null) {
				imgurUploadFailure();
				return;
			}
			
			// Get the rotation degree for the image
			int photoRotation = getImageRotation(fullFilePath);
			
			// Rotate the image file
			fullFilePath = rotateImageFile(fullFilePath, -photoRotation);
			
			//Upload image to imgur.com
			new ImgurHelper(this).uploadImage(fullFilePath, 600);
		}else if (resultCode == RESULT_CANCELED){
			// On cancel the indicator was never shown; only the camera branch tells the user.
			if (requestCode == INTENT_TAKE_PICTURE){
				hideActivityIndicator();
				Toast.makeText(this, "Error saving image",Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Copies the content behind the URI into a new .png temp file in the cache dir and returns its
	 * absolute path, or null when the cursor has no row. The cursor only checks that the URI
	 * resolves; its columns are not read.
	 */
	private String GetFullPathFromURI(Uri pURI){
		String fullPathStr = null;
		Cursor cursor = this.getContentResolver().query(pURI, null, null, null, null);
	    if (cursor.moveToFirst()) {
	    	
	    	// Create a temporary file, and copy the content to it.  This allows us to manipulate the file if needed.
	    	File tempFile = null;
	    	InputStream in = null;
			OutputStream out = null;
			
		    try {
		      tempFile = File.createTempFile("tmp", ".png", this.getCacheDir());
		      in = this.getContentResolver().openInputStream(pURI);
		      out = new FileOutputStream(tempFile);

		      // Copy the bits from input to output stream
		      byte[] buf = new byte[1024];
		      int len;
		      // Copies in 1 KB chunks until read returns -1 at end of stream.
		      while ((len = in.read(buf)) != -1) {
		        out.write(buf, 0, len);
		      }
		      out.flush();
		    } catch (FileNotFoundException e) {
		    	LogUtil.e(TAG, "File Not Found Exception:" + e.getLocalizedMessage());
		    } catch (IOException e) {
		    	LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
		    }
		    finally {
		      try {
		    	if (out != null) out.close();
		    	if (in != null) in.close();
		      } catch(IOException e) {
		    	  LogUtil.e(TAG, "IOException " + e.getLocalizedMessage());
		      }
		    }
		    
		    // tempFile is non-null once createTempFile succeeds, so after a later read or write
		    // error this still returns the path of a partial or empty copy.
		    if (tempFile != null) fullPathStr = tempFile.getAbsolutePath();

	    }else{
	    	LogUtil.e(TAG, "Unable to move cursor");
	    }
	    
	    return fullPathStr;
	}

	/**
	 * A null URL only logs; the indicator is hidden either way. The timestamp is UTC seconds, used
	 * for both date fields of the profile entry, and the category fields depend on the app version
	 * check.
	 */
	@Override
	public void imgurUploadSuccess(String pNewImgurUrl) {
		hideActivityIndicator();
		
		if(pNewImgurUrl != null){
			//Add this user image to their profile
			DownloadLibrary imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
			imageLibrary.AddItem(pNewImgurUrl);

			UserProfile up = App.data().getUserProfile();
			String dbDate = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
			if(App.data().AppVersionGreaterThanOrEqualTo820()){
				up.Add("global", "photo", dbDate, "", dbDate, "store", pNewImgurUrl);
			}else{
				up.Add("photos", "", dbDate, "", dbDate, "store", pNewImgurUrl);
			}
			
			// Display the new imgur file
			this.mResultsHeaderView.SetTitle(EPLocal.getString(551));
			DisplayImage(pNewImgurUrl);
			// Sync runs after the entry is added, so the new photo is included.
			up.Sync("normal");
		}else{
			LogUtil.e(TAG, "Unable to download user photo");
		}

	}
	
	/**
	 * The dialog's single button finishes the activity.
	 */
	@Override 
	public void imgurUploadFailure(){
		hideActivityIndicator();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(EPLocal.getString(463));
		builder.setNegativeButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finishActivity();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270. A missing tag, any other orientation, or
	 * an EXIF read error gives 0.
	 */
	private int getImageRotation(String pFilepath){
		int photoRotation = 0;
		try {
			ExifInterface exif = new ExifInterface(pFilepath);
		    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    
			switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                // 6  rotate 90 degrees CW
	            	photoRotation = 90;
	            	LogUtil.i(TAG,"Image rotation: 90");
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                // 3  rotate  180 degrees
	            	photoRotation = 180;
	            	LogUtil.i(TAG,"Image rotation: 180");
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                // 8  rotate 270 degrees CW
	            	photoRotation = 270;
	            	LogUtil.i(TAG,"Image rotation: 270");
	                break;
	            case ExifInterface.ORIENTATION_NORMAL:
	            default: 
	            	// 1  no rotation
	            	 LogUtil.i(TAG,"Image rotation: 0");
		    } 
		    
		} catch (IOException e) {
			LogUtil.e(TAG,"Error: Unable to get EXIF information");
		}
		
		return photoRotation;
	}
	
	/**
	 * Returns the input path unchanged when degrees is 0 or writing fails. Otherwise it returns a
	 * new quality-100 JPEG in the cache dir, named from the current millisecond.
	 */
	private String rotateImageFile(String photopath, int pRotateDegrees){
		String rotatedphotopath = photopath;
		LogUtil.i(TAG,"Rotate image by degrees: " + pRotateDegrees);
		
    	if(pRotateDegrees != 0){
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// Keeps the decoded pixels at their stored size, with no density scaling.
    		options.inScaled = false;
	        Bitmap bitmap = BitmapFactory.decodeFile(photopath, options);
	        Matrix matrix = new Matrix();
	        // onActivityResult passes the negated EXIF angle and it is negated again here, so the
	        // bitmap turns by the EXIF angle: orientation 90 arrives as -90 and is rotated +90.
	        matrix.postRotate(-pRotateDegrees);
	        
	        // Filtering smooths the rotated pixels; for 90 and 270 the output width and height
	        // swap.
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        
	        File tempFile = new File(getCacheDir(), "temp_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
	        
	        try {
				FileOutputStream fos = new FileOutputStream(tempFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , fos);
				fos.flush();
				fos.close();
				
				LogUtil.i(TAG, "Rotation successful");
				rotatedphotopath= tempFile.getAbsolutePath();
				
			} catch (FileNotFoundException e) {
				LogUtil.e(TAG, "FileNotFoundException: Could not access temp file");
			} catch (IOException e) {
				LogUtil.e(TAG, "IOException: Could not access temp file");
			}	 	        
    	} 
		return rotatedphotopath;
	}
	
	private void DisplayImage(String pURL){
		mImageView.BuildFeedImage(this, pURL);
    }
    
    /**
     * Both indicator methods ignore calls made before SetHandler has created the view.
     */
    public void showActivityIndicator(String pHeaderStr){
    	if(mActivityIndicatorView != null){
	    	mActivityIndicatorView.SetHeader(pHeaderStr);
	    	mActivityIndicatorView.SetVisible(true);
    	}
    }
    
    public void hideActivityIndicator(){
    	if(mActivityIndicatorView != null){
    		mActivityIndicatorView.SetVisible(false);
    	}
    }
}
