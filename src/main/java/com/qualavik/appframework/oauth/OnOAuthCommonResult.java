package com.qualavik.appframework.oauth;

/**
 * Result of connect/reconnect/revokeAccess; receives the adapter that finished, so a lambda can implement it.
 */
public interface OnOAuthCommonResult {
    enum OAuthCommonResult {
        Success,
        Cancelled,
        NetworkFail,
        Failed
    }

    void onOAuthCommonResult(OAuthAdapter sender, OAuthCommonResult result);
}
