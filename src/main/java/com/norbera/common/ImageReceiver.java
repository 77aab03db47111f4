/*
 * Fetches an image over HTTP and hands the decoded bitmap to a callback, wrapped in an
 * ImageDisplayer with its target view and fallback resource. Each constructor stores its arguments
 * and starts the thread at once. run(Activity) does the fetch and calls back only when the
 * response is 200 and decoding yields a bitmap. It logs every other outcome instead of throwing.
 */
package com.norbera.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageReceiver extends Thread {
    
    String url;
    ImageReceivedCallback callback;
    ImageView view;
    /**
     * Stays 0 when the three-argument constructor is used.
     */
    int defaultImg = 0;

    public ImageReceiver(String url,ImageReceivedCallback callback,ImageView view) {
        this.url = url;
        this.callback = callback;
        this.view = view;
        this.start();
    }

    public ImageReceiver(String url,ImageReceivedCallback callback,ImageView view,int defaultImg) {
        this.url = url;
        this.callback = callback;
        this.view = view;
        this.defaultImg = defaultImg;
        this.start();
    }
    
    public interface ImageReceivedCallback {
        public void onImageReceived(ImageDisplayer bm);
    }
    
    public void run(Activity a){
        try {
        	Bitmap bmp = null;
        	HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
			conn.connect();
			int result = conn.getResponseCode();
			if (result == HttpURLConnection.HTTP_OK) {
				bmp = BitmapFactory.decodeStream(conn.getInputStream());
				// decodeStream returns null when the bytes cannot be decoded as an image; that
				// case is logged and never reaches the callback.
				if (bmp != null) {
					ImageDisplayer bm = new ImageDisplayer(this.view,bmp,this.defaultImg);
					if (this.callback != null)
						this.callback.onImageReceived(bm);
					conn.disconnect();
				} else {
	        		LogUtil.e("ImageReceiver", "decode failure on: " + this.url);	
	        		conn.disconnect();
	        	}
			} else {
        		LogUtil.e("ImageReceiver", "Connection failed(" + result + "): " + this.url);	
				conn.disconnect();
			}
        } catch(OutOfMemoryError e) {
            LogUtil.e("ImageReceiver", "decodeFile exception: " + e.getLocalizedMessage());
        } catch (IOException e) {
        	LogUtil.e("ImageReceiver", "Unable to decode image stream:"+e.getLocalizedMessage());
        }
    }
}
