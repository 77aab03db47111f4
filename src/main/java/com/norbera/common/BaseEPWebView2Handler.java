/*
 * Builds the HTML shown in a WebView by taking a template page and replacing the ##NAME##
 * placeholders in it. GetHTML drives the flow: FetchTemplateHTML picks the page, then
 * CreateStandardReplacementArrays and the listener fill two parallel lists of search strings and
 * replacements. GetHashCodesFromHTML records every placeholder it finds. Each EP_WIDGET_
 * placeholder is then either swapped for widget HTML from FetchWidgetHTML or blanked, and one
 * StringUtils.replaceEach pass produces the page. LoadPage hands the result to the WebView. The
 * listener serves page-specific values and widget approval, and the hashcodes map collects
 * placeholder names across every scan.
 */
package com.norbera.common;

import android.webkit.WebView;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Table.DefinesTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BaseEPWebView2Handler{
	/**
	 * Holds every placeholder name (without the ## delimiters) found by any scan of this handler,
	 * from templates and widgets alike. HasHashCode reads it, and nothing shown here clears it.
	 */
	HashMap<String,String>hashcodes=new HashMap<String,String>();
	/**
	 * Gets the page-specific replacements, widget approval, height and launch calls. GetHTML and
	 * DoStringReplacements call it directly, so it must be set through the four-argument
	 * constructor.
	 */
	BaseEPWebView2Interface listener;
	/**
	 * template_name picks the page in FetchTemplateHTML, and an empty string selects the built-in
	 * default page. FetchWidgetHTML's table parameter is separate from the table field.
	 */
	String table,tid,template_name;

	public BaseEPWebView2Handler() {
	}
	
	public BaseEPWebView2Handler(
			String mTable, 
			String mTid,
			String desc_template,
			BaseEPWebView2Interface listener){

		table=mTable;
		tid=mTid;
		template_name=desc_template;
		this.listener=listener;

	}
	
	/**
	 * Appends matching pairs to orig and repl, so the entry at each index in orig is replaced by
	 * the entry at the same index in repl. Both lists must stay the same length, because
	 * StringUtils.replaceEach rejects arrays of unequal length.
	 */
	void CreateStandardReplacementArrays(ArrayList<String>orig, ArrayList<String>repl){
		
		String root_domain=App.data().getDefine("ROOT_DOMAIN");
		if(root_domain.equals("http://localhost:8888/"))
			root_domain="http://10.0.2.2:8888/";
		
		String internetAvailable="true";
		// The connectivity state is read once per call, so ##HAS_INTERNET## is a snapshot taken
		// when the page is built, not a live value.
		if(!ConnectivityUtil.isOnline())
			internetAvailable="false";

		String primaryColor = App.data().getDefine("BANNER_COLOR");
	

		
		orig.add("##CONFID##");repl.add(App.data().getCurrentConfid());
		orig.add("##LOGGEDIN##");repl.add(App.data().getUserProfile().IsLoggedIn()?"true":"false");
		orig.add("##DEVICE_WIDTH##");repl.add("device-width");
		orig.add("##EP_USERPROFILE_POWERED_BY##");repl.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));

		orig.add("##JQUERY_PATH##");repl.add("file:///android_asset/jquery/");  
		orig.add("##JQM_PATH##");repl.add("file:///android_asset/jquery/");  
		orig.add("##IMAGES_PATH##");repl.add("file:///android_asset/images/");
		orig.add("##WWW_PATH##");repl.add("file:///android_asset/html/");
		orig.add("##RES_IMG_PATH##");repl.add("file:///android_asset/images");
		
		orig.add("##ROOT_DOMAIN##");repl.add(root_domain);  
		
		orig.add("##MODAL##");repl.add("false");

		
		// Add #
		orig.add("##BANNER_COLOR##");	repl.add(String.format("#%06X", (0xFFFFFF & App.data().defines().BANNER_COLOR)));
				
		
		// Each ##CREATEEP...## code becomes script tags that load a bridge script from the app
		// assets and call Init with a JavaScript global (epConnectListener and so on), which the
		// page itself has to define.
		orig.add("##CREATEEPCONNECT##");
			repl.add("<script src=\"file:///android_asset/jquery/EPConnectInterface.js\"></script>\n"+
						"<script>var epConnect = new EPConnectInterface();\n"+
								 "epConnect.Init(epConnectListener);</script>");
		orig.add("##CREATEEPFEED##");
			repl.add("<script src=\"file:///android_asset/jquery/EPFeedInterface.js\"></script>\n"+
							"<script>var epFeed = new EPFeedInterface();\n"+
									"epFeed.Init(epFeedListener);</script>");
		orig.add("##CREATEEPDEFINE##");
			repl.add("<script src=\"file:///android_asset/jquery/EPDefinesInterface.js\"></script>\n"+
							"<script>var epDefine = new EPDefinesInterface();\n"+
									"epDefine.Init(epDefinesListener);</script>");
		orig.add("##CREATEEPTABLE##");
			repl.add("<script src=\"file:///android_asset/jquery/EPTableInterface.js\"></script>\n"+
							"<script>var epTable = new EPTableInterface();\n"+
									"epTable.Init(epTableListener);</script>");
		orig.add("##CREATEEPVIEW##");
			repl.add("<script src=\"file:///android_asset/jquery/EPViewInterface.js\"></script>\n"+
							"<script>var epView = new EPViewInterface();\n"+
									"epView.Init(epViewListener);</script>");

		orig.add("##HAS_INTERNET##");repl.add( internetAvailable);
		
		
	    orig.add("##PRIMARY_COLOR##");repl.add(primaryColor);
    
	}

	/**
	 * Applies the standard pairs plus any the listener adds through HashCodeStandardReplace, but
	 * not page-specific codes. GetHTML uses it on widget HTML before inlining it.
	 */
	protected String DoStringReplacements(String html, boolean doReplace){
		
		ArrayList<String>orig=new ArrayList<String>();
		ArrayList<String>repl=new ArrayList<String>(); 
		
		CreateStandardReplacementArrays(orig, repl);
		
		listener.HashCodeStandardReplace(orig, repl);
		
		String origArr[]=orig.toArray(new String[0]);
		String replArr[]=repl.toArray(new String[0]);

		// replaceEach does not rescan the text it inserts, so placeholders inside a replacement
		// value stay literal. When two search strings match at the same position, the earlier list
		// entry wins, so standard entries take precedence over duplicates added later.
		return StringUtils.replaceEach(html, origArr, replArr);

	}

	//hashcodes are variables in HTML delimited by ## characters such as ##EP_JOB_DESCRIPTION## and ##EP_USERPROFILE_POWERED_BY##
	boolean GetHashCodesFromHTML(String []html, HashMap<String,String>codes, String prefix){
		String p;
		if(prefix!=null){
			// Because m.group() returns the whole match, a prefix stays part of the stored name.
			// The pattern is non-greedy and '.' does not cross line breaks, so a code split over
			// two lines is not found.
			p = "##"+prefix+"(.*?)##";
		}else{
			p = "##(.*?)##";
		}

		List<String> allMatches = new ArrayList<String>();
		Matcher m = Pattern.compile(p).matcher(html[0]);

		while (m.find()) {
		    allMatches.add(m.group());
		}
		
		for(int x=0;x<allMatches.size();x++){
			String mh=allMatches.get(x);
			// Only matches of 5 to 49 characters including the delimiters are kept, meaning names
			// of 1 to 45 characters. For example, "##CONFID##" (10 characters) is stored as
			// CONFID, while "####" is logged as an empty invalid match.
			if(mh.length()<50 && mh.length()>4){
				mh=mh.substring(2,mh.length()-2);
				codes.put(mh, mh);
				hashcodes.put(mh, mh);
			}else{
				mh=mh.substring(2,mh.length()-2);
				LogUtil.i("BaseEPWebView2Handler", "Invalid match: "+mh);
				LogUtil.i("BaseEPWebView2Handler", "Invalid match: "+mh);
			}
		}
		// Returns true in every case. The results are passed back through codes and hashcodes.
		return true;
	}
	
	
	boolean FetchTemplateHTML(String [] html, String []err){
		boolean bErr=false;
		if(template_name.length()>0 ){
			MediaData newMediaData = new MediaData();
			MediaTable mediaTable = (MediaTable) App.data().getTable("custom");
			// The "custom" table is searched first and "templates" second. The desc of the first
			// hit becomes the page, and if neither table has the name, err names the missing
			// template.
			if(mediaTable.GetTableDataMainOnly(template_name, newMediaData))
				html[0]=newMediaData.GetDesc();
			else{
				MediaData dfnewMediaData = new MediaData();
				MediaTable widgetTable = (MediaTable) App.data().getTable("templates");
				if(widgetTable.GetTableDataMainOnly(template_name, dfnewMediaData))
					html[0]=dfnewMediaData.GetDesc();
				else{
					bErr=true;
					err[0]="No views item w/ id ";
					err[0]+=template_name;
				}
			}
		}else{
			//default html when no template name is set
			html[0]="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"+
				"                    <html xmlns=\"http://www.w3.org/1999/xhtml\">\n"+
				"                    <head>\n"+
				"            <meta name=\"viewport\" content=\"width=##DEVICE_WIDTH##, initial-scale=1\">\n"+
				"                    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n"+
				"                    <meta name='HandheldFriendly' content='TRUE' />\n"+
				"            <title>Agenda</title>\n"+
				"            <style>body, html {}</style>\n"+
				"            <!-- Uncomment and comment below to debug in web browser\n"+
				"            <script src=\"jquery-1.7.2.min.js\" type=\"text/javascript\"></script>\n"+
				"                    -->\n"+
				"            <link rel=\"stylesheet\" href=\"##WWW_PATH##custom_styles.css\" />\n"+
				"                    <script src=\"##JQUERY_PATH##jquery-1.11.1.min.js\"></script>\n"+
				"                    </head>\n"+
				"            <body>\n"+
				"            <div id='content' style='height:100%;'>\n"+
				"            ##EP_DATA_DESCRIPTION##\n"+
				"            <div style='font-size:0.4em;opacity:0.2;'>"+
				"default</div>\n"+
				"                </div>\n"+
				"                </body>\n"+
				"                </html>";
		}
		return !bErr;
	}


	boolean FetchWidgetHTML(String table, String [] html, String []err){
		boolean bErr=false;
		ArrayList<MediaData> newMediaData=new ArrayList<MediaData>();
		MediaTable mediaTable = (MediaTable) App.data().getTable("widgets");
		// Rows are fetched by name likeness, so several ids can share the widget name. An id of
		// the form "name-1_2" carries version "1.2" after '_' is turned into '.'.
		if(mediaTable.GetTableDataLikeName(table, newMediaData,err)>0){
			int i=0;
			String maxversion_html="", maxversion_str="0.0.0";
			while(i<newMediaData.size()){
				// Only the second dash-separated part is read as the version, so "a-b-1_0" yields
				// "b".
				String[] tparts=newMediaData.get(i).GetId().split("-");
				if(tparts.length>1){

					String version_test=tparts[1].replace('_','.');
					int[]version_cmp=new int[1];
					if(EPUtility.CompareAppVersions(App.data().getEventAppVersion(), version_test, version_cmp)){
						if(version_cmp[0]>=0){
							// A versioned row is kept only when its comparison with the app
							// version gives a non-negative result and its comparison with the best
							// version so far (starting at "0.0.0") gives a positive one.
							if(EPUtility.CompareAppVersions(version_test, maxversion_str, version_cmp)){ 
								if(version_cmp[0]>0){
									maxversion_html=newMediaData.get(i).GetDesc();
									maxversion_str=version_test;
								}
							}
						}
					}
				}else{//no version suffix in the id
					// An unversioned row is the fallback. If there are several, the last one wins,
					// and any accepted versioned row overrides it below.
					html[0]=newMediaData.get(i).GetDesc();
				}

				i++;
			}
			
			// Use maxversion version of html
			if(!maxversion_html.isEmpty())
				html[0] = maxversion_html;
			else if(html[0]==null){
				bErr=true;
				err[0]="No widget version matches: "+table;
			}
		}else{
			bErr=true;
			err[0]="GetTableDataFromPrimaryTableOnly failed";
		}
		
		if(!bErr){
			//replace page specific hashtags
			ArrayList<String>orig=new ArrayList<String>();
			ArrayList<String>repl=new ArrayList<String>(); 
			
			HashMap<String,String>codes =new HashMap<String,String>();
			// The widget's own page-specific codes are resolved here through the listener, and its
			// names are also added to hashcodes.
			if(GetHashCodesFromHTML(html,codes, null))
			{
				listener.HashCodeReplace(codes, orig, repl);

			   	String origArr[]=orig.toArray(new String[0]);
				String replArr[]=repl.toArray(new String[0]);
				
				html[0]=StringUtils.replaceEach(html[0], origArr, replArr);
				
			}else
				bErr=true;
		}
		
		return !bErr;
	}
		
	

	/**
	 * Returns false without touching the WebView when GetHTML fails, leaving the reason in err[0].
	 */
	boolean LoadPage(WebView webView, String[]err){
		boolean bRet=false;
		LogUtil.i("BaseEPWebView2Handler", "LoadPage");
		String[] html=new String[1];
		if(GetHTML(html,err)){
			webView.loadDataWithBaseURL(null, html[0], "text/html",
					"UTF-8", null);
			bRet=true;
		}
		return bRet;
	}

	public boolean GetHTML(String []html, String []err){

		ArrayList<String>orig=new ArrayList<String>();
		ArrayList<String>repl=new ArrayList<String>();	
		
		
		boolean bRet=false;
		if(FetchTemplateHTML(html,err))
		{
			
			//replace standard hashtags
			CreateStandardReplacementArrays(orig, repl);		
			
			//get all the hashcodes in this page
			HashMap<String,String>codes=new HashMap<String,String>();
			if(GetHashCodesFromHTML(html,codes, null)){
				// Callback to app specific code to set / replace any page specific hashcodes.
				listener.HashCodeReplace(codes, orig, repl);
				
				// Check for any widgets that need to be added.
				// Start by looking for EP_WIDGET_ prefix hashcodes.
				HashMap<String,String>widgets=new HashMap<String,String>();
				// Each entry's value is used both as the define name and as the widget table name,
				// so a widget shows only when a define with exactly the placeholder's name is
				// "true".
				widgets = EPUtility.FindPrefix( codes,  "EP_WIDGET_");
				// Next, look for any define names that match these widgets that are set to true.
				DefinesTable definesTable=(DefinesTable) App.data().getTable("defines");
				if(definesTable!=null){
					for(Map.Entry<String,String> entry : widgets.entrySet()) {
						String key = entry.getKey();
						String widget = entry.getValue();
						String[] val=new String[1];
						
						boolean bUseWidget = true;
						// Get approval from App code to allow / disallow
						if(listener!=null)
							bUseWidget = listener.UseWidget(widget);

						// Short-circuiting means val[0] is compared only after GetDefine succeeds.
						// The match is the case-sensitive string "true".
						if(definesTable.GetDefine(widget, val) && val[0].equals("true") && bUseWidget ){
							String widgetHtml[] = new String[1];
							if(FetchWidgetHTML( widget,  widgetHtml, err))
							{
								// Replace any standard hashcodes in the widget and then, add the whole widget to the overall page to be rendered.
								widgetHtml[0] = DoStringReplacements(widgetHtml[0], true);
								
								String ss = "##"+widget+"##";
								orig.add(ss);
								repl.add(widgetHtml[0]);
								continue;
							}else{
								bRet=false;
								err[0]="FetchWidgetHTML failed: ";
								// One failing widget aborts the whole page, and this message
								// replaces the more detailed one FetchWidgetHTML left in err.
								return bRet;
							}
						}else{
							// If the widget define is NOT true, then remove any mention of the widget from the page.
							String ss = "##"+widget+"##";
							orig.add(ss);
							repl.add(""); // Remove it!
							continue;
						}
					}
				} else {
					err[0]="definesTable NULL ";
					return false;
					
				}
				
				
				bRet = true;
				
			}else{
				err[0]="GetHashCodesFromHTML failed: "+err[0];
			}
		}
		
		
		if(bRet){
			String origArr[]=orig.toArray(new String[0]);
			String replArr[]=repl.toArray(new String[0]);
			// A single pass over the template applies standard, listener and widget pairs
			// together. Placeholders with no pair remain in the output as literal text.
			html[0] = StringUtils.replaceEach(html[0], origArr, replArr);
		}
			
		return bRet;
		}	

	/**
	 * Called when content finishes loading; it does nothing here.
	 */
	public void onContentLoadFinished(android.webkit.WebView webView, String url){
		
	}

	boolean HasHashCode(String id){
		// True if any template or widget scanned by this handler contained the code, not only the
		// current page.
		boolean bRet=hashcodes.get(id)!=null;
		return bRet;
	}
	boolean CallToNative(String js, String sparamsjson){
		// Returns true without acting on either argument.
		return true; 
	}
	
	
		
	/**
	 * Passes the call straight to the listener and returns its result. The listener must be set.
	 */
	boolean HashCodeReplace(HashMap<String,String>codes,ArrayList<String>replace,ArrayList<String>with){
		LogUtil.i("BaseEPWebView2Handler", "HashCodeReplace");
		boolean bRet=listener.HashCodeReplace(codes, replace, with);
		return bRet;
	}
	
	boolean UseWidget( String widget )
	{
		boolean bRet=listener.UseWidget(widget);
		return bRet;
	}
	
	void HeightUpdated(int height){
		LogUtil.i("BaseEPWebView2Handler", "HeightUpdated");
		listener.HeightUpdated(height);
	}
		
	boolean Launch(String value){
		boolean bRet=listener.Launch(value);
		return bRet;
	}
}
