package com.qualavik.mylittlepet.receivers

import android.content.Intent
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.idleUntil
import com.qualavik.mylittlepet.startedApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An alarm's cmd does its work at HelloPetAlarmReceiver; a cmd it doesn't know does nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AlarmCmdTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun syncHeartAlarmSendsTheQueuedHeartsAndAnUnknownCmdDoesNothing() {
        val screens = Screens()
        val app = screens.firstRun().application
        val before = MyProfile.mpProfile.myHeart
        HeartManager.addHeart(AddHeartInfo(3, "P", "cat01", "1", ""), false)
        // the intent an alarm of HeartManager's holds
        fun fire(cmd: String) = app.sendBroadcast(Intent(app, HelloPetAlarmReceiver::class.java)
            .setAction("com.qualavik.mylittlepet.ALARM").putExtra("cmd", cmd))

        fire("noSuchCmd")
        screens.pass(1000)
        assertEquals(before, MyProfile.mpProfile.myHeart)
        assertEquals(3, HeartManager.getPendingHeartCount())

        fire("syncHeart")
        assertTrue(screens.runUntil(10) { MyProfile.mpProfile.myHeart == before + 3 })
        assertEquals(0, HeartManager.getPendingHeartCount())
    }

    /** The chance alarm of a cookie chance's start makes a cookie chance begun at the server current, with its start notice next. */
    @Test
    fun cookieChanceStartAlarmMakesTheCookieChanceCurrent() {
        val app = startedApp()
        RawData.current.cookieChanceInterval = 7 * 24 * 3600 * 1000L
        RawData.current.cookieChanceDuration = 48 * 3600 * 1000L
        MyProfile.mpProfile.ccBeginDate = AppConfig.getCurrentServerTime()
        app.sendBroadcast(Intent(app, HelloPetAlarmReceiver::class.java).setAction("com.qualavik.mylittlepet.ALARM")
            .putExtra("cmd", "chance").putExtra("eventType", ChanceManager.ChanceEventType.StartCookieChance.ordinal))
        assertTrue(idleUntil { ChanceManager.currentChanceType == ChanceManager.ChanceType.CookieChance })
        assertEquals(ChanceManager.ChanceEventType.CookieChanceStartNoti, ChanceManager.scheduledType)
        RawData.current.cookieChanceDuration = 0
        ChanceManager.reload()
    }

    /** Login data whose heart time is behind the local one drops the hearts it counts; new hearts still stamp after the rest. */
    @Test
    fun loginHeartTimeNeverTurnsTheHeartClockBack() {
        startedApp()
        val counted = AddHeartInfo(1, "P", "cat01", "1", "").also { HeartManager.addHeart(it, false) }
        val pending = AddHeartInfo(1, "P", "cat01", "1", "").also { HeartManager.addHeart(it, false) }
        HeartManager.updateHeartTimeInfo(JSONObject().put("heartTime", counted.time))
        assertEquals(1, HeartManager.getPendingHeartCount())
        assertTrue(AddHeartInfo(1, "P", "cat01", "1", "").time > pending.time)
        HeartManager.logout()
    }
}
