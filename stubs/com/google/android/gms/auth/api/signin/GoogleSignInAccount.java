// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth), for the build and tests here
// (a test makes one and sets it as GoogleSignIn.testAccount).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;
    private final Uri photoUrl;

    /**
     * Public here so a test can build an account, whereas the real class has no public
     * constructor.
     */
    public GoogleSignInAccount(String id, String email, String displayName, String idToken,
                               String serverAuthCode, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount(" + id + ", " + email + ")";
    }
}
