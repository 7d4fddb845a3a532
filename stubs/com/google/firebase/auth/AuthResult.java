// Stand-in for Firebase Auth's AuthResult, for the build and tests here.
package com.google.firebase.auth;

public interface AuthResult {
}
