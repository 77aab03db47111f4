/*
 * Stand-in for Fabric, the crash-report service's kit loader (an outside service that can't be
 * had here). It holds the kits and app identifier it is built with; with() makes it the current one.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric current;
    private final Object[] kits;
    private final String identifier;

    private Fabric(Object[] kits, String identifier) {
        this.kits = kits;
        this.identifier = identifier;
    }

    /**
     * Only records the instance; Fabric starts each kit here.
     */
    public static Fabric with(Fabric fabric) {
        current = fabric;
        return fabric;
    }

    public static class Builder {
        private Object[] kits = new Object[0];
        private String identifier;

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, identifier);
        }
    }
}
