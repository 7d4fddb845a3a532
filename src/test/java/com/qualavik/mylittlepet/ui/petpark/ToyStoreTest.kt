package com.qualavik.mylittlepet.ui.petpark

import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ToyControl
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The toy store from the room's play panel: a toy bought with cookies
 * (GetItemInfo, SyncPurchaseInfo), which the room then offers and the pet plays with (UseItem); the video bonus row finds no ad.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ToyStoreTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun buysAToyForTheRoom() {
        val screens = Shop.room()
        screens.tap(R.id.btn_toy_store)
        assertTrue("toy store", screens.runUntil { screens.activity is ToyStoreActivity })
        val cookies = MyProfile.mpProfile.cookieCount
        // The video bonus: no ad network fills here, and the screen says so.
        Shop.tap(screens, R.id.layer_bonus_video1)
        assertTrue("no video", screens.runUntil { Shop.shows(screens, screens.activity.getString(R.string.mycookie_alert_no_video_ad)) })
        Shop.tap(screens, R.id.btn_ok)

        // Ball (1601): 3 for 20 cookies.
        assertTrue("toys", screens.runUntil { ball(screens)?.findViewById<TextView>(R.id.tv_toy_name)?.text == "Ball" })
        screens.pass(600)
        ball(screens)!!.performClick()
        Shop.tap(screens, R.id.btn_ok)
        assertTrue("bought", screens.runUntil { Shop.shows(screens, screens.activity.getString(R.string.toystore_ui_purchased)) })
        assertEquals(cookies - 20, MyProfile.mpProfile.cookieCount)
        assertEquals("${cookies - 20}", screens.activity.findViewById<TextView>(R.id.tv_cookie_count).text.toString())
        Shop.tap(screens, R.id.btn_ok)

        // The room's play panel offers the three balls.
        assertTrue(screens.back())
        val room = screens.activity as MainActivity
        assertTrue("toy in the room", screens.runUntil {
            Shop.views(room.window.decorView).any { (it.tag as? RawDataItem)?.objId == "1601" && it.isShown &&
                it.findViewById<TextView>(R.id.tv_remain_toy_count).text == "x 3" }
        })
        // Tapped, a ball is used up (UseItem) and rolls in the room for the pet.
        screens.pass(600)
        ball(screens)!!.performClick()
        assertTrue("played", screens.runUntil {
            ball(screens)!!.findViewById<TextView>(R.id.tv_remain_toy_count).text == "x 2" && Shop.views(room.window.decorView).any { it is ToyControl }
        })
    }

    private fun ball(screens: com.qualavik.mylittlepet.Screens) =
        Shop.views(screens.activity.window.decorView).firstOrNull { (it.tag as? RawDataItem)?.objId == "1601" && it.isShown }
}
