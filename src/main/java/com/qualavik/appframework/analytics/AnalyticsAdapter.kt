/*
 * Contract each analytics backend implements: an init returning a Boolean, screen reports, and
 * events with optional parameters.
 */
package com.qualavik.appframework.analytics

import android.content.Context
import android.os.Bundle

interface AnalyticsAdapter {
    fun init(context: Context): Boolean
    fun reportScreen(screenName: String)
    fun reportEvent(eventName: String, bundle: Bundle?)
}
