/*
 * Sends a POST through HttpConnection and turns its result messages into calls on an
 * HttpPostHandler. The constructor wires the connection to an Android Handler, Request issues and
 * runs the post, and the Handler relays message code 1 as an error and code 2 as a success with
 * the response map.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpPost {

	private static final String TAG = "HttpPost";
	protected ArrayList<String> ids = new ArrayList<String>();
	protected ArrayList<String> vals = new ArrayList<String>();
	protected HttpConnection http = null;
	protected String url = "";
	protected HttpPostHandler postHandler;
	
	public interface HttpPostHandler 
	{
		public void HttpPostError(String error);
		public void HttpPostSuccess(Map<String,List<String>> lastResponse);
	}
	
	public HttpPost(String url,HttpPostHandler postHandler)
	{
		this.url = url;
		this.postHandler = postHandler;
		this.http = new HttpConnection(this.handler);
	}
	
	/**
	 * Posts to the url argument with parallel name and value lists, passing empty strings for the
	 * last two arguments. It returns true whatever happens; the outcome arrives only through the
	 * handler.
	 */
	public boolean Request(String url,ArrayList<String> ids,ArrayList<String> vals) {
		this.http.post(url, ids, vals, "", "");
		this.http.run();
		return true;
	}
    /**
     * Built with no Looper argument when the HttpPost is constructed, so messages, and therefore
     * both callbacks, run on the constructing thread's Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
          // download error
          case 1: {
            try {
              Exception e = (Exception) msg.obj;
              LogUtil.i(TAG, "Download error, " + e.getMessage());
              // The exception text is only logged; the callback always receives an empty string.
              postHandler.HttpPostError("");
            } catch (ClassCastException e) {
              LogUtil.e(TAG, "ClassCastException: Unable to " +
                  "cast object to integer.");
            }
            break;
          }
          // download succeeded
          case 2: 
        	  try {
        		  
        		  LogUtil.i(TAG,"Success: " + msg.obj.toString());
        		  
        		  postHandler.HttpPostSuccess((Map<String,List<String>>) msg.obj);
              } catch (ClassCastException e) {
                LogUtil.e(TAG, e.getLocalizedMessage());
              }
              break;
          }
          super.handleMessage(msg);
        }
	};

}
