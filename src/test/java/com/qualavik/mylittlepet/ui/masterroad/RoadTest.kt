package com.qualavik.mylittlepet.ui.masterroad

import android.view.View
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.puzzle.PuzzlePlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Issue 13 (J16): hearts won in the puzzle open the master road in the room; the road is started,
 * its first stage (hearts) is done and its reward pet taken once, and the road goes on to stage 2.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoadTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun heartsOpenTheRoadAndItsRewardIsTakenOnce() {
        val play = PuzzlePlay(Screens())
        val s = play.screens
        play.winFirstStage()
        // back in the room later: it reads the profile again after 10 minutes
        // (the profile's wall-clock time of its last read is moved back, as the host's clock can't be)
        MyProfile.mpProfile.lastUpdateTime -= Duration.ofMinutes(11).toMillis()
        assertTrue("road offered", s.runUntil { s.activity is RoadStartActivity || run { if (s.activity !is MainActivity) s.back(); false } })
        play.click(R.id.btn_start)                                         // StartRoad
        assertTrue(s.runUntil { s.activity is RoadActivity })
        // stage 1 counts the hearts the win gave: done, its reward waits
        val reward = s.activity.getString(R.string.mission_reward)
        assertTrue(s.runUntil { play.texts().contains(reward) })
        val pets = MyProfile.mpPets.getMyPetInfos().size
        s.pass(600)
        (play.shownText(reward).parent as View).performClick()             // ReceiveRoadReward, stage 1
        assertTrue(s.runUntil { play.shown(R.id.btn_ok) != null })
        play.click(R.id.btn_ok)
        assertTrue(s.runUntil { s.activity is MainActivity })
        assertEquals(pets + 1, MyProfile.mpPets.getMyPetInfos().size)
        assertEquals(2, MyProfile.mpProfile.roadProc.stage)
    }
}
