/*
 * Checks every entry of the menu hub for an account made by a first run. After the day's
 * attendance screen is closed, the hub is opened from the room, and each entry is tapped in turn.
 * The test waits for the entry's mapped activity and backs out to MoundActivity before the next
 * tap, so each entry starts from the hub. The game entry comes last and is not backed out of; the
 * media player is given media info first so that its sounds can play.
 */
package com.qualavik.mylittlepet.ui.main

import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.etc.HelpListActivity
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.friend.PetBookActivity
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Each entry of the menu hub opens its screen, and back returns to the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MenuHubTest {
    companion object {
        /**
         * Shared by the whole class; the JvmField puts the rule in a static field where JUnit
         * finds it.
         */
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun eachEntryOpensItsScreen() {
        val s = Screens()
        s.firstRun()
        // After a first run the attendance screen must appear within five units of runUntil, and
        // back must close it.
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        s.tap(R.id.btn_mound)
        assertTrue("menu", s.runUntil { s.activity is MoundActivity })
        // Pairs each hub view id with the activity class expected to open; menu_event leads to the
        // same attendance screen seen after the first run.
        val entries = listOf(R.id.menu_petpark to PetParkActivity::class.java, R.id.menu_petcafe to ArticleListActivity::class.java,
            R.id.menu_petspin to FortuneWheelActivity::class.java, R.id.menu_cookie to MyCookieActivity::class.java,
            R.id.menu_offerwall to OfferwallActivity::class.java, R.id.menu_event to AttendanceCheckActivity::class.java,
            R.id.menu_notice to NotiListActivity::class.java, R.id.menu_friend to FriendListActivity::class.java,
            R.id.menu_help to HelpListActivity::class.java, R.id.menu_setting to SettingActivity::class.java,
            R.id.btn_pet_book to PetBookActivity::class.java)
        for ((id, screen) in entries) {
            s.tap(id)
            // isInstance also accepts a subclass, and the class's simple name labels a failure.
            assertTrue(screen.simpleName, s.runUntil { screen.isInstance(s.activity) })
            // Gives the opened screen a second to run before back is pressed.
            s.pass(1000)
            // Back must succeed and land on the hub again, or the next id would be tapped on the
            // wrong screen.
            assertTrue("back from ${screen.simpleName}", s.back() && s.activity is MoundActivity)
        }
        // The game (its sounds play through the media player).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Tapped last because no back follows it.
        s.tap(R.id.menu_game)
        assertTrue("game", s.runUntil { s.activity is PuzzleGameActivity })
    }
}
