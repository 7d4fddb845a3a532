/*
 * Lays out a BaseAdapter's items side by side in a horizontal scroller and creates views only near
 * the viewport. An inner container is sized itemWidth times the item count. Each item view is
 * placed by a left margin of index times itemWidth, so that margin also gives the item's index.
 * Size changes, scrolls and adapter notifications all call updateItems. It first detaches far-off
 * views into reusuableViews, then fills the gaps, passing a pooled view to getView as its
 * convertView.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import com.qualavik.appframework.pattern.DelayCommand

class HorizontalListView : HorizontalScrollView {
    lateinit var container: FrameLayout
    var adapter: BaseAdapter? = null

    var itemWidth: Int = 0

    /**
     * Holds views detached from the container; they are handed back out oldest first.
     */
    var reusuableViews = ArrayList<View>()

    constructor(context: Context?) : super(context) {
        initControls()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initControls()
    }

    fun initControls() {
        val w = FrameLayout(context)
        container = FrameLayout(context)
        w.addView(container, FrameLayout.LayoutParams(0, -1))

        addView(w, FrameLayout.LayoutParams(-2, -1))
    }

    fun setAdapter(adapter: BaseAdapter, itemWidth: Int) {
        // Unregisters from any previous adapter and drops its views before the new adapter is
        // attached.
        destroy()

        this.itemWidth = itemWidth
        this.adapter = adapter
        scrollTo(0, 0)
        this.adapter?.registerDataSetObserver(observer)
        updateItems()
    }

    fun destroy() {
        if (adapter != null) {
            val oldAdapter = adapter
            adapter = null
            oldAdapter!!.unregisterDataSetObserver(observer)
            reusuableViews.clear()
            container.removeAllViews()
        }
    }

    fun updateItems() {
        if (adapter == null) {
            return
        }

        val w = width
        if (w == 0)
            return

        val count = adapter!!.count
        var width = itemWidth * count
        val cw = container.width
        // The container has not been laid out yet. Its width is set now, and the pass is retried
        // shortly through DelayCommand.
        if (cw == 0) {
            container.layoutParams = FrameLayout.LayoutParams(width, -1)
            DelayCommand(10).listener({ updateItems() }).execute()
            return
        }
        else if (width != cw) {
            container.layoutParams = FrameLayout.LayoutParams(width, -1)
        }
        clearHiddenItems()

        // The range reaches one item width past each edge. For example, itemWidth 100, scrollX 250
        // and width 300 give left 150 and right 650, so items 1 to 5 are built.
        var left = this.scrollX - itemWidth
        val right = left + w + itemWidth * 2
        while (left < right) {
            val idx = left / itemWidth
            if (idx >= 0 && idx < count) {
                var item = getItemView(idx)

                if (item == null) {
                    if (!reusuableViews.isEmpty()) {
                        item = reusuableViews.removeAt(0)
                    }

                    item = adapter!!.getView(idx, item, container)
                    width = itemWidth
                    val p = FrameLayout.LayoutParams(width, -1)
                    p.setMargins(idx * itemWidth, 0, 0, 0)
                    container.addView(item, p)
                }
            }
            left += itemWidth
        }
    }

    fun clearHiddenItems() {
        val left = this.scrollX
        val right = left + this.width
        for (i in container.childCount - 1 downTo 0) {
            val item = container.getChildAt(i)
            val p = item.layoutParams as FrameLayout.LayoutParams

            // Allows about one itemWidth of slack past each edge, close to the range updateItems
            // fills. This way items at the border are not rebuilt on every small scroll.
            if (p.leftMargin > (right + itemWidth) || (p.leftMargin + itemWidth) < (left - itemWidth)) {
                container.removeView(item)
                reusuableViews.add(item)
            }
        }
    }

    fun getItemView(index: Int): View? {
        for (i in 0 until container.childCount) {
            val item = container.getChildAt(i)
            val p = item.layoutParams as FrameLayout.LayoutParams

            // This works because updateItems places each view at a leftMargin of idx * itemWidth.
            if (index == p.leftMargin / itemWidth) {
                return item
            }
        }
        return null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateItems()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateItems()
    }

    var observer: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Every view is pooled and the items are rebuilt, since the count and the set of items
            // may have changed.
            var i = 0
            val c = container.childCount
            while (i < c) {
                val item = container.getChildAt(i)
                reusuableViews.add(item)
                ++i
            }
            container.removeAllViews()
            updateItems()
        }

        override fun onInvalidated() {
            if (adapter == null)
                return
            var i = 0
            val c = container.childCount
            while (i < c) {
                val item = container.getChildAt(i)
                // Takes each view's index from its laid-out x position and rebinds it in place,
                // leaving the layout unchanged.
                val idx = (item.x / itemWidth).toInt()
                adapter!!.getView(idx, item, container)
                ++i
            }
        }
    }
}
