package com.norbera.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host side: on SDK 35, LocalActivityManager (the main screen's tabs) asks the package manager for
 * the SDK sandbox's package name, which Robolectric does not support yet.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSandboxPackageManager extends ShadowApplicationPackageManager {
    /**
     * This gives a fixed name instead of failing; nothing here checks that such a package exists.
     */
    @Implementation
    protected String getSdkSandboxPackageName() {
        return "com.android.sdksandbox";
    }
}
