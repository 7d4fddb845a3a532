package com.qualavik.mylittlepet.ui.noti

import android.view.View
import android.view.ViewGroup
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The pets' hearts reach the first heart reward's goal; the puzzle's game data asks for
 * the reward (ProcHeartReward), and its row in the inbox shows it (HeartRewardPopupView).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HeartRewardTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun heartRewardRowInTheInbox() {
        // Every media file reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play the screens' sounds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val s = Screens()
        s.firstRun()
        // A first run lands on the attendance check within 5 seconds; going back returns to the
        // room.
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        // 100 hearts, synced as the program syncs its pets' hearts (SetHeart).
        AppRun.send(JSONCommand(AppInstance.getAPIUrl("SetHeart")).param("memberUid", MyProfile.memberUid)
            .param("heart[0]", "100").param("time[0]", "${System.currentTimeMillis() / 1000}"))

        s.tap(R.id.btn_mound)
        assertTrue(s.runUntil { s.activity is MoundActivity })
        s.tap(R.id.menu_game)
        // Up to 30 seconds, since the challenge button shows only once the puzzle has its game
        // data.
        assertTrue("puzzle", s.runUntil(30) { s.activity is PuzzleGameActivity && s.activity.findViewById<View>(R.id.btn_challenge)?.isShown == true })
        s.pass(1000)
        assertTrue(s.back() && s.activity is MoundActivity)
        s.tap(R.id.menu_notice)
        val message = "Your pets collected 100 hearts: here is your reward!"
        assertTrue("row", s.runUntil { s.activity is NotiListActivity && s.texts().contains(message) })
        s.pass(600)
        // single fails if the list holds no heart reward row or more than one.
        rows(s.activity.window.decorView).single { (it.tag as JSONObject).getString("type") == "HR" }.performClick()
        assertTrue("popup", s.runUntil { s.texts().containsAll(listOf(message, "See my reward")) })
    }

    /**
     * Walks the view tree depth first and collects views with id item_root_view and a JSONObject
     * tag. It does not descend into a matched row, so rows nested inside one are not collected.
     */
    private fun rows(view: View): List<View> = when {
        view.id == R.id.item_root_view && view.tag is JSONObject -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }
}
