package com.norbera.common;

import android.app.Activity;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LocationUtil;

import java.util.ArrayList;

/**
 * Static helpers that record tracking, notes, blocks and bookmarks in a UserProfile as items keyed
 * by table, type and tid.
 */
public class UserProfileHelper {
	
	////////////////////////////////////////////////////////////////////////////////////
	// Tracking
	////////////////////////////////////////////////////////////////////////////////////
	
	public static void incrementViewed(UserProfile up, String perm, String table, String tid) {
        increment(up, "viewed", perm, table, tid);
	}
	
	public static void incrementClicked(UserProfile up, String perm, String table, String tid) {
        increment(up, "clicked", perm, table, tid);
	}
	
	/**
	 * Existing items are always counted, whatever perm is passed; a new item is created only for
	 * "priv" or "privt", so other permissions never start a count.
	 */
	public static void increment(UserProfile up, String type, String perm, String table, String tid) {
        // Increments if already exists, otherwise creates the tracked item
        // (only for the "priv" and "privt" permissions).
        if (up.ItemExists(table, type, tid, up.GetUID())) {
            // The uid is passed so only this user's item is incremented.
            up.Increment(table, type, tid, up.GetUID(), "1");
        } else if (perm.equals("priv") || perm.equals("privt")) {
            up.AddWithPerm(perm, table, type, tid, up.GetUID(), "store", "1");
        }
	}
	
	// Determines whether an item has previously been viewed.
    public static boolean hasBeenViewed(UserProfile up, String table, String tid) {
    	
    	// Checked without a uid, so an item stored for any uid counts as viewed.
    	return up.ItemExists(table, "viewed", tid);
        
    } // end hasBeenViewed function
    
    // Stores that an alert or message has been notified.
    public static void markNotified(UserProfile up, String id) {
    	
    	// Only adds one time... we don't count the number of notifications -
        // merely that the item has been notified.
        if (!up.ItemExists("alert", "notified", id)) {
        	
            // Stored with an empty value; only the presence of the item matters, and its timestamp
            // is what notifiedSecAgo reads.
            up.AddWithPerm("priv", "alert", "notified", id, up.GetUID(), "store", "");
        }
    }
    
    // Returns whether or not the specified alert/message has been marked as
    // notified.
    public static boolean hasBeenNotified(UserProfile up, String id) {
    	
    	return up.ItemExistsWithPerm("priv", "alert", "notified", id);
    	
    } // end hasBeenNotified
    
    // Returns the number of seconds since this alert/message was notified.
    public static long notifiedSecAgo(UserProfile up, String id) {
    	
    	// If this message has been notified, return time since notification.
        if (up.ItemExistsWithPerm("priv", "alert", "notified", id)) {
        	
            // Must match private permission explicitly.
            UserProfileItem i = up.GetItemWithPerm("alert", "notified", id, "priv");
            // The perm is compared again because only a "priv" item's timestamp is trusted here.
            if (i != null && i.GetPerm().equals("priv")) {
            	
                // Timestamp of the stored item.
                String tsString = i.GetTS();
                
                // Assumes the stored timestamp is numeric seconds; a non-numeric value throws
                // NumberFormatException.
                long firstViewTs = Long.parseLong(tsString);
                
                // Get the current timestamp in seconds.
                long currSec = Long.parseLong(UserProfile.GetTime());
                
                // For example, notified at 1000 and now 1090 gives 90; the result can be negative
                // if the clock moved back.
                return currSec - firstViewTs;
            }
        }
        // For all other cases, return 0.
    	return 0;
    }
    
    // Returns a comma-separated list of message ids which have been flagged
    // as notified, for query purposes.
    public static String notifiedList(UserProfile up) {
    	
    	// An empty list yields "", and three ids yield "a, b, c", with a space after each comma as
    	// produced by ArrayList.toString.
    	ArrayList<String> idList = new ArrayList<String>();
        
        // Get all message item ids as list.
        up.GetDistinctFieldArrayFromTypeAndPerm("alert", "notified", "priv", idList);
        
        // Strip brackets from list.
        return idList.toString().replace("[", "").replace("]", "");
    	
    } // end notifiedList function
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Message
	////////////////////////////////////////////////////////////////////////////////////
    
    // Returns whether the specified user is blocked from sending messages.
    public static boolean isUserBlocked(UserProfile up, String userId) {
    	
    	// Any "message" item under "block" for this user counts as a block, whatever its value.
    	return up.ItemExists("block", "message", userId);
    	
    } // end isUserBlocked function
    
    // Sets whether the specified user is blocked from sending messages - if
    // false, removes the "message" block for that user.
    public static void setUserBlocked(UserProfile up, String userId, boolean bBlock) {
    	
    	if (bBlock) {
    		// The "0" index and value are placeholders; isUserBlocked only checks presence.
    		up.AddWithPrivate("block", "message", userId, "0", "0");
    	} else {
    		// Removes the block item; called when no block exists, the profile's Remove decides
    		// the outcome.
    		up.Remove("block", "message", userId);
    	}
    	
    } // end setUserBlocked function
    
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Search
	////////////////////////////////////////////////////////////////////////////////////
    
