/*
 * Holds the app-wide state for the current conference configuration (confid): lazily created
 * managers, cached tables and search selectors, stored credentials, and cached version checks
 * against the local manifest. The constructor binds the secure-time service, and init() must run
 * after it to clean up the manifest, start library downloads, check the database and then start
 * the manifest update handler. Most getters create their object on first call and return the same
 * instance afterwards. Credentials live in a SharedPreferences file named after the current
 * confid, so changing the confid switches which stored credentials are read and written.
 */
package com.norbera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import com.norbera.common.Journal.JournalManager;
import com.norbera.common.Manager.BackgroundManager;
import com.norbera.common.Manager.DataIndexMgr;
import com.norbera.common.Manifest.Defines;
import com.norbera.common.Manifest.DefinesValues;
import com.norbera.common.Manifest.DefinesXml;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Manifest.ManifestParser;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SecureTimeUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.XmlData.FeedDbData;
import com.norbera.common.XmlData.XmlData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the main class for holding common application data.
 */
public class ApplicationData {
    private static final String TAG = "ApplicationData";
    public static final int APPPLICATION_MAX_QUERY_RATE = 4000;
    public static final int APPPLICATION_MIN_QUERY_RATE = 20;
    public static final int MANIFEST_MIN_PROMPT_INTERVAL = 120;
    public final String EP_MANIFEST_UPDATE_INTENT = "ativ.software.custom.intent.action.MANIFEST_UPDATE";
    public final String EVENT_PILOT_VERSION = "8.2.1";
    private JournalManager mJournalManager;
    private DownloadLibraryManager mDownloadLibraryManager;
    private BackgroundManager mBackgroundMgr;
    private DataIndexMgr mDataIndexMgr;
    private UserProfile mUserProfile;
    private ManifestUpdateHandler mManifestUpdateHandler;
    public String lastRemoteAppVersion;
    /**
     * Minus two means not yet computed; after a successful comparison it holds the comparison
     * result and the matching boolean holds the cached answer. The 810 and 820 pairs follow the
     * same scheme.
     */
    private int appVersionGreaterThanOrEqualTo800 = -2;
    private boolean bAppVersionGreaterThanOrEqualTo800 = false;
    private int appVersionGreaterThanOrEqualTo810 = -2;
    private boolean bAppVersionGreaterThanOrEqualTo810 = false;
    private int appVersionGreaterThanOrEqualTo820 = -2;
    private boolean bAppVersionGreaterThanOrEqualTo820 = false;
    /**
     * Created in the constructor, so getSecureTimeMs can be called at any time after construction.
     */
    private SecureTimeUtil mStu = null;
    /**
     * Empty until getCurrentConfid loads it from main settings; both confid getters treat null or
     * empty as not loaded.
     */
    private String mCurrentConfid = "";
    private String mPrimaryConfid = "";

    // Package name returned by __context.getPackageName()
    private String mPackageName = "";

    // Map of searchId->SelectorSet
    private HashMap<String,SelectorSet> searchSelectorMap = new HashMap<String,SelectorSet>();

    /**
     * Flag to indicate that the application is trying to exit.
     */
    public boolean bExitApplication = false;

    public boolean bInsufficientSpace = false;

    private Map<String, XmlData> dataMap = new HashMap<String, XmlData>();
    /**
     * Cache keyed by xml name; getTable rebuilds an entry whose value is null.
     */
    private Map<String, EPTable> tableMap = new HashMap<String, EPTable>();
    /**
     * Keyed by info type; setDesc keeps the first non-null value stored for a key.
     */
    private Map<String, String> descMap = new HashMap<String, String>();

