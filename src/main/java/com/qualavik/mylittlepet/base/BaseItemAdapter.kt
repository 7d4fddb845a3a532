/*
 * Provides a RecyclerView adapter base over a mutable items list: binding first lets each holder
 * finish its own setup through checkInitViewHolder, then binds it by position. Bulk adds either
 * replace the list with a full refresh or append with a range-insert notice.
 */
package com.qualavik.mylittlepet.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseItemAdapter<T> : RecyclerView.Adapter<BaseItemViewHolder>() {
    var items = ArrayList<T>()
        protected set

    override fun onBindViewHolder(viewHolder: BaseItemViewHolder, position: Int) {
        val holder = viewHolder
        holder.checkInitViewHolder()
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getItem(position: Int): T {
        return items[position]
    }

    /**
     * With clear, a null array just empties the list; without clear, null changes nothing.
     * Example: 3 items plus 2 appended notifies insertion at 3 for 2 items.
     */
    fun addArray(array: Array<T>?, clear: Boolean, notify: Boolean) {
        if (clear) {
            items.clear()
            if (array != null) {
                for (item in array) {
                    items.add(item)
                }
            }
            if (notify) notifyDataSetChanged()
        } else if (array != null) {
            val startIndex = items.size
            for (item in array) {
                items.add(item)
            }
            if (notify) notifyItemRangeInserted(startIndex, array.size)
        }
    }

    /**
     * Same rules as addArray, taking a List.
     */
    fun addList(arrayList: List<T>?, clear: Boolean, notify: Boolean) {
        if (clear) {
            items.clear()
            if (arrayList != null) {
                items.addAll(arrayList)
            }
            if (notify) notifyDataSetChanged()
        } else if (arrayList != null) {
            val startIndex = items.size
            for (item in arrayList) {
                items.add(item)
            }
            if (notify) notifyItemRangeInserted(startIndex, arrayList.size)
        }
    }
}
