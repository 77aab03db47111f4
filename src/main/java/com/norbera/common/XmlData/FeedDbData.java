/*
 * Keeps a local feed database in step with a server through a lazily created shared instance. It
 * polls an HTTP endpoint for the current feed version, download URL and poll interval, and starts
 * a download when the remote version is newer than the one stored in the user profile. Setup
 * installs the bundled database on first run, sends one version request and opens the database. A
 * downloaded zip arrives through UrlFileUpdate and is unpacked; ReOpenDatabase then validates it,
 * replaces the copy in the databases directory, records its version and notifies observers. The
 * poll loop and the response handler share requestInterval and lastRequesTS.
 */
package com.norbera.common.XmlData;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.HttpConnection;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.ResponseXml;
import com.norbera.common.Table.FeedTable;
import com.norbera.common.UrlFileStore;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDbData extends XmlData implements UrlFileStore.UrlFileStoreHandler
{
    private final static String TAG="FeedDbData";

    /**
     * The single shared instance, created and set up by Get() and cleared by Stop().
     */
    protected static FeedDbData mFeedDbData = null;

    /**
     * Built lazily by GetFeedTable and bound to mFeedDatabase; null while no database is open.
     */
    private FeedTable           mFeedTable = null;
    /**
     * Null whenever the database is closed or failed to open, which is also the signal
     * OpenDatabase checks before opening a new one.
     */
    private NorbeRaDatabase  mFeedDatabase;

    // The interval between version requests - in seconds
    private int  requestInterval = 30;

    // Time since the last request after which StartTimer() requests immediately - in seconds
    private static long   INTERVAL_BEFORE_FORCED_REQUEST_ON_START = 5*60;
    /**
     * UTC seconds of the last version request sent while online; it starts at 0, so the first
     * StartTimer check always passes.
     */
    private        long   lastRequesTS = 0L;
    /**
     * Makes the first successful ReOpenDatabase notify observers even when the stored version is
     * not older than the table's.
     */
    private        boolean bFirstLoad = true;

    /**
     * Receives the HTTP reply on the Looper of the thread that created it, so RequestFeedVersion
     * must run on a thread with a Looper. The reply is unpacked in layers: an XML envelope with a
     * success flag, then a JSON body carrying version, feedurl and interval.
     */
    private class HttpPostVersionHandler extends Handler {
        @Override
        public void handleMessage (Message msg)
        {
            switch (msg.what)
            {
                // Only message code 2 is handled; every other code falls through to
                // super.handleMessage unchanged.
                case 2:
                {
                    try
                    {
                        Map<?, ?> responseHeaders = (Map<?, ?>) msg.obj;

                        // The connection result sits in a map under "connData", and only the first
                        // element of that list is read as the response body.
                        List<?> postResult = (List<?>) responseHeaders.get("connData");
                        String data = (String)postResult.get(0);

                        if(data != null)
                        {
                            InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));        // Parse() needs an InputStream

                            ResponseXml responseXml = new ResponseXml();

                            if(responseXml.Parse(is))
                            {
                                if(responseXml.IsSuccess())
                                {
                                    // JSONObject Decoder
                                    JSONObject jObject = null;

                                    boolean isJson = true;
                                    try
                                    {
                                        // A body that is not a JSON object is logged below rather
                                        // than thrown, so one bad reply cannot stop later polls.
                                        jObject = new JSONObject(responseXml.GetData());
                                    }
                                    catch(JSONException ex)
                                    {
                                        isJson=false;
                                    }

                                    if(isJson == true)
                                    {
                                        // Missing fields come back as "" from GetStringFromJson,
                                        // so a missing version or interval throws
                                        // NumberFormatException here and ends this reply at the
                                        // catch below.
                                        final int    remote_version = Integer.parseInt(GetStringFromJson(jObject, "version"));
                                        String       feedUrl        = GetStringFromJson(jObject, "feedurl");
                                        final int    remote_interval = Integer.parseInt(GetStringFromJson(jObject,"interval"));

                                        // Map localhost and https 10.0.2.2 URLs to "http://10.0.2.2:8888/"
                                        if (feedUrl.startsWith("https://localhost:8888/")) feedUrl = feedUrl.replace("https://localhost:8888/", "http://10.0.2.2:8888/");
                                        if (feedUrl.startsWith("http://localhost:8888/"))  feedUrl = feedUrl.replace("http://localhost:8888/", "http://10.0.2.2:8888/");
                                        if (feedUrl.startsWith("https://10.0.2.2:8888/"))  feedUrl = feedUrl.replace("https://10.0.2.2:8888/", "http://10.0.2.2:8888/");


                                        // Each response both schedules and validates:
                                        // requestInterval is only updated once this range check
                                        // passes, so an out-of-range value (e.g. 10 or 6000) is
                                        // logged as invalid here and the timer keeps its current
                                        // interval. A missing "interval" field becomes
                                        // "" and throws NumberFormatException, caught below.
                                        if(remote_version >= 0 && feedUrl.length() > 0 && EPUtility.IsHTTP(feedUrl) && remote_interval >=20 && remote_interval < 5000) // make sure the interval is within the accepted range
                                        {
                                            // The interval is stored before the version
                                            // comparison, so it applies even when no download
                                            // follows. The runnable reads it each time it reposts
                                            // itself, so a value of 60 makes the following delays
                                            // 60000 ms.
                                            requestInterval = remote_interval;
                                            int[] local_version = new int[1];
                                            // GetFeedVersion reads the version saved in the user
                                            // profile, or 0 if none is saved.
                                            if(GetFeedVersion(local_version))
                                            {
                                                // A download happens only when the remote version is
                                                // strictly greater: local 4 and remote 5 downloads,
                                                // while 5 and 5 only logs. Within this class the
                                                // stored version changes only in ReOpenDatabase, so
                                                // each poll keeps requesting the file until a newer
                                                // database has been opened.
                                                if (local_version[0] < remote_version)
                                                {
                                                    LogUtil.i(TAG, "FeedDbData::DownloadIt" + feedUrl);

                                                    Request(feedUrl);
                                                }
                                                else
                                                {
                                                    LogUtil.e(TAG, "Remote version ("+ remote_version +") not greater than local version (" + local_version[0] + ")");
                                                }
                                            }
                                            else
                                            {
                                                LogUtil.e(TAG, "GetFeedVersion failed:");
                                            }
                                        }
                                        else
                                        {
                                            LogUtil.e(TAG, "Invalid data received: " + remote_version + ", " + feedUrl + ", " +  remote_interval);
                                        }
                                    }
                                    else
                                    {
                                        LogUtil.e(TAG, "Failed to parse json: " + responseXml.GetData());
                                    }
                                }
                                else
                                {
                                    LogUtil.e(TAG, "responseXml IsSuccess false");
                                }
                            }
                            else
                            {
                                LogUtil.e(TAG, "Parse failed");
                            }
                        }
                        else
                        {
                            LogUtil.e(TAG, "responseHeaders connData missing");
                        }

                    }
                    catch(UnsupportedEncodingException ex)
                    {
                        LogUtil.e(TAG, "UnsupportedEncodingException: " + ex.getLocalizedMessage());
                    }
                    catch(NumberFormatException ex)
                    {
                        LogUtil.e(TAG, "NumberFormatException: " + ex.getLocalizedMessage());
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Returns "" when the field is missing or cannot be read as a string. Callers depend on that
     * value: feedurl fails the length check, and Integer.parseInt("") throws
     * NumberFormatException.
     */
    public static String GetStringFromJson(JSONObject jsonObj, String fieldName)
    {
        String fieldStr = "";

        try
        {
            fieldStr = jsonObj.getString(fieldName);
        }
        catch(JSONException ex)
        {

        }

        return fieldStr;
    }

    /**
     * Synchronized, so concurrent first callers get one instance, and Setup runs once inside the
     * lock. The instance's Handler field is created here, so the first caller's thread needs a
     * Looper.
     */
    public static synchronized FeedDbData Get()
    {
        if (mFeedDbData == null)
        {
            mFeedDbData = new FeedDbData();
            mFeedDbData.Setup();
        }

        return mFeedDbData;
    }

    /**
     * Closes the database and drops the instance, so the next Get() builds a new one and runs
     * Setup again, for example with a different current config id.
     */
    public static synchronized void Stop()
    {
        if (mFeedDbData != null)
        {
            mFeedDbData.CloseDatabase();
            mFeedDbData = null;
        }
    }

    // Periodically requests the feed version from the server
    private Handler handler   = new Handler();
    /**
     * Reposts itself after every request, making a repeating loop until StopTimer removes it.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            RequestFeedVersion(App.data().getDefine("EP_FEED_URL"));
            handler.postDelayed(runnable, requestInterval * 1000);
        }
    };

    /**
     * Schedules the first loop run after requestInterval seconds. It also requests at once if more
     * than 300 seconds have passed since the last request: with lastRequesTS at 1000 and the clock
     * at 1400, 400 exceeds 300, so a request is sent immediately.
     */
    public void StartTimer()
    {
        handler.postDelayed(runnable, requestInterval * 1000);

        // If more than five minutes have passed since the last request, request the version now.
        if(((EPTime.GetTimeSec(EPTime.LOC_UTC) - lastRequesTS) > INTERVAL_BEFORE_FORCED_REQUEST_ON_START))
        {
            RequestFeedVersion(App.data().getDefine("EP_FEED_URL"));
        }
    }
    public void StopTimer()
    {
        // A null token removes every pending callback and message on this handler, including the
        // queued runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns null until a database is open; once built, the same FeedTable is reused until
     * ReOpenDatabase clears it.
     */
    synchronized public FeedTable GetFeedTable()
    {
        if (mFeedTable == null && mFeedDatabase != null)
            mFeedTable = new FeedTable(mFeedDatabase, "feed");
        return mFeedTable;
    }

    public boolean Setup()
    {
        return Setup(App.data().getCurrentConfid());
    }

    /**
     * The feed file lives under a per-config path. The bundled asset is copied there only when the
     * file is missing; a copy failure is only logged. The version request is sent before the
     * database opens, and its reply is handled later through the handler.
     */
    public boolean Setup(String confid)
    {
        //Setup feed.jet if it does not already exist
        String filepath = FilesUtil.getFile(confid, "feed.jet");

        File file = new File(filepath);
        if (!file.exists())
        {
            if (!EPUtility.copyAssetToFile("data/feed.jet", filepath))
            {
                LogUtil.e(TAG, "Feed JET CopyResourceToLocal failed");
            }
        }

        RequestFeedVersion(App.data().getDefine("EP_FEED_URL"));


        return ReOpenDatabase(filepath);

    }

    /**
     * Clearing the reference is what lets OpenDatabase open a new file afterwards.
     */
    void CloseDatabase()
    {
        if (mFeedDatabase != null)
            mFeedDatabase.close();

        mFeedDatabase = null;
    }

    /**
     * Opens only when no database is held, which is why ReOpenDatabase closes first. It returns
     * null when OpenFile fails, and it initialises the feed table on the new database before
     * returning.
     */
    NorbeRaDatabase OpenDatabase(String filePath)
    {
        if (mFeedDatabase == null)
        {
            mFeedDatabase = new NorbeRaDatabase(null,  "feed.jet", false);

            if (mFeedDatabase.OpenFile(filePath))
            {
                GetFeedTable();

                if (mFeedTable != null)
                {
                    mFeedTable.Init(mFeedDatabase);
                }
            }
            else
            {
                LogUtil.e(TAG, "NorbeRaDatabase::OpenFile failed");
                mFeedDatabase = null;
            }
        }
        else
        {
            LogUtil.e(TAG, "FeedDatabase file does not exist at " + filePath);
            mFeedDatabase = null;
        }

        return mFeedDatabase;
    }

    /**
     * Returns true on every path. A stored value that is not numeric makes Integer.parseInt throw
     * NumberFormatException, which the version handler catches.
     */
    private static boolean GetFeedVersion(int[] version)
    {
        UserProfileItem item = App.data().getUserProfile().GetItem("feed", "version", "");

        if (item != null)
        {
            version[0] = Integer.parseInt(item.GetVal());
        }
        else
        {
            version[0] = 0;
        }

        return true;
    }

    /*********************************************************************************************
     * RequestFeedVersion() asks the server for the current feed version
     * The response is handled by HttpPostVersionHandler
     * ******************************************************************************************/
    void RequestFeedVersion(String apiUrl)
    {
        // Empty or non-HTTP URLs are logged and skipped. Unlike the response handler, only the
        // http localhost prefix is rewritten here.
        if (apiUrl.length() > 0 && EPUtility.IsHTTP(apiUrl))
        {
            // Replace "http://localhost:8888/" with "http://10.0.2.2:8888/"
            if (apiUrl.startsWith("http://localhost:8888/")) apiUrl = apiUrl.replace("http://localhost:8888/", "http://10.0.2.2:8888/");

            // When offline, nothing is sent and lastRequesTS stays unchanged, so the next
            // StartTimer can still force a request.
            if(ConnectivityUtil.isOnline() == true)
            {
                // The timestamp is taken as the request is sent, not when the reply arrives.
                lastRequesTS = EPTime.GetTimeSec(EPTime.LOC_UTC);

                // Each request gets its own handler and connection object.
                HttpPostVersionHandler httpPostTrackingHandler = new HttpPostVersionHandler();

                HttpConnection mHttpPostTracking = new HttpConnection(httpPostTrackingHandler);
                mHttpPostTracking.SetTimeout(10000);

                // Names and values are parallel lists paired by position, so both lists must keep
                // the same order.
                final ArrayList<String> names = new ArrayList<String>();
                names.add("confid");
                names.add("interface");
                names.add("action");


                ArrayList<String> values = new ArrayList<String>();
                values.add(App.data().getCurrentConfid());
                values.add("feed");
                values.add("get_version");

                // Fire the request
                mHttpPostTracking.post(apiUrl, names, values, "", null);
            }
        }
        else
        {
            LogUtil.e(TAG, "RequestFeedVersion Invalid input url: " + apiUrl);
        }

    }



    /**
     * Reads mFeedTable directly rather than through GetFeedTable, so a database must have been
     * opened first.
     */
    public int GetNumItems()
    {
        return mFeedTable.GetNumItems();
    }

    public boolean ReOpenDatabase(String path, String fileName)
    {
        // The two parts are joined by plain concatenation, with no separator added.
        String fileSpec = path + fileName;

        return ReOpenDatabase(fileSpec);
    }

    /**
     * Returns false if the file fails validation, cannot be copied into the databases directory,
     * or cannot be opened. A failure only to read a version still returns true.
     */
    public boolean ReOpenDatabase(String filepath)
    {
        boolean ret = true;

        String dbFullPath = FilesUtil.getDatabaseFile("feed.jet");

        // Only use databases that validate
        if ((ret = NorbeRaDatabase.checkDatabaseWithPath(filepath)) == false)
        {
            LogUtil.e(TAG, "Downloaded feed database, does not validate: " + filepath);
        }
        else
        {
            // Close and delete the existing feed database
            CloseDatabase();

            // The old database is closed before it is deleted and replaced by the validated file.
            App.getAppContext().deleteDatabase("feed.jet");

            //Copy over the feed database
            if ((ret = FilesUtil.copyFileToFile(filepath, dbFullPath)) == true)
            {
                LogUtil.i(TAG, "Copying feed.jet from " + filepath + " to " + dbFullPath);

                NorbeRaDatabase feedDB = OpenDatabase(dbFullPath);

                if(feedDB != null)
                {
                    UserProfile up = App.data().getUserProfile();

                    // Refresh the feed table reference
                    mFeedTable = null;
                    mFeedTable= GetFeedTable();


                    int last_version = 0;
                    // Stays 0 if GetVersion fails, because new int arrays start at zero.
                    int[] current_version = new int[1];

                    if(mFeedTable.GetVersion(current_version))
                    {
                        UserProfileItem upData = up.GetItem("feed",  "version", "");

                        if(upData != null)
                        {
                            try
                            {
                                last_version = Integer.parseInt(upData.GetVal());
                            }
                            catch(Exception ex)
                            {
                                // An unreadable stored version is treated as equal to the table's,
                                // so only a first load can still notify.
                                last_version = current_version[0];

                                LogUtil.e(TAG, "Exception converting UserProfile feed version to integer");
                            }
                        }
                        else
                        {
                            LogUtil.w(TAG, "Unable to fetch feed table version from UserProfile");
                        }

                    }
                    else
                    {
                        LogUtil.e(TAG, "Unable to fetch feed table version from feedTable");
                    }

                    // Notifies on first load or when the table is newer: stored 3 and table 5
                    // gives 3 < 5, so "5" is saved to the profile and observers are told. A
                    // missing profile entry leaves last_version at 0, so any positive table
                    // version notifies.
                    if(bFirstLoad == true || (last_version < current_version[0]))
                    {
                        LogUtil.i(TAG, "New feed DB available version: " + current_version[0]);
                        bFirstLoad = false;

                        up.AddWithSystem("feed",  "version", "", String.valueOf(current_version[0]));

                        // Notify on first load or when the DB version has changed
                        NotifyObservers();

                        LogUtil.i(TAG, "Notifying observers");
                    }

                }
                else
                {
                    ret = false;
                    LogUtil.e(TAG, "Unable to open feed database");
                }

            }
            else
            {
                LogUtil.e(TAG, "Unable to copy feed DB file to databases directory");
            }
        }

        return ret;
    }

    /**
     * Only the download directory is used: feed.zip is unpacked there and feed.jet from that
     * directory is reopened; url and fileName are not read.
     */
    @Override
    public void UrlFileUpdate(String url, String path, String fileName)
    {
        // A new feed database is downloaded
        if (FilesUtil.unzip(path, "/feed.zip"))
        {
            ReOpenDatabase(path, "feed.jet");
        }
        else
        {
            LogUtil.e(TAG, "Unable to unzip feed DB file to databases directory");
        }
    }

    @Override
    public void UrlFileUpdateFailed(String url, int nResultCode)
    {
        LogUtil.e(TAG, "UrlFileUpdateFailed(" + url + ") = " + nResultCode);
    }

    /**
     * Called on first load and whenever a newer database version is opened; setChanged comes
     * before notifyObservers so the change flag is set when observers are notified.
     */
    public void NotifyObservers()
    {
        setChanged();
        notifyObservers();
    }
}
