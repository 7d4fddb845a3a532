// Stand-in for Firebase Auth's FirebaseAuth, for the build and tests here: signing in with a Google
// credential succeeds only when it carries an id token (from a test's GoogleSignIn.testAccount).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) {
            return Tasks.forException(new IllegalArgumentException("no id token"));
        }
        return Tasks.forResult(new AuthResult() {});
    }

    public void signOut() {
    }
}
