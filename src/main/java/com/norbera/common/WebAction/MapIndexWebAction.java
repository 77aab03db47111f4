/*
 * Builds the HTML for a map index page from a template held by the LocationDataSource attached to
 * the web view, filling CSS and body placeholders with one tile per map or venue. The constructor
 * takes a venue id from a URN fragment, and ReplaceInPage uses it to choose between standalone
 * maps and one venue's maps, or skips the index and loads a single map page directly. Remote image
 * paths go through the shared image DownloadLibrary: downloaded items are swapped for local file
 * paths, and the rest are queued with this object registered as listener. When a download
 * completes, DownloadLibraryUpdate finds the matching map and ReloadImage pushes a jQuery call
 * into the page to replace that tile's background.
 */
package com.norbera.common.WebAction;

import android.view.View;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.EPWebView;
import com.norbera.common.LocationDataSource;
import com.norbera.common.MapEPWebActivity;
import com.norbera.common.MapInfo;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.VenueInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MapIndexWebAction extends EPWebActionHandler implements DownloadLibraryItem.DownloadLibraryHandler
{
    /**
     * Set by ReplaceInPage from the web view's user data and null until that first call.
     */
    protected LocationDataSource locationDataSource = null;
    /**
     * Tiles for individual maps; DownloadLibraryUpdate searches it by path, so it must hold the
     * same MapInfo objects the page was built from.
     */
    protected ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
    protected ArrayList<VenueInfo> venueInfoList = new ArrayList<VenueInfo>();
    /**
     * Empty means no venue was requested, and ReplaceInPage then also gathers standalone maps.
     */
    private String venueId = "";

    MapIndexWebAction(String nextAction,String frag)
    {
        super(nextAction);

        //	Get the venueId from a venue URN
        
        String moduleId[] = new String[1];
        String objId[] = new String[1];
        ArrayList<String> paramList = new ArrayList<String>();

        // The arrays act as out-parameters. Only an object type of "venue" sets venueId, from the
        // first parameter; any other URN leaves it "".
        if (EPUtility.ParseURNForTypeAndActivity( frag,moduleId,objId,paramList))
        {
        	if (objId[0].equals("venue"))
            {
                venueId = paramList.get(0);
            }
        }
    }

    /**
     * Unregisters so the image library stops calling back into a handler whose page is gone.
     */
    public void Destroy()
    {
        DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();
        imgLib.UnRegister(this);
    }

    public void Pause()
    {
        DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();
        imgLib.UnRegister(this);
    }

    /**
     * Re-registers so downloads finishing after a pause can still refresh tiles.
     */
    public void Resume()
    {
        DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();
        imgLib.Register(this);
    }

    public String ReplaceInPage(EPWebView epWebView,String htmlPage)
    {
        this.epWebView = epWebView;
        locationDataSource = (LocationDataSource)epWebView.GetUserData();
        // An empty template skips all building; the error is logged and the empty string is
        // returned.
        String s = locationDataSource.GetTemplateHTML(epWebView.activity);

        if (s.length()>0)
        {
            // Cleared so repeated calls on the same handler do not accumulate tiles.
            mapInfoList.clear();

            
            //
            //  Get information about maps if no venue is specifed
            //

            if ( venueId.length() <= 0 )
            {

                //  Without a venueId first look for non-venue maps. If there is one map
                //  then skip the map selection page and display the map directly

                locationDataSource.GetMapFiles(mapInfoList,null);

                // Paths are resolved before the single-map shortcut so the map view gets a local
                // path where one exists.
                DownloadAndUpdatePath(mapInfoList);

                // With exactly one standalone map the index page is bypassed: the map view page is
                // loaded with that map's name, and "" is returned instead of HTML.
                if (mapInfoList.size() == 1)
                {
                    String mapURN = "urn:norbera:all:webview:link:ep_map_view.html";
                    epWebView.LoadPage("",mapURN, "", mapInfoList.get(0).mapname);
                    return "";
                }


                //  Reset if more than one
                mapInfoList.clear();

                //  Get non-venue maps from the map table
                locationDataSource.GetNonVenueMapInfoByTable(mapInfoList);
                // The table lookup is a second source of standalone maps, used once the shortcut
                // does not apply.
                DownloadAndUpdatePath(mapInfoList);

                
            }

            
            
            //  Get venue information
            //  
            venueInfoList.clear();
            // Filtered by venueId, which is "" when no venue was requested.
            locationDataSource.GetVenueInfoByTable(venueInfoList,venueId);

            //  If only one venue then use the venues maps as the list and
            //  set the page title
            
            if (mapInfoList.size() == 0 && venueInfoList.size() == 1)
            {
                // With no standalone maps and exactly one venue, that venue's maps become the tile
                // list. After the next line mapInfoList refers to the venue's own list, so any
                // later clear() on mapInfoList empties that list too.
                mapInfoList.clear();
                mapInfoList = venueInfoList.get(0).maps;
                DownloadAndUpdatePath(mapInfoList);
                ((MapEPWebActivity) epWebView.activity).SetTitle(venueInfoList.get(0).name);
                // Emptying the venue list keeps the venue loop below from adding a second tile. It
                // also skips the ##TITLE## replacement, since the title is set directly.
                venueInfoList.clear();
            }

            	
            String cssList = "";
            String mapList = "";
            
            //  The html map id needs to be unique on the page, so the maps are numbered
            //  consecutively, first the non-venue maps and then the maps of the venues
            
            int mapIdIndex = 0;
            
            // Example: two standalone maps get ids map0 and map1, and venue tiles then start at
            // map2.
            if (mapInfoList.size() > 0)
            {
                // ReloadImage targets "#map<i>_image" by index within this list.
                for (int i=0;i<mapInfoList.size();i++)
                {
                	//	Note: in rare cases the thumbnail can be ""
                	if (mapInfoList.get(i).thumbnail.length() > 0) {
	                    // The thumbnail is a base64 JPEG data URI; the loading GIF is a second
	                    // background layer under it.
	                    cssList += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s'),url('circle-loading-animation.gif');}\n",
	                    		mapIdIndex,
	                    		mapInfoList.get(i).thumbnail);
                	//	Else use the map path
                	} else {
	                    // The path is a local file path if DownloadAndUpdatePath found the
	                    // download, otherwise the remote URL.
	                    cssList += String.format("#map%d_image{background-image:url('%s'),url('circle-loading-animation.gif');}\n",
	                    		mapIdIndex,
	                    		mapInfoList.get(i).path);
                	}

                    // The click calls the template's setmapimage with the map id, then
                    // retrieve('false').
                    mapList += String.format("<div id=\"map%d\" class=\"map_container\" onClick=\"javascript: setmapimage('%s'); retrieve('false')\"> <div id=\"map%d_image\" class=\"map\"></div> <div class=\"desc\">%s</div> </div>\n",
                    		i,
                    		mapInfoList.get(i).mapid,
                    		i,
                            mapInfoList.get(i).mapname);

                    ++mapIdIndex;
                }
            }
            
            
            //
            //  Adding venues is a little more tricky due to multiple maps per venue
            //

            for (int i=0;i<venueInfoList.size();i++)
            {
                // Venues with zero or several maps get a composite tile whose click selects the
                // venue through setvenueid rather than a map.
                if (venueInfoList.get(i).maps.size() != 1)
                {
                    mapList += "<div class=\"map_container\" ";
                    mapList += String.format("onClick=\"javascript: setvenueid('%s'); retrieve('false')\">",venueInfoList.get(i).venueid);
                    mapList += "<div class=\"map\">\n";

                    ArrayList<MapInfo> vm = venueInfoList.get(i).maps;
                    int numVenueMaps = vm.size();


                    // Resolves paths for this venue's maps so those downloads are queued as well.
                    DownloadAndUpdatePath(vm);

                    for (int j=0;j<numVenueMaps;j++)
                    {
                        // Example: six maps show thumbnails for j = 0, 1, 2, then a "+3" tile, and
                        // the loop breaks, so no id is spent on the count tile. With exactly four
                        // maps all four are shown, since the count tile needs more than four.
                        if (j==3 && numVenueMaps>4)
                        {
                            //  Show at most three maps if there are too many
                            //  and add the count of the remaining ones
                            int numHiddenMaps = numVenueMaps - 3;
                            mapList += "<div class=\"venue_map_container\"><div class=\"map venue_map\" style=\"border:none; box-shadow:none; align-items:center; justify-content:space-around; display:flex; font-size:18px;\">";
                            mapList += "+"+numHiddenMaps;
                            mapList += "</div></div>";

                            break;

                        } else {
                            // Venue sub-thumbnails use only the data URI, with no loading GIF
                            // layer.
                            cssList += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s');}\n",
                                    mapIdIndex,
                                    vm.get(j).thumbnail);

                            mapList += String.format("<div id=\"map%d\" class=\"venue_map_container\" > <div id=\"map%d_image\" class=\"venue_map map\"></div></div>\n",
                                    mapIdIndex,
                                    mapIdIndex);
                        }

                        ++mapIdIndex;
                    }
                    mapList += "</div>\n";
                    mapList += "<div class=\"desc\">"+venueInfoList.get(i).name+"</div>\n";
                    mapList += "</div>\n";
                } else {
                    //  If only 1 map no need to show 1 thumbnail give the whole venue
                    //  one tile and use the only maps thumbnail
                    MapInfo mi = venueInfoList.get(i).maps.get(0);

                	// A venue with one map gets an ordinary map tile labelled with the venue name,
                	// and clicking it opens that map directly.
                	if (mi.thumbnail.length() > 0) {
	                    cssList += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s'),url('circle-loading-animation.gif');}\n",
	                    		mapIdIndex,
	                    		mi.thumbnail);
                	} else {
	                    cssList += String.format("#map%d_image{background-image:url('%s'),url('circle-loading-animation.gif');}\n",
	                    		mapIdIndex,
	                    		mi.path);
                	}

                    mapList += String.format("<div id=\"map%d\" class=\"map_container\" onClick=\"javascript: setmapimage('%s'); retrieve('false')\"> <div id=\"map%d_image\" class=\"map\"></div> <div class=\"desc\">%s</div> </div>\n",
                            mapIdIndex,
                            mi.mapid,
                            mapIdIndex,
                            venueInfoList.get(i).name);

                    ++mapIdIndex;
                }
            }

            // StringUtils.replace substitutes every occurrence of the placeholder.
            s = StringUtils.replace(s, "##MAP_INDEX_CSS##", cssList);
            s = StringUtils.replace(s, "##MAP_INDEX_BODY##", mapList);

            List<String> find = new ArrayList<>();
            List<String> replace = new ArrayList<>();

            String root_domain = App.data().getDefine("ROOT_DOMAIN");
            if (root_domain.equals("http://localhost:8888/")) {
                root_domain = "http://10.0.2.2:8888/";
            }

            // A title is set only when a venue was requested and its entry was not consumed by the
            // single-venue case above.
            if (venueId.length() > 0 && venueInfoList.size() > 0) {
                find.add("##TITLE##");
                replace.add(venueInfoList.get(0).name);
            }
            find.add("##EP_USERPROFILE_POWERED_BY##"); replace.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));
            find.add("##JQUERY_PATH##"); replace.add("file:///android_asset/jquery/");
            find.add("##IMAGES_PATH##"); replace.add("file:///android_asset/images/");
            find.add("##WWW_PATH##"); replace.add("file:///android_asset/html/");
            find.add("##ROOT_DOMAIN##"); replace.add(root_domain);
            find.add("##TRANSFORM_CSS##"); replace.add("transform: translate3d(0,0,0);-webkit-transform: translate3d(0,0,0);");

            // replaceEach does one pass over all pairs, so inserted values are not searched again
            // for other placeholders. The two lists are filled in pairs to keep their lengths
            // equal.
            s = StringUtils.replaceEach(s, find.toArray(new String[0]), replace.toArray(new String[0]));
        }
        else
        {
            LogUtil.e("EPWebActivity","Fetching map index template failed");
        }

        return (s.length() == 0) ? s : s;
    }

    /**
     * Keeps the web view for later use; returning false means nothing is handled here.
     */
    public boolean ActionSubmitDict(JSONObject jsonObj,EPWebView epWebView)
    {
        this.epWebView = epWebView;
        return false;
    }

    /**
     * Listens to downloads only while the page is visible.
     */
    public void onWindowVisibilityChanged (int visibility)
    {
        DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();

        if (visibility == View.VISIBLE)
        {
            imgLib.Register(this);
        }
        else
        {
            imgLib.UnRegister(this);
        }
    }

    //---------------------------------------------------------------
    protected void ReloadImage(String mapName)
    {
        LocationDataSource locationDataSource = (LocationDataSource)epWebView.GetUserData();

        // The copy is shallow: its MapInfo elements are the same objects, so paths rewritten by
        // the next call also change in mapInfoList.
        ArrayList<MapInfo> mapInfos = new ArrayList<MapInfo>(mapInfoList);

        // A just-finished download now has a local item, so this rewrites the matching path to the
        // local file.
        DownloadAndUpdatePath(mapInfos);

        for (int i=0;i<mapInfos.size();i++)
        {
            if (mapInfos.get(i).mapname.equals(mapName))
            {
                // The index i is the tile's "#map<i>_image" id, as the page numbered mapInfoList.
                String exec = "$('#map"+i+"_image').css('background-image', 'url(\""+mapInfos.get(i).path+"\"), url(\"circle_loading_animation.gif\")');";
                // Runs the jQuery statement inside the page through a javascript: URL.
                epWebView.loadUrl("javascript: " + exec);
                break;
            }
        }
    }
    
    //  This routine looks through the map.path values in the passed list.
    //  If a path is a URL that has been downloaded it replaces the path with
    //  the local path, otherwise it queues the download
    
    protected void DownloadAndUpdatePath(ArrayList<MapInfo> miList)
    {
        // Only paths starting with "http", which also covers https, are looked up; other paths are
        // left as they are.
        for (int l=0;l<miList.size();l++)
        {
            if (miList.get(l).path.startsWith("http"))
            {
                DownloadLibrary imgLib = App.data().getDownloadLibraryManager().getImageLibrary();

                DownloadLibraryItem item = imgLib.GetItem(miList.get(l).path);
                // GetLocal true means the item is already on disk, so the page can use the file
                // path instead of the URL.
                if (item != null && item.GetLocal() == true)
                {
                    miList.get(l).path = item.GetFilePath();
                }
                else
                {
                    // Registers before starting the download so the completion callback reaches
                    // this handler.
                    imgLib.Register(this);

                    if (item != null)
                        item.Download();
                    else
                        imgLib.AddItem(miList.get(l).path);
                }
            }
        }
    }

    /**
     * Only the first map whose path equals the finished URL is reloaded.
     */
    public void DownloadLibraryUpdate(String itemURL)
    {
        for (int i=0;i<mapInfoList.size();i++)
        {
            if (mapInfoList.get(i).path.equals(itemURL))
            {
                ReloadImage(mapInfoList.get(i).mapname);
                break;
            }
        }
    }

    /**
     * Progress is only logged; tiles are not updated until completion.
     */
    public void DownloadLibraryUpdatePercent(String itemURL,int percent)
    {
        LogUtil.i("temp","log: "+percent);
    }

    /**
     * Failures need no handling here; the tile keeps whatever background it already had.
     */
    public void DownloadLibraryUpdateFailed(String itemURL,boolean noSpace)
    {

    }

    public void DownloadLibraryAuthenticationError(String itemURL)
    {

    }

    public void DownloadLibraryPermissionError(String itemURL)
    {

    }

    public void DownloadLibraryFileNotFoundError(String itemURL)
    {

    }
}
