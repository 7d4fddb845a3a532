/*
 * Two checks on the alarms reserved for a logged-in member. Once fired, the "zero" alarm must
 * leave exactly one new "zero" alarm due within the next 24 hours. The daily-data and recovery
 * alarms, reserved one after the other, must both stay scheduled. Alarms are picked out by the
 * "cmd" extra of each PendingIntent's saved intent.
 */
package com.qualavik.mylittlepet.receivers

import android.app.AlarmManager
import android.os.Looper
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.startedApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZeroAlarmTest {
    @Test
    fun zeroAlarmReachesTheReceiverWhichReservesTheNextWithinADay() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun zeroAlarms() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("cmd") == "zero" }

        // the zero alarm names the receiver itself, unlike PetAlarmManager's action-only alarms
        HelloPetAlarmReceiver.reserveZeroTimeEvent(app)
        // single() fails unless exactly one zero alarm was reserved; firing takes it off the
        // scheduled list, hence the zero count next.
        alarms.fireAlarm(zeroAlarms().single())
        assertEquals(0, zeroAlarms().size)
        // Read before the looper runs the receiver, so the new trigger time must fall after this
        // instant and at most 86400000 ms (one day) later.
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idle()

        val next = zeroAlarms().single().triggerAtTime
        assertTrue(next > now && next <= now + 86400000L)
    }

    @Test
    fun theRecoveryAndDailyDataAlarmsStayApart() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        PetAlarmManager.reserveGetDailyData(app, System.currentTimeMillis() + 3600000L)
        PetAlarmManager.reserveAppRecovery(app, 0)
        val cmds = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("cmd") }
        assertTrue(cmds.toString(), "dailyData" in cmds && "recoverApp" in cmds)
    }
}
