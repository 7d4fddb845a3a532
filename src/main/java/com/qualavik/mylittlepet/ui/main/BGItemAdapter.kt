/*
 * Shows item entries as list cells, each holding a preview ItemControl that loads the item's
 * resource. Stats are filled in when that resource reports ready, or straight away when getView
 * gets a cell that already has a parent. The cell's tag holds its RawDataItem, which the click
 * handler and updateItemDetail read back. Owned, placed and sell counts and the price come from
 * EditRoomManager. The annotated fields are rebound on every getView, so they refer to the cell
 * most recently handled.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.global.EditRoomManager
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent

class BGItemAdapter(context: Context, items: Array<RawDataItem>) : ArrayAdapter<RawDataItem>(context, 0, items), OnObjResourceReadyEvent {
    @SetViewId(R.id.tv_item_has)
    lateinit var tvItemHas : TextView

    @SetViewId(R.id.tv_item_added)
    lateinit var tvItemAdded : TextView

    @SetViewId(R.id.tv_item_heart_price)
    lateinit var tvItemHeardPrice : TextView

    @SetViewId(R.id.tv_item_cookie_price)
    lateinit var tvItemCookiePrice : TextView

    /**
     * A cell with a parent is only refreshed; any other cell, new or recycled, is fully
     * reinitialised for this position.
     */
    override fun getView(position: Int, inView: View?, parent: ViewGroup): View {
        val cellView = inView ?: ControlUtil.safeInflate(context, R.layout.page_item_list_item, null)

        AnnotationUtil.connectViewIds(this, cellView)

        if (cellView.parent != null) {
            updateItemDetail(cellView.findViewById(R.id.item_control))
        }
        else {
            val item = getItem(position)
            initItemControl(cellView, item)
        }
        return cellView
    }

    /**
     * A null item hides the cell but keeps its space. The texts start as "-" until the resource is
     * ready.
     */
    fun initItemControl(cellView: View, itemInfo: RawDataItem?) {
        cellView.visibility = if (itemInfo != null)  View.VISIBLE else View.INVISIBLE

        if (itemInfo == null)
            return

        tvItemHas.text = "-"
        tvItemAdded.text = "-"
        (if (EditRoomManager.costMode == EditRoomManager.CostMode.Heart) tvItemHeardPrice else tvItemCookiePrice).text = "-"

        // The preview centre is half the cell size. For example, a display width of 1100 px gives
        // 200 px, minus 5 dp in pixels.
        val width = ((DisplayUtil.getDisplayWidth(false) / 5.5f).toInt()) - (5f).getDp2px()
        val height = 50f.getDp2px()
        val pos = Point(width / 2, height / 2)

        val itemControl : ItemControl = cellView.findViewById(R.id.item_control)
        itemControl.destroy()
        itemControl.isTouchable = false
        itemControl.canMove = false
        itemControl.setIsPreview(true)
        itemControl.ignorePositionOffset = true
        itemControl.resourceEvent = this
        itemControl.moveObjPosition(pos, false)
        itemControl.needCache = false
        itemControl.resetEvent = "preview"
        cellView.tag = itemInfo

        // The item is read from the tag at click time, so a recycled cell dispatches its current
        // item.
        cellView.singleClick {
            val item = it.tag as RawDataItem
            EventDispatcher.dispatchEvent(47, item)
        }

        // This runs last, after resourceEvent is set, so the ready callback reaches this adapter.
        itemControl.setResInfo("item", itemInfo.objId)
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        updateItemDetail(objControl as ItemControl)
    }

    private fun updateItemDetail(itemControl: ItemControl) {
        // This depends on the layout nesting: the tagged cell root is three parents above the
        // ItemControl. An untagged root ends the update.
        val parent = itemControl.parent.parent.parent as View
        val itemInfo = parent.tag as RawDataItem? ?: return

        val objId = itemInfo.objId
        val total = EditRoomManager.getMyItemCount(objId)
        val added = EditRoomManager.getEditingItemCount(objId)
        // selling
        var sell = added - total
        if (sell < 0) sell = 0
        var has = if (added > total) total else added
        parent.findViewById<TextView>(R.id.tv_item_has).text = String.format("%d/%d", has, total)
        parent.findViewById<TextView>(R.id.tv_item_added).text = "$sell"
        // price
        val priceView : TextView
        var cost : Int
        // Only the price view for the current cost mode is shown; the other is removed from
        // layout.
        if (EditRoomManager.costMode == EditRoomManager.CostMode.Heart) {
            parent.findViewById<TextView>(R.id.tv_item_cookie_price).visibility = View.GONE
            priceView = parent.findViewById(R.id.tv_item_heart_price)
            priceView.visibility = View.VISIBLE
            cost = itemInfo.heartCost
        }
        else {
            parent.findViewById<TextView>(R.id.tv_item_heart_price).visibility = View.GONE
            priceView = parent.findViewById(R.id.tv_item_cookie_price)
            priceView.visibility = View.VISIBLE
            cost = itemInfo.cookieCost
        }
        // Items whose theme is "00" show "-" instead of a price.
        priceView.text = if (itemInfo.theme == "00") "-" else StringUtil.getCommaNumber(cost)
    }

    override fun onObjResourceFailed(objControl: ObjControlBase) {
    }

}