    public static void trackSearch(UserProfile up, String table, int results, String searchStr) {
    	
        // Lowercased before the tracking check so stored queries compare case-insensitively.
        String s = searchStr.toLowerCase();
        
        // Only the exact string "true" enables tracking; any other value skips it.
        if (App.data().getDefine("EP_ENABLE_SEARCH_TRACKING").equals("true")) {
            String resultsStr = String.valueOf(results);
            // The current UTC second is the tid, so two searches in the same second in one table
            // share a tid.
            String tid = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
            up.AddWithPrivate(table, "search", tid, resultsStr, s);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Notes
	////////////////////////////////////////////////////////////////////////////////////
    
    // Returns the note field value of the specified item.
    public static String noteGet(String table, String tid) {
    	
    	// Returns the note value, if it exists. Otherwise blank string.
        UserProfileItem item = App.data().getUserProfile().GetItem(table, "note", tid);
        // A missing note and an empty note both give "", which noteExists treats the same.
        return (item != null) ? item.GetVal() : "";
        
    } // end noteGet function
    
    
    // Returns whether a note exists for the specified item.
    public static boolean noteExists(String table, String tid) {
    	
    	// We can assume the note exists if it isn't a blank string.
    	return !noteGet(table, tid).equals("");
    	
    } // end noteExists
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Field Tabs (bookmark/schedule)
	////////////////////////////////////////////////////////////////////////////////////
    
    public static boolean itemAdd(Activity activity, String table, String type, String tid) {
    	
    	// The tid is stored as the value too; the activity argument is not used.
    	return App.data().getUserProfile().Add(table, type, tid, "0", "store", tid);
    }
    
    public static boolean itemRemove(String table, String type, String tid) {
    	
    	return App.data().getUserProfile().Remove(table, type, tid);
    }
    
    public static boolean itemExists(String table, String type, String tid) {
    	
    	return App.data().getUserProfile().ItemExists(table, type, tid);
    }
    
    /**
     * Flips the bookmark or schedule state and returns the result of whichever add or remove ran.
     */
    public static boolean togglePrimaryField(Activity activity, String table, String type, String tid) {
        
    	if (itemExists(table, type, tid)) {
    		return itemRemove(table, type, tid);
    	} else {
    		return itemAdd(activity, table, type, tid);
    	}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
	// Tours
	////////////////////////////////////////////////////////////////////////////////////
    
    public static void trackFeatureTourNoThanks(UserProfile up) {
    	
    	// Each call adds another item; nothing here checks whether a tour choice was already
    	// recorded.
    	up.AddWithPrivate("tour", "no_thanks", "", up.GetUID(), "1");
    	
    } // end trackFeatureTourNoThanks
    
    
    public static void trackFeatureTourTaken(UserProfile up) {
    	
    	up.AddWithPrivate("tour", "taken", "", up.GetUID(), "1");
    	
    } // end trackFeatureTourTaken function
    
    
    ////////////////////////////////////////////////////////////////////////////////////
	// General
	////////////////////////////////////////////////////////////////////////////////////
    
    // Loads initial context tracking data - to be performed each app startup.
    public static void trackAppStartup() {
    	
    	// Meant to run once per app start; os and type are added on every call.
    	UserProfile up = App.data().getUserProfile();
    	
    	up.AddWithPerm("privt", "app", "os", "", up.GetUID(), "store", "Android");
    	
        // Whether device is tablet or phone.
    	if (EPUtility.isTablet()) {
    		up.AddWithPrivate("app", "type", "", up.GetUID(), "Tablet");
    	} else {
    		up.AddWithPrivate("app", "type", "", up.GetUID(), "Phone");
    	}
        
        // We will add location services state one time.
        if (!up.ItemExists("location", "gps", "android", "0")) {
        	
        	// Recorded only once, keyed on the gps item (index "0", as trackLocationServices
        	// writes it), which is written last, so a partial earlier run is retried.
        	boolean bOptOut = LocationUtil.locationServicesOptOut();
        	boolean bBluetooth = LocationUtil.locationServicesBluetoothAvailable();
        	trackLocationServices(up, "bluetooth", bOptOut, bBluetooth);
        	
        	boolean bNetwork = LocationUtil.locationServicesNetworkAvailable();
        	trackLocationServices(up, "network", bOptOut, bNetwork);
        	
        	boolean bGps = LocationUtil.locationServicesGpsAvailable();
        	trackLocationServices(up, "gps", bOptOut, bGps);
        }
        // We increment the number of times the app has been launched.
        // Increments if already exists, otherwise creates the tracked item.
        if (up.ItemExists("app", "restart", "", up.GetUID())) {
        	
        	up.Increment("app", "restart", "", up.GetUID(), "1");
        	
        } else {
        	
        	up.AddWithPrivate("app", "restart", "", up.GetUID(), "1");
        }
    	
    } // end trackAppStartup function
    
    
    // Stores information on device geolocation capabilities
    // (location services.)
    public static void trackLocationServices(UserProfile up, String type, boolean bOptOut, boolean bAvailabile) {

        // A device can have one of three states: opt-out (the user has
        // opted out of being tracked), available, or unavailable.

        String tid = "android";
        // Fixed tid "android" and index "0", so trackAppStartup can look up the gps item by that
        // tid.
        String idx = "0";
        
        String val = "available";
        
        if (bOptOut) {
        	
            val = "opt-out";
            
        } else if (!bAvailabile){
        	
        	val = "unavailable";
        }

        up.AddWithPrivate("location", type, tid, idx, val);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
  	// Messaging
  	////////////////////////////////////////////////////////////////////////////////////
      
      // Checks the message tracking list for any messages with the specified profile ID
      // as "from", to indicate if unread messages are present.
      public static boolean newMessagesFromUser(UserProfile up, String upId) {
          
          // Our own ID is never reported as having new messages.
      	return (!up.IsMyId(upId) && up.ItemExistsWithPerm("nfrom", "message", "from", upId));
          
      } // end newMessagesFromUser function
    
	// Indicates whether the specified session ID is present in the user agenda.
    public static boolean SessionIdInSchedule(String sessionId) {
  	  UserProfile up = App.data().getUserProfile();
  	  // An empty id is never in the schedule and skips the lookup; a null id throws.
  	  return (sessionId.length() > 0) ? 
  			up.ItemExists("agenda", "schedule", sessionId) : false;
    }
}
