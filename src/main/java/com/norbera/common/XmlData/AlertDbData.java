/*
 * Keeps the alert database file (alert.jet) open, replaces it when a new copy is installed or
 * downloaded, and renders its currently active rows as HTML fragments for banners and alerts.
 * Setup and the download callback both lead to ReOpenDatabase, which validates the file, copies it
 * into the databases directory, opens it through OpenDatabase and notifies observers on the first
 * load or when the version stored in the user profile is older. The render methods search the
 * table by current conference time and filter each row through alertActive, which checks its date
 * and time window, the ShouldDisplayAlert criteria and any location boundary. The alert render and
 * IncrementAlertBannersViewed record views in the user profile. The database and table are held
 * per instance, and the render and view-count methods do nothing or return an empty string while
 * the database is closed.
 */
package com.norbera.common.XmlData;

import android.content.pm.PackageManager;
import android.util.Log;

import com.norbera.common.App;
import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Table.AlertTable;
import com.norbera.common.UrlFileStore;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPBoundary;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AlertDbData extends XmlData implements UrlFileStore.UrlFileStoreHandler {
    private static final String TAG = "AlertDbData";

    public AlertDbData() {}

    ////////////////////////////
    // Database
    ////////////////////////////

    private NorbeRaDatabase mAlertDatabase;
    /**
     * Created once a database is open and kept across CloseDatabase, so a reopen re-initialises
     * the same table object against the new database.
     */
    private AlertTable mAlertTable = null;


    /**
     * Synchronized so concurrent callers create the table at most once; returns null until a
     * database has been opened.
     */
    public synchronized AlertTable GetAlertTable() {
        if ((mAlertTable == null) && (mAlertDatabase != null)) {
            mAlertTable = new AlertTable(mAlertDatabase, "alert");
        }
        return mAlertTable;
    }

	public boolean Setup() {
        // Uses the current conference id from the app data.
        return Setup(App.data().getCurrentConfid());
    }

    public boolean Setup(String confid) {

		/* Make sure alert.jet exists in the conference data directory,
		   copying it from the apk assets if needed, then open the db. */

        String alertJetPath = FilesUtil.getFile(confid, "alert.jet");

        File f = new File(alertJetPath);
        // A failed copy is only logged; the result then depends on ReOpenDatabase validating the
        // path.
        if (!f.exists()) {
            if (!EPUtility.copyAssetToFile("data/alert.jet", alertJetPath)) {
                LogUtil.e(TAG, "Alert JET CopyResourceToLocal failed");
            }
        }

        return (ReOpenDatabase(alertJetPath));
    }



    /**
     * Leaves mAlertTable in place; OpenDatabase re-initialises it later.
     */
    void CloseDatabase() {
        if (mAlertDatabase != null) {
            mAlertDatabase.close();
        }
        mAlertDatabase = null;
    }

    NorbeRaDatabase OpenDatabase(String filePath) {

        // ReOpenDatabase calls CloseDatabase first, so on that path the field is null here and a
        // fresh database is opened.
        if (mAlertDatabase == null) {
            mAlertDatabase = new NorbeRaDatabase(null, "alert.jet", false);

            if (mAlertDatabase.OpenFile(filePath)) {
                GetAlertTable();
                if (mAlertTable != null) {
                    mAlertTable.Init(mAlertDatabase);
                }
            } else {
                LogUtil.e(TAG, "NorbeRaDatabase::OpenFile failed");
                // Clearing the field on a failed open makes callers see null and the render
                // methods skip their work.
                mAlertDatabase = null;
            }
        } else {
            LogUtil.e(TAG, "AlertDatabase file does not exist at " + filePath);
            mAlertDatabase = null;
        }
        return mAlertDatabase;
    }

    ////////////////////////////
    // Table - Alert
    ////////////////////////////

    public int GetNumItems() {
        return (mAlertTable.GetNumItems());
    }

    /**
     * Counts one view in the user profile, under privt/alert and the alert id, for each ad banner
     * active now, using the same active and type checks as the banner render but building no HTML.
     */
    public void IncrementAlertBannersViewed() {
        if (mAlertDatabase != null) {
            ArrayList<String> idxs = new ArrayList<String>();

            // calculate current date time
            String curDateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

            // Build list of banner array indices
            GetAlertTable().SearchTimeAndType(curDateTime, "ad", idxs);
            for (int i = 0; i < idxs.size(); i++) {
                AlertData data = new AlertData();
                if (!alertActive(idxs.get(i), data)) {
                    continue;
                }

                // The search result is rechecked, since only rows whose stored type is exactly ad
                // are counted.
                if (!data.GetType().equals("ad")) {
                    continue;
                }

                UserProfile profile = App.data().getUserProfile();
                UserProfileHelper.incrementViewed(profile, "privt", "alert", data.GetId());
                LogUtil.i(TAG, "IncrementAlertBannersViewed: Increment Viewed: Alert: " + data.GetId());
            }
        }
    }

    /**
     * Builds one banners wrapper holding an entry per active ad, pdf, youtube, int/html, xpub or
     * html row, in search order; other types are skipped. confImgLib may be null, in which case
     * the app image library is used for HTTP images. Returns an empty string when the database is
     * closed or no row renders.
     */
    public String GetAlertBannersAsHtmlFragment(DownloadLibrary confImgLib) {
        String html = "";
        int count = 0;
        if (mAlertDatabase != null) {
            ArrayList<String> idxs = new ArrayList<String>();

            // calculate current date time
            String curDateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

            // Build list of banner array indices
            GetAlertTable().SearchTimeAndType(curDateTime, null, idxs);
            for (int i = 0; i < idxs.size(); i++) {
                AlertData data = new AlertData();
                if (!alertActive(idxs.get(i), data)) {
                    continue;
                }

                String name = data.GetName();
                String desc = data.GetDesc();
                String color = data.GetColor();
                // icon holds the alert's URL field and img its icon field; a non-empty URL makes
                // the entry clickable.
                String icon = data.GetURL();
                String img = data.GetIcon();
                img = EPUtility.StringByReplacingResourceImgPathHashCode(img);
                String src = data.GetImg();
                String alertType = data.GetType();
                if (alertType.equals("ad")) {
                    // The wrapper opens on the first rendered row; an ad with no usable image
                    // still raises count, so the wrapper can end up holding no banner, and it is
                    // still closed at the end.
                    if (count == 0) {
                        html += "<div class=\"banners\">";
                    }

                    if ( EPUtility.IsURN(src) ) {
                        ArrayList<String> array = new ArrayList<String>();
                        // A file:res URN with one value names a bundled image; e.g. a single
                        // parsed value logo becomes images/logo.png. Other URNs are left as they
                        // are.
                        if ( EPUtility.ParseURN(src,"file","res",array) ) {
                            if ( array.size() == 1 ) { // img
                                src = "images/" + array.get(0) + ".png";
                            }
                        }
                    } else if ( EPUtility.IsHTTP(src) ) {
                        // map localhost to the emulator's host address
                        if ( src.contains("localhost:8888") ) {
                            src = src.replace("localhost:8888","10.0.2.2:8888");
                        }

                        // use the conference image library, or the default one;
                        // images not downloaded yet are queued and skipped for now
                        DownloadLibrary library = confImgLib;
                        if(library == null) {
                        	library = App.data().getDownloadLibraryManager().getImageLibrary();
                        }
                        DownloadLibraryItem item = library.GetItem(src);
                        // An image not yet in the library is queued and src cleared, so this
                        // banner is left out until a later render finds the downloaded file.
                        if (item != null) {
                        	src = item.GetFilePath();
                        } else {
                            if (!library.AddItem(src)) {
                            	Log.e(TAG, "Unable to download event image " + src);
                            }
                            src = "";
                        }
                    }

                    if (src.length() > 0) {
                        html += "<div class=\"banner\" data-id=\"" + data.GetId() + "\" ";
                        html += " style=\"background-color:#" + color + "\">";

                        if (icon.length() > 0) {
                            // The link is the alert's own URN built from its id, not the stored
                            // URL.
                            html += "<a href=\"" + "urn:norbera:all:alert:id:" + data.GetId() + "\">";
                        }
                        html += "<img class=\"banner_img\" src=\"" + src + "\" onerror=\"$(this).addClass('missing_img');\" alt=\"" + name + "\" />";
                        if (icon.length() > 0) {
                            html += "</a>";
                        }
                        html += "</div>";
                    }
                    count++;
                } else if ( alertType.equals("pdf") ||
                            alertType.equals("youtube") ||
                            alertType.equals("int/html") ||
                            alertType.equals("xpub") ||
                            alertType.equals("html") ) {

                    if (count == 0) {
                        html += "<div class=\"banners\">";
                    }
                    // Appended after the alert's icon as a second background layer beneath it;
                    // int/html gets none, and html gets one only when it has no icon of its own.
                    String default_icon = "";
                    if ( alertType.equals("pdf") )
                        default_icon = ",url(file:///android_asset/images/icon_pdf@2x.png)";
                    else if ( alertType.equals("youtube") )
                        default_icon = ",url(file:///android_asset/images/tab_youtube_sta_b@3x.png)";
                    else if ( alertType.equals("int/html") )
                        default_icon = "";
                    else if ( alertType.equals("xpub") )
                        default_icon = ",url(file:///android_asset/images/tab_video_sta_b@3x.png)";
                    else if ( alertType.equals("html") && img.isEmpty() )
                        default_icon = ",url(file:///android_asset/images/tab_url_sta_b@3x.png)";

                    html += "<div class=\"" + alertType + "\" data-id=\"" + data.GetId() + "\" ";
                    String arrow = "";
                    // A non-empty URL adds the arrow background and an onclick that opens the
                    // alert URN.
                    if (icon.length() > 0) {
                        arrow = "background-image: url(file:///android_asset/images/arrow.png);background-repeat: no-repeat;background-position: 98% center;background-size:10px;cursor:pointer;";
                        html += " onclick=\"window.location.href='urn:norbera:all:alert:id:" + data.GetId()+"'\"";
                    }
                    html += " style=\"background-color:#" + color + ";"+arrow+ "\">";
                    html += "<div class=\"icon_img\" style=\"background-image:url(";
                    html += img+")"+ default_icon;
                    html += "\">";
                    html += "</div>";

                    html += "<span class=\"title\">";
                    html += name;
                    html += "</span>";

                    html += "<span class=\"desc\">";
                    html += desc;
                    html += "</span>";
                    html += "</div>";
                    count++;
                }
            }
            if (count > 0) {
                html += "</div>";
            }
        }
        return html;
    }

    // returns true if dictionary loaded successfully and alert is valid
    private boolean alertActive(String idx, AlertData data) {
        // fetch alert info
        if (GetAlertTable().GetTableData(idx, data)) {
            // verify current day/time
            int curMin  = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
            String curDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

            // Rows without both a start and a stop are never shown.
            String start = data.GetStart();
            String stop = data.GetStop();
            if (start.equals("") || stop.equals("")) {
                LogUtil.d(TAG,"Alert "+idx+" missing start/stop time");
                return false;
            }

            int optStart = EPUtility.GetTimeInMinutesFromDateTime(start);
            int optStop = EPUtility.GetTimeInMinutesFromDateTime(stop);
            String startDate = EPUtility.GetDateFromDateTime(start);
            String stopDate = EPUtility.GetDateFromDateTime(stop);

            // Start and Stop values are in the inclusive range
            // and the time of day is also inclusive: ie a start time of 09:00 and stop time of 10:00 will be true if curMin == 10:00

            // Check date range
            int startSining = EPUtility.CompareDate2(curDate, startDate);
            int stopSining = EPUtility.CompareDate2(curDate, stopDate);
            // The minute bounds apply only on the two end days; e.g. start on day one at 09:00 and
            // stop on day three at 10:00: day one passes from minute 540, day two at any minute,
            // day three up to minute 600.
            if ((startSining >= 0 && stopSining <= 0)) {
                // Check time range
                if ((startSining == 0 && curMin < optStart) || (stopSining == 0 && curMin > optStop)) {
                    return false;
                }

                if (ShouldDisplayAlert(data)) {
                    // check for location URN
                    String urn = data.GetIcon();
                    // An icon field holding a location URN makes the alert also depend on
                    // EPBoundary.isActive for that URN and alert id.
                    boolean bLocationAlert = urn.startsWith("urn:norbera:all:location:");
                    EPBoundary epBoundary = null;
                    if (bLocationAlert) {
                        epBoundary = new EPBoundary(urn, data.GetId());
                    }

                    // if location boundary entry then check whether active
                    return (bLocationAlert == false || (epBoundary != null && epBoundary.isActive()));
                }
            }
        }
        return false;
    }

    /**
     * Each criteria string is name=value|value entries joined by colons; every entry must match,
     * and any one value within an entry is enough. E.g. device os=and:vers=12|13 passes only when
     * the app version code is 12 or 13. An entry without exactly one equals sign, or with an
     * unknown name, rejects the alert; empty device and user type accept it at once.
     */
    public boolean ShouldDisplayAlert(AlertData data) {
        // Perform two checks: one on device, and the other on type
        // 1] Device Criteria Check:
        String device = data.GetDevice();
        if ((device == null || device.length() == 0) &&
            (data.GetUserType() == null || data.GetUserType().length() == 0)) {
            // No device or user-type check criteria found in DB... leave now.
            return true;
        }

        String deviceCriteria = data.GetDevice();
        if (deviceCriteria.length() > 0) {
            String[] array = deviceCriteria.split(":", -1);
            ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(array)); for (String oneDevice: arrayList) {
                String[] deviceSplit = oneDevice.split("=", -1);
                ArrayList<String> nameValList = new ArrayList<String>(Arrays.asList(deviceSplit));
                if (nameValList.size() != 2) {
                    // Invalid criteria entry... leave now
                    return false;
                }
                String name = nameValList.get(0);
                String valsStr = nameValList.get(1);
                String[] nameValuesSplit = valsStr.split("\\|", -1);
                ArrayList<String> values = new ArrayList<String>(Arrays.asList(nameValuesSplit));
                if (values.size() == 0) {
                    // Invalid criteria entry... leave now
                    return false;
                }
                boolean bMatched = false;
                if (name.equals("os")) {
                    for (int i = 0; i < values.size(); i++) {
                        if (values.get(i).equals("and")) {
                            bMatched = true;
                            break;
                        }
                    }
                } else if (name.equals("vers")) {
                    // Get app version code
                    int nAppVersion = 0;
                    try {
                        // A failed package lookup leaves version 0, which then only matches a
                        // listed 0.
                        nAppVersion = App.getAppContext().
                                getPackageManager().
                                getPackageInfo(App.data().getPackageName(), 0).versionCode;

                    } catch (PackageManager.NameNotFoundException e) {
                        // version stays 0
                    }

                    String appVersion = "" + nAppVersion;
                    for (int i = 0; i < values.size(); i++) {
                        if (values.get(i).equals(appVersion)) {
                            bMatched = true;
                            break;
                        }
                    }
                } else if (name.equals("sessionid")) {
                    // Only the first listed value is checked for sessionid.
                    if (UserProfileHelper.SessionIdInSchedule(values.get(0))) {
                        bMatched = true;
                    }
                }
                if (!bMatched) {
                    // Device did not match, leave now as table entry is not for this device
                    return false;
                }

            } // for each split by ":" characters
        }

        // 2] User Criteria Check: the entry requires a logged-in user
        // matching the listed user ids or profile types.
        String userTypeCriteria = data.GetUserType();
        if (userTypeCriteria.length() > 0) {
            UserProfile profile = App.data().getUserProfile();
            // Any user-type criteria require a logged-in profile before the entries are read.
            if (!(profile != null && profile.IsLoggedIn())) {
                // User type criteria in DB entry is present, but user is not logged in. Leave now.
                return false;
            }

            String[] profileTypesArray = userTypeCriteria.split(":", -1);
            ArrayList<String> array = new ArrayList<String>(Arrays.asList(profileTypesArray));
            for (String profileTypes: array) {
                String[] typeSplit = profileTypes.split("=", -1);
                ArrayList<String> nameValList = new ArrayList<String>(Arrays.asList(typeSplit));
                if (nameValList.size() != 2) {
                    // Invalid criteria entry... leave now
                    return false;
                }
                String name = nameValList.get(0);
                String valsStr = nameValList.get(1);
                String[] nameValuesSplit = valsStr.split("\\|", -1);
                ArrayList<String> values = new ArrayList<String>(Arrays.asList(nameValuesSplit));
                if (values.size() == 0) {
                    // Invalid criteria entry... leave now
                    return false;
                }
                boolean bMatched = false;
                if (name.equals("user")) {
                    for (int i = 0; i < values.size(); i++) {
                        // user matches the profile's own id; type below matches the
                        // user/profile/type item and fails when that item is absent.
                        if (values.get(i).equals(profile.GetMyId())) {
                            bMatched = true;
                            break;
                        }
                    }
                } else if (name.equals("type")) {
                    UserProfileItem profileItem = profile.GetItem("user", "profile", "type");
                    if (profileItem != null) {
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i).equals(profileItem.GetVal())) {
                                bMatched = true;
                                break;
                            }
                        }
                    }
                }

                if (!bMatched) {
                    // User did not match, leave now as table entry is not for this user
                    return false;
                }
            } // for each split by ":" characters
        }
        return true;
    }


	/**
	 * Wraps every active row of type alert in an alerts div, each clickable through its URN, and
	 * counts a view for each one rendered, so every call that renders an alert raises its viewed
	 * count. The wrapper is present even when no alert is active; an empty string means the
	 * database is closed.
	 */
	public String GetAlertItemsAsHtmlFragment() {
		String html = "";
        UserProfile profile = App.data().getUserProfile();

		if (mAlertDatabase != null) {
			ArrayList<String> idxs = new ArrayList<String>();

            // calculate current date time
            String curDateTime =
                    EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

            // Build list of alert ids
            GetAlertTable().SearchTimeAndType(curDateTime, "alert", idxs);
			html += "<div class=\"alerts\">";
			for (int i=0; i<idxs.size(); i++) {
				AlertData data = new AlertData();
                if (!alertActive(idxs.get(i), data)) {
                    continue;
                }

                if (!data.GetType().equals("alert")) {
                    continue;
                }

                String name = data.GetName();
				String desc = data.GetDesc();
				
				html += "<div class=\"alert\" data-id=\"" + data.GetId() + "\"";
                html += " onclick=\"window.location.href='urn:norbera:all:alert:id:"+data.GetId()+"'\"";
				html += ">";
				html += "<div class=\"alert_title\">";
				html += name;
				html += "</div>";

				html += "<div class=\"alert_desc\">";
				html += desc;
				html += "</div>";

				html += "</div>";

                // Increment ViewedCount value in the UserProfile
                UserProfileHelper.incrementViewed(profile, "privt", "alert", data.GetId());
			}
			html += "</div>";
		}
		return html;
	}

	/**
	 * Makes the first successful reopen of this instance notify observers even when the stored
	 * version is not older.
	 */
	private boolean bFirstLoad = true;

	public boolean ReOpenDatabase(String path, String name) {
		// Plain concatenation, so path must end with a separator when name is a bare file name.
		return ReOpenDatabase(path+name);
	}

	/**
	 * Returns true once the new file is validated, copied and opened, whether or not observers
	 * were notified. An invalid file leaves the open database untouched; past validation the
	 * current database is closed and the stored copy deleted before copying, so a failed copy or
	 * open leaves none open.
	 */
	public boolean ReOpenDatabase(String filepath) {
		boolean result = false;

		String newDbFilepath = filepath;
		String alertJetStoragePath = FilesUtil.getDatabaseFile("alert.jet");

		if ( !NorbeRaDatabase.checkDatabaseWithPath(newDbFilepath) ) {
			LogUtil.e(TAG, "Downloaded alert database, does not validate: " + filepath);
		} else {
			CloseDatabase();
			// Removes the app database named alert.jet before the new copy is written to the
			// database file path.
			App.getAppContext().deleteDatabase("alert.jet");

			 // Copy new alert.jet file from filepath to the 'databases' directory
			if (FilesUtil.copyFileToFile(newDbFilepath, alertJetStoragePath) == true) {

				LogUtil.i(TAG, "Copying alert.jet from " + newDbFilepath + " to " + alertJetStoragePath);

				NorbeRaDatabase newAlertDb = OpenDatabase(alertJetStoragePath);
				// Compare the table version with the one stored in the UserProfile; if newer
				// (or on first load), store the new version and notify observers
				if (newAlertDb != null) {
					UserProfile profile = App.data().getUserProfile();
					GetAlertTable();
					if (mAlertTable != null) {
						mAlertTable.Init(newAlertDb);
				}

					// A missing profile version leaves 0, so any positive table version counts as
					// newer; an unparsable one is treated as equal and notifies only on first
					// load. If GetVersion fails, current_version[0] stays 0 and again only the
					// first load notifies.
					int last_version = 0;
					int[] current_version = new int[1];
					if (mAlertTable.GetVersion(current_version)) {
						UserProfileItem upData = profile.GetItem("alert", "version", "");
						if (upData != null) {
							try {
								last_version = Integer.parseInt(upData.GetVal());
							} catch (java.lang.Exception e) {
								last_version = current_version[0];
								LogUtil.e(TAG, "Exception converting UserProfile alert version to integer");
							}
						} else {
							LogUtil.w(TAG, "Unable to fetch alert table version from UserProfile");
						}
					} else {
						LogUtil.e(TAG, "Unable to fetch alert table version from alertTable");
					}

					if ((bFirstLoad == true) || (last_version < current_version[0])) {
						LogUtil.i(TAG, "New alert DB available version: " + current_version[0]);
						bFirstLoad = false;
						// Storing the version before notifying means reopening the same file later
						// notifies no one.
						profile.AddWithSystem("alert", "version", "", String.valueOf(current_version[0]));

						NotifyObservers();
						LogUtil.i(TAG, "Notifying observers");
					}

					result = true;
				} else {
					LogUtil.e(TAG, "Unable to open alert database");
				}
			} else {
				LogUtil.e(TAG, "Unable to copy alert DB file to databases directory");
			}
		}
		return result;
	}

	/**
	 * The archive is unpacked with FilesUtil.unzip before alert.jet under path is reopened; on
	 * unzip failure the current database stays as it is.
	 */
	public void UrlFileUpdate(String url, String path, String filename) {

        /*
         * Alert DB comes as a zip file containing the alert.jet file,
         * so uncompress it first and then reopen the DB
         */

        if (FilesUtil.unzip(path, "/alert.zip")) {
            ReOpenDatabase(path, "alert.jet");
        } else {
            LogUtil.e(TAG, "Unable to unzip alert DB file to databases directory");
        }
	}

	public void UrlFileUpdateFailed(String url, int result) {
		// A failed download is only logged; the open database stays in use.
		LogUtil.e(TAG, "UrlFileUpdateFailed(" + url + ") = " + result);
	}


	///////////////////////////
	// Observer Pattern
	///////////////////////////

    public void NotifyObservers() {
        // The changed flag must be set first; Observable-style notifyObservers sends nothing while
        // it is clear.
        setChanged();
        notifyObservers();
    }
}
