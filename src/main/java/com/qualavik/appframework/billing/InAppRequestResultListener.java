/*
 * Callback receiving the InAppAdapter and a boolean flag for an in-app request result.
 */
package com.qualavik.appframework.billing;

public interface InAppRequestResultListener {
    void onInAppRequestResult(InAppAdapter inAppAdapter, boolean give);
}
