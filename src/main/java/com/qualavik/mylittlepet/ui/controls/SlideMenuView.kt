/*
 * A list cell whose inflated layout holds a menu panel on its right edge. Horizontal drags change
 * the panel's width between 0 and 66 dp, and on release or fling it animates fully open or shut. A
 * GestureDetector fed by onTouchEvent handles down, scroll, fling and tap. Every width change goes
 * through the menuWidth setter, which resizes the panel and notifies onSlideListener. A companion
 * field holds the last opened cell, so touching another cell closes it, and attach and detach
 * hooks keep that field in step. Fixed mode locks the menu open.
 */
package com.qualavik.mylittlepet.ui.controls

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R

/**
 * 오른쪽에서 슬라이드 되어 열리는 메뉴를 가진 셀
 */
class SlideMenuView : FrameLayout, GestureDetector.OnGestureListener
{
    // Both ids must be set before initSubLayout runs. The layout becomes the cell's child, and the
    // view with menuControlId inside it is cast to FrameLayout.
    var layoutResId = 0
    var menuControlId = 0
    lateinit var detector: GestureDetector
    var maxWidth = 0
    var isFixedMode = false
    lateinit var menuLayout: FrameLayout
    var menuWidth = 0
        set(width) {
            menuLayout.layoutParams = LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.RIGHT
            }
            field = width

            onSlideListener?.onSlideCell(this, width != 0)
        }

    constructor(context: Context, layoutResId: Int, menuControlId: Int) : super(context) {
        this.layoutResId = layoutResId
        this.menuControlId = menuControlId
        initSubLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideMenuView)
        layoutResId = typedArray.getResourceId(R.styleable.SlideMenuView_layoutResId, 0)
        menuControlId = typedArray.getResourceId(R.styleable.SlideMenuView_menuControlId, 0)
        typedArray.recycle()
        initSubLayout(context)
    }

    fun initSubLayout(context: Context) {
        // The open width is 66 dp in pixels, so a density of 3 gives 198 px.
        maxWidth = (context.resources.displayMetrics.density * 66).toInt()
        val layout: View = ControlUtil.safeInflate(getContext(), layoutResId, null)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(layout, params)
        detector = GestureDetector(context, this)
        val menuView = layout.findViewById<View>(menuControlId) as FrameLayout
        menuLayout = menuView
        // Assigning through the setter starts the panel collapsed.
        menuWidth = 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var result = detector.onTouchEvent(event)
        // The detector consumes downs (onDown always returns true), handled scrolls, taps and
        // flings.
        if (result) {
            return true
        }
        val action = event.action and MotionEvent.ACTION_MASK
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // An unconsumed up or cancel snaps the menu at half width. Example: with maxWidth 198,
            // a width of 90 gives 180 < 198, so the menu closes, and a width of 100 gives 200, so
            // it opens.
            val flag = menuWidth * 2 < maxWidth
            finishDragging(!flag)
        }
        result = super.onTouchEvent(event)
        return result
    }

    override fun onDown(e: MotionEvent): Boolean {
        // Touching any cell closes a different open cell. Returning true keeps the detector
        // sending the rest of the gesture.
        if (lastOpenSlideView != null) {
            if (lastOpenSlideView != this) {
                lastOpenSlideView!!.finishDragging(false)
            }
        }
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Returning true keeps a tap from falling into the snap logic in onTouchEvent.
        if (onClickListener != null) {
            onClickListener!!.onClickCell(this)
        }
        return true
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (isFixedMode) {
            return false
        }
        if (distanceX == 0f) {
            return false
        }
        // distanceX is the previous x minus the current x, so a leftward drag widens the menu.
        // Example: a width of 150 plus 60 gives 210, which is clamped to 198. At a bound that is
        // already reached, the event is not consumed.
        var newX = distanceX.toInt() + menuWidth
        if (newX < 0) {
            if (menuWidth == 0) {
                return false
            }
            newX = 0
        } else if (newX > maxWidth) {
            if (menuWidth == maxWidth) {
                return false
            }
            newX = maxWidth
        }
        menuWidth = newX
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (isFixedMode) {
            return false
        }
        // A horizontal speed above 10 px/s decides the result: leftward opens and rightward
        // closes.
        if (Math.abs(velocityX) > 10) {
            if (velocityX < 0) {
                finishDragging(true)
            } else {
                finishDragging(false)
            }
            return true
        }
        return false
    }

    override fun onLongPress(e: MotionEvent) {}
    override fun onShowPress(e: MotionEvent) {}
    fun finishDragging(open: Boolean) {
        // The tracked open cell is updated before the no-op check, so it stays right even when no
        // animation runs.
        if (open) {
            lastOpenSlideView = this
        } else if (lastOpenSlideView == this) {
            lastOpenSlideView = null
        }
        if (menuWidth == 0 && open == false) {
            return
        } else if (menuWidth == maxWidth && open) {
            return
        }
        val animator = ValueAnimator()
        // The animation runs from the current fraction to 0 or 1 over 100 ms. Example: a width of
        // 99 of 198 starts at 0.5. Every frame sets menuWidth through its setter.
        animator.addUpdateListener { animation -> menuWidth = (maxWidth * (animation.animatedValue as Float)).toInt() }
        animator.duration = 100
        val from = menuWidth.toFloat() / maxWidth
        if (!open) {
            animator.setFloatValues(from, 0f)
        } else {
            animator.setFloatValues(from, 1f)
        }
        animator.start()
    }

    fun setFixedMode(isFixedMode: Boolean, open: Boolean) {
        this.isFixedMode = isFixedMode
        // The width is set at once with no animation, and lastOpenSlideView is not updated. Fixed
        // mode forces the menu fully open whatever open is.
        menuWidth = if (isFixedMode || open) {
            maxWidth
        } else {
            0
        }
    }

    var onClickListener: OnClickCell? = null
    var onSlideListener: OnSlideCell? = null

    // Keeps, across a detach, whether this cell was the tracked open cell.
    private var wasLastOpen = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tracking is restored only if no other cell claimed it while this one was detached and
        // the menu is still open.
        if (wasLastOpen && lastOpenSlideView == null && menuWidth != 0) {
            lastOpenSlideView = this
        }
        wasLastOpen = false
    }

    override fun onDetachedFromWindow() {
        // The shared reference is cleared while the cell is off the window.
        wasLastOpen = lastOpenSlideView == this
        if (wasLastOpen) {
            lastOpenSlideView = null
        }
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Shared by every instance: the cell whose menu was last opened, or null.
         */
        private var lastOpenSlideView: SlideMenuView? = null
    }
}
