/*
 * Receives a video ad's outcome and whether a failure was network-related.
 */
package com.qualavik.mylittlepet.videoad;

public interface VideoAdAdapterListener {
    void onVideoAdResult(boolean success, boolean networkFail);
}
