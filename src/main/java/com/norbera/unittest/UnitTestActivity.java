package com.norbera.unittest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The test tab, shown instead of the app's screens when NorbeRaMain's unit-test flag is set or the
 * event's EP_APP_TESTMODE is "true": it only shows that the app started in test mode.
 */
public class UnitTestActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Activity requires super.onCreate before the content view is set.
        super.onCreate(savedInstanceState);
        // A TextView built in code, so this screen needs no layout resource.
        TextView tv = new TextView(this);
        tv.setText("Test mode");
        setContentView(tv);
    }
}
