/*
 * Draws one line of text by copying glyph rectangles from a BMFont atlas onto the canvas, with an
 * optional decoration bitmap at the left edge. Setting text runs calcTextWidth, which computes
 * textWidth for onMeasure and minOffsetY for onDraw. Score animation is a chain of DelayCommands:
 * setAnimatedScore optionally waits, and startScoreAnimation records the clock. proceedAnimation
 * then interpolates the number, sets text and reschedules itself every ADD_SCORE_INTERVAL ms. When
 * the time runs out it shows the final score, and the end listener fires on the following tick.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.OnViewAnimationEnd

class BMFontTextView: View {
    companion object {
        const val ADD_SCORE_INTERVAL = 20L
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    var text = ""
        set(value) {
            // Skipping identical text avoids a relayout on animation ticks where the shown number
            // did not change.
            if(field == value) return
            field = value
            calcTextWidth()
            requestLayout()
            invalidate()
            requestLayout()
        }

    var fontInfo: BMFontInfo? = null

    var textWidth = 0
    var lineHeight = 0
    var rtSrc = Rect()
    var rtDst = Rect()
    var paint = Paint()
    /**
     * Glyphs are drawn at half the screen density, so on a density-2 screen one atlas pixel maps
     * to one screen pixel.
     */
    var scale: Float = resources.displayMetrics.density / 2
    /**
     * Holds the smallest scaled yOffset among the glyphs. onDraw subtracts it so that the topmost
     * glyph touches the view's top.
     */
    var minOffsetY = 0

    var decoBitmap: Bitmap? = null
    var decoOffset = 0

    var animCommand: Command? = null
    var animListener: OnViewAnimationEnd? = null
    var isAnimating = false
    var startScore = 0
    var score = 0
    var remainTime = 0L
    var animationTime = 0L
    var lastClock = 0L

    /**
     * This does not recompute textWidth, because onMeasure and onDraw add the bitmap width minus
     * the offset themselves. With invalidate false, the change appears only at the next redraw or
     * layout.
     */
    fun setDecoImage(bitmap: Bitmap?, offset: Int, invalidate: Boolean) {
        decoBitmap = bitmap
        decoOffset = offset

        if(invalidate) {
            this.invalidate()
            requestLayout()
        }
    }

    fun setFontScale(fontScale: Float) {
        // For example, fontScale 1.5 on a density-3 screen gives a scale of 2.25.
        scale = fontScale * resources.displayMetrics.density / 2
    }

    fun stopAnimatedScore() {
        isAnimating = false
        animListener = null
        animCommand?.let {
            animCommand = null
            it.cancel()
        }
    }
    /**
     * The current text is read as the start value, and non-numeric text restarts from 0.
     * endListener runs one tick after the final value is shown, unless stopAnimatedScore clears it
     * first.
     */
    fun setAnimatedScore(score: Int, delay: Long, animTime: Long, endListener: OnViewAnimationEnd?) {
        isAnimating = true

        try {
            startScore = text.toInt()
        }
        catch(t: Throwable) {
            startScore = 0
            text = "0"
        }
        this.score = score
        animListener = endListener
        animationTime = animTime

        if(delay > 0) {
            // Cancels any pending tick from an earlier animation, so only one chain updates the
            // text.
            stopAnimCommand()
            animCommand = DelayCommand(delay).listener {
                animCommand = null
                startScoreAnimation()
            }.execute()
        }
        else startScoreAnimation()
    }

    fun startScoreAnimation() {
        remainTime = animationTime
        lastClock = SystemClock.elapsedRealtime()
        // On this first call the elapsed time is zero, so startScore is shown and the next tick is
        // scheduled. If animTime is 0 or less, the final score is set at once instead.
        proceedAnimation(lastClock)
    }

    fun proceedAnimation(currentClock: Long) {
        // Reached on the tick after the final value is shown. The listener is cleared before it is
        // called, so it fires only once.
        if(! isAnimating) {
            if(animListener != null) {
                val listener = animListener
                animListener = null
                listener!!.onViewAnimationEnd()
            }
            return
        }

        val elapsedTime = currentClock - lastClock
        lastClock = currentClock
        remainTime -= elapsedTime
        if(remainTime <= 0) {
            // 마지막
            text = score.toString()
            isAnimating = false
            startAnimCommand()
            return
        }

        val animatedTime = animationTime - remainTime
        val alpha = animatedTime.toFloat() / animationTime.toFloat()
        // This is linear interpolation: start 100, target 300, with 250 of 1000 ms elapsed, gives
        // alpha 0.25 and a shown value of 150.
        val animatedScore: Int = startScore + ((score - startScore) * alpha).toInt()
        text = animatedScore.toString()
        startAnimCommand()
    }

    fun startAnimCommand() {
        stopAnimCommand()
        animCommand = DelayCommand(ADD_SCORE_INTERVAL).listener {
            animCommand = null
            proceedAnimation(SystemClock.elapsedRealtime())
        }.execute()
    }

    fun stopAnimCommand() {
        animCommand?.let {
            animCommand = null
            it.cancel()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if(text.isEmpty()) return
        fontInfo?.let { info ->
            val atlasBitmap = info.atlasBitmap!!
            val fontMap = info.fontMap
            val kerningMap = info.kerningMap
            val len = text.length
            var prevBMC: BMFontChar? = null
            var x = 0
            decoBitmap?.run {
                x += this.width - decoOffset
            }
            for(i in 0 until len) {
                val ch = text[i]
                val bmc = fontMap[ch]?: continue

                val xOffset = bmc.xOffset
                var kerning = 0
                if(prevBMC != null) {
                    val kerKey = "${prevBMC.charId}-${bmc.charId}"
                    kerning = kerningMap[kerKey] ?: 0
                }

                // Only non-negative widths are drawn; glyphs with other widths still advance the
                // pen.
                if(bmc.width >= 0) {
                    rtSrc.set(0 ,0, bmc.width, bmc.height)
                    rtSrc.offset(bmc.x, bmc.y)

                    rtDst.set(0, 0, (bmc.width * scale).toInt(), (bmc.height * scale).toInt())
                    // For example, yOffset 10 at scale 1.5 gives 15; with minOffsetY 6 the glyph
                    // is drawn 9 pixels down.
                    val dy = (bmc.yOffset * scale).toInt() - minOffsetY
                    // Kerning shifts both this glyph and the advance. x already includes the
                    // decoration width minus decoOffset.
                    rtDst.offset(((xOffset + kerning) * scale).toInt() + x, dy)
                    canvas.drawBitmap(atlasBitmap, rtSrc, rtDst, paint)
                }
                x += ((bmc.xAdvance + kerning) * scale).toInt()
                prevBMC = bmc
            }
            decoBitmap?.let {
                val height = this.height
                // The decoration is drawn after the glyphs and vertically centred, so where
                // decoOffset makes them overlap, it covers them.
                canvas.drawBitmap(it, 0.0f, ((height-it.height) / 2).toFloat(), paint)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimCommand()
        // Clearing the listener without calling it means no end callback is sent after the view is
        // detached.
        animListener?.let {
            animListener = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        var width: Int
        val height: Int

        // AT_MOST uses the text's own width plus the decoration and does not clamp it to wSize.
        // EXACTLY also adds the decoration to wSize.
        when(wMode) {
            MeasureSpec.AT_MOST -> {
                width = textWidth
                decoBitmap?.run {
                    width += this.width - decoOffset
                }
            }

            MeasureSpec.UNSPECIFIED -> {
                width = 100
            }

            MeasureSpec.EXACTLY -> {
                width = wSize
                decoBitmap?.run {
                    width += this.width - decoOffset
                }
            }

            else -> {
                // 이 경우는 없다.
                width = 0
            }
        }

        when(hMode) {
            MeasureSpec.AT_MOST -> {
                // lineHeight is copied from the font by calcTextWidth only when both text and
                // fontInfo are set; otherwise it is 0.
                height = (lineHeight * scale).toInt()
            }

            MeasureSpec.UNSPECIFIED -> {
                height = 100
            }

            MeasureSpec.EXACTLY -> {
                height = hSize
            }

            else -> {
                // 이 경우는 없다.
                height = 0
            }
        }

        setMeasuredDimension(width, height)
    }

    /**
     * fontInfo must be set before this runs. Assigning fontInfo alone does not trigger a
     * recalculation; only a change of text does.
     */
    fun calcTextWidth() {
        textWidth = 0
        lineHeight = 0

        if(text.isEmpty())
            return

        val info = fontInfo ?: return

        var prevBMC: BMFontChar? = null
        val fontMap = info.fontMap
        val kerningMap = info.kerningMap

        textWidth = 0
        minOffsetY = 0
        lineHeight = info.lineHeight

        val len = text.length
        for(i in 0 until len) {
            val ch = text[i]
            val bmc = fontMap[ch]?: continue

            val xOffset = bmc.xOffset
            var kerning = 0
            if(prevBMC != null) {
                val kerKey = "${prevBMC.charId}-${bmc.charId}"
                kerning = kerningMap[kerKey] ?: 0
            }

            // 마지막 글자는 advance 대신 실제 글자 폭까지만 더한다.
            textWidth += if(i < len - 1) {
                (scale * (bmc.xAdvance + kerning)).toInt()
            }
            else {
                (scale * (bmc.width + xOffset + kerning)).toInt()
            }

            val dy = (bmc.yOffset * scale).toInt()
            // The first drawn glyph sets the value; later glyphs only lower it.
            if(prevBMC == null || dy < minOffsetY) minOffsetY = dy
            prevBMC = bmc
        }
    }
}
