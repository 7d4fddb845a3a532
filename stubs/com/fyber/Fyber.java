// Stand-in for the Fyber SDK: starting it does nothing; offer walls are never available here.
package com.fyber;

import android.app.Activity;

public class Fyber {
    private Fyber() {
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public void start() {
    }
}
