/*
 * Builds the map page from the ep_map_view.html asset template and then answers the page's map
 * messages with pin data. ReplaceInPage reads the URN held in url, settles on a map name and a
 * start action, and fills the template's ##...## placeholders. Later, ActionSubmitDict stores each
 * incoming message in urn and threadJsonObj and posts mRunInUI to the UI thread, which sends the
 * message to EPViewRedraw by its URN. EPViewRedraw asks the LocationDataSource for pins,
 * serializes them with ParseListIntoJSON and passes them to the page's SendData. The last resize
 * message is kept in jsonObj so that EPViewReload can replay it.
 */
package com.norbera.common.WebAction;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.EPWebView;
import com.norbera.common.LocationDataSource;
import com.norbera.common.LocationInfo;
import com.norbera.common.LocationRegion;
import com.norbera.common.MapEPWebActivity;
import com.norbera.common.MapInfo;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MapEPWebAction extends MapIndexWebAction implements DownloadLibraryItem.DownloadLibraryHandler{
	
	/**
	 * Set from the view's user data in ReplaceInPage, and FetchMapNameFromId reads it, so
	 * ReplaceInPage must run before that method.
	 */
	protected LocationDataSource   locationDataSource = null;
	protected String urn = null;
	protected String map_id = "";
	/**
	 * A one-element array so it can serve as an out parameter for GetMapNameFromLocations.
	 */
	protected String[] map_name = new String[1];
	/**
	 * Reused by every redraw, and EPViewRedraw clears it at the start of each call.
	 */
	private ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
	/**
	 * The last resize message, which EPViewReload replays. ReplaceInPage resets it to null.
	 */
	protected JSONObject jsonObj = null;
	/**
	 * The message handed to mRunInUI. It is read when the runnable runs, so it holds whatever
	 * ActionSubmitDict stored last.
	 */
	protected JSONObject threadJsonObj = null;
	/**
	 * Each toast flag lets its toast show once, until the condition clears and resets the flag.
	 */
	protected boolean bDidToastZoomIn;
	protected boolean bDidToastNoItems;		// tracks if toast was already displayed
			
	/**
	 * The csv given to the constructor. ReplaceInPage parses it as a URN, and the link case in
	 * mRunInUI loads it.
	 */
	private String url;
	
	/**
	 * Runs on the UI thread because every branch touches the WebView. A urn that matches no branch
	 * does nothing.
	 */
	final Runnable mRunInUI = new Runnable() {
        public void run() {
        	if (urn != null){	
        		// If map_image is missing, the exception is logged and LoadURN still receives a
        		// null image.
        		if (urn.equals("urn:norbera:all:webview:link:ep_map_view.html")){
	        		String map_image = null;
	        		try {
	    				map_image = threadJsonObj.getString("map_image");
	    			} catch (JSONException e) {
	    				LogUtil.e("EPWebActionHandler", "JSONException: " + e.getLocalizedMessage());
	    			}
	        		epWebView.LoadURN(url, "showIndex", map_image);
	        	} else if (urn.equals("urn:norbera:all:webview:action:map_click")){
	        		if (threadJsonObj != null)
	        			EPViewRedraw("click", threadJsonObj, epWebView);
	        	} else if (urn.equals("urn:norbera:all:webview:action:map_resize")){
	        		if (threadJsonObj != null)
	        			EPViewRedraw("resize", threadJsonObj, epWebView);
	        	} else if (urn.equals("urn:norbera:all:webview:action:map_pindrop")){
	        		if (threadJsonObj != null)
	        			EPViewRedraw("pindrop", threadJsonObj, epWebView);
	        	}
        	}
        }
    };
    
	
	MapEPWebAction(String errStr, String csv) {
		super(errStr, csv);
		url = csv;
	}
	
	@Override
	public String ReplaceInPage(EPWebView epWebView, String urn) {
		// Cleared so that EPViewReload does nothing until the page sends a new resize.
		jsonObj = null;
		
		Context ctx = epWebView.activity;
		String htmlPage = ReadHtml(ctx, "ep_map_view.html");
		
		locationDataSource = (LocationDataSource)epWebView.GetUserData();
		
		this.epWebView = epWebView;
		
		// Starts from the view's opt value, and the URN handling below may replace it.
		map_name[0] = epWebView.opt;
		String init_action = "";
		String init_urn = "";
		String pin_locations = "";
		String map_index = "";
		
		if (error == "showIndex"){
			// The index icon is added only when there is more than one map file.
			ArrayList<MapInfo>  mapInfoList = new ArrayList<MapInfo>();
			locationDataSource.GetMapFiles(mapInfoList, null);
			if (mapInfoList.size() > 1)
				map_index = "<div id='mapIndex' onClick='BackToIndex()'></div>";
		}	
		
		// Out parameters filled by ParseURNForTypeAndActivity.
		String[] operationStr = new String[1]; 
		String[] type = new String[1];
		ArrayList<String> opts = new ArrayList<String>();
		
		if (EPUtility.ParseURNForTypeAndActivity(url, operationStr, type, opts)){
			
			// For map and mapid, the first opt is resolved by FetchMapNameFromId. The cast assumes
			// the hosting activity is a MapEPWebActivity.
			if (type[0].equals("map") || type[0].equals("mapid")){
				FetchMapNameFromId(opts.get(0));
				if (type[0].equals("mapid")){
					MapEPWebActivity activity = (MapEPWebActivity)epWebView.activity;
					activity.SetTitle(map_name[0]);
				}
				
				init_action = "resize";
				init_urn = "urn:norbera:all:webview:action:map_resize";
				pin_locations = "";
			} else if (type[0].contains("location")){
				
				// On success, the page starts with a pindrop and hides the index icon. The opts
				// are joined with "|", so ["A","B"] becomes "A|B", which is what the pindrop
				// branch of EPViewRedraw splits.
				if (locationDataSource.GetMapNameFromLocations(opts, map_name)){
					init_action = "pindrop";
					init_urn = "urn:norbera:all:webview:action:map_pindrop";
					map_index = "";
	
					for (int i=0; i< opts.size(); i++){
						if (i>0)
							pin_locations += "|";
						pin_locations += opts.get(i);
					}
				} else {
					// On failure, the toast shows and init_action and pin_locations stay empty.
					epWebView.DisplayToast(EPLocal.getString(246));
				}
			} else if (type[0].length() > 0){	// map name was provided
				FetchMapNameFromId(map_name[0]);			// just check and see if it's an ID
				init_action = "resize";
				init_urn = "urn:norbera:all:webview:action:map_resize";
				pin_locations = "";
			}
		}
		
		// A page is built only when a map name is set and exactly one map file matches it.
		// Otherwise the result is an empty string.
		if (map_name[0].length() > 0){
			mapInfoList.clear();
			if (locationDataSource.GetMapFiles(mapInfoList, map_name[0]) && mapInfoList.size() == 1){
				
				// This runs before the map path is read for ##MAP_SOURCE## below.
				DownloadAndUpdatePath(mapInfoList);
				
				List<String> orig = new ArrayList<String>();
				List<String>repl = new ArrayList<String>();
				String rootDomain = App.data().getDefine("ROOT_DOMAIN");
				if (rootDomain.equals("http://localhost:8888/")){
					rootDomain =  "http://10.0.2.2:8888/";
				}
				
				orig.add("##TITLE##");
				// The map name can come from the URN, so it is HTML-escaped before it goes into
				// the title.
				repl.add(StringEscapeUtils.escapeHtml4(map_name[0]));
				orig.add("##EP_USERPROFILE_POWERED_BY##");
				repl.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));
				orig.add("##JQUERY_PATH##");
				repl.add("file:///android_asset/jquery/");
	         	orig.add("##IMAGES_PATH##");
	         	repl.add("file:///android_asset/images/");
	         	orig.add("##WWW_PATH##");
	         	repl.add("file:///android_asset/html/");
	         	orig.add("##ROOT_DOMAIN##");
		        	repl.add(rootDomain);
		         	orig.add("##MAP_SOURCE##");
		         	repl.add(mapInfoList.get(0).path);
		         	orig.add("##INIT_ACTION##");
		         	repl.add(init_action);
		         	orig.add("##INIT_URN##");
		         	repl.add(init_urn);
		         	orig.add("##INDEX_ICON##");
		         	repl.add(map_index);
		         	orig.add("##SHOULDSTARTLOAD##");
		         	repl.add("false");
		         	orig.add("##PIN_LOC##");
		         	repl.add(pin_locations);
		         	orig.add("##TRANSFORM_CSS##");
		         	repl.add("-webkit-transform: translate(0,0,0);transform: translate(0,0,0);- android:hardwareAccelerated='true';");
		         				         	
		         	orig.add("##IS_NATIVE##");
		         	repl.add("true");
		         	
		         	
					// replaceEach makes all replacements in one pass over the template, so orig
					// and repl must stay index-aligned.
					String[] origArr = orig.toArray(new String[0]);  
	        		String[] replArr = repl.toArray(new String[0]);
	        		String result;
	        		result = StringUtils.replaceEach(htmlPage, origArr, replArr);
	        		return result;
	        	}
		}
		return "";
	}
	
	/**
	 * If the lookup returns empty, the argument is treated as a name and map_id is cleared. For
	 * example, an ID that resolves to "Hall A" sets map_name[0] to "Hall A" and keeps the ID,
	 * while an unknown "Hall A" keeps the name and sets map_id to "". The parameter shadows the
	 * field, hence this.map_name.
	 */
	protected void FetchMapNameFromId(String map_name) {
		map_id = map_name;
		this.map_name[0] = locationDataSource.GetMapNameFromId(map_id);
		if (this.map_name[0].length() == 0){
			this.map_name[0] = map_name;
			map_id = "";
		}
	}

	@Override
    public boolean ActionSubmitDict(JSONObject json, EPWebView epWebView){
		this.epWebView = epWebView;
		threadJsonObj = json;
		// Reset so that a message without "urn" leaves it null, and mRunInUI then does nothing.
		urn = null;
		
		try {
			urn = json.getString("urn");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

        // The WebView work is posted to the UI thread, so this method returns before the redraw
        // happens.
        epWebView.activity.runOnUiThread(mRunInUI);
        
		return false;	// indicates we will handle this message and we are okay with other subclass handling this message
	}

	@Override
	public void EPViewReload() {
		// Replays the last resize with the same region and map.
		if (jsonObj != null){
			EPViewRedraw("resize", jsonObj, epWebView);
		}
		
	}

	
	public void EPViewRedraw(String action, JSONObject jsonObj, EPWebView targetWebView) {
		// Data comes from targetWebView's user data, but the toasts below go to the epWebView
		// field.
		LocationDataSource locationDataSource = (LocationDataSource)targetWebView.userData;
		
		String[] JSON = new String[1];
        String map_name = "";
        ArrayList<String> map_list = new ArrayList<String>();
        int minX = 0;
        int minY = 0;
        int xLen = 0;
        int yLen = 0;
    	
    	locationInfoList.clear();
    	if (action.equals("resize")){
	        try {
	        	// If any key is missing, the rest are skipped: the region stays at 0,0,0,0, the
	        	// 5000 default is not applied and map_list may stay empty.
	        	minX = jsonObj.getJSONObject("region").getInt("minX");
	        	minY = jsonObj.getJSONObject("region").getInt("minY");
	        	xLen = jsonObj.getJSONObject("region").getInt("xLen");
	        	yLen = jsonObj.getJSONObject("region").getInt("yLen");
	        	
	        	// Values below -100000 are clamped to 0. A zero length in either axis gives a 5000
	        	// by 5000 region, so xLen 800 with yLen 0 becomes 5000 by 5000.
	        	if (minX < -100000)
	        		minX = 0;
	        	if (minY < -100000)
	        		minY = 0;
	        	if (xLen == 0 || yLen == 0){
	        		// no region size given: use a wide default
	        		xLen = 5000;
	        		yLen = 5000;
	        	}
	        	
	        	jsonObj.getString("mapName");
	        	map_list.add(jsonObj.getString("mapName"));
	        	
	        } catch (JSONException e1) {
				e1.printStackTrace();
			}
	        LocationRegion region = new LocationRegion(minX, minY, xLen, yLen);
	        locationDataSource.GetViewablePins(region, map_list, locationInfoList);
	        // Only resize messages are stored for EPViewReload.
	        this.jsonObj = jsonObj;
	        if (locationInfoList.size() == 0)
	        {
	        	if (!bDidToastNoItems && locationDataSource.ShouldShowEmptyToast())
	        	{
	        		epWebView.DisplayToast(EPLocal.getString(235));
		        	bDidToastNoItems = true;
	        	}
	        }
	        else
	        	bDidToastNoItems = false;
	        // More than 30 pins shows the zoom toast once, and it can show again after a result of
	        // 30 or fewer.
	        if (locationInfoList.size() > 30){
        		if (bDidToastZoomIn == false){  
        			epWebView.DisplayToast("Zoom in to see more results");
        			bDidToastZoomIn = true;
	        	}
	        } else {
	        	bDidToastZoomIn = false;
	        }
	        
    	} else if (action.equals("click")){
    		
    		try {
    			// A click looks up at most one location in the region. If none is found, an empty
    			// list is sent.
    			minX = jsonObj.getJSONObject("region").getInt("minX");
	        	minY = jsonObj.getJSONObject("region").getInt("minY");
	        	xLen = jsonObj.getJSONObject("region").getInt("xLen");
	        	yLen = jsonObj.getJSONObject("region").getInt("yLen");
	        	map_name = jsonObj.getString("mapName");
	        	map_list.add(jsonObj.getString("mapName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		LocationRegion region = new LocationRegion(minX, minY, xLen, yLen);
	        LocationInfo locInfo = new LocationInfo();
    		if (locationDataSource.GetLocationInfo( region, map_name, locInfo))
    			locationInfoList.add(locInfo);
    	} else if (action.equals("pindrop")){
			try {
				// Names are split on "|" to match pin_locations, and only pins with non-empty x
				// and y are kept. If "pinLoc" is missing, an empty list is sent.
				String pinLoc = jsonObj.getString("pinLoc");
				String[] locs = pinLoc.split("\\|");
				for (int i=0; i<locs.length; i++){
					LocationInfo locInfo = new LocationInfo();
					if (locationDataSource.GetLocationInfoForRoomName(locs[i], locInfo)){
						if (locInfo.x != null && locInfo.x.length() > 0 && 
							locInfo.y != null && locInfo.y.length() > 0){
							locationInfoList.add(locInfo);
						}
					}
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	ParseListIntoJSON(action, locationInfoList, JSON);
    	// The JSON is passed as a single-quoted JavaScript string, and ParseListIntoJSON escapes
    	// it for that.
    	targetWebView.loadUrl("javascript: SendData('"+JSON[0]+"')");
	}
	
	/**
	 * Builds an object keyed by the action, with entries keyed "0", "1" and so on. For example,
	 * one pin on resize gives {"resize": {"0":{"title":...}}}. String fields go through
	 * JSONObject.quote, and String.valueOf turns a null field into "null". The flags are the
	 * strings "true" or "false".
	 */
	private boolean ParseListIntoJSON(String action, ArrayList<LocationInfo> strs, String[] nodeJson) {
    	boolean bSuccess = false;
    	
    	nodeJson[0] = "{\"" + action + "\": {";
    	for(int i=0; i<strs.size(); i++)
    	{
    		String starred = "false";
    		String notedStr = "false";
    		String scheduledStr = "false";
    		String cmeStr = "false";
    		
    		if (strs.get(i).starred)
    			starred = "true";
       		if (strs.get(i).note)
			   notedStr = "true";
       		if (strs.get(i).scheduled)
			   scheduledStr = "true";
       		if (strs.get(i).cme)
			   cmeStr = "true";
			   
    		if (i != 0)
    			nodeJson[0] += ",";
    		
    		nodeJson[0] += "\"" + i +"\":{";
    		nodeJson[0] += "\"title\":" + JSONObject.quote(String.valueOf(strs.get(i).title)) + ",";
    		nodeJson[0] += "\"subtitle\":" + JSONObject.quote(String.valueOf(strs.get(i).subtitle)) + ",";
    		nodeJson[0] += "\"link\":" + JSONObject.quote(String.valueOf(strs.get(i).link)) + ",";
    		nodeJson[0] += "\"location\":" + JSONObject.quote(String.valueOf(strs.get(i).location)) + ",";
    	    nodeJson[0] += "\"x\":" + JSONObject.quote(String.valueOf(strs.get(i).x)) + ",";
    	    nodeJson[0] += "\"y\":" + JSONObject.quote(String.valueOf(strs.get(i).y)) + ",";
    	    nodeJson[0] += "\"id\":" + JSONObject.quote(String.valueOf(strs.get(i).tid)) + ",";
    	    nodeJson[0] += "\"starred\":\"" + starred + "\",";
    	    nodeJson[0] += "\"noted\":\"" + notedStr + "\",";
    	    nodeJson[0] += "\"scheduled\":\"" + scheduledStr + "\",";
    	    nodeJson[0] += "\"cme\":\"" + cmeStr + "\"";
			nodeJson[0] += "}";
    	}
    		
    	nodeJson[0] += "}}";
    	// Backslashes are doubled first so the ones added for quotes are not doubled again. Thus
    	// it's becomes it\'s, and newlines become spaces.
    	nodeJson[0] = nodeJson[0].replace("\\", "\\\\");
    	nodeJson[0] = nodeJson[0].replace("'", "\\'");
    	nodeJson[0] = nodeJson[0].replace("\n", " " );
    	
    	return bSuccess;
	}

	@Override
	protected void ReloadImage(String mapName) {
		LocationDataSource locationDataSource = (LocationDataSource)epWebView.GetUserData();
		ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
		locationDataSource.GetMapFiles(mapInfoList, null);
		DownloadAndUpdatePath(mapInfoList);
		for (int i=0; i<mapInfoList.size(); i++){
			if (mapInfoList.get(i).mapname.equals(mapName)){
				String JSON = "{\"mapdownloaded\":{\"path\":" + JSONObject.quote(String.valueOf(mapInfoList.get(i).path)) +
						"}}";
				// Same escaping as ParseListIntoJSON, so the string survives single quotes in the
				// javascript: URL.
				JSON = JSON.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
				epWebView.loadUrl("javascript: SendData('"+JSON+"')");
				break;
			}
		}

		
	}

}
