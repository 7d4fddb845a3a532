/*
 * Shows a game item image with a bitmap-font label that floats up when the item is applied, and
 * plays a jump, grow and spin animation on the image. init must run before setApplied or
 * setSelected, because it creates both lateinit child views and sets the jump height. setApplied
 * shows the label only for non-empty text. It records the image's resting y the first time it is
 * called, then animates from that y and plays a sound.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.global.GameItemType

class GameItemView : FrameLayout {
    var jumpHeight = 0f
    /**
     * -1 means no resting y has been recorded yet; after the first setApplied every jump starts
     * from this stored value, even if the previous jump is still moving the image.
     */
    var yPos = -1
    lateinit var countView: BMFontTextView
    lateinit var imageView: GameItemCountView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun init(context: Context, itemType: GameItemType, fontInfo: BMFontInfo) {
        jumpHeight = 15f.dp2px.toFloat()
        val xPadding = 4f.dp2px
        val yPadding = 10f.dp2px
        imageView = GameItemCountView(context)
        imageView.setItemType(itemType, false)

        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.setMargins(xPadding, yPadding, xPadding, 0)
        lp.gravity = Gravity.CENTER
        addView(imageView, lp)
        // The spin turns the image around its vertical axis, and a large camera distance scaled by
        // density keeps the perspective distortion mild while it turns.
        imageView.setCameraDistance(1280 * this.resources.displayMetrics.density)

        countView = BMFontTextView(context)
        countView.fontInfo = fontInfo
        // The label stays hidden until setApplied receives non-empty text.
        countView.visibility = View.INVISIBLE
        val lp2 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp2.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        lp2.setMargins(0, 0, 0 ,40f.dp2px)
        addView(countView, lp2)
    }

    fun setApplied(text: String) {
        if ( !text.isEmpty()) {
            countView.text = text
            countView.visibility = View.VISIBLE
            AnimUtil.moveAndHideView(false, countView, 0f, -0.5f, 1000)
        }

        // The pivot and base y are read only once, after layout has given the image its size, so
        // later calls reuse them instead of reading a raised y in mid-jump.
        if (yPos == -1) {
            imageView.pivotX = (imageView.width / 2).toFloat()
            imageView.pivotY = (imageView.height / 2).toFloat()
            yPos = imageView.y.toInt()
        }
        // The values 0, 1, 1, 0 split the 800 ms run into three equal parts: rise, hold, fall. At
        // rate 1 the image sits jumpHeight (15dp) above yPos at 1.3x scale.
        val anim = ValueAnimator().apply {
            addUpdateListener { a ->
                val rate = a.animatedValue as Float
                val upY = rate * jumpHeight
                imageView.y = yPos - upY
                val scaleRate = 1 + 0.3f * rate
                imageView.scaleX = scaleRate
                imageView.scaleY = scaleRate
                // The angle comes from elapsed time rather than from rate, giving eight full turns
                // in 800 ms; at 400 ms it is 1440 degrees.
                imageView.rotationY = (a.currentPlayTime.toFloat() / ANIM_TIME) * 360f * 8f
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                // Puts y, scale and rotation back to rest, because the last update frame may stop
                // short of these values.
                override fun onAnimationEnd(animation: Animator) {
                    imageView.y = yPos.toFloat()
                    imageView.scaleX = 1f
                    imageView.scaleY = 1f
                    imageView.rotationY = 0f
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            setFloatValues(0f, 1f, 1f, 0f)
            setDuration(ANIM_TIME)
            setTarget(imageView)
            start()
        }
        GameSoundPool.playSound("pg_passive", 0, 0L)
    }

    /**
     * Passes the selection on to the image, so the image's selected state follows the container.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        imageView.isSelected = selected
    }

    companion object {
        const val ANIM_TIME = 800L
    }
}
