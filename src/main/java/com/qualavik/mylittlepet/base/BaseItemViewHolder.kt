package com.qualavik.mylittlepet.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView 에서 사용하는 View Holder 의 Base Class
 *
 * 1) checkInitViewHolder() 를 통해 initViewHolder() 는 최초 한번만 호출된다.
 *    initViewHolder() 를 overriding 해서 기본 초기화 작업을 수행한다.
 * 2) bindData() 를 overriding 해서 position 별 binding 작업을 수행한다.
 */
open class BaseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var isInitialized: Boolean = false

    protected open fun initViewHolder() {
    }

    open fun bindData(position: Int) {
    }

    fun checkInitViewHolder() {
        if (isInitialized)
            return

        isInitialized = true
        initViewHolder()
    }
}
