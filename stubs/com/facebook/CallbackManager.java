// Stand-in for the Facebook SDK's activity-result router (com.facebook.CallbackManager), which is not
// available here. The stand-in sign-in reports its result directly, so no activity result is ever
// its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The SDK's manager returns true for its sign-in request; this one never does.
                    return false;
                }
            };
        }
    }
}
