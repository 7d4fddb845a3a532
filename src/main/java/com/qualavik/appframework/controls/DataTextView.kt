/*
 * Renders a template such as "[[key]fmt1,fmt2]" by filling each placeholder with an ObservableData
 * value looked up through DataBroker. While the view is attached, it registers itself as an
 * observer of each resolved key and re-renders on every change; on detach it unregisters. Values
 * can be HTML-encoded and rendered as HTML, and the font size can shrink to fit a maximum height.
 * Binding happens only while attached, so setFormatString on a detached view just stores the
 * template until onAttachedToWindow.
 */
package com.qualavik.appframework.controls

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import com.qualavik.appframework.R
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.DataChangeEvent
import com.qualavik.appframework.data.ObservableData
import com.qualavik.appframework.data.formatter.StringFormatter
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml

class DataTextView : androidx.appcompat.widget.AppCompatTextView, DataChangeEvent {
    companion object {
        /**
         * Shared by all instances, keyed by asset path, so each font file is loaded at most once
         * per process.
         */
        private val _fontMap = HashMap<String, Typeface>()
        /**
         * One off-screen TextView shared by all instances, used only to measure text heights in
         * adjustTextSize.
         */
        private var _tvTest: TextView? = null
    }

    private var _formatString: String? = null
    private var _isAttached: Boolean = false
    private var _isHtmlData: Boolean = false

    /**
     * Null means unbound. Once non-null, it holds the keys resolved through DataBroker, with this
     * view registered on each one, and bindData does nothing until unbindData resets it.
     */
    private var _dataMap: HashMap<String, ObservableData>? = null

    /**
     * Zero for either value turns auto-fit off. _maxTextHeight is in pixels, because
     * adjustTextSize subtracts pixel padding from it.
     */
    private var _maxFontSizeDP: Float = 0.0f
    private var _maxTextHeight: Float = 0.0f

    constructor(context: Context) : super(context) {
        initControl(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initControl(context, attributeSet)
    }

    /**
     * Neither triggers a re-measure itself; the values take effect on the next onMeasure or
     * setText.
     */
    fun setMaxFontSizeDP(sizeDP: Float, maxTextHeight: Float) {
        _maxFontSizeDP = sizeDP
        _maxTextHeight = maxTextHeight
    }

    private fun initControl(context: Context, attributeSet: AttributeSet?) {
        // Reads isHtml, format and fontName from the DataView styleable; without attributes all
        // keep their defaults.
        attributeSet?.let {
            val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.DataView)

            _isHtmlData = typedArray.getBoolean(R.styleable.DataView_isHtml, false)
            _formatString = typedArray.getString(R.styleable.DataView_format)
            val fontName: String? = typedArray.getString(R.styleable.DataView_fontName)
            fontName?.let {
                var font = _fontMap.get(fontName)
                if(font == null) {
                    // A font that fails to load is swallowed and not cached, so the typeface stays
                    // unchanged and the next use retries the load.
                    try {
                        font = Typeface.createFromAsset(context.assets, fontName)
                        _fontMap[fontName] = font


                    } catch (_: Throwable) {
                    }
                }

                font?.let {
                    typeface = font
                }
            }

            typedArray.recycle();
        }
    }

    /**
     * Uses the same cache-then-load path as initControl; a null name changes nothing.
     */
    fun setFont(fontName: String?) {
        fontName?.let {
            var font = _fontMap.get(fontName)
            if(font == null) {
                try {
                    font = Typeface.createFromAsset(context.assets, fontName)
                    _fontMap[fontName] = font

                } catch (_: Throwable) {
                }
            }

            font?.let {
                typeface = font
            }

        }
    }

    fun setIsHtml(value: Boolean) {
        if(_isHtmlData == value) return
        _isHtmlData = value
        updateText()
    }

    /**
     * Rebinds only if the template actually changed, because the set of keys to observe depends on
     * it.
     */
    fun setFormatString(value: String?) {
        if(StringUtil.isEqual(_formatString, value)) {
            return
        }

        _formatString = value
        updateDataBinding()
    }

    private fun updateDataBinding() {
        if(_isAttached == false) {
            return
        }

        // Unbinding first is required because bindData returns early while _dataMap is non-null.
        unbindData()
        bindData()
        updateText()
    }

    override fun onDataChanged(data: ObservableData) {
        updateText()
    }

    private fun updateText() {

        // Without a template the current text is left as is.
        val format = _formatString ?: return

        val str = getFormattedString()

        var outputStr = if(_isHtmlData) {
            // Newlines become <br> before the toHtml conversion, since HTML does not treat raw
            // line breaks as breaks.
            str.replace("\n", "<br>").toHtml
        } else {
            str
        }

        text = outputStr
    }

