// Stand-in for Facebook Login's CallbackManager, for the build and tests here: the stand-in login
// answers without an activity result, so nothing comes through here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