    /**
     * The constructor requires an application context to initialize correctly.
     *
     * @param appContext application context
     */
    public ApplicationData(Context appContext) {
        setPackageName(appContext.getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        // The connection is bound to the secure-time service before mStu is created, so the
        // service can come up while the rest of startup runs.
        SecureTimeUtil.SecureTimeServiceConnection mSecureTimeServiceConnection = new SecureTimeUtil.SecureTimeServiceConnection();
        SecureTimeUtil.bindHelper(appContext, mSecureTimeServiceConnection);
        mStu = new SecureTimeUtil();
    }

    /**
     * This needs to be called once the ApplicationData constructor has been called.  This
     * will ensure that any data files present are brought up to date including the
     * Event Pilot database.
     *
     * @return true if the database check succeeded
     */
    public boolean init() {
        // Stays false when no manifest is available, so callers see the same failure as a failed
        // database check.
        boolean bOk = false;
        
        // Force creation of mCurrentConfid so we can use it without fear.
        getCurrentConfid();

        // Only used as a start mark for timing; each elapsed value is divided by 1,000,000 to log
        // whole milliseconds, e.g. 2,500,000 ns logs as 2ms.
        long secureTimeMs = System.nanoTime();

        // First we get the manifest and do a cleanup in case if crashed while updating.
        EPManifest manifest = App.getManifestManager().getManifest();
        if (manifest == null) {
            LogUtil.e(TAG, "Unable to get manifest");
        } else {
            long timeMs = (System.nanoTime() - secureTimeMs) / 1000000;
            LogUtil.i(TAG, " getManifest(" + timeMs + "ms): ");
            secureTimeMs = System.nanoTime();
            // Cleanup runs before downloads and the database check so that leftovers from an
            // interrupted update are removed before any of them read manifest files.
            manifest.cleanupManifestFiles();
            timeMs = (System.nanoTime() - secureTimeMs) / 1000000;
            LogUtil.i(TAG, " cleanupManifestFiles(" + timeMs + "ms): ");

            getDownloadLibraryManager().startDownloadLibraryDownloads();

            // Check Event Pilot Database
            secureTimeMs = System.nanoTime();
            // Only a passing database check goes on to the profile timer and the manifest update
            // handler; on failure neither is started and init returns false.
            bOk = manifest.checkDatabase();
            if (bOk) {
                timeMs = (System.nanoTime() - secureTimeMs) / 1000000;
                LogUtil.i(TAG, " checkDatabase(" + timeMs + "ms): ");

                getUserProfile().TimerUpdate();

                // Called for its side effect: the first call creates the handler from the current
                // confid and manifest URL and starts it.
                getManifestUpdateHandler();
            }
        }
        
        return bOk;
    }
    

    public void SetApplicationExit() {
        bExitApplication = true;
    }


    public boolean GetApplicationExit() {
        return bExitApplication;
    }


    /**
     * Do an orderly shutdown.
     */
    public void exit() {
        // Shuts down the manifest manager first, then the user profile and feed data, and finally
        // drops every pending callback and message on the update handler, which only exists if
        // init reached that point.
        App.getManifestManager().shutdown();
        getUserProfile().Shutdown();
        FeedDbData.Stop();
        if (mManifestUpdateHandler != null) {
            mManifestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }
    

    
    
    public synchronized DownloadLibraryManager getDownloadLibraryManager() {
        if (mDownloadLibraryManager == null) {
            mDownloadLibraryManager = new DownloadLibraryManager(App.getManifestManager());
        }
        return mDownloadLibraryManager;
    }

    public synchronized BackgroundManager getBackgroundMgr() {
        if (mBackgroundMgr == null) {
            mBackgroundMgr = new BackgroundManager();
            // run() is called only once, when the manager is first created; later calls return the
            // running instance.
            mBackgroundMgr.run();
        }
        return mBackgroundMgr;
    }  

    /**
     * Unlike the other lazy getters this one is not synchronized, so two threads calling it
     * together could each build a DataIndexMgr.
     */
    public DataIndexMgr getDataIndexMgr() {
        if (mDataIndexMgr == null) {
            mDataIndexMgr = new DataIndexMgr();
        }
        return mDataIndexMgr;
    }
    
    
    public long getSecureTimeMs() {
        return mStu.getTimeMs();
    }

    
    public String getDefine(String id) {
        return App.getManifest().getDefinesXml().getDefine(id);
    }

    /**
     * Return the Defines of the current manifest.
     */
    public Defines defines() {
        return App.getManifest().getDefinesXml().getDefines();
    }
    
    private DefinesXml getDefinesXml() {
        return App.getManifest().getDefinesXml();
    }

    private synchronized ManifestUpdateHandler getManifestUpdateHandler() {
        if (mManifestUpdateHandler==null) {
            mManifestUpdateHandler = ManifestUpdateHandler.create(getCurrentConfid(), defines().getManifestUrl());
            mManifestUpdateHandler.start();
        }
        return mManifestUpdateHandler;
    }
    
    public int getManifestUpdateVersion() {
        // Minus one means the update handler has not been created yet, e.g. before init succeeds.
        return (mManifestUpdateHandler==null) ? -1 : mManifestUpdateHandler.getVersion();
    }
    
    public void startManifestUpdateDownload() {
        // Requires the update handler to exist already, created by a successful init or by
        // manifestUpdateError; before that this call throws a NullPointerException.
        mManifestUpdateHandler.startDownload();
    }
    
    public void startManifestUpdates() {
        mManifestUpdateHandler.start();
    }
    
    public boolean manifestUpdateError() {
        // Goes through the lazy getter, so asking for the error state can itself create and start
        // the update handler.
        return getManifestUpdateHandler().manifestUpdateError();
    }
    
    public synchronized UserProfile getUserProfile() {
        if (mUserProfile == null) {
            mUserProfile = new UserProfile();
        }
        return mUserProfile;
    }
    
    public synchronized JournalManager getJournalManager(JournalManager.JournalManagerHandler handler) {
        if (mJournalManager == null) {
            // OnStartup runs only on first creation; later calls just swap in the new handler, so
            // only the most recent caller receives callbacks.
            mJournalManager = new JournalManager("mediaext");
            mJournalManager.SetHandler(handler);
            mJournalManager.OnStartup();
        } else {
            mJournalManager.SetHandler(handler);
        }
        return mJournalManager;
    }
    
    public synchronized String getPrimaryConfid() {
        // The result is cached only once a value is found; if the asset cannot be opened or lacks
        // EP_PROJECT_NAME the field stays empty and the next call parses the asset again.
        if (mPrimaryConfid == null || mPrimaryConfid.equals("")) {
            AssetManager assets = App.getAppContext().getAssets();
            try {
                InputStream is = assets.open("data/defines_0.xml");
                if (is != null) {
                    DefinesXml xml = new DefinesXml("./defines_0.xml", "defines");
                    if (xml != null) {
                        xml.parseXmlFile(is, true);
                        DefinesValues values = xml.getValues();
                        if (values != null) {
                            int n = values.getNumValuesItems();
                            for (int i = 0; i < n; i++) {
                                // Linear scan over the defines values; the first entry named
                                // EP_PROJECT_NAME wins and any later duplicate is ignored.
                                if (values.getValuesName(i).equals("EP_PROJECT_NAME")) {
                                    mPrimaryConfid = values.getValuesValue(i);
                                    break;
                                }
                            }
                        } else {
                            LogUtil.e(TAG, "Unable to retrieve definesValues");
                        }
                    }
                }
            } catch (IOException ex) {
                LogUtil.e(TAG, "Unable to open asset");
            }
        }
        return mPrimaryConfid;
    }
    
    public synchronized String getCurrentConfid() {
    	if (mCurrentConfid == null || mCurrentConfid.equals("")) {
        	// Read from main settings on first use and cached; if the setting is itself empty it
        	// is read again on every call.
        	mCurrentConfid = SettingsHelper.getMainSettingString("confid");
    	}
    	
    	return mCurrentConfid;
    }
        
    public void setCurrentConfid(String confid) {
    	// Updates the cache and the stored setting together so a restart restores the same confid.
    	mCurrentConfid = confid;
   		SettingsHelper.setMainSettingString("confid", mCurrentConfid);    	
    }    
	
    /**
     * This is the package name returned by __context.getPackageName()
     */
    public void setPackageName(String packageName)
    {
    	// Set in ApplicationData@ApplicationData()
    	mPackageName = packageName;
    }
    
    public String getPackageName()
    {
    	return mPackageName;
    }
    
    /**
     * Get the associated search SelectorSet for the given search ID. Create
     * a SelectorSet if one is not already found for the given tableName.
     */
    public synchronized SelectorSet getSearchSelectorSet(String tableName) {
		// Creates a selector set on first request; the agenda table gets its specialised subclass,
		// every other table a plain SelectorSet.
		if (!searchSelectorMap.containsKey(tableName)) {
			if (tableName.equals("agenda")) {
				searchSelectorMap.put(tableName, new AgendaSelectorSet());
			} else {
				searchSelectorMap.put(tableName, new SelectorSet());
			}
		}
		return searchSelectorMap.get(tableName);
    }
    
    /**
     * Store the future search selectorSet
     */
    public synchronized void setSearchSelectorSet(String tableName, SelectorSet selectorSet) {
		// Replaces only an existing entry, so a table must have been requested through
		// getSearchSelectorSet first; otherwise the new set is silently dropped.
		if (searchSelectorMap.containsKey(tableName)) {
			searchSelectorMap.put(tableName, selectorSet);
		}
    }

    /**
     * Get user name for this session.
     */
    @SuppressWarnings("deprecation")
    public String getUsername(String udentId) {
    	String id = udentId;
    	
    	// With one sign-on enabled every udent id except the twitter one is mapped to the shared
    	// oso id, so all those services read the same stored name; e.g. any non-twitter id reads
    	// the key urn:norbera:udent:oso:user.
    	if (getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
    	{
    		// Twitter is an exception in one sign on.
        	if (!id.equals("urn:norbera:udent:twitter")) {
        		id = "urn:norbera:udent:oso";
        	}
    	}
    	
    	SharedPreferences settings = App.getAppContext().getSharedPreferences(getCurrentConfid(), 0);
        // Returns the empty string when nothing has been stored for this id under the current
        // confid.
        return settings.getString(id + ":user", "");
    }
    
    /**
     * Get password for this session.
     */
    @SuppressWarnings("deprecation")
    public String getPassword(String udentId) {
    	// Stays null only if reading preferences throws; a missing entry gives the empty string
    	// instead.
    	String result = null;
    	String id = udentId;
    	
    	if (getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
    	{
    		// Twitter is an exception in one sign on.
        	if (!id.equals("urn:norbera:udent:twitter")) {
        		id = "urn:norbera:udent:oso";
        	}
    	}
    	
    	// Unlike getUsername this read is wrapped so any failure is logged and null returned.
    	try {
        	SharedPreferences settings = App.getAppContext().getSharedPreferences(getCurrentConfid(), 0);
        	result = settings.getString(id + ":pass", "");
    	} catch(Exception ex) {
			LogUtil.e(TAG, "Error: " + ex.getLocalizedMessage());
    	}
    	
    	return result;
    }    
    
    public boolean setUsername(String udentId, String user) {
    	String id = udentId;
    	if (getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
    	{
    		// Twitter is an exception in one sign on.
        	if (!id.equals("urn:norbera:udent:twitter")) {
        		id = "urn:norbera:udent:oso";
        	}
    	}    	
    	
		SharedPreferences settings = App.getAppContext().getSharedPreferences(getCurrentConfid(), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(id + ":user", user);
		// commit() writes synchronously and its boolean result is passed straight back to the
		// caller.
		return editor.commit();
    }
    
    public boolean setPassword(String udentId, String pass) {
    	String id = udentId;
    	if (getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
    	{
    		// Twitter is an exception in one sign on.
        	if (!id.equals("urn:norbera:udent:twitter")) {
        		id = "urn:norbera:udent:oso";
        	}
    	}
    	
    	SharedPreferences settings = App.getAppContext().getSharedPreferences(getCurrentConfid(), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(id + ":pass", pass);
        // Uses the same id mapping and preferences file as getPassword, so a value saved here is
        // what getPassword later returns.
        return editor.commit();
    }

    /**
     * Get AES key for En/Decryption using AES algorithm.
     */
    public SecretKeySpec encryptionKey() {
    	// Both digests come from fixed seeds, so every call rebuilds the same key.
    	String k1 = EPUtility.SHA1("<KEY_SEED_1>");
    	String k2 = EPUtility.SHA1("<KEY_SEED_2>");

    	String key  = "";
    	// Interleaving the strings.
    	for (int i = 0; i < k1.length(); i++)
    	{
    		// Takes one character from each digest in turn; the loop runs over the first digest's
    		// length and indexes the second with the same positions.
    		key = key.concat(String.valueOf(k1.charAt(i)));
    		key = key.concat(String.valueOf(k2.charAt(i)));
    	}

        // Take the first 16 bytes as the key.
        byte[] keyArr = new byte[16];
        for (int i = 0; i < 16; i++) {
        	// Copies the first 16 bytes of the interleaved string, giving a 128-bit AES key;
        	// getBytes() is re-evaluated on each iteration.
        	keyArr[i] = key.getBytes()[i];
        }
        SecretKeySpec result = new SecretKeySpec(keyArr, "AES");
        return result;
    }
    
    /*
     * Return app dialog theme for current confid
     */
    public int GetDialogTheme() {
    	return R.style.MyAlertDialogStyle;
    }
    
    /*
     * Return app dialog theme for progress dialog for current confid
     */
    public int GetProgressDialogTheme() {
    	return R.style.MyProgressDialogStyle;
    }
        
    public int getQueryRate()
    {
    	int queryRate;

    	// Logged-in users take their profile's rate, everyone else the manifest manager's request
    	// rate; both are clamped to 20 to 4000, e.g. 5 becomes 20 and 5000 becomes 4000.
    	if (getUserProfile().IsLoggedIn()) {
    		queryRate = getUserProfile().GetQueryRate();
    		
    	    if (queryRate < APPPLICATION_MIN_QUERY_RATE) {
    	    	queryRate = APPPLICATION_MIN_QUERY_RATE;
    	    } else if (queryRate > APPPLICATION_MAX_QUERY_RATE) {
    	    	queryRate = APPPLICATION_MAX_QUERY_RATE;
    	    }
    	} else {
    		queryRate = App.getManifestManager().manifestRequestRate;
    		
    	    if (queryRate < APPPLICATION_MIN_QUERY_RATE) {
    	    	queryRate = APPPLICATION_MIN_QUERY_RATE;
    	    } else if (queryRate > APPPLICATION_MAX_QUERY_RATE) {
    	    	queryRate = APPPLICATION_MAX_QUERY_RATE;
    	    }
    	}
    	
    	return queryRate;
    }
    
    /**
     * Return an EPTable for the given xmlName.  The xmlName is the name of the xml file to
     * look for minus the extension.
     *
     * @param xmlName name of the table's xml file without extension
     * @return the cached or newly created table
     */
    public synchronized EPTable getTable(String xmlName) {
	    // A missing key and a key mapped to null both trigger a factory call, so a factory result
	    // of null is retried on the next request.
	    if (!tableMap.containsKey(xmlName) || tableMap.get(xmlName) == null) {
	    	tableMap.put(xmlName, EPTableFactory.getTable(xmlName));
	    }
	    return tableMap.get(xmlName);
    }
    
    /**
     * Set HTML description.
     */
    public synchronized void setDesc(String info, String html) {
	    // A later call for the same info does not overwrite an already stored non-null
	    // description.
	    if (!descMap.containsKey(info) || descMap.get(info) == null) {
	    	descMap.put(info, html);
	    }
    }
    
    /**
     * Get HTML description for given type.
     */
    public synchronized String getDesc(String info) {
        // Returns null for an info type that has never been set.
        return descMap.get(info);
    }
    
    public boolean AppVersionGreaterThanOrEqualTo800()
    {
		// All reads and writes go through the instance returned by App.data(), so the cached
		// answer is shared through that instance.
		if (App.data().appVersionGreaterThanOrEqualTo800 == -2)
		{
			int intCompare[] = new int[1];
			String manifest_app_version[] = new String[1];
			int update_app_rate[] = new int[1];
			int numFiles[] = new int[1];
			
			// Results come back through one-element arrays; only the app version is used here.
			ManifestParser.parseManifestLocalForVersion(App.data().getCurrentConfid(), manifest_app_version, update_app_rate, numFiles);
			
			// If the comparison fails, false is returned and the cache stays at minus two, so the
			// next call parses the manifest again.
			if (!EPUtility.CompareAppVersions(manifest_app_version[0], "8.0.0", intCompare)) return(false);
			App.data().appVersionGreaterThanOrEqualTo800 = intCompare[0];
			// A result of zero or more is treated as the manifest version being at or above 8.0.0.
			if (App.data().appVersionGreaterThanOrEqualTo800 >= 0)
				App.data().bAppVersionGreaterThanOrEqualTo800 = true;
			else
				App.data().bAppVersionGreaterThanOrEqualTo800 = false;
		}
		return(App.data().bAppVersionGreaterThanOrEqualTo800);
    }	
    
    public boolean AppVersionGreaterThanOrEqualTo810()
    {
		// Same caching scheme as the 8.0.0 check, compared against 8.1.0.
		if (App.data().appVersionGreaterThanOrEqualTo810 == -2)
		{
			int intCompare[] = new int[1];
			String manifest_app_version[] = new String[1];
			int update_app_rate[] = new int[1];
			int numFiles[] = new int[1];
			
			ManifestParser.parseManifestLocalForVersion(App.data().getCurrentConfid(), manifest_app_version, update_app_rate, numFiles);
			
			// A failed comparison leaves the cache unset so the check is redone next time.
			if (!EPUtility.CompareAppVersions(manifest_app_version[0], "8.1.0", intCompare)) return(false);
			App.data().appVersionGreaterThanOrEqualTo810 = intCompare[0];
			if (App.data().appVersionGreaterThanOrEqualTo810 >= 0)
				App.data().bAppVersionGreaterThanOrEqualTo810 = true;
			else
				App.data().bAppVersionGreaterThanOrEqualTo810 = false;
		}
		return(App.data().bAppVersionGreaterThanOrEqualTo810);
    }
    
    public boolean AppVersionGreaterThanOrEqualTo820()
    {
		// Same caching scheme as the 8.0.0 check, compared against 8.2.0.
		if (App.data().appVersionGreaterThanOrEqualTo820 == -2)
		{
			int intCompare[] = new int[1];
			String manifest_app_version[] = new String[1];
			int update_app_rate[] = new int[1];
			int numFiles[] = new int[1];
			
			ManifestParser.parseManifestLocalForVersion(App.data().getCurrentConfid(), manifest_app_version, update_app_rate, numFiles);
			
			// A failed comparison leaves the cache unset so the check is redone next time.
			if (!EPUtility.CompareAppVersions(manifest_app_version[0], "8.2.0", intCompare)) return(false);
			App.data().appVersionGreaterThanOrEqualTo820 = intCompare[0];
			if (App.data().appVersionGreaterThanOrEqualTo820 >= 0)
				App.data().bAppVersionGreaterThanOrEqualTo820 = true;
			else
				App.data().bAppVersionGreaterThanOrEqualTo820 = false;
		}
		return(App.data().bAppVersionGreaterThanOrEqualTo820);
    }
    
    public String getEventAppVersion() {
        /**
         * Read the manifest to find out the version of the application running
         * on the device.
         */ 
        String manifest_app_version[] = new String[1];
        // Reads the field directly rather than through getCurrentConfid, so it relies on the
        // confid already being loaded.
        String confid = mCurrentConfid;
            
        // Number of Item entries in the manifest
        int numFiles[] = new int[1];
         
        try {
             
            FileInputStream fis =FilesUtil.openFileInput(confid, "manifest.xml");
                
            // An unopened manifest gives the empty string, while a manifest without a Manifest
            // tag, or a parse error, gives null.
            if (fis==null)
                return("");
                 
            XmlPullParserFactory parserCreator;
            parserCreator = XmlPullParserFactory.newInstance();
            XmlPullParser parser;
            parser = parserCreator.newPullParser();
                 
            parser.setInput(fis, null);

            int parserEvent = parser.getEventType();
         
            while (parserEvent != XmlPullParser.END_DOCUMENT){
                switch (parserEvent){
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.compareTo("Manifest") == 0)
                        {
                            // If several Manifest tags appear, the last one's app_version
                            // attribute wins; the attribute is null when absent.
                            manifest_app_version[0] = parser.getAttributeValue(null, "app_version");
                        }
                        else if (tag.compareTo("Item") == 0)
                        {
                            // Counts Item entries in the manifest while parsing; the count is not
                            // part of the return value.
                            numFiles[0]++;
                        }
                        break;
                case XmlPullParser.END_TAG:
                        break;
                }
                parserEvent = parser.next();
            }
            // Exceptions after opening skip this close and are only logged, so the method falls
            // through to return whatever version was read before the failure.
            fis.close();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "parseManifestLocalForVersion: FileNotFoundException: "
                    + e.getLocalizedMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, "parseManifestLocalForVersion: IOException: "
                    + e.getLocalizedMessage());
        } catch (XmlPullParserException e) {
			LogUtil.e(TAG, "getEventAppVersion: XmlPullParserException: " + e.getLocalizedMessage());
        }
     	return(manifest_app_version[0]);
	}
}
