/*
 * A Scroller that runs every scroll animation for one fixed duration, set in the constructor or
 * left at 1000 ms, whatever duration a caller passes in. Both startScroll overloads forward to the
 * superclass with the stored value.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller{

    private int duration = 1000;    // 모든 스크롤에 사용되는 고정 duration

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, int duration) {
        super(context);
        this.duration = duration;
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel, int duration) {
        super(context, interpolator, flywheel);
        this.duration = duration;
    }

    /**
     * The caller's duration argument is ignored and this.duration is used instead, so a request
     * for a 250 ms scroll still lasts the configured time.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
