package com.norbera.aps18;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.unittest.UnitTestActivity;

/**
 * subclass of MainTabsActivity (APS version)
 *
 */
public class NorbeRaMain extends MainTabsActivity {

    ////////////////////////////////////
    //
    // set to true to run the unit tests
    // instead of the normal flow
    //
    private boolean bRunUnitTest = false;

    /**
     * The launch target is chosen before super.onCreate runs, so LaunchURN is called ahead of the
     * tab setup in the parent activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //-------------------------------------------
        // run the Unit Test Activity
        if ( bRunUnitTest ) {
            Context ctx = this.getBaseContext();
            Intent tmp = new Intent();
            tmp.setClass( ctx, UnitTestActivity.class );
            startActivity(tmp);
        }
        //-------------------------------------------
        // normal flow
        else {

            // The "url" extra (from the splash screen); MainTabsActivity opens an "urn" extra
            // (a tapped notification) itself, and NorbeRaActivity a deep link in the intent data.
            String urn = null;
            Bundle extras = getIntent().getExtras();
            if ( extras != null ) {
                urn = extras.getString("url");
            }
            if ( urn != null && EPUtility.IsURN(urn) ) {
                // This inner check repeats the outer condition, so the error branch below is never
                // reached from here.
                if ( EPUtility.IsURN( urn ) ) {
                    NorbeRaLaunchFactory.LaunchURN(this, urn);
                } else {
                    Log.e("NorbeRaActivity", "Invalid URN: " + urn);
                }
            }
        }   // end else

        super.onCreate(savedInstanceState);

    } // end onCreate
}
