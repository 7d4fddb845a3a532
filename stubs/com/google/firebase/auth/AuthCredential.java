// Stand-in for Firebase Auth's AuthCredential, for the build and tests here.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
