package com.norbera.epbaseinfo;

/**
 * Identifiers of this build; the conference id matches EP_PROJECT_NAME of the bundled defines.
 */
public class EPBaseInfo {

    private static final String APP_CONFID = "aps18";
    /**
     * The auth id is the conference id with "-android" appended, so the two change together.
     */
    private static final String APP_AUTH_ID = "aps18-android";

    public static String getAppConfid() {
        return APP_CONFID;
    }

    public static String getAppAuthId() {
        return APP_AUTH_ID;
    }
}
