package com.qualavik.mylittlepet.ui.puzzle

import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * After a win, stage 2 is lost when its time runs out; lost again with the last ticket,
 * the next challenge offers the video, which has no fill, then more games bought with cookies.
 * Drawn as a device draws it; the popups' buttons are tapped with a finger.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleLossTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun losesStageTwoUntilTheTicketsRunOut() {
        val play = PuzzlePlay(Screens())
        val s = play.screens
        play.winFirstStage()
        val tap = { id: Int -> s.pass(600); s.fingerTap(play.shown(id)!!) }
        tap(R.id.btn_challenge)                                          // StartMission, stage 2
        // 900,000 points in 4 seconds: the time runs out, the stage is failed, a second ticket spent
        assertTrue("failed", s.runUntil(120) { play.shown(R.id.iv_txt_faield) != null })
        assertTrue(play.texts().contains("2/3"))
        assertEquals(1, MyProfile.mpProfile.gameLevel)
        tap(R.id.btn_challenge)                                          // the last ticket
        play.playing()
        assertTrue(s.runUntil(120) { play.shown(R.id.iv_txt_faield) != null })
        assertTrue(play.texts().contains("3/3"))
        tap(R.id.btn_challenge)                                          // none left: the ticket popup
        tap(R.id.btn_show_video)
        val noVideo = s.activity.getString(R.string.mycookie_alert_no_video_ad)
        assertTrue("no fill", s.runUntil { play.texts().contains(noVideo) })
        tap(R.id.btn_ok)
        tap(R.id.btn_challenge)
        tap(R.id.btn_buy_ticket)
        tap(R.id.btn_ok)                                                 // BuyGameItem, UN
        assertTrue(s.runUntil { play.texts().contains("3/8") })
    }
}
