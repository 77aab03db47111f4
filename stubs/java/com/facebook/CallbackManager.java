/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in/share service that can't be had
 * here). The share stand-in starts no Facebook activity, so there is no result to deliver.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Never handles a result.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
