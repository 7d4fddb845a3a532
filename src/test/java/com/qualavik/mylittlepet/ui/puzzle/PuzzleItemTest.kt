package com.qualavik.mylittlepet.ui.puzzle

import androidx.test.platform.app.InstrumentationRegistry
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A pig bought in a stage (BuyGameItem) and used (UseGameItem): it crashes a colour and the stage goes on to its end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleItemTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun buysAndUsesAPig() {
        val play = PuzzlePlay(Screens())
        val s = play.screens
        play.startFirstStage()
        val cookies = MyProfile.mpProfile.cookieCount
        play.click(R.id.btn_pig)                                    // none yet: the item's description
        play.click(R.id.btn_recharge)
        play.click(R.id.btn_ok)                                     // buy for 5 cookies
        assertTrue("use popup", s.runUntil(10) { play.shown(R.id.btn_use_item) != null })
        play.click(R.id.btn_ok)                                     // "Pig purchased."
        assertEquals(cookies - 5, MyProfile.mpProfile.cookieCount)
        val count = (play.shown(R.id.iv_item_icon) as GameItemCountView).countView!!
        assertEquals("1", count.text)
        assertEquals(1, serverPigs())
        play.click(R.id.btn_use_item)
        assertTrue("stage won", s.runUntil(30) { play.shown(R.id.tv_heart_count) != null })
        assertEquals(0, GameDataManager.getMyItemCount(GameItemType.Pig))
        assertEquals(0, serverPigs())
    }

    /** the member's pigs as the server counts them (GetGameData, the user's items: Timer, Cross, Combo, MagicPortion, Pig) */
    private fun serverPigs() =
        AppRun.send(JSONCommand(AppInstance.getAPIUrl("GetGameData"))).getBody().getJSONObject("user").getString("items").split(",")[4].toInt()
}

/**
 * The puzzle left during the start's countdown and come back to, then paused and resumed in play:
 * the time runs on; the screen closed while a magic potion works.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzlePauseTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun timeRunsOnAfterAPauseAndThePotionEndsWithTheScreen() {
        val play = PuzzlePlay(Screens())
        val s = play.screens
        val host = InstrumentationRegistry.getInstrumentation()
        openPuzzle(s)
        play.click(R.id.btn_challenge)
        assertTrue("tutorial", s.runUntil { play.shown(R.id.view_pager) != null })
        play.click(R.id.btn_close)                                  // the countdown starts
        host.callActivityOnPause(s.activity)                        // the user leaves during it
        s.pass(3000)
        host.callActivityOnResume(s.activity)
        val board = play.playing()
        s.pass(5000)
        host.callActivityOnPause(s.activity)
        host.callActivityOnResume(s.activity)
        s.pass(300)
        val time = s.activity.findViewById<BMFontTextView>(R.id.tv_remain_spirit).text
        assertTrue(time, time.toInt() <= 56)                        // of 60 seconds
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        board.applyMagicPortion()
        s.activity.finish()
        s.pass(3000)                                                // the potion's frames
        assertNull(crash)
    }
}
