/*
 * Row view whose right-side menu container is revealed by horizontal swipes. A GestureDetector
 * turns drags into menu width changes, while flings or a release past half width start a 100 ms
 * animation to fully open or closed. The static animateMenu holds the one row considered open, so
 * touching another row animates it shut. setMenuWidth applies every width change and reports each
 * one to the SlideListener, and setFixedMode turns gestures off and pins the width.
 */
package com.qualavik.mylittlepet.ui.common;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;

public class SlideMenuView extends FrameLayout implements GestureDetector.OnGestureListener {
    public interface ClickListener {
        abstract void onClickCell(SlideMenuView slideView);
    }

    public interface SlideListener {
        abstract void onSlideCell(SlideMenuView slideCell, boolean opened);
    }

    /**
     * Row whose menu was last opened, shared by every instance.
     */
    static SlideMenuView animateMenu;

    GestureDetector gestureDetector;

    int menuWidth;
    FrameLayout menuContainer;

    int layoutResId;
    int menuContainerId;
    int maxMenuWidth;

    boolean fixedMode;

    ClickListener clickListener;
    SlideListener slideListener;

    /**
     * The shared open-row slot is updated before the early returns, so it stays correct even when
     * no animation is needed.
     */
    void animateMenu(boolean open) {
        if(open)
            animateMenu = this;
        else {
            if(animateMenu == this)
                animateMenu = null;
        }

        if(menuWidth == 0 && !open)
            return;
        if(menuWidth == maxMenuWidth && open)
            return;

        final ValueAnimator anim = new ValueAnimator();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction is scaled back to pixels: with maxMenuWidth 132, a
                // fraction of 0.5 gives width 66.
                int value = (int)((float)maxMenuWidth * (Float)animation.getAnimatedValue());
                setMenuWidth(value);
            }
        });
        anim.setDuration(100);
        // Starting from the current fraction lets an animation continue after a partial drag: at
        // width 66 of 132, opening runs from 0.5 to 1.0.
        float startVal = (float)menuWidth/(float)maxMenuWidth;
        if(open) {
            anim.setFloatValues(startVal,  1.0f);
        }else {
            anim.setFloatValues(startVal, 0.0f);
        }
        anim.start();
    }

    public SlideMenuView(Context context, int layoutResId, int menuId) {
        super(context);
        this.layoutResId = layoutResId;
        this.menuContainerId = menuId;
        init(context);
    }

    public SlideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideMenuView);
        this.layoutResId = a.getResourceId(R.styleable.SlideMenuView_layoutResId, 0);
        this.menuContainerId = a.getResourceId(R.styleable.SlideMenuView_menuControlId, 0);
        a.recycle();
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers a row that is still fully open when it is attached again, unless it is
        // fixed or another row already holds the slot.
        if(!fixedMode && menuWidth == maxMenuWidth && animateMenu == null)
            animateMenu = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        if(animateMenu == this)
            animateMenu = null;
        super.onDetachedFromWindow();
    }

    @SuppressLint("InflateParams")
    void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Full menu width is 66 dp in pixels, for example 132 px at density 2.
        maxMenuWidth = (int)(66 * density);
        // layoutResId must already be set here, which is why both constructors assign the fields
        // before calling init.
        View contentsView = ViewAnimationHelper.safeInflate(getContext(), layoutResId, null);

        // Contents fill the width (-1 is MATCH_PARENT) and wrap their height (-2 is WRAP_CONTENT).
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        addView(contentsView, lp);

        gestureDetector = new GestureDetector(context, this);

        // menuContainerId must name a FrameLayout inside the inflated layout, because setMenuWidth
        // replaces its FrameLayout params.
        menuContainer = (FrameLayout)contentsView.findViewById(menuContainerId);
        setMenuWidth(0);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touching any row closes the menu left open on a different row; returning true lets the
        // detector receive the rest of the gesture.
        if(animateMenu != null && animateMenu != this) {
            animateMenu.animateMenu(false);
        }
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(fixedMode)
            return false;

        // 지정된 속도로 스크롤 : 해당방향으로 메뉴 전체를 보이거나 숨기도록...
        if(Math.abs(velocityX) > 10) {
            if(velocityX < 0)
                animateMenu(true);
            else
                animateMenu(false);
            return true;
        }
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {

    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(fixedMode)
            return false;

        if(distanceX == 0)
            return false;
        // distanceX is the previous x minus the current x, so a leftward drag is positive and
        // widens the menu. The result is clamped to 0..maxMenuWidth, and the event is refused when
        // the width already sits at that bound.
        int newWidth = menuWidth + (int)distanceX;
        if(newWidth < 0) {
            if(menuWidth == 0)
                return false;
            newWidth = 0;
        } else if(newWidth > maxMenuWidth) {
            if(menuWidth == maxMenuWidth)
                return false;
            newWidth = maxMenuWidth;
        }
        setMenuWidth(newWidth);
        return true;
    }
    @Override
    public void onShowPress(MotionEvent e) {

    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(clickListener != null)
            clickListener.onClickCell(this);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the detector doesn't consume the release, as after a slow drag, the menu snaps open
        // if at least half is shown: with maxMenuWidth 132, width 66 opens and 65 closes.
        if(gestureDetector.onTouchEvent(ev))
            return true;

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean bOpen = menuWidth * 2 < maxMenuWidth ? false : true;
            animateMenu(bOpen);
        }

        return super.onTouchEvent(ev);
    }

    public void setFixedMode(boolean fixed, boolean open) {
        fixedMode = fixed;
        int width;
        // Fixed mode always shows the full menu; otherwise open chooses between full and hidden.
        if(fixed || open) {
            width = maxMenuWidth;
        } else {
            width = 0;
        }
        setMenuWidth(width);
    }

    void setMenuWidth(int width) {
        // Right gravity pins the container to the right edge so widening reveals it from the
        // right. The listener hears opened for any non-zero width, on every animation frame too.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, -1);
        lp.gravity = Gravity.RIGHT;
        menuContainer.setLayoutParams(lp);
        menuWidth = width;
        if(slideListener != null)
            slideListener.onSlideCell(this, width != 0);
    }

    public void setOnClickCell(ClickListener listener) {
        clickListener = listener;
    }

    public void setOnSlideCell(SlideListener listener) {
        slideListener = listener;
    }
}
