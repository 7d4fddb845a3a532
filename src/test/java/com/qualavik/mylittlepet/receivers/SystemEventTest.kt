package com.qualavik.mylittlepet.receivers

import android.content.Intent
import android.os.BatteryManager
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.TimeZone

/** Device broadcasts reach the receivers MyApplication registers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SystemEventTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun batteryAndTimeZoneBroadcastsReachTheirReceivers() {
        val screens = Screens()
        screens.firstRun()
        val app = screens.activity.application
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57))
        assertTrue(screens.runUntil(2) { BatteryInfoReceiver.currentLevel == 57 })

        // the first check keeps the offset; a later one with another offset sends SetLocale
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        screens.pass(1500)
        val uid = MyProfile.mpProfile.memberUid
        val before = ApplepieProtocolHandler.getTimeOffset()
        // Seoul when the current offset doesn't read "9", New York when it does, so the offset
        // read next differs from before.
        TimeZone.setDefault(TimeZone.getTimeZone(if (before == "9") "America/New_York" else "Asia/Seoul"))
        val after = ApplepieProtocolHandler.getTimeOffset()
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertTrue(screens.runUntil(10) { server.server.device(uid).getString("timeOffset") == after })
        assertEquals(after, server.server.device(uid).getString("timeOffset"))
    }
}
