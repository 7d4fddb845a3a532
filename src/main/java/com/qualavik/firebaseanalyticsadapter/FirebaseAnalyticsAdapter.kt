/*
 * Forwards analytics calls to Firebase Analytics, getting the instance from AppInstance.context on
 * every call. A screen view is logged as a "view_screen" event with the screen name under "name".
 */
package com.qualavik.firebaseanalyticsadapter

import android.content.Context
import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsAdapter
import com.qualavik.appframework.base.AppInstance
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsAdapter : AnalyticsAdapter {
    override fun init(context: Context): Boolean {
        // No setup is done, so init reports success every time.
        return true
    }

    override fun reportScreen(screenName: String) {
        var bundle = Bundle()
        bundle.putString("name", screenName)
        FirebaseAnalytics.getInstance(AppInstance.context).logEvent("view_screen", bundle)
    }

    override fun reportEvent(eventName: String, bundle: Bundle?) {
        FirebaseAnalytics.getInstance(AppInstance.context).logEvent(eventName, bundle)
    }
}
