/*
 * Opens the cookie store and waits for every product's price and for the store's pet. It then taps
 * one product twice. The first tap comes with no purchase queued, so the cookie count must not
 * move. The second comes with one purchase queued, so the count rises by 100, the purchase list
 * empties, and the history shows one row. clearStore runs after each test, pass or fail.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.CookieInfo
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.PetControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The cookie store from the menu, through the Play Billing stand-in: it shows the
 * products at the stand-in's plain price; unpaid, a product credits nothing; with a purchase this
 * test sets, SyncPurchaseInfo credits its cookies, and the cookie history shows them (GetCookieHistory).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CookieStoreTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @After
    fun clearStore() = Shop.clearStore()

    @Test
    fun buysCookiesAndShowsThemInTheHistory() {
        val screens = Shop.open(R.id.menu_cookie)
        assertTrue("cookie store", screens.runUntil { screens.activity is MyCookieActivity })
        // This is the baseline for both later checks: unchanged after the unpaid tap, and 100
        // higher after the paid one.
        val cookies = MyProfile.mpProfile.cookieCount
        assertTrue("prices", screens.runUntil {
            // all is true for an empty list, so with no cookieInfos this wait passes at once. A
            // product not yet shown yields null, which never equals the price, so the wait goes
            // on.
            RawData.current.cookieInfos.all { product(screens, it.itemId)?.findViewById<TextView>(R.id.tv_cookie_price)?.text == "$0.99" }
        })
        // the stand-in's pet 2002 drawn in the store's pet spot
        val pet = screens.activity.findViewById<PetControl>(R.id.ad_pet_control)
        assertTrue("the store's pet", screens.runUntil { Shop.drawsPet(pet, "2002") })
        screens.picture("cookie_store")

        // Not paid: the store cancels, and nothing is credited.
        screens.pass(600)
        screens.fingerTap(product(screens)!!)
        // A fixed pass is used because an unchanged count would satisfy a wait at once, before any
        // answer arrives.
        screens.pass(2000)
        assertEquals(cookies, MyProfile.mpProfile.cookieCount)

        // The purchase is queued after the unpaid tap, so only the second tap finds it, and its id
        // matches the tapped product's default itemId.
        BillingClient.testPurchases.add(Purchase("cookie_100", BillingClient.ProductType.INAPP, "token-1", null))
        screens.pass(600)
        screens.fingerTap(product(screens)!!)
        assertTrue("purchased", screens.runUntil { Shop.shows(screens, screens.activity.getString(R.string.mycookie_alert_purchased, "100")) })
        assertEquals(cookies + 100, MyProfile.mpProfile.cookieCount)
        // The purchase list is empty again after crediting.
        assertTrue("consumed", BillingClient.testPurchases.isEmpty())
        Shop.tap(screens, R.id.btn_ok)

        Shop.tap(screens, R.id.btn_cookie_history)
        assertTrue("history", screens.runUntil { screens.activity is CookieHistoryActivity })
        val list = screens.activity.findViewById<ListView>(R.id.list_view)
        // Both the adapter's count and the laid-out children must be 1 before getChildAt(0) is
        // read.
        assertTrue("history row", screens.runUntil { list.adapter?.count == 1 && list.childCount == 1 })
        val row = list.getChildAt(0)
        assertEquals("Bought 100 cookies", row.findViewById<TextView>(R.id.tv_row_title).text.toString())
        assertEquals("100+", row.findViewById<TextView>(R.id.tv_cookie_count).text.toString())
    }

    /**
     * Finds the shown view tagged with the CookieInfo for itemId, or returns null; callers use !!
     * where the product must be present.
     */
    private fun product(screens: Screens, itemId: String = "cookie_100") =
        Shop.views(screens.activity.window.decorView).firstOrNull { (it.tag as? CookieInfo)?.itemId == itemId && it.isShown }
}
