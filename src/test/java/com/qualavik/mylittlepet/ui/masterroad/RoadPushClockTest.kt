package com.qualavik.mylittlepet.ui.masterroad

import android.app.AlarmManager
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.RoadPushManager
import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * A road reminder fired while the server's clock lags. A class of its own, so a JVM of its own: the
 * notification it posts stamps the program's one-second hold on the next one, and Robolectric
 * rewinds the clock for the next test while the stamp stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoadPushClockTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aReminderFiredWhileTheServerClockLagsSetsTheNextDate() {
        val app = startedApp()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // the reminder was due at the last 20:00; the server's clock is a minute before it
        val due = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -20); set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        PrefUtil.setLongValue("road_noti_alarm_time", due.timeInMillis)
        AppConfig.setServerDate(due.timeInMillis - 60000L)
        RoadPushManager.handleRoadPushEvent()
        val next = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("cmd") == "roadPush" }
        assertTrue(next.triggerAtTime > System.currentTimeMillis())
        PrefUtil.setLongValue("road_noti_alarm_time", 0L)     // the program's prefs outlive this test's app
    }
}
