/*
 * Lays out balloon text as rows of text views and images, wrapping them to a pixel width.
 * parsePetBalloonText splits the string into plain runs and bracketed tags. Plain runs go to
 * addText, which measures them with paint and breaks at spaces or characters, while tags become
 * images or decoded text. Both paths append to currentLine, a horizontal row inside the vertical
 * contentView, and addCurrentLine closes that row, starts the next one and adds the closed row's
 * height to innerViewHeight. init must run before any parsing, since it creates contentView and
 * sets the paint size.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.ui.controls.CustomFontTextView

import java.util.Locale

class BalloonContentView : FrameLayout {
    var fontSize: Float = 12f
    var paint: Paint = Paint()
    var direction: PetDirection = PetDirection.Left
    var bounds = Rect()
    /**
     * Pixels subtracted from maxWidth when wrapping text; image wrapping subtracts a fixed 2
     * instead.
     */
    var maxWidthMaring = 2
    var fontColor: Int
    var centerAlign: Boolean
    /**
     * Row width limit in pixels; constructors that do not take it use 85dp.
     */
    var maxWidth: Int

    constructor(context: Context) : super(context) {
        fontColor = Color.BLACK
        centerAlign = false
        maxWidth = 85f.dp2px
        init(context)
    }

    constructor(context: Context, isCenterAlign: Boolean) : super(context) {
        fontColor = Color.BLACK
        centerAlign = isCenterAlign
        maxWidth = 85f.dp2px
        init(context)
    }

    constructor(context: Context, centerAlign: Boolean, maxWidth: Int) : super(context) {
        fontColor = Color.BLACK
        this.centerAlign = centerAlign
        this.maxWidth = maxWidth
        init(context)
    }

    /**
     * fontSize is assigned before init, so the measuring paint takes this size rather than 12.
     */
    constructor(context: Context, centerAlign: Boolean, maxWidth: Int, fontSize: Float, fontColor: Int) : super(context) {
        this.centerAlign = centerAlign
        this.maxWidth = maxWidth
        this.fontSize = fontSize
        this.fontColor = fontColor
        init(context)
    }

    /**
     * Affects only text added after the call; rows already laid out are not rewrapped.
     */
    fun setMaxWidthMargin(margin: Int) {
        maxWidthMaring = margin
    }

    var minHeight = 0
    var lineMargin = 0
    var sideMargin = 0

    /**
     * In the layout editor, fixed pixel values replace the dp conversions.
     */
    fun init(context: Context) {
        minHeight = if (isInEditMode) 100 else 25f.dp2px
        lineMargin = if (isInEditMode) 4 else 2f.dp2px
        sideMargin = if (isInEditMode) 6 else 3f.dp2px

        contentView = LinearLayout(context)
        var param = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        param.gravity = Gravity.CENTER
        contentView.orientation = LinearLayout.VERTICAL
        addView(contentView, param)

        // The size is given in sp and converted to pixels, the unit TextView.setTextSize(Float)
        // uses by default, so measured widths follow the size the text views are given.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, resources.displayMetrics))
        minimumHeight = minHeight
    }

    lateinit var contentView: LinearLayout

    /**
     * Row that new items are appended to; it stays null until the first item arrives, and
     * makeCurrentLine creates it then.
     */
    var currentLine: LinearLayout? = null

    /**
     * Consumes the string from the front. Text before a '[' goes to addText, and each [tag]
     * becomes a drawable named e_<tag>, a pet icon, a contact photo or the decoder's text, tried
     * in that order. Returns false on a '[' with no ']' after it, keeping any views already added;
     * otherwise it returns whether the open row holds anything.
     */
    fun parsePetBalloonText(balloonText: String, decoder: IBalloonTagDecoder?): Boolean {
        var text = balloonText
        while (text.isNotEmpty()) {
            val bStart = text.indexOf('[')
            if (bStart == -1) {
                addText(text)
                break
            }
            if (bStart > 0) {
                addText(text.substring(0, bStart))
                text = text.substring(bStart)
            } else {
                val bEnd = text.indexOf(']')
                if (bEnd == -1) return false

                // A tag that closes the string gets no right margin on its image.
                val isLast = bEnd+1 == text.length
                val tag = text.substring(bStart+1, bEnd)
                // Matching ignores case: drawables, icon files and decoder keys all use the
                // lowercased tag.
                val lower = tag.lowercase(Locale.getDefault())
                val iconName = "e_$lower"
                val context = context
                val resId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
                if (resId != 0) {
                    addBitmap(resId, isLast)
                } else {
                    var bitmap: Bitmap? = null
                    // Example: tag cat_happy gives iconName e_cat_happy, species cat and the file
                    // e_cat_happy.png; the length check needs a tag of at least four characters.
                    if (iconName.length >= 6) {
                        val speciesId = iconName.substring(2).split("_")[0]
                        bitmap = ObjResManager.loadPetIconBitmap(speciesId, "$iconName.png", 0)
                    }
                    if (bitmap != null) {
                        addBitmap(bitmap, isLast)
                    } else if (lower.endsWith("_photo")) {
                        bitmap = getBitmapFromTag(lower)
                        if (bitmap != null) {
                            addBitmap(bitmap, isLast)
                        }
                    } else {
                        val tagValue = decoder?.decodeBalloonTag(lower) ?: ""
                        if (tagValue.isNotEmpty()) {
                            // Decoded text that holds tags is put back in front of the rest and
                            // parsed again, so nested tags expand; continue skips the trim below
                            // because text was already replaced.
                            if (tagValue.contains("[")) {
                                val firstPart = text.substring(bEnd+1)
                                text = tagValue + firstPart
                                continue
                            }
                            addText(tagValue)
                        }
                    }
                }
                text = text.substring(bEnd+1)
            }
        }
        return !isEmpty()
    }

    /**
     * Checks only the open row, not earlier ones; with no row yet it counts as empty.
     */
    fun isEmpty(): Boolean {
        return if (currentLine != null) {
            currentLine!!.childCount == 0
        } else true
    }

    /**
     * Width of the open row and its tallest item; addCurrentLine resets both.
     */
    var currentLineWidth = 0
    var lineHeight = 0

    /**
     * Height of closed rows plus the margins between them; the width is the widest row seen so
     * far.
     */
    var innerViewHeight: Int = 0
    var innerViewWidth: Int = 0

    /**
     * Wraps text greedily, with idx marking the end of the candidate piece and starting at the
     * whole remainder. A piece that is too wide is cut back to its last space (removeSpace = 1
     * drops that space) or, with no usable space, by one character. A fitting piece shorter than
     * the remainder is placed, its row closed and the rest restarted on a new row.
     */
    protected fun addText(text: String) {
        var textStr = text
        if (text.isEmpty()) return

        makeCurrentLine()
        val textParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.BOTTOM

        var idx = text.length
        var len = text.length
        var removeSpace = 0
        while (textStr.isNotEmpty()) {
            var subTxt = textStr.substring(0, idx)
            var spaceIdx = subTxt.lastIndexOf(' ')
            // A space at index 0 cannot be a break point, since cutting there would leave an empty
            // piece.
            if (spaceIdx == 0) spaceIdx = -1
            paint.getTextBounds(subTxt, 0, subTxt.length, bounds)
            var textWidth = bounds.width()

            if (currentLineWidth + textWidth > maxWidth - maxWidthMaring) {
                // Too wide: cut at the last space, otherwise drop one character and measure again
                if (spaceIdx == -1) {
                    spaceIdx = idx - 1
                    removeSpace = 0
                } else {
                    removeSpace = 1
                }
                // Here idx was 1: not even one character fits beside the row's items, so a new row
                // is opened and the whole remainder is measured again.
                if (spaceIdx == 0) {
                    addCurrentLine()
                    idx = textStr.length
                } else {
                    idx = spaceIdx
                }
                continue
            }

            // Example: if "hello world" is too wide, the cut lands at the space (idx 5); "hello"
            // fits and is placed, and the remainder becomes "world" on a new row.
            if (idx < len) {
                // Prefer breaking the fitting part at a word boundary
                if (removeSpace == 0 && spaceIdx != -1) {
                    idx = spaceIdx
                    subTxt = textStr.substring(0, idx)
                    paint.getTextBounds(subTxt, 0, subTxt.length, bounds)
                    removeSpace = 1
                }
                val textView = createTextView()
                textView.gravity = Gravity.CENTER_HORIZONTAL
                textView.text = subTxt
                currentLine!!.addView(textView, textParams)
                currentLineWidth += bounds.width()
                if (innerViewWidth < currentLineWidth) innerViewWidth = currentLineWidth

                if (lineHeight < bounds.height()) {
                    lineHeight = bounds.height()
                }
                textStr = textStr.substring(idx + removeSpace)
                len = textStr.length
                addCurrentLine()
                idx = len
                removeSpace = 0
            } else {
                val textView = createTextView()
                textView.setText(subTxt)
                currentLine!!.addView(textView, textParams)
                currentLineWidth += bounds.width()
                if (innerViewWidth < currentLineWidth) innerViewWidth = currentLineWidth

                if (lineHeight < bounds.height()) {
                    lineHeight = bounds.height()
                }
                break
            }
        }
    }

    private fun createTextView(): CustomFontTextView {
        val textView = CustomFontTextView(context)
        textView.setTextColor(fontColor)
        textView.setTextSize(fontSize)
        return textView
    }

    private fun addBitmap(resId: Int, isLast: Boolean) {
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, resId)
        addBitmap(bitmap, isLast)
    }

    /**
     * An image wraps to a new row before being placed if, with its margins, it would pass maxWidth
     * minus 2; the margins are chosen before that check.
     */
    private fun addBitmap(bitmap: Bitmap?, isLast: Boolean) {
        if (bitmap == null) return
        makeCurrentLine()
        val imageView = AppCompatImageView(context)
        imageView.setImageBitmap(bitmap)
        val imgWidth = bitmap.width
        val imgHeight = bitmap.height

        // sideMargin separates an image from its neighbours, except at a row start or after the
        // final tag.
        val leftMargin = if (currentLineWidth == 0) 0 else sideMargin
        val rightMargin = if (isLast) 0 else sideMargin

        if (currentLineWidth + imgWidth + leftMargin + rightMargin > maxWidth - 2) {
            addCurrentLine()
        }
        val textParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textParams.setMargins(leftMargin,0,rightMargin,0)
        textParams.gravity = Gravity.BOTTOM
        currentLine!!.addView(imageView, textParams)
        currentLineWidth += imgWidth + leftMargin + rightMargin
        if (innerViewWidth < currentLineWidth) innerViewWidth = currentLineWidth

        if (lineHeight < imgHeight) {
            lineHeight = imgHeight
        }
    }

    /**
     * Overrides the value init set, both in the field and as the view's minimum height.
     */
    fun setMinBalloonHeight(height: Int) {
        minHeight = height
        minimumHeight = height
    }

    private fun makeCurrentLine() {
        if (currentLine == null) {
            addCurrentLine()
        }
    }

    /**
     * Always starts a new row, even if the current one is empty. The closed row's lineHeight goes
     * into innerViewHeight, with lineMargin added between rows; the first row gets no top margin.
     */
    fun addCurrentLine() {
        currentLine = LinearLayout(context)
        currentLine!!.orientation = LinearLayout.HORIZONTAL

        val param = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val topMargin = if (contentView.childCount == 0) 0 else lineMargin
        param.setMargins(0, topMargin, 0, 0)
        param.gravity = if (centerAlign) Gravity.CENTER_HORIZONTAL else Gravity.LEFT
        contentView.addView(currentLine, param)
        currentLineWidth = 0
        innerViewHeight += if (innerViewHeight == 0) lineHeight else lineHeight+lineMargin
        lineHeight = 0
    }

    /**
     * Only sms_photo and call_photo yield photos; any other tag, or a missing contact, gives null.
     */
    fun getBitmapFromTag(tagName: String): Bitmap? {
        val contact = when (tagName) {
            "sms_photo" -> {
                FindContactCommand.lastSMSContact?: return null
            }
            "call_photo" -> {
                FindContactCommand.lastCallContact
            }
            else -> null
        }
        return contact?.photoBitmap
    }
}
