/*
 * Sends each analytics call to every registered adapter, in the order they were registered.
 */
package com.qualavik.appframework.analytics

import android.content.Context
import android.os.Bundle

object AnalyticsManager {
    private val _adapters = ArrayList<AnalyticsAdapter>()

    fun registerAnalyticsAdapter(adapter: AnalyticsAdapter) {
        _adapters.add(adapter)
    }

    /**
     * Only adapters registered before this call get initialized. Their Boolean results are
     * ignored, and an exception from one adapter stops the rest.
     */
    fun init(context: Context) {
        _adapters.forEach {
            it.init(context)
        }
    }

    fun reportScreen(screenName: String) {
        _adapters.forEach {
            // A failure in one adapter is caught and printed, so the remaining adapters still get
            // the call.
            runCatching {
                it.reportScreen(screenName)
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    fun reportEvent(eventName: String, bundle: Bundle? = null) {
        _adapters.forEach {
            runCatching {
                it.reportEvent(eventName, bundle)
            }.onFailure {
                it.printStackTrace()
            }
        }
    }
}
