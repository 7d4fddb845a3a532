// Stand-in for Firebase Auth's GoogleAuthProvider, for the build and tests here.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