    /**
     * Example: in "Total [[price]f1,f2] now", "[[" is at 6, the first "]" is at 13 and the second
     * at 19. The key is substring(8,13) = "price", and formatters f1 then f2 are applied in order
     * to its value, which replaces indices 6 through 19.
     */
    private fun getFormattedString(): String {
        var ret = _formatString!!

        var lastKeyAt = 0
        while (lastKeyAt < ret.length) {
            var keyStartAt = ret.indexOf("[[", lastKeyAt)
            if (keyStartAt == -1) {
                break
            }

            var keyEndAt = ret.indexOf("]", keyStartAt + 2)
            var formatterPos = keyEndAt + 1

            var keyEndAt2 = ret.indexOf("]", formatterPos)
            // A placeholder missing either closing bracket stops the scan, and the rest of the
            // template stays literal.
            if (keyEndAt == -1 || keyEndAt2 == -1) {
                break
            }

            // 형식: [[key]formatter1,formatter2]

            var key = ret.substring(keyStartAt + 2, keyEndAt)
            // An unbound map, or a key DataBroker could not resolve, renders as an empty string.
            var keyValue: String = ""

            _dataMap?.let {
                val data = it.get(key)
                if (data != null) {
                    keyValue = data.toString()

                    // Formatter names are trimmed and applied left to right; empty or unknown
                    // names leave the value unchanged (see applyFormatter).
                    val formatters = ret.substring(formatterPos, keyEndAt2).trim { it <= ' ' }
                    if(formatters.length > 0) {
                        for(formatter in formatters.split(",")) {
                            keyValue = applyFormatter(formatter.trim { it <= ' ' }, keyValue)
                        }
                    }
                }
            }

            if (_isHtmlData) {
                // Encoding the value keeps characters like < or & in data showing as text rather
                // than being parsed as markup in the HTML template.
                keyValue = TextUtils.htmlEncode(keyValue)
            }

            var start = ret.substring(0, keyStartAt)
            var end = ret.substring(keyEndAt2 + 1)

            ret = start + keyValue + end
            // The next search starts after the inserted value, so "[[" inside a value is never
            // expanded.
            lastKeyAt = keyStartAt + keyValue.length
        }

        return ret
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        _isAttached = true

        // Binding comes before updateText so the first render already has data.
        bindData()
        updateText()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        _isAttached = false
        // Unregistering stops data changes from reaching a view that is no longer on screen.
        unbindData()
    }

    private fun bindData() {

        if (_isAttached == true && _dataMap == null) {
            val format = _formatString ?: return

            _dataMap = HashMap()

            var lastKeyAt = 0
            while (lastKeyAt < format.length) {

                var keyStartAt = format.indexOf("[[", lastKeyAt)
                if (keyStartAt == -1) {
                    break
                }

                var keyEndAt = format.indexOf("]", keyStartAt + 2)

                var keyEndAt2 = format.indexOf("]", keyEndAt + 1);
                if(keyEndAt == -1 || keyEndAt2 == -1) {
                    break
                }

                var key = format.substring(keyStartAt + 2, keyEndAt)

                // A key repeated in the template is registered only once; keys DataBroker returns
                // null for are skipped and tried again on the next bind.
                if(_dataMap!![key] == null) {
                    var data = DataBroker.getData(key)
                    if(data != null) {
                        _dataMap!![key] = data
                        data.registerObserver(this)
                    }
                }

                // Unlike getFormattedString, this scans the unchanged template, so it jumps past
                // the second closing bracket.
                lastKeyAt = keyEndAt2 + 1
            }
        }

    }

    private fun unbindData() {
        val dataMap = _dataMap ?: return

        for(data in dataMap.values) {
            data.unregisterObserver(this)
        }

        _dataMap = null
    }

    private fun applyFormatter(formatter: String, input: String): String {
        if(formatter.isEmpty()) return input
        var formatter = StringFormatter.getFormatter(formatter) ?: return input
        return formatter.format(input)
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Uses the measure spec's width, because this.width can still be 0 before the first
        // layout.
        if(_maxFontSizeDP > 0) {
            adjustTextSize(MeasureSpec.getSize( widthMeasureSpec ))
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setText(text: CharSequence, type: BufferType) {
        super.setText(text, type)

        // With no layout yet the width is 0 and adjustTextSize returns false; the onMeasure path
        // fits the text later.
        adjustTextSize(this.width)
    }

    private fun adjustTextSize(width: Int): Boolean {
        if(_maxFontSizeDP == 0.0f || _maxTextHeight <= 0.0f) return true
        if(width == 0) return false


        if(_tvTest == null) {
            _tvTest = TextView(context.applicationContext)
            _tvTest!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val tvTest = _tvTest
        if(tvTest != null) {
            // Starts from the maximum size in pixels, e.g. 20dp at density 2.0 gives 40px, and
            // steps down 1px until the measured height fits or the size reaches 1.
            var textSize = _maxFontSizeDP * context.resources.displayMetrics.density

            // For example, _maxTextHeight 100 with 10px top and bottom padding leaves 80px for the
            // text.
            val height = _maxTextHeight - paddingTop - paddingBottom

            tvTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            tvTest.setText(text)
            // The measuring view gets this view's typeface so its measured height matches what
            // will be drawn.
            tvTest.setTypeface(typeface)

            var textHeight = DisplayUtil.getViewSize(tvTest, width).y
            while(textHeight > height && textSize > 1) {
                textSize--
                tvTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textHeight = DisplayUtil.getViewSize(tvTest, width).y
            }

            // Size and layout change only when the fitted size differs, which avoids another
            // layout pass when the size is already right.
            if(textSize != this.textSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                requestLayout()
            }
        }

        return true
    }
}
