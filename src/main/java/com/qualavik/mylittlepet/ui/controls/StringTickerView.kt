/*
 * Draws a horizontally scrolling ticker of text items on a canvas and reports which item was
 * tapped. setTickerItems measures every string once and lays them out on one looping strip. The
 * scroll offset comes from elapsed time since startTickerTime, so nothing is stored per frame. A
 * self-rescheduling delayed command invalidates the view repeatedly while it is attached and
 * visible. Touch input pauses the clock, shifts the strip by the drag distance, and folds both
 * into startTickerTime on release so scrolling resumes from where the finger left it.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import kotlin.math.abs

class StringTickerView : View {
    companion object {
        private const val NO_CLICK_WIDTH = 30f
        private const val TICKER_FONT_SIZE = 11f
        private const val TICKER_SPAN = 15f
        private const val TICKER_SPEED = 30f
    }

    var listener: OnClickTickerView? = null

    /**
     * One measured entry on the strip; offset is its left edge measured from the strip start, and
     * bounds holds the measured text rectangle.
     */
    class TickerItem {
        var text: String = ""
        var textColor = 0
        var bounds: Rect? = null
        var offset // text left position offset
                = 0
    }

    private lateinit var paint: Paint
    /**
     * Length of one full loop of the strip, including a gap before every item; the draw code takes
     * positions modulo this value.
     */
    private var totalTickerWidth = 0
    private var tickerItems: Array<TickerItem> = arrayOf()
    private var command: Command? = null
    private var startTickerTime: Long = 0

    private var isDown = false
    private var dragStartPos = 0
    private var dragCurrentPos = 0
    private var lastTickerTimer: Long = 0
    private var isAttached = false

    private var tickerSpeed = 0 // pixel per second
    private var tickerSpan = 0 // pixel between items
    private var noClickWidth = 0 // px
    private var yellowColor = Color.WHITE
    private var textColor = 0xff4b4c52.toInt()

    private var clickedText: String? = null

    constructor(context: Context) : super(context) {
        initControl()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initControl()
    }

    /**
     * Converts the dp constants to pixels. For example, at density 2 the gap is 30 px and the
     * speed is 60 px per second. The click tolerance reuses the speed value.
     */
    private fun initControl() {
        val density = context.resources.displayMetrics.density
        tickerSpan = (TICKER_SPAN * density).toInt()
        tickerSpeed = (TICKER_SPEED * density).toInt()
        noClickWidth = tickerSpeed

        paint = Paint()
        paint.textSize = TICKER_FONT_SIZE * density
        paint.typeface = Typeface.create(null as String?, Typeface.BOLD)
    }

    /**
     * Builds the strip left to right. With a 30 px gap and widths 100 and 50, the offsets are 30
     * and 160, and totalTickerWidth is 180.
     */
    fun setTickerItems(items: Array<String>) {
        val count = items.size

        totalTickerWidth = 0
        val ar = mutableListOf<TickerItem>()
        for (i in 0 until count) {
            val txt = items[i]
            val item = TickerItem()
            item.text = txt
            item.bounds = Rect()
            item.textColor = if (i == 0) yellowColor else textColor
            item.offset = totalTickerWidth + tickerSpan
            paint.getTextBounds(txt, 0, txt.length, item.bounds)
            totalTickerWidth += tickerSpan + item.bounds!!.width()
            ar.add(item)
        }
        tickerItems = ar.toTypedArray()
    }

    override fun onAttachedToWindow() {
        isAttached = true
        super.onAttachedToWindow()
        startTicker()
    }

    override fun onDetachedFromWindow() {
        isAttached = false
        super.onDetachedFromWindow()
        stopTicker()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            startTicker()
        } else {
            stopTicker()
        }
    }

    /**
     * Resetting startTickerTime restarts the strip from its beginning on every attach or
     * visibility change. stopTicker runs first so that two timer chains cannot both be scheduled.
     */
    private fun startTicker() {
        if (!isAttached || visibility == INVISIBLE) return

        stopTicker()
        startTickerTime = SystemClock.elapsedRealtime()
        startTimer()
    }

    /**
     * The callback clears command, redraws and schedules the next callback. Redrawing therefore
     * continues until stopTicker cancels the pending command.
     */
    private fun startTimer() {
        command = DelayCommand(1).listener {
            command = null
            invalidate()
            startTimer()
        }.execute()
    }

    private fun stopTicker() {
        command?.let { cm ->
            command = null
            cm.cancel()
        }
    }

    /**
     * The empty check also keeps the modulo by totalTickerWidth from ever seeing zero items.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        if (tickerItems.isEmpty()) return

        val count = tickerItems.size
        if (count == 0) return

        val sw = width
        val sh = height
        var now = SystemClock.elapsedRealtime()
        val diff: Int

        // While the finger is down, time is frozen at lastTickerTimer and only the drag distance
        // moves the strip.
        if (isDown) {
            diff = dragStartPos - dragCurrentPos
            now = lastTickerTimer
        } else {
            diff = 0
            lastTickerTimer = now
        }

        // Adding totalTickerWidth keeps most drag values non-negative before the modulo. With
        // speed 60, 2000 ms and a total of 180, the result is (120+180)%180 = 120.
        val tmp =
            (diff + (now - startTickerTime) * tickerSpeed / 1000 + totalTickerWidth).toLong()
        var totalElapsedWidth = tmp.toInt() % totalTickerWidth
        while (totalElapsedWidth < 0) {
            totalElapsedWidth += totalTickerWidth
        }
        var baseOffsetX = 0

        var i = 0
        var item: TickerItem? = null
        // Finds the first item whose right edge reaches the scrolled position. In the example,
        // item 0 ends at 130 ≥ 120, so it is drawn at 30−120 = −90, partly off the left edge.
        while (i < count) {
            item = tickerItems[i]
            if (item.offset + item.bounds!!.width() >= totalElapsedWidth) break

            ++i
        }
        if (i >= count) {
            i = 0
            item = tickerItems[0]
        }

        // tickerItems 배열 처리
        while (true) {
            // Items are drawn until one would start past the right edge. Each time the index wraps
            // to 0, baseOffsetX adds one loop width so the next copy follows on.
            val curPos = item!!.offset - totalElapsedWidth + baseOffsetX
            if (curPos > sw) break

            paint.color = if (i == 0) yellowColor else textColor
            canvas.drawText(
                item.text,
                curPos.toFloat(),
                ((sh + item.bounds!!.height()) / 2 - item.bounds!!.bottom).toFloat(),
                paint
            )

            i = (i + 1) % count
            item = tickerItems[i]
            if (i == 0) baseOffsetX += totalTickerWidth
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                isDown = true
                dragCurrentPos = event.x.toInt()
                dragStartPos = dragCurrentPos
                clickedText = findClickedText(dragStartPos)
            }

            MotionEvent.ACTION_MOVE -> {
                dragCurrentPos = event.x.toInt()
                if (abs(dragCurrentPos - dragStartPos) > noClickWidth) clickedText = null
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isDown = false
                // Pushes the start time forward by the time spent pressed and by the drag distance
                // converted to time. A 60 px drag to the right at 60 px/s adds 1000 ms, which
                // keeps the strip where the finger left it.
                startTickerTime = startTickerTime + (SystemClock.elapsedRealtime() - lastTickerTimer) + (dragCurrentPos - dragStartPos) * 1000 / tickerSpeed
                val text = clickedText
                // Only an UP reports a click. A CANCEL, or a drag beyond noClickWidth, drops the
                // tapped text.
                if (text != null && event.actionMasked == MotionEvent.ACTION_UP) listener?.onClickTickerView(this, text)
                clickedText = null
            }

            else -> {}
        }
        // Returning true only while pressed keeps MOVE and UP events coming to this view after the
        // DOWN.
        return isDown
    }

    /**
     * Repeats the position math from draw for the frozen moment of the press, then returns the
     * text of the item whose measured width spans posX.
     */
    private fun findClickedText(posX: Int): String? {
        if (tickerItems.isEmpty()) return null

        val count = tickerItems.size
        if (count == 0) return null

        val sw = width
        var now = SystemClock.elapsedRealtime()
        val diff: Int

        if (isDown) {
            diff = dragStartPos - dragCurrentPos
            now = lastTickerTimer
        } else {
            diff = 0
            lastTickerTimer = now
        }

        val tmp =
            (diff + (now - startTickerTime) * tickerSpeed / 1000 + totalTickerWidth).toLong()
        var totalElapsedWidth = tmp.toInt() % totalTickerWidth
        while (totalElapsedWidth < 0) {
            totalElapsedWidth += totalTickerWidth
        }
        var baseOffsetX = 0

        var i = 0
        var item: TickerItem? = null
        while (i < count) {
            item = tickerItems[i]
            if (item.offset + item.bounds!!.width() >= totalElapsedWidth) break

            ++i
        }
        if (i >= count) {
            i = 0
        }

        while (true) {
            item = tickerItems[i]
            val curPos = item.offset - totalElapsedWidth + baseOffsetX
            if (curPos > sw) break
            if (posX in curPos..<(curPos + item.bounds!!.width())) {
                return item.text
            }
            i = (i + 1) % count
            if (i == 0) baseOffsetX += totalTickerWidth
        }
        return null
    }
}
