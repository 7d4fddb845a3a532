/*
 * A FrameLayout that reports real size changes to one listener, either immediately or deferred
 * through a DelayCommand with delay 0. A deferred report is dropped if the view has been detached
 * by the time it runs. While the block flags are true, touch and drag events are refused before
 * any child sees them.
 */
package com.qualavik.appframework.controls

import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.widget.FrameLayout

import com.qualavik.appframework.pattern.DelayCommand

class SizeCheckFrameLayout : FrameLayout
{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var _onViewSizeListener: OnViewSizeChangedListener? = null
    // When true, size reports go through DelayCommand instead of being called inside
    // onSizeChanged.
    private var _delaySizeChangeEvent: Boolean = false

    private var _isBlockTouch: Boolean = false
    private var _isBlockDrop: Boolean = false

    fun setOnViewSizeListener(listener: OnViewSizeChangedListener?) {
        _onViewSizeListener = listener
    }

    fun setDelaySizeChangeEvent(value: Boolean) {
        _delaySizeChangeEvent = value
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without calling super means no child receives the touch.
        if(_isBlockTouch) return false

        return super.dispatchTouchEvent(ev)
    }

    private var _isAttached = false
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        _isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        _isAttached = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Callbacks fire only when width or height actually differs.
        if(oldw != w || oldh != h) {
            if(!_delaySizeChangeEvent) {
                _onViewSizeListener?.onViewSizeChanged(this, w, h, oldw, oldh)
            }
            else {
                // The sizes are captured now, so the deferred callback reports this change even if
                // later ones follow.
                val sizes = intArrayOf(w, h, oldw, oldh)

                DelayCommand(0).listener {
                    // _isAttached is updated in onAttachedToWindow and onDetachedFromWindow, so
                    // this skips listeners of detached views.
                    if(_isAttached) {
                        _onViewSizeListener?.onViewSizeChanged(this, sizes[0], sizes[1], sizes[2], sizes[3])
                    }
                }.execute()
            }

        }
    }

    override fun dispatchDragEvent(event: DragEvent): Boolean {
        // Refusing here keeps the drag event from any child.
        if(_isBlockDrop) return false
        return super.dispatchDragEvent(event)
    }
}
