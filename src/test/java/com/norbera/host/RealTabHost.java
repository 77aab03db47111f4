package com.norbera.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side: Robolectric replaces TabHost with a fake that builds no tab widget and starts no tab
 * activity. These empty shadows take the place of that fake, so the real framework TabHost runs the
 * main screen's tabs, as on a device.
 */
public class RealTabHost {
    /**
     * These shadows override no methods, so every TabHost and TabSpec call runs the real framework
     * code.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
