// Stand-in for Facebook Login's LoginManager, for the build and tests here. Login does not succeed by
// itself: it reports an error on the main thread unless a test sets testResult.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    /** The login a test lets succeed; null: no login succeeds. */
    public static LoginResult testResult;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final LoginResult result = testResult;
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) {
                cb.onError(new FacebookException("Facebook Login is not available"));
            } else {
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                cb.onSuccess(result);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
