package com.norbera.common;

/**
 * What each app build tells the shared code about itself.
 */
public interface EPBaseInfoInterface {

    /** The conference id of this build. */
    String getAppConfid();

    /** The identifier this build presents to the event server. */
    String getAppAuthId();

    /** Whether debug statements are on. */
    boolean getDebugState();
}
