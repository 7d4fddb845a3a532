/*
 * Checks under Robolectric that the app-recovery alarm, reserved through PetAlarmManager for a
 * logged-in member, names HelloPetAlarmReceiver explicitly and, once fired and the main looper is
 * drained, is followed by a fresh recovery alarm. Alarms are told apart by the "cmd" extra of the
 * intent saved in each scheduled PendingIntent. Firing takes the alarm off the shadow's list, so
 * the count goes from one to zero and back to one.
 */
package com.qualavik.mylittlepet.receivers

import android.app.AlarmManager
import android.os.Looper
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.startedApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class HelloPetAlarmReceiverTest {
    /**
     * Keeps only the scheduled alarms whose PendingIntent's saved intent carries this "cmd" extra;
     * an intent without the extra gives null and never matches.
     */
    private fun ShadowAlarmManager.withCmd(cmd: String) =
        scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("cmd") == cmd }

    @Test
    fun recoveryAlarmReachesTheReceiverWhichReservesTheNextOne() {
        val app = startedApp()
        MyProfile.setLoginData(JSONObject().put("memberUid", "m1"), true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        PetAlarmManager.reserveAppRecovery(app, 0)
        val alarm = alarms.withCmd("recoverApp").single()
        // explicit: Android 8+ delivers no implicit broadcast to a manifest receiver
        assertEquals(HelloPetAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        alarms.fireAlarm(alarm)
        assertEquals(0, alarms.withCmd("recoverApp").size)

        // the broadcast reaches the manifest receiver, whose "recoverApp" branch reserves the next alarm
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alarms.withCmd("recoverApp").size)
    }
}
