/*
 * A speech balloon, not interactive, that shows the food image for one pet. It sits up and to the
 * left of the deco control's top-left corner. The food drawable is looked up by name from petId at
 * construction. initControls inflates and measures the balloon layout, and that size then feeds
 * both onMeasure and calcDecoViewBounds.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R

/**
 * HungryBallonDecoView
 * 펫 위에 먹이 이미지를 말풍선으로 표시하는 Deco View
 */
class HungryBallonDecoView(context: Context, isDesktopMode:Boolean, decoControl: IDecoControl, petId: String) : BaseDecoView(context, isDesktopMode, decoControl) {

    override fun getDecoViewType(): DecoViewType { return DecoViewType.SpeechOn }

    override fun calcDecoViewBounds(bgWidth:Int, bgHeight:Int): Rect {
        val decoControl = decoControl!!
        val decoControlBounds = decoControl.getDecoControlBounds()
        // Example: control left 100 and top 500, with margins of 48 px and 80 px (24dp and 40dp at
        // density 2), gives x 52 and y 420.
        val x = decoControlBounds.left - this.leftMargin
        val y = decoControlBounds.top - this.topMargin
        bounds.set(x, y, x + ptSize!!.x, y + ptSize!!.y)
        return bounds
    }

    var ptSize: Point? = null
    var imageView : FrameLayout? = null
    var leftMargin = getDp2px(24f)
    var topMargin = getDp2px(40f)
    var imageResId = 0

    init {
        // getIdentifier returns 0 when no drawable named "g_" plus petId exists.
        imageResId = context.resources.getIdentifier("g_" + petId, "drawable", context.packageName)
    }

    override fun initControls(): Boolean {
        var layout = this.imageView
        // The null check means repeated initControls calls reuse the first inflated balloon
        // instead of adding another one.
        if (layout == null) {
            layout = safeInflate(R.layout.view_hungry_balloon) as FrameLayout
            addView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val ivFood = layout.findViewById<ImageView>(R.id.iv_pet_food)
            ivFood.setImageResource(this.imageResId)
            ptSize = DisplayUtil.getViewSize(layout)
            this.imageView = layout
            contentView = layout
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(ptSize!!.x, ptSize!!.y)
    }

    /**
     * Reports itself as neither clickable nor touchable.
     */
    override fun isClickable():Boolean { return false }
    override fun isTouchable() : Boolean { return false }
}
