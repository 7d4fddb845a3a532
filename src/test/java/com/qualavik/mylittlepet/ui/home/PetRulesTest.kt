package com.qualavik.mylittlepet.ui.home

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.view.WindowManager
import android.widget.TextView
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.global.NewsManager
import com.qualavik.mylittlepet.pet.PetControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rules the home-screen pets rest on: an app of the block list in front hides them; a pet dropped off-screen comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetRulesTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun aDroppedPetComesBackOnScreenAndABlockedAppHidesThePets() {
        val home = HomeScreen()
        home.start()
        val pet = home.overlay<PetControl>().single()
        assertTrue(pet.isShown)

        // Held past the long press, dragged above the screen's top and dropped there.
        home.touch(pet, 800, 200f to 100f, 200f to -300f)
        val window = { pet.layoutParams as WindowManager.LayoutParams }
        assertEquals(200, window().x + window().width / 2)
        // On a drop the pet tells a headline of the news feed (NewsManager, its host here).
        val headlines = NewsManager.getNewsFeed("NEWS_TREND")!!.feedItems!!.map { it.title }
        assertTrue(home.screens.runUntil(5) { home.overlay<TextView>().any { it.isShown && it.text in headlines } })
        // Its top stays on the screen, whatever size its frames take.
        repeat(5) {
            assertTrue("top ${window().y}", window().y >= 0)
            home.screens.pass(600)
        }

        // A banking app of the block list comes to the front (Usage Access reports it).
        val blocked = PrefUtil.getConfigString("setting.home.block_apps", "")!!.split(",").first()
        val usage = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager::class.java)
        shadowOf(usage).addEvent(blocked, System.currentTimeMillis() - 10, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertTrue("pets hidden", home.screens.runUntil(10) { home.overlay<PetControl>().none { it.isShown } })
    }
}
