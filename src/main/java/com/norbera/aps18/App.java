package com.norbera.aps18;

import com.norbera.epbaseinfo.EPBaseInfo;

/**
 * base functionality for entire application
 *
 * <p>
 * This is the APS specific version of the App
 */
public class App extends com.norbera.common.App {

    //------------------------------------------------------------------------------
    // Setup critical information for application
    @Override
    public String getAppConfid() {
        // Both identifiers come from EPBaseInfo, so this subclass adds no per-build values of its
        // own.
        return EPBaseInfo.getAppConfid();
    }
    @Override
    public String getAppAuthId() {
        return EPBaseInfo.getAppAuthId();
    }

    /**
     * enable/disable debug statements
     *
     */
    @Override
    public boolean getDebugState() {
        // Returning true turns on debug statements across the app; release builds keep this false.
        return false;        // production: false  debug: true
    }


}
