/*
 * Callback reporting a SizeCheckFrameLayout's new and old width and height as Integer values.
 */
package com.qualavik.appframework.controls;

public interface OnViewSizeChangedListener {
    void onViewSizeChanged(SizeCheckFrameLayout view, Integer width, Integer height, Integer oldw, Integer oldh);
}
