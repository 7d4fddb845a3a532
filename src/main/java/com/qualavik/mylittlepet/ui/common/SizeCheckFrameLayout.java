/*
 * A FrameLayout that reports real size changes to a single listener. The listener is cleared on
 * detach and must be set again after reattaching.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeCheckFrameLayout extends FrameLayout
{
    public SizeCheckFrameLayout(Context ct, AttributeSet at) {
        super(ct, at);
    }
    public SizeCheckFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.listener = null;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Notifies only when the width or height differs, and reads the listener into a local
        // before the null check and the call.
        if(oldw != w || oldh != h) {
            SizeCheckListener listener = this.listener;
            if(listener != null)
                listener.onViewSizeChanged(this, w, h, oldw, oldh);
        }
    }

    public static interface SizeCheckListener {
        public void onViewSizeChanged(SizeCheckFrameLayout view, int w, int h, int oldw, int oldh);
    }

    protected SizeCheckListener listener;

    public void setOnViewSizeListener(SizeCheckListener listener) {
        this.listener = listener;
    }
}
