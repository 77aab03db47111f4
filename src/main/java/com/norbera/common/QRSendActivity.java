/*
 * Shows the user's own contact card as a QR code under the app banner, locked to portrait.
 * DefinesBasicViewItemView reads the stored contact string from the user profile and checks that
 * it decodes as a MECARD. It then passes the raw string to CreateQRCodeBitmapFromString, which
 * renders it through ZXing into a black-and-white bitmap. SetHandler registers this activity with
 * the basic view, which then supplies its content.
 */
package com.norbera.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class QRSendActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler {

	DefinesBasicView definesBasicView = null;
	private ImageView qrImageView = null;
	
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState){
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		return true;
	}
	
	/**
	 * The pixel buffer uses the matrix's own width and height, not the requested size, because the
	 * encoder may return other dimensions. Pixels are row-major, so module (x, y) goes to y *
	 * width + x; for width 540, (3, 2) is index 1083.
	 */
	static Bitmap CreateQRCodeBitmapFromString(String contents, int desiredWidth, int desiredHeight) throws WriterException {		
	    
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>(2);
        // UTF-8 keeps non-ASCII contact fields intact in the code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contents, BarcodeFormat.QR_CODE, desiredWidth, desiredHeight, hints);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		// set modules black, everything else white
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

	    return bitmap;
	}

	
	@Override
	public View DefinesBasicViewItemView(){
		Context ctx = this.getBaseContext();

		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setBackgroundColor(Color.WHITE);
		linLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setGravity(Gravity.CENTER);
		
		// LinearLayout for the Banner ImageView
		LinearLayout bannerLayout = new LinearLayout(ctx);
		bannerLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bannerLayout.setGravity(Gravity.LEFT);
		
		// set bannerImageView based on banner image and manifest banner settings
		ImageView bannerImgView = new ImageView(ctx);
		EPUtility.adjustAndSetBannerImage(this, bannerImgView, bannerLayout);
		bannerLayout.addView(bannerImgView);
		
		linLayout.addView(bannerLayout);
		
		RelativeLayout relLayout = new RelativeLayout(ctx);
		// A weight of 1.0 gives the QR area whatever height the banner leaves.
		relLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		relLayout.setGravity(Gravity.CENTER);
			
		qrImageView = new ImageView(ctx);
		qrImageView.setBackgroundColor(0);
		
		LogUtil.i("QRActivity","send");
		
		Bitmap bmp = null;
	    //Find screen size
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    // The code side is half the shorter screen side, so a 1080 x 1920 display gives 540 x 540.
	    int smallerDimension = width < height ? width : height;
	    int qrSize = smallerDimension /2;	    		
	    
	    MECard meCard = new MECard();
	    ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();
	    UserProfile up = App.data().getUserProfile();
	    
	    // Encoding happens only when exactly one contact record comes back and it decodes as a
	    // MECARD; the stored string itself is encoded, and any failure is only logged, leaving bmp
	    // null.
	    if (up.GetMyContactInfo(mapDataList) == 1) {

	    	if (meCard.Decode(mapDataList.get(0).get("val"))) {
	        
	        	try {	       
	        		LogUtil.i("QRActivity","Sending: "+mapDataList.get(0).get("val"));
	        		bmp = CreateQRCodeBitmapFromString(mapDataList.get(0).get("val"),qrSize,qrSize);
	        	} catch (WriterException e) {
	        		LogUtil.e("QRActivity","WriterException: "+e.getLocalizedMessage());        		
	        	} catch (Exception e) {
	        		LogUtil.e("QRActivity","Exception: "+e.getLocalizedMessage());        
	        	}	
	        } 
	    }
	    	    
	    // With no bitmap, the empty image view is still added, so only the banner shows.
	    if (bmp != null) {
	    	qrImageView.setVisibility(ImageView.VISIBLE);
	    	qrImageView.setImageBitmap(bmp);	    	
	    }
		
		relLayout.addView(qrImageView);
		linLayout.addView(relLayout);
	
		return linLayout;
		
	}
	
	@Override
	protected boolean BuildActivityAfterViewsCreated(){
		return true;
	}
	
	@Override
	protected boolean HasHandler(){
		return true;
	}
	
	
	@Override
	protected DefinesView SetHandler(DefinesView definesView){
		// The cast requires the view passed in to be a DefinesBasicView.
		definesBasicView = (DefinesBasicView) definesView;
		definesBasicView.SetHandler(this);
		return definesView;
	}

	@Override
	public void CallDidYouKnow(Context context, int index) {
		SettingsHelper.didYouKnow(this, "mapDidYouKnow", "Did you know?  You can zoom out/in by long-pressing then moving up or down.");
	}
}
