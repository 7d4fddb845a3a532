/*
 * Shows puzzle tutorial images in a popup pager and decides when that popup should appear. With a
 * non-negative level the pager holds one page, the tutorial chosen by the item getter for that
 * level; with a negative level it holds every entry of items, and the arrow buttons page through
 * them. The adapter tags each page's ScrollView with its TutorialItem and uses that same object as
 * the page key, so isViewFromObject and destroyItem find pages by tag. updateArrows runs once
 * after the adapter is set and again on each page change.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.GameDataManager

class GameTutorialPopupView(context: Context, controller: LightPopupViewController, var level: Int, listener: OnUICommandListener?) : LightPopupView(context, controller) {

    /**
     * One tutorial page: the first level it applies to, its drawable, and a width and height that
     * instantiateItem halves and scales to size the image.
     */
    class TutorialItem(var minLevel: Int, var imageResId: Int, var width:Int, var height:Int)

    @SetViewId(R.id.view_pager)
    lateinit var viewPager: ViewPager
    @SetViewId(R.id.btn_close)
    lateinit var btnClose: View

    @SetViewId(R.id.iv_left_arrow)
    lateinit var leftArrow: View

    @SetViewId(R.id.iv_right_arrow)
    lateinit var rightArrow: View

    companion object {
        /**
         * Kept in rising minLevel order, because both needShowPopup and the item getter stop at
         * the first entry above the level.
         */
        var items = arrayOf(TutorialItem(1, R.drawable.pg_tutorial_1, 581, 1142),
                            TutorialItem(5, R.drawable.pg_tutorial_5, 589, 1065),
                            TutorialItem(10, R.drawable.pg_tutorial_10, 589, 1065),
                            TutorialItem(13, R.drawable.pg_tutorial_3, 597, 1026),
                            TutorialItem(17, R.drawable.pg_tutorial_2, 597, 1091),
                            TutorialItem(50, R.drawable.pg_tutorial_21, 588, 1065))

        /**
         * Returns true when the level equals the minLevel of any entry except the last, or starts
         * a run of ice levels, but never for the level last played; e.g. level 10 matches the
         * third entry and gives true, while level 3 stops at minLevel 5 and gives false.
         */
        fun needShowPopup(level: Int) : Boolean {
            if (GameDataManager.lastPlayedLevel == level) return false
            // The last entry is skipped, so its minLevel alone never triggers the popup, and only
            // levels at or past the fifth minLevel reach the ice check below.
            for (i in 0 until items.size-1) {
                val item = items[i]
                if (level < item.minLevel) return false
                if (item.minLevel == level) return true
            }
            if (isIceLevel(level) && !isIceLevel(level-1) )return true

            return false
        }
        /**
         * A level counts as ice when iceStartTimePos times its time, truncated, plus iceMinTime
         * does not exceed that time; e.g. with a factor of 0.5, a time of 60 and a minimum of 20,
         * 30 + 20 = 50 ≤ 60 gives true.
         */
        private fun isIceLevel(level: Int) : Boolean {
            val timeSeconds = PuzzleLevelManager.getPuzzleLevel(level).time
            val iceTime = (GameConfig.iceStartTimePos * timeSeconds).toLong() + GameConfig.iceMinTime
            return iceTime <= timeSeconds
        }
    }

    init {
        this.listener = listener
    }

    // Last tutorial whose minimum level has been reached, or the first one
    val item: TutorialItem get(){
        var result = items[0]
        for (candidate in items) {
            // Example: level 12 passes minLevels 1, 5 and 10 and breaks at 13, so the minLevel 10
            // entry is returned; a level below 1 keeps items[0].
            if (level < candidate.minLevel) break
            result = candidate
        }
        return result
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_game_tutorial)
        // Top padding keeps the content below the status bar.
        view.setPadding(0, DisplayUtil.getStatusBarHeight(), 0, 0)
        // Binds the SetViewId fields, so it must run before any of the lateinit views below are
        // touched.
        AnnotationUtil.connectViewIds(this, view)

        // Each arrow moves one page and does nothing at either end of the list.
        leftArrow.setOnClickListener {
            var index = viewPager.currentItem - 1
            if (index < 0) return@setOnClickListener
            viewPager.currentItem = index
        }

        rightArrow.setOnClickListener {
            var index = viewPager.currentItem + 1
            if (index >= items.size) return@setOnClickListener
            viewPager.currentItem = index
        }

        viewPager.adapter = object: PagerAdapter() {
            override fun getCount(): Int {
                // A negative level means browse mode with all tutorials; any other level gives a
                // single page.
                return if (level < 0) items.size else 1
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view.tag == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val context = context
                // In single-page mode the position is ignored and the level's item is shown.
                val item = if (level  < 0) items[position] else item
                val scrollView = ScrollView(context)
                // The tag ties this view to the returned key object, which isViewFromObject and
                // destroyItem rely on.
                scrollView.tag = item
                container.addView(scrollView)
                val layout = FrameLayout(this@GameTutorialPopupView.context)
                scrollView.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

                // dpCut scales the layout against a width of 360 converted by getDp2px; it is 1
                // when the display width equals that value.
                val dpCut = DisplayUtil.getDisplayWidth(false).toFloat() / (360f).getDp2px()
                layout.setPadding((40f.getDp2px() * dpCut).toInt(), (15f.getDp2px() * dpCut).toInt(), 0, 0)


                // Each size is the item's value converted by getDp2px, scaled by dpCut, halved and
                // then truncated; with dpCut 1 the first entry gets the converted values of 581
                // and 1142 halved.
                val width = (dpCut * (item.width.toFloat()).getDp2px() / 2f).toInt()
                val height = (dpCut * (item.height.toFloat()).getDp2px() / 2f).toInt()
                val image = ImageView(this@GameTutorialPopupView.context)
                image.setImageResource(item.imageResId)
                image.scaleType = ImageView.ScaleType.FIT_XY
                layout.addView(image, FrameLayout.LayoutParams(width, height))

                return item
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                val view = container.findViewWithTag<View>(obj)
                container.removeView(view)
            }

        }
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                updateArrows()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        // Sets the arrow state for the starting page before any page change has happened.
        updateArrows()


        btnClose.setOnClickListener { dismiss() }

        return view
    }

    /**
     * In browse mode each arrow is shown only when a neighbouring page exists, e.g. page 0 of six
     * hides the left arrow and shows the right one; in single-page mode both stay hidden.
     */
    fun updateArrows() {
        if (level < 0) {
            val pos = viewPager.currentItem
            val left = pos > 0
            val right = pos + 1 < items.size
            leftArrow.visibility = if (left) View.VISIBLE else View.INVISIBLE
            rightArrow.visibility = if (right) View.VISIBLE else View.INVISIBLE
        }
        else {
            leftArrow.visibility = View.INVISIBLE
            rightArrow.visibility = View.INVISIBLE
        }
    }

}
