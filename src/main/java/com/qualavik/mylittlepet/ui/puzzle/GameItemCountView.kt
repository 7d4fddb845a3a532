/*
 * Draws one game item as an icon, with an optional bitmap-font effect label over it and an
 * optional count badge in its lower-right corner. setItemType builds the children and must run
 * before the view is measured, since imageView is lateinit. Counts and effects come from
 * GameDataManager through updateGameData. That runs once when the children are built and again on
 * each event 85 received while the view is attached.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType

class GameItemCountView : ViewGroup, OnEventDispatchedListener {
    lateinit var itemType: GameItemType
    lateinit var imageView : ImageView
    var effectView : BMFontTextView? = null
    var countView : TextView? = null

    // 마지막으로 표시한 item 개수 (변화가 없으면 갱신하지 않는다)
    var lastCount : Int = 0
    /**
     * Horizontal shift in pixels for the effect label: 2dp to the left for Combo and Cross, and
     * zero for other types.
     */
    var offsetX: Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setItemType(itemType : GameItemType, showCount : Boolean) {
        // Resets the last count and removes the old children so the view can be rebuilt for
        // another item type.
        this.lastCount = 0
        removeAllViews()

        val context = this.context
        this.itemType = itemType
        offsetX = if (itemType == GameItemType.Combo || itemType == GameItemType.Cross) 2f.getDp2px() * -1 else 0

        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(getImageResId())
        }
        addView(imageView)

        val fontResId = getFontResId()
        // Only Timer, Cross and Combo have a font, so other types get no effect label.
        if (fontResId != -1) {
            val fontInfo = GameResManager.getBMFontInfo(fontResId)
            val textView = BMFontTextView(context).apply {
                this.fontInfo = fontInfo
            }
            addView(textView)
            effectView = textView
        }

        if (showCount) {
            // count가 표시되는 경우만 추가
            countView = TextView(context).apply {
                setTextColor(0xFF33562A.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f)
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.pg_item_count_bg)
                text = "0"     // 보여질 글자길이를 얻기 위해
            }
            addView(countView)
        }
        // The update is forced so the new children are filled even when the count equals the reset
        // value of 0.
        updateGameData(true)
    }

    fun getImageResId() : Int {
        return when (itemType) {
            GameItemType.Master -> R.drawable.pg_item_master_selector
            GameItemType.Timer -> R.drawable.pg_item_timer_selector
            GameItemType.Cross -> R.drawable.pg_item_cross_selector
            GameItemType.Combo -> R.drawable.pg_item_combo_selector
            GameItemType.MagicPortion -> R.drawable.pg_item_magic_portion_selector
            GameItemType.Pig -> R.drawable.pg_item_pig_selector
            else -> -1
        }
    }

    fun getFontResId() : Int {
        return when (itemType) {
            GameItemType.Timer -> GameResManager.BMFONT_ITEM_TIMER
            GameItemType.Cross -> GameResManager.BMFONT_ITEM_CROSS
            GameItemType.Combo -> GameResManager.BMFONT_ITEM_COMBO
            else -> -1
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering here pairs with the removal in onDetachedFromWindow, so events reach the
        // view only while it is attached.
        EventDispatcher.registerObserver(85 , this)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventDispatcher.unregisterObserver(85 , this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The icon is measured with the parent's specs and sets the size of the whole view. The
        // label and badge are capped at that size with AT_MOST.
        imageView!!.measure(widthMeasureSpec, heightMeasureSpec)
        val imgWidth = imageView!!.measuredWidth
        val imgHeight = imageView!!.measuredHeight
        val childWidthSpec = View.MeasureSpec.makeMeasureSpec(imgWidth, View.MeasureSpec.AT_MOST)
        val childHeightSpec = View.MeasureSpec.makeMeasureSpec(imgHeight, View.MeasureSpec.AT_MOST)

        effectView?.measure(childWidthSpec, childHeightSpec)
        countView?.measure(childWidthSpec, childHeightSpec)
        setMeasuredDimension(imgWidth, imgHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rWidth = r - l
        val rHeight = b - t

        imageView.layout(0, 0, rWidth, rHeight)
        effectView?.let {
            val effectWidth = it.measuredWidth
            val effectHeight = it.measuredHeight
            // Centres the label, then applies offsetX; for example, width 100, label 40 and
            // offsetX -4 give x 26.
            val x = (rWidth - effectWidth) / 2 + offsetX
            // effect 는 baseline을 고려해서 y pos를 찾아야 한다
            val y = getEffectViewYPos(rHeight)
            it.layout(x, y, x+effectWidth, y+effectHeight)
        }
        countView?.let {
            val countWidth = it.measuredWidth
            val countHeight = it.measuredHeight
            // Pins the badge to the bottom-right corner of the view.
            it.layout(rWidth-countWidth, rHeight-countHeight, rWidth, rHeight)
        }
    }

    // item이 가지고 있는 갯수와 effect 값은 GameDataManager에서 가져온다
    fun updateGameData(force : Boolean) {
        val hasLevel = GameDataManager.hasItemLevel(itemType)
        val curCount = GameDataManager.getMyItemCount(itemType)
        if (force || curCount != lastCount) {
            lastCount = curCount

            // Puts the icon's drawable in its selected state only when at least one item is owned.
            imageView.isSelected = curCount > 0
            effectView?.text = getEffectText()
            countView?.let {
                // For items with a level the badge shows "Lv." plus the number, such as "Lv.3";
                // otherwise it shows just "3".
                val levelDisplay = if (hasLevel) "Lv." else ""
                it.text = levelDisplay + curCount
            }

            // layout을 다시 해줘야 한다
            requestLayout()
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // The event id is not checked, because the view registers only for event 85. Unchanged
        // counts are skipped.
        updateGameData(false)
    }

    fun getEffectText(): String {
        var effectText = ""
        val effect = GameDataManager.getMyItemEffect(itemType)
        // A zero effect leaves the label empty.
        if (effect == 0f) return effectText

        when (itemType) {
            // Timer drops the fraction, so 5.7 gives "+5". Cross and Combo keep one decimal, so
            // 1.5 gives "x1.5".
            GameItemType.Timer->effectText = String.format("+%d", effect.toInt())
            GameItemType.Cross, GameItemType.Combo->effectText = String.format("x%.1f", effect)
            else->{}
        }
        return effectText
    }

    /**
     * Centres the label vertically on a fraction of the view height chosen per item type, and
     * other types return 0. effectView must be non-null, which holds because onLayout calls this
     * only inside effectView?.let. For example, Timer with height 110 and label height 20 gives
     * 110 * 60 / 110 - 10 = 50.
     */
    fun getEffectViewYPos(height: Int): Int {
        val effectView = this.effectView!!
        val effectHeight = effectView.measuredHeight
        val fMul : Float
        val fDiv : Float

        when (itemType) {
            GameItemType.Timer->{
                fMul = height * 60f
                fDiv = 110f
            }
            GameItemType.Cross->{
                fMul = height * 45f
                fDiv = 114f
            }
            GameItemType.Combo->{
                fMul = height * 40f
                fDiv = 101f
            }
            else-> return 0
        }

        return (fMul/fDiv - effectHeight / 2.0f).toInt()
    }

}
