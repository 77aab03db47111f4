/*
 * Holds one geographic boundary parsed from a location URN and decides whether the device
 * currently meets it. The constructor fills latitude, longitude, radius, an inside-or-outside flag
 * and an optional duration from the URN values. inRegion compares the newest last-known fix with
 * that circle. isActive adds a per-boundary time limit based on how long ago the user profile
 * records a notification for this boundary's id. Fields the URN does not supply keep their
 * defaults, and 999 marks an unset coordinate.
 */
package com.norbera.common.Utils;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norbera.common.App;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;

import java.util.ArrayList;

public class EPBoundary {

    private static final String TAG = "EPBoundary";

    private final String[] perms = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private String mId = null;
    private final String TYPE_GPS = "gps";
    private String mType = null;
    /**
     * 999 lies outside every valid latitude and longitude, so it marks a coordinate the URN did
     * not supply; getLocation tests for it.
     */
    private double mLatitude = 999;
    private double mLongitude = 999;
    private float mRadius = 1;
    private boolean mInside = true;
    /**
     * Duration in milliseconds; -1 means no time limit, because isActive only applies positive
     * values.
     */
    private int mDuration = -1;

    /**
     * Only URNs starting with the norbera location prefix are parsed. Any other URN leaves
     * every field at its default.
     */
    public EPBoundary(String urn,String id) {
        if(urn.startsWith("urn:norbera:all:location:")){
            if(id != null) {
                mId = id;
            }
            ArrayList<String> valueList = new ArrayList<String>();
            // mType becomes gps only when ParseURN succeeds, so it stays null for a URN that does
            // not parse.
            if (EPUtility.ParseURN(urn, "location", TYPE_GPS, valueList)) {

                mType = TYPE_GPS;
                // Values are positional: 0 is "latitude,longitude", 1 the radius in the same
                // metres that Location.distanceTo returns, 2 the word inside or outside, and the
                // optional 3 a duration in minutes.
                if(valueList.size() >= 3){
                    if(valueList.get(0) != null) {
                        String[] lat_lng = valueList.get(0).split(","); //Value should be in the format latitude,longitude
                        //Latitude
                        try{
                            mLatitude = Double.valueOf(lat_lng[0]);
                        }
                        catch(NumberFormatException e){
                            LogUtil.e(TAG,"Invalid latitude: " + mLatitude);
                        }
                        //Longitude
                        try{
                            mLongitude = Double.valueOf(lat_lng[1]);
                        }
                        catch(NumberFormatException e){
                            LogUtil.e(TAG,"Invalid longitude: " + mLongitude);
                        }
                        //Radius
                        if(valueList.get(1) != null) {
                            try{
                                mRadius = Float.valueOf(valueList.get(1));
                            }catch(NumberFormatException e){
                                LogUtil.e(TAG,"Invalid radius: " + mRadius);
                            }
                        }
                        //Inside/Outside
                        if(valueList.get(2) != null) {
                            // Any word other than inside or outside is logged and keeps the
                            // default of inside.
                            if(valueList.get(2).equals("inside")){
                                mInside = true;
                            }
                            else if(valueList.get(2).equals("outside")) {
                                mInside = false;
                            }
                            else{
                                LogUtil.e(TAG,"Invalid inside/outside: " + valueList.get(2) + "(" + urn);
                            }
                        }
                    }
                    //Duration (minutes, stored in milliseconds)
                    if(valueList.size() > 3) {
                        if(valueList.get(3) != null) {
                            try {
                                // Minutes become milliseconds: a value of "5" gives 5 * 1000 * 60
                                // = 300000.
                                mDuration = (Integer.valueOf(valueList.get(3)) * 1000) * 60;
                            }catch(NumberFormatException e){
                                LogUtil.e(TAG, "Invalid duration: " + mDuration);
                            }
                        }
                    }
                }
                else{
                    LogUtil.e(TAG,"URN is not a location type URN: " + urn);
                }
            }
        }
    }

    public double getLatitude(){ return mLatitude; }
    public double getLongitude(){ return mLongitude; }
    public Location getLocation(){
        Location location = new Location("");
        // A coordinate still at 999 is not set, so the Location keeps its own default for that
        // axis.
        if(mLatitude != 999){ location.setLatitude(mLatitude); }
        if(mLongitude != 999){ location.setLongitude(mLongitude); }
        return location;
    }
    public float getRadius(){ return mRadius; }
    public boolean getInside(){ return mInside; }
    public int getDuration(){ return mDuration; }

    /*
     * @return Bool: True if the last known location satisfies the boundary's
     * inside/outside condition, false otherwise.
     * */
    public boolean inRegion(){

        LocationManager locMgr = (LocationManager)App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gpsLoc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location netLoc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long gpsLocTime = 0, netLocTime = 0;
            if(gpsLoc != null){gpsLocTime = gpsLoc.getTime();}
            if(netLoc != null) { netLocTime = netLoc.getTime(); }

            //Select the most up to date location (the network location if the times are equal)
            Location mostRecentLoc = gpsLocTime > netLocTime ? gpsLoc : netLoc;

            // If neither provider has a fix, both times stay 0 and the null network fix is picked;
            // that case, or a fix without a nonzero accuracy, skips the test and the method
            // returns false.
            if (mostRecentLoc != null && mostRecentLoc.hasAccuracy() && mostRecentLoc.getAccuracy() != 0) {
                float distance = mostRecentLoc.distanceTo(getLocation());
                float accuracy = mostRecentLoc.getAccuracy();
                LogUtil.i(TAG, "Alert Radius =      " + mRadius + " m");
                LogUtil.i(TAG, "Alert Type Inside = " + mInside);
                LogUtil.i(TAG, "Location Distance = " + distance + " m");
                LogUtil.i(TAG, "Location Accuracy = " + accuracy + " m");
                //INSIDE || OUTSIDE
                if ((mInside == true && (distance + accuracy) < mRadius) || (mInside == false && (distance > (mRadius+accuracy)))) {
                    LogUtil.i(TAG, "Alert Determined to be inside boundary");
                    return true;
                }
                LogUtil.i(TAG, "Alert Determined to be outside boundary");
            }
        } catch(Exception e) {
            //Handle exception thrown by getLastKnownLocation
            LogUtil.e(TAG, "Error: Unable to determine distance: " + ((e.getLocalizedMessage() == null) ? "" : e.getLocalizedMessage()));
        }

        //Not allowed to get location or unable to do so, defaulting to this.
        return false;
    }

    /**
     * A GPS boundary is active if you are in the region, unless a positive mDuration
     * is set and it does not exceed the time since the user was notified for this boundary.
     * @return True if active
     */
    public boolean isActive(){
        if(inRegion()){
            if(mType.equals(TYPE_GPS)){
                if(mDuration > 0) {
                    UserProfile up = App.data().getUserProfile();
                    // Seconds since notification are scaled by 1000L into long milliseconds; with
                    // a 300000 ms duration, a notification 100 s ago (100000) keeps the boundary
                    // active, while one 400 s ago (400000) makes it inactive.
                    if(mDuration <= (1000L * UserProfileHelper.notifiedSecAgo(up,mId))){
                        return false;
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        else{
            return false;
        }
    }
}
