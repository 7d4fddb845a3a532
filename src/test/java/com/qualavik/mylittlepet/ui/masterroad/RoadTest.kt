package com.qualavik.mylittlepet.ui.masterroad

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.petpark.Shop
import com.qualavik.mylittlepet.ui.puzzle.PuzzlePlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Hearts won in the puzzle open the master road in the room; the road is started,
 * its first stage (hearts) is done and its reward pet taken once; the road goes on to stage 2, whose
 * pet is adopted with cookies in the road's adopt popup (the store's price offered beside them).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoadTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun puzzleHeartsOpenTheRoadAndAnAdoptionDoesItsNextStage() {
        val play = PuzzlePlay(Screens())
        val s = play.screens
        play.winFirstStage()
        // back in the room later: it reads the profile again after 10 minutes
        // (the profile's wall-clock time of its last read is moved back, as the host's clock can't be)
        MyProfile.mpProfile.lastUpdateTime -= Duration.ofMinutes(11).toMillis()
        assertTrue("road offered", s.runUntil { s.activity is RoadStartActivity || run { if (s.activity !is MainActivity) s.back(); false } })
        s.pass(600)
        s.picture("road_start")
        s.fingerTap(play.shown(R.id.btn_start)!!)                          // StartRoad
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
        name(play, "Kitty")

        // stage 2: Piglet adopted with cookies from the road's adopt popup (the store lists Piglet too)
        Shop.sells("pet_1005", "Piglet", "$1.99", 1990000)
        // a minute on: the adopt popup's GetPetInfo then asks the server for the prices (Piglet's 100 cookies)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        s.tap(R.id.btn_road)
        assertTrue(s.runUntil { s.activity is RoadActivity })
        val challenge = s.activity.getString(R.string.mission_challenge)
        assertTrue(s.runUntil { play.texts().contains(challenge) })
        s.pass(600)
        (play.shownText(challenge).parent as View).performClick()
        assertTrue(s.runUntil { s.activity is AdoptPopupActivity })
        val price = s.activity.getString(R.string.popup_mission_adpot_cookie, "100")
        assertTrue("price shown", s.runUntil { (play.shown(R.id.btn_cookie) as TextView?)?.text == price })
        val cookies = MyProfile.mpProfile.cookieCount
        play.click(R.id.btn_cookie)
        play.click(R.id.btn_ok)                                            // CheckServer, SyncPurchaseInfo
        name(play, "Pinky")                                                // SetPetName
        assertTrue(s.runUntil { MyProfile.mpPets.getMyPetInfos().any { it.name == "Pinky" } })
        assertEquals(cookies - 100, MyProfile.mpProfile.cookieCount)
        // the road counts the adopted pet: stage 2's goal reached
        assertEquals(MyProfile.mpProfile.roadProc.goal, MyProfile.mpProfile.roadProc.state)
    }

    private fun name(play: PuzzlePlay, name: String) {
        assertTrue("name popup", play.screens.runUntil { play.shown(R.id.edit_input) != null })
        (play.shown(R.id.edit_input) as EditText).setText(name)
        play.click(R.id.btn_ok)
    }
}
