package com.qualavik.mylittlepet.ui.offerwall

import android.os.Looper
import android.widget.LinearLayout
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import ly.persona.sdk.OfferWallAd
import ly.persona.sdk.Personaly
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The offer wall's Persona.ly tab runs the SDK's own Personaly.init and OfferWallAd. With
 * no ad service (its core is a stand-in) init gets no token and the wall reports no offers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PersonalyTabTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun personalyTabShowsNoOffers() {
        val screens = Screens()
        screens.firstRun()
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        // The screen asks for the sale info (its list of offer walls) only a minute after the last
        // time, on the device's clock, which starts at 0 here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        screens.tap(R.id.btn_mound)
        assertTrue("menu", screens.runUntil { screens.activity is MoundActivity })
        screens.tap(R.id.menu_offerwall)
        assertTrue("offer wall", screens.runUntil { screens.activity is OfferwallActivity })
        val wall = screens.activity
        val adapter = OfferwallManager.getAdapter("personaly") as PersonalyAdapter
        val tabs = wall.findViewById<LinearLayout>(R.id.layer_tabs)
        assertTrue("tabs", screens.runUntil { (0 until tabs.childCount).any { tabs.getChildAt(it).tag === adapter } })
        // The screen's creation started the SDK; its setup in the background ends without a token.
        assertTrue("init ended", screens.runUntil { Personaly.getContext() != null && !Personaly.isInitialized() })
        assertFalse(adapter.initSuccess)

        screens.pass(600)
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag === adapter }.performClick()
        screens.pass(1000)
        val ad = OfferWallAd.get(Personaly.CONFIG.appId)
        assertNotNull("the tab's listener", ad.listener)
        assertFalse(ad.isReady)
        assertFalse(ad.isShowing)
        // No offer wall opened, and the screen stays.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(wall, screens.activity)
        assertFalse(wall.isFinishing)
    }
}
