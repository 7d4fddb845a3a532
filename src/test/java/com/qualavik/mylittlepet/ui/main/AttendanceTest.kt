package com.qualavik.mylittlepet.ui.main

import android.view.View
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The day's attendance reward opens over the room on a first run, and is granted once a day; a finger closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttendanceTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun dayOneRewardOnceADay() {
        val s = Screens()
        s.firstRun()
        val cookies = MyProfile.mpProfile.cookieCount
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity })
        assertTrue(s.runUntil { s.texts().contains("Day 1 reward: 10 cookies") })
        assertEquals(cookies + 10, MyProfile.mpProfile.cookieCount)
        // a finger's tap on the close control, as the screen draws it
        s.pass(600)
        s.fingerTap(s.activity.findViewById(R.id.img_close))
        assertTrue(s.runUntil { s.activity is MainActivity })

        // Again from the menu the same day: the week's progress, no second reward.
        s.tap(R.id.btn_mound)
        assertTrue(s.runUntil { s.activity is MoundActivity })
        s.tap(R.id.menu_event)
        assertTrue(s.runUntil { s.activity is AttendanceCheckActivity })
        s.pass(2000)
        assertFalse(s.activity.findViewById<View>(R.id.layer_reward_balloon).isShown)
        assertEquals(1, MyProfile.mpProfile.attProc)
        assertEquals(cookies + 10, MyProfile.mpProfile.cookieCount)
    }
}
