package com.qualavik.mylittlepet.ui.home

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.pet.PetControl
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 16: a rule the home-screen pets rest on: an app of the block list in front hides them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetRulesTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun blockedAppInFrontHidesThePets() {
        val home = HomeScreen()
        home.start()
        assertTrue(home.overlay<PetControl>().any { it.isShown })

        // A banking app of the block list comes to the front (Usage Access reports it).
        val blocked = PrefUtil.getConfigString("setting.home.block_apps", "")!!.split(",").first()
        val usage = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager::class.java)
        shadowOf(usage).addEvent(blocked, System.currentTimeMillis() - 10, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertTrue("pets hidden", home.screens.runUntil(10) { home.overlay<PetControl>().none { it.isShown } })
    }
}
