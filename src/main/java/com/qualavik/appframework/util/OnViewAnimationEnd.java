/*
 * No-argument callback signalling that a view animation has ended.
 */
package com.qualavik.appframework.util;

public interface OnViewAnimationEnd {
    void onViewAnimationEnd();
}
