package com.qualavik.mylittlepet.analytics

import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.Screens
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J27: the screens a first run shows are reported to the application's analytics adapters, App Events among them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenAnalyticsTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun firstRunScreensReachAppEvents() {
        Screens().firstRun()
        val events = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }
        assertTrue(events.any { it.startsWith("fb_mobile_content_view") && it.contains("MainActivity") })
    }
}
