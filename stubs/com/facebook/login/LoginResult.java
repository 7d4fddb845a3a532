// Stand-in for Facebook Login's LoginResult, for the build and tests here (a test makes one and sets
// it as LoginManager.testResult).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
