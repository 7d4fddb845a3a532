package com.qualavik.mylittlepet.ui.petpark

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.pet.ObjImageView
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Test helper for the shop screens: the first run, then the menu; the views and texts a screen shows. */
object Shop {
    /** A new user's first run, then [menuId] of the menu (MoundActivity) opened from the room. */
    fun open(menuId: Int): Screens {
        val screens = room()
        screens.tap(R.id.btn_mound)
        assertTrue("menu", screens.runUntil { screens.activity is MoundActivity })
        screens.tap(menuId)
        return screens
    }

    /** A new user's first run, then the menu's pet park, and the detail screen of pet [petId] tapped in its list. */
    fun petDetail(petId: String): Screens {
        val screens = open(R.id.menu_petpark)
        assertTrue("pet park", screens.runUntil { screens.activity is PetParkActivity })
        val park = screens.activity as PetParkActivity
        val list = park.findViewById<ListView>(R.id.list_view)
        assertTrue("list", screens.runUntil { list.adapter != null && park.petItems.any { it.objId == petId } })
        // two pets a row, after the banner's row
        list.setSelection(park.petItems.indexOfFirst { it.objId == petId } / 2 + 1)
        fun pet() = views(screens.activity.window.decorView).firstOrNull { (it.tag as? RawDataPet)?.objId == petId && it.isShown }
        assertTrue("pet $petId's row", screens.runUntil { pet() != null })
        screens.pass(600)
        pet()!!.performClick()
        assertTrue("pet detail", screens.runUntil { screens.activity is PetDetailActivity })
        return screens
    }

    /** A new user's first run, up to the room. */
    fun room(): Screens {
        // A phone that has been up a while: the clock starts at 0 under Robolectric, and
        // GetPetInfoCommand answers from nothing within a minute of it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        val screens = Screens()
        screens.firstRun()
        // The day's attendance opens over the room on a first run.
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        return screens
    }

    /** the shown view [id] of the current screen or its top popup, or null */
    fun shown(screens: Screens, id: Int): View? =
        views(screens.activity.window.decorView).lastOrNull { it.id == id && it.isShown }

    /** Taps the shown view [id] (a popup's button too), once it shows, after the 500 ms in which taps are ignored. */
    fun tap(screens: Screens, id: Int) {
        assertTrue("view ${screens.activity.resources.getResourceEntryName(id)}", screens.runUntil { shown(screens, id) != null })
        screens.pass(600)
        shown(screens, id)!!.performClick()
    }

    fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    /** [pet] shows pet [petId]: its resource loaded and a frame of it in the control's image */
    fun drawsPet(pet: PetControl, petId: String) =
        pet.objResource?.objInfo?.objId == petId && pet.isShown && views(pet).any { it is ObjImageView && it.bitmap != null && it.width > 0 }

    /** the texts the current screen shows, its popups' included */
    fun texts(screens: Screens): List<String> =
        views(screens.activity.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun shows(screens: Screens, text: String) = texts(screens).any { it.contains(text) }

    /** The Play Billing stand-in lists the in-app product [productId] at [price] in US dollars. */
    fun sells(productId: String, title: String, price: String, priceMicros: Long) {
        BillingClient.testProducts.add(ProductDetails(productId, BillingClient.ProductType.INAPP, title,
            ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, "USD"), null))
    }

    /** Clears the products and purchases a test gave the Play Billing stand-in. */
    fun clearStore() {
        BillingClient.testProducts.clear()
        BillingClient.testPurchases.clear()
    }
}
