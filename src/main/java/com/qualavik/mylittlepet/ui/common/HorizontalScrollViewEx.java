/*
 * A horizontal scroll view that calls one listener when its size actually changes. It also catches
 * any throwable from touch interception and returns false, so the touch is not intercepted. The
 * listener is dropped on detach and must be set again if the view is reattached.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewEx extends HorizontalScrollView
{
    public HorizontalScrollViewEx(Context ct, AttributeSet at) {
        super(ct, at);
    }
    public HorizontalScrollViewEx(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.listener = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable e) {
        }

        return false;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(oldw != w || oldh != h) {
            // Reads the field once into a local, so the null check and the call see the same
            // listener.
            HorizontalViewSizeListener listener = this.listener;
            if(listener != null)
                listener.onViewSizeChanged(this, w, h, oldw, oldh);
        }
    }

    public static interface HorizontalViewSizeListener {
        public void onViewSizeChanged(HorizontalScrollViewEx view, int w, int h, int oldw, int oldh);
    }

    protected HorizontalViewSizeListener listener;

    public void setListener(HorizontalViewSizeListener listener) {
        this.listener = listener;
    }
}
