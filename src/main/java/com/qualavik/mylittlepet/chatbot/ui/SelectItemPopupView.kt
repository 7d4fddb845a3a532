/*
 * Shows a titled popup that lists strings in a RecyclerView, reports the index of the tapped row
 * to an OnItemSelected listener and then closes itself. createView inflates the layout, wires the
 * annotated view fields, sets the title and installs an anonymous adapter that reads stringList.
 * Each ItemViewHolder keeps the position it was last bound to, so its click handler can pass that
 * index on.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R

class SelectItemPopupView(context: Context, controller: LightPopupViewController, var popupTitle: String, var stringList: List<String>, var initialSel: Int, var selListener: OnItemSelected) :
    LightPopupView(context, controller){
    @SetViewId(R.id.listView)
    lateinit var listView: RecyclerView

    @SetViewId(R.id.tvTitle)
    lateinit var tvTitle: TextView

    override fun createView(): View {
        val ctx = context
        val mainView = LayoutInflater.from(ctx).inflate(R.layout.popup_select_item, this, false)
        // The SetViewId fields are lateinit and are first read after this call, so it must come
        // before tvTitle or listView are used, or those reads throw.
        AnnotationUtil.connectViewIds(this, mainView)

        tvTitle.text = popupTitle

        listView.adapter = object: RecyclerView.Adapter<ItemViewHolder>(){
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
                return ItemViewHolder(parent)
            }

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                holder.bindData(position)
            }

            override fun getItemCount(): Int {
                // The count is read from stringList on every call, so it follows whatever list the
                // property holds when the RecyclerView asks.
                return stringList!!.size
            }

        }

        return mainView
    }

    /**
     * Holders are recycled across rows, so pos only means the row currently shown after bindData
     * has run.
     */
    inner class ItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_lang_item, parent, false)) {
        var pos = 0

        @SetViewId(R.id.tvTitle)
        lateinit var tvTitle: TextView

        @SetViewId(R.id.vLine)
        lateinit var vLine: View

        init {
            AnnotationUtil.connectViewIds(this, itemView)
        }

        fun bindData(position: Int) {
            pos = position
            tvTitle!!.text = stringList!![position]
            // The divider is hidden only under the last row: with three strings, position 2 is
            // invisible and positions 0 and 1 are visible.
            vLine.visibility = if (position == stringList!!.size -1) View.INVISIBLE else View.VISIBLE
        }

        @OnClick(R.id.menuItemRoot)
        fun onItemClick(v: View) {
            // The listener runs before the popup closes, so it gets the index while the popup
            // still exists.
            selListener!!.onItemSelected(pos)
            closePopupView()
        }
    }
}

/**
 * As a fun interface it lets callers pass a lambda for selListener.
 */
fun interface OnItemSelected {
    fun onItemSelected(index: Int)
}
