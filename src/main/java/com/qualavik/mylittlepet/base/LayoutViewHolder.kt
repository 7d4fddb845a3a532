/*
 * Inflates the item layout for a RecyclerView holder, binds its annotated view fields and ties
 * EventDispatcher observation to the layout's ready state. When the root is an
 * OnReadyLinearLayout, ready changes go to handleOnLayoutReadyChanged. That method registers one
 * shared listener for all ids from getObservingEventIds and unregisters it when the layout stops
 * being ready. Subclasses supply the ids and react in handleObservingEvent.
 */
package com.qualavik.mylittlepet.base

import android.view.LayoutInflater
import android.view.ViewGroup

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.ui.controls.OnLayoutReadyChangedListener
import com.qualavik.mylittlepet.ui.controls.OnReadyLinearLayout

/**
 * layoutId 로 inflate 한 View 를 사용하는 View Holder Class
 * itemView 가 OnReadyLinearLayout 인 경우, ready 상태에 따라 이벤트 observer 를 등록/해제한다.
 */
open class LayoutViewHolder(parent: ViewGroup, layoutId: Int) :
        BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {
    protected var observingListener: OnEventDispatchedListener? = null

    init {
        // This runs during base construction, before subclass property initializers.
        AnnotationUtil.connectViewIds(this, itemView)

        // With any other root type no ready listener is set, so observers are registered only if a
        // subclass calls registerListener itself.
        if (itemView is OnReadyLinearLayout) {
            (itemView as OnReadyLinearLayout).listener = object : OnLayoutReadyChangedListener {
                override fun onLayoutReadyChanged(onLayoutReady: Boolean) { handleOnLayoutReadyChanged(onLayoutReady) }
            }
        }
    }

    protected open fun handleOnLayoutReadyChanged(onLayoutReady: Boolean) {
        if (onLayoutReady) {
            registerListener()
        } else {
            unregisterListener()
        }
    }

    protected fun registerListener() {
        // A repeated ready signal is a no-op, so no observer is registered twice.
        if (observingListener != null)
            return

        val observingEventIds = getObservingEventIds()
        // With no ids no listener is created, so a later unregisterListener does nothing.
        if (observingEventIds == null || observingEventIds.size == 0)
            return

        observingListener = OnEventDispatchedListener { eventId, param -> handleObservingEvent(eventId, param) }

        for (eventId in observingEventIds) {
            EventDispatcher.registerObserver(eventId, observingListener!!)
        }
    }

    protected fun unregisterListener() {
        if (observingListener == null)
            return

        // getObservingEventIds must return the same ids it returned at registration; ids left out
        // stay registered with the old listener.
        val registerdListener = observingListener
        observingListener = null

        for (eventId in getObservingEventIds()!!) {
            EventDispatcher.unregisterObserver(eventId, registerdListener!!)
        }
    }

    /**
     * The null default means holders that don't override this never observe events.
     */
    protected open fun getObservingEventIds(): IntArray? {
        return null
    }

    protected open fun handleObservingEvent(eventId: Int, param: Any?) {
    }
}
