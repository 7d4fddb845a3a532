/*
 * Shows a balloon above a pet control, filled with the PetBalloon's text as parsed by the decoder
 * into a BalloonContentView. initControls builds that content, reads the control's facing
 * direction and stores the measured size in ptSize. calcDecoViewBounds and onMeasure both depend
 * on ptSize, so they only work after a successful initControls. BaseDecoView.show keeps that
 * order. Subclasses choose, through supportDirection, whether the balloon sits beside the facing
 * side or is centered above the control.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect

import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px

abstract class BaseBalloonDecoView: BaseDecoView {
    var ptSize: Point? = null
    var currentDirection = PetDirection.Left
    var balloonAlpha: Float = 1f
        set(value) {
            // The value is stored only while contentView exists, so setting it before initControls
            // changes nothing.
            if (balloonAlpha == value) return
            contentView?.let {
                field = value
                it.alpha = value
            }
        }

    var scenarioStates: Array<String> = arrayOf()

    var balloon: PetBalloon? = null
    var decoder: IBalloonTagDecoder? = null

    val isValidBaloon: Boolean get() = contentView != null

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, balloon: PetBalloon?, decoder: IBalloonTagDecoder?)
            : super(context, isDesktopMode, decoControl) {
        this.balloon = balloon
        this.decoder = decoder
        // balloonTopLimit lives in the companion, so the first balloon created sets it to 25dp for
        // every later instance.
        if (balloonTopLimit == 0) {
            balloonTopLimit = getDp2px(25f)
        }
    }

    override fun calcDecoViewBounds(bgWidth: Int, bgHeight: Int): Rect {
        val ptSize = ptSize!!
        val viewWidth = ptSize.x
        val viewHeight = ptSize.y
        val control = decoControl!!
        val ctlRc = control.getDecoControlBounds()
        bounds.set(0, 0, this.ptSize!!.x, this.ptSize!!.y)

        if (supportDirection()) {
            val scale = decoControl!!.getDecoControlViewScale()
            // Example at scale 1 with control top 300 and view height 100: balloonTop = 300 - 100
            // + 30 = 230, so the balloon overlaps the control by 30px. With control top 90 the
            // result is 20, below the limit, so it is clamped and the sideways overlap is dropped.
            var balloonRight = (20 * scale).toInt()
            var balloonTop = ctlRc.top - viewHeight + (30 * scale).toInt()

            if (balloonTop < balloonTopLimit) {  // 화면 위쪽 한계 도달
                balloonTop = balloonTopLimit
                balloonRight = 0
            }

            // Facing right, the left edge goes balloonRight inside the control's right edge.
            // Otherwise the right edge goes balloonRight inside the control's left edge.
            if (this.currentDirection == PetDirection.Right) {
                bounds.offset(ctlRc.right - balloonRight, balloonTop)
            } else {
                bounds.offset(ctlRc.left - viewWidth + balloonRight, balloonTop)
            }
        } else {
            // Without direction support, the balloon is centered horizontally with its bottom on
            // the control's top.
            bounds.offset(ctlRc.centerX() - viewWidth / 2, ctlRc.top - viewHeight)
        }

        // 화면의 좌측이나 우측을 넘어섰을 경우는 넘지 않는 걸로 처리(desktop모드 제외)
        if (!isDesktopMode) {
            if (bounds.left < 0)
                bounds.offset(-bounds.left, 0)
            else if (bounds.left + viewWidth > bgWidth)
                bounds.offsetTo(bgWidth - viewWidth, bounds.top)
        } else {
            // In desktop mode the balloon is not pushed back on screen but made fully transparent
            // when any part leaves the 0..bgWidth span. This goes through the setter, so it has no
            // effect without content.
            balloonAlpha = if (bounds.left >= 0 && (bounds.left + viewWidth <= bgWidth)) 1f else 0f
        }

        return bounds
    }

    override fun initControls(): Boolean {
        val c = context
        val view = BalloonContentView(c)
        // A missing balloon or text is parsed as an empty string.
        val str = balloon?.balloonText?.toString() ?: ""
        // On parse failure contentView stays null, isValidBaloon reports false and show returns
        // false.
        if (!view.parsePetBalloonText(str, decoder)) {
            this.contentView = null
            return false
        }
        this.contentView = view
        val control = decoControl!!
        currentDirection = control.getDecoControlDirection()
        applyBackgroundImage()
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(contentView, lp)
        // Measured after addView. Both onMeasure and calcDecoViewBounds read this size.
        ptSize = DisplayUtil.getViewSize(this)
        return true
    }

    protected open fun applyBackgroundImage() {

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sz = ptSize

        // Before initControls sets ptSize, normal FrameLayout measuring is used.
        if (sz == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else {
            setMeasuredDimension(sz.x, sz.y)
        }
    }

    protected abstract fun supportDirection(): Boolean

    companion object {
        var balloonTopLimit = 0
    }
}
