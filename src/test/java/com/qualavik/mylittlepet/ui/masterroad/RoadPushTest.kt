/*
 * Finds the reminder among the scheduled alarms by the "cmd" extra of its saved intent, checks its
 * time of day and how far ahead it is, then fires it through the shadow AlarmManager. The test
 * then reads the text of the notification the alarm posts and checks that exactly one reminder is
 * pending afterwards.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** A member's road reminder: an alarm at 20:00 two days on, which posts a road notification and sets the next one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoadPushTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun theReminderAlarmPostsARoadNotification() {
        val s = Screens()
        val app = s.firstRun().application
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Filters by the intent's "cmd" extra, so other alarms the app schedules are not counted
        // as reminders.
        fun reminders() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("cmd") == "roadPush" }
        val alarm = reminders().single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY))
        // 20:00 two days on lies one to three days ahead, e.g. from 23:00 it is 45 hours away.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 24 * 3600_000L..3 * 24 * 3600_000L)

        alarms.fireAlarm(alarm)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(s.runUntil(10) { notifications.allNotifications.isNotEmpty() })
        val text = notifications.allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        val messages = listOf(R.string.notice_road_master_1, R.string.notice_road_master_2, R.string.notice_road_master_3,
            R.string.notice_road_master_4, R.string.notice_road_master_5).map { app.getString(it) }
        // The text is the failure message, so a mismatch shows what was posted.
        assertTrue(text, text in messages)
        // One reminder is pending after firing, so the alarm leaves no duplicate.
        assertEquals(1, reminders().size)
    }
}
