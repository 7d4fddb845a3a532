// Stand-in for Facebook Login's FacebookCallback, for the build and tests here.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
