/*
 * Opens the offerwall, checks its tabs, and checks that one network's tab reports no offers. It
 * then opens the cookie chance screen and checks its best reward and three pet badges before going
 * back. Each tab carries its OfferwallAdapter in the view tag, which is how tabs are named and
 * found.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.offerwall.CookieChanceActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The offerwall from the menu: a tab for each network GetPetInfo names, whose
 * adapters find no offers here; its cookie chance screen with the chance data the server gives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferwallTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun opensTheOfferwallAndItsCookieChance() {
        val screens = Shop.open(R.id.menu_offerwall)
        assertTrue("offerwall", screens.runUntil { screens.activity is OfferwallActivity })
        val tabs = screens.activity.findViewById<LinearLayout>(R.id.layer_tabs)
        assertTrue("tabs", screens.runUntil { tabs.childCount > 0 })
        // mapNotNull drops tabs without an adapter tag, so the list below compares only the
        // adapters, in tab order.
        val adapters = (0 until tabs.childCount).mapNotNull { tabs.getChildAt(it).tag as? OfferwallAdapter }
        assertEquals(listOf("tapjoy", "supersonic", "fyber", "personaly"), adapters.map { it.getName() })
        // single fails unless exactly one tab's adapter has that name.
        val fyber = (0 until tabs.childCount).map { tabs.getChildAt(it) }.single { (it.tag as? OfferwallAdapter)?.getName() == "fyber" }
        screens.pass(600)
        fyber.performClick()
        assertTrue("no offers", screens.runUntil { Shop.shows(screens, screens.activity.getString(R.string.mycookie_alert_no_tapjoy_ad)) })
        Shop.tap(screens, R.id.btn_ok)

        Shop.tap(screens, R.id.btn_cookie_chance)
        assertTrue("cookie chance", screens.runUntil { screens.activity is CookieChanceActivity })
        assertEquals("100", screens.activity.findViewById<TextView>(R.id.tv_best_reward_cookie).text.toString())
        // the three pets' badges, 1014's the stand-in's too
        for (badge in listOf(R.id.iv_badge_1004, R.id.iv_badge_1014, R.id.iv_badge_1015))
            // A badge passes only if its drawable exists with a positive intrinsic width and the
            // view is shown; a missing drawable counts as 0 and fails. The resource entry name
            // labels which badge failed.
            assertTrue(screens.activity.resources.getResourceEntryName(badge), screens.activity.findViewById<ImageView>(badge).let { (it.drawable?.intrinsicWidth ?: 0) > 0 && it.isShown })
        screens.picture("cookie_chance")
        assertTrue(screens.back())
        // One back from the cookie chance screen must return to the offerwall.
        assertTrue(screens.activity is OfferwallActivity)
    }
}
