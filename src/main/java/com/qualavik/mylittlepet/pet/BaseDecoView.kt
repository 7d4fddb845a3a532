/*
 * Base for extra views attached to a pet control through IDecoControl. show runs initControls,
 * then calcDecoViewBounds, then adds the view. In desktop mode it goes in as a system window
 * through WindowManager, which needs overlay permission. Otherwise it goes into the FrameLayout
 * parent of the control view. The control is notified after either path. bounds is the state
 * shared with subclasses: they fill it, and the two params builders turn it into position and
 * size. hide detaches the view and clears decoControl.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.GarbageViewManager

// 펫에 붙는 부가적인 아이템을 표시하는 View의 기본 클래스
abstract class BaseDecoView: FrameLayout {
    // if touchable, this.clickable==true

    // 화면에 표시될 영역
    protected var bounds = Rect()
    protected var manager: WindowManager? = null
    var isDesktopMode: Boolean = false
    open var contentView: View? = null

    protected var decoControl: IDecoControl? = null
    /**
     * Taken from the control at construction. After that only changeOverlayMode changes it.
     */
    protected var isOverlayMode: Boolean

    protected var isControlHidden = false

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl): super(context) {
        this.isDesktopMode = isDesktopMode
        this.decoControl = decoControl
        this.isOverlayMode = decoControl.isDecoControlOverlayMode()
    }

    abstract fun getDecoViewType(): DecoViewType

    /**
     * Stores the hidden state and reapplies alpha through getContentAlpha, which subclasses can
     * override.
     */
    fun onApplyHiddenPetImage(control: ObjDecoControl, isHidden: Boolean) {
        isControlHidden = isHidden
        contentView?.let {
            it.alpha = getContentAlpha()
        }
    }

    protected open fun getContentAlpha(): Float {
        return (if (isControlHidden) 0f else 1f)
    }

    // 화면에 표시될 영역을 계산한다
    abstract fun calcDecoViewBounds(bgWidth: Int, bgHeight: Int): Rect

    // 펫 뷰와 뷰를 추가시킨다
    fun show(bgWidth: Int, bgHeight: Int): Boolean {
        if (isTouchable()) this.isClickable = true
        // If setup fails, nothing is added and the control is not notified.
        if (!initControls()) return false
        calcDecoViewBounds(bgWidth, bgHeight)
        if (isDesktopMode) {
            // Without overlay permission this returns false after initControls has already run,
            // leaving the view unattached.
            if (!AppUtil.checkCanDrawOverlays(context)) return false
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            this.manager = wm
            wm.addView(this, createWindowManagerParams())
        } else {
            // The view is positioned inside the control view's parent by the margins that
            // createFrameLayoutParams builds from bounds.
            val fl = decoControl!!.getDecoControlView().parent as FrameLayout
            fl.addView(this, createFrameLayoutParams())
        }
        decoControl!!.notifyAddDecoView(this)
        return true
    }

    // 펫 뷰와 뷰를 제거한다 (펫에서 분리된다)
    open fun hide() {
        decoControl?.let {
            if (isDesktopMode) {
                // A failed removal is swallowed so that notifying the control and cleanup still
                // run.
                try {
                    manager!!.removeView(this)
                } catch (e: Throwable) {
                }
            } else {
                // Outside desktop mode the view is not removed from its parent here but handed to
                // GarbageViewManager.
                GarbageViewManager.addGarbageView(this)
            }
            decoControl!!.notifyRemoveDecoView(this)
            // With decoControl cleared, a second hide skips detaching and only runs
            // finalizeControls.
            decoControl = null
        }
        finalizeControls()
        manager = null
    }

    open protected fun finalizeControls() {
    }
    
    open fun handlePetClick() {
    }

    // 위치를 다시 계산하여 view를 갱신한다
    fun updatePosition(bgWidth: Int, bgHeight: Int) {
        calcDecoViewBounds(bgWidth, bgHeight)
        if (isDesktopMode) {
            // This needs manager, which only a desktop-mode show sets and hide clears.
            manager!!.updateViewLayout(this, createWindowManagerParams())
        } else {
            this.layoutParams = createFrameLayoutParams()
        }
    }

    fun changeOverlayMode(overlayMode: Boolean) {
        if (overlayMode == isOverlayMode) return
        isOverlayMode = overlayMode
        // The window is removed and re-added so that params built with the new mode take effect.
        // manager must be set, so this works only in desktop mode after show.
        manager!!.removeView(this)
        manager!!.addView(this, createWindowManagerParams())
    }

    private fun createWindowManagerParams(): WindowManager.LayoutParams {
        isTouchable()
        // bounds supplies the window position and size, and the overlay mode is passed inverted as
        // the last argument.
        return ControlUtil.getSystemWindowLayoutParams(bounds.left, bounds.top, bounds.width(), bounds.height(), false, !isOverlayMode)
    }

    private fun createFrameLayoutParams(): FrameLayout.LayoutParams {
        val params = FrameLayout.LayoutParams(bounds.width(), bounds.height())
        // Only left and top margins are set, placing the view at bounds' top-left corner within
        // the parent.
        params.setMargins(bounds.left, bounds.top, 0, 0)
        return params
    }

    abstract fun isTouchable(): Boolean

    // View inflate할 때 OutOfMemory가 발생하면 한번 더 시도함
    protected fun safeInflate(layoutId: Int): View {
        // Inflation is retried once after an OutOfMemoryError. A second failure propagates to the
        // caller.
        try {
            return LayoutInflater.from(context).inflate(layoutId, null)
        } catch (e: OutOfMemoryError) {
            return LayoutInflater.from(context).inflate(layoutId, null)
        }
    }

    abstract protected fun initControls(): Boolean
}
