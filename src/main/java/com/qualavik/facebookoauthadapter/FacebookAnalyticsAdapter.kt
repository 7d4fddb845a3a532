/*
 * Sends screen views and custom events to the Facebook app-events logger; init does no setup and
 * always returns true.
 */
package com.qualavik.facebookoauthadapter

import android.content.Context
import android.os.Bundle

import com.qualavik.appframework.analytics.AnalyticsAdapter
import com.qualavik.appframework.base.AppInstance
import com.facebook.appevents.AppEventsLogger

class FacebookAnalyticsAdapter : AnalyticsAdapter
{
    override fun init(context: Context): Boolean {
        return true
    }

    // A screen view is logged as the standard content-view event, with the screen name as content
    // id and "screen" as content type.
    override fun reportScreen(screenName: String) {
        val context = AppInstance.context
        val bundle = Bundle()
        bundle.putString("fb_content_id", screenName)
        bundle.putString("fb_content_type", "screen")
        val logger = AppEventsLogger.newLogger(context)
        logger.logEvent("fb_mobile_content_view", bundle)
    }

    // The event name and optional bundle are passed through unchanged, using a new logger built on
    // the app context for each call.
    override fun reportEvent(eventName: String, bundle: Bundle?) {
        val context = AppInstance.context
        val logger = AppEventsLogger.newLogger(context)
        logger.logEvent(eventName, bundle)
    }
}
