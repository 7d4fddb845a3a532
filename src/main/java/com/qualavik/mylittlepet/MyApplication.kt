package com.qualavik.mylittlepet

import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.ServiceLogManager
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

/**
 * Reports the cookie amount as the spent-credits value. Any failure is swallowed so logging never
 * reaches the caller.
 */
fun AppInstance.trackCookieEvent(productId:String, cookie:Int) {
    try {
        val bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product")
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, cookie.toFloat(), bundle)

    } catch (ex: Throwable) { }
}

/**
 * Reports DAU at most once per calendar day, only when an account exists.
 */
fun AppInstance.checkReportDAU() {
    if(MyProfile.hasAccount == false)
        return

    val now = System.currentTimeMillis()
    if(MyTime.isSameDay(now, MyApplication.lastReportDAUDate.toMillis(false)) == false) {
        AnalyticsManager.reportEvent("dau")
        ServiceLogManager.sendServiceLog()
        AppEventsLogger.newLogger(context).logEvent("DAU")

        // Updates both the in-memory time and the stored preference, so the same-day check covers
        // later calls.
        MyApplication.lastReportDAUDate.set(now)
        PrefUtil.setConfigLong("LastDAUReportDate", now)
    }
}
