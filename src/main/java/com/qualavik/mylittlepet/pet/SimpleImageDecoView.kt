/*
 * Shows one drawable beside a decoration control and hides it on its own after 5000 ms.
 * initControls builds the ImageView, records its measured size, optionally starts its frame
 * animation and starts the hide timer. onMeasure and calcDecoViewBounds both use that stored size,
 * so they are only valid after initControls has run. Subclasses pick the image, whether it
 * animates and the vertical offset.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.DisplayUtil

/**
 * 이미지를 표시하기만 하고, 일정 시간이 지나면 스스로 사라지는 decoView
 */
abstract class SimpleImageDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl):
        BaseDecoView(context, isDesktopMode, decoControl) {
    private lateinit var imageView: ImageView
    /**
     * Size in pixels taken from the ImageView once in initControls; it fixes both the measured
     * size and the placement bounds.
     */
    private lateinit var ptSize: Point

    /**
     * Pending delayed hide; it is non-null only while the timer is running.
     */
    private var hideCommand: Command? = null

    private var offsetY = 0

    abstract val needAnimation: Boolean

    abstract val imageResId: Int

    override fun isClickable(): Boolean {
        return false
    }

    override fun isTouchable(): Boolean
        = false

    protected open fun getOffsetY(): Int {
        return offsetY
    }

        /**
         * Subclasses that do not override this report SpeechError.
         */
        override fun getDecoViewType(): DecoViewType {
        return DecoViewType.SpeechError
    }

    override fun calcDecoViewBounds(bgWidth: Int, bgHeight: Int): Rect {
        val pt = decoControl!!.getDecoControlBounds()
        // Centers the image horizontally under the control and puts its top edge at the control's
        // bottom plus the offset. For example, control bounds (100,50)-(300,250) and a 40x30 image
        // with offset 0 give (180,250)-(220,280).
        val xPos = pt.centerX() - ptSize.x/2
        val yPos = pt.bottom + getOffsetY()
        bounds.set(xPos, yPos, xPos + ptSize.x, yPos + ptSize.y)
        return bounds
    }

    override fun initControls(): Boolean {
        imageView = ImageView(context)
        imageView.setImageResource(imageResId)
        addView(imageView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))

        ptSize = DisplayUtil.getViewSize(imageView)

        // If the drawable is not an AnimationDrawable, the cast throws and the image stays static
        // instead of failing setup.
        if (needAnimation) {
            try {
                val speech = imageView.drawable as AnimationDrawable
                speech.start()
            } catch(e: Throwable) {
            }
        }

        startHideCommand()

        return true
    }

    override var contentView: View?
        get() = imageView
        set(value) {
            super.contentView = value
        }

    /**
     * Ignores the parent's specs and always reports the image's own size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(ptSize.x, ptSize.y)
    }

    override fun finalizeControls() {
        super.finalizeControls()

        stopHideCommand()
    }

    private fun startHideCommand() {
        stopHideCommand()

        hideCommand = DelayCommand(5000).listener {
            // Clears the field before hide() so that stopHideCommand, if reached through
            // finalization, does not cancel the command that is already running.
            hideCommand = null
            hide()
        }.execute()
    }

    private fun stopHideCommand() {
        // Nulls the field before cancel, so repeated calls cancel at most once.
        hideCommand?.let {
            hideCommand = null
            it.cancel()
        }
    }
}
