package com.qualavik.mylittlepet.ui.petpark

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * From the menu's pet park, a pet not yet owned: too few cookies at first; its
 * actions bought with cookies, then the pet adopted (CheckServer, SyncPurchaseInfo), named in the
 * popup (SetPetName) and shown in the room; its price in the store shows with no purchase set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetParkTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun adoptsAPetFromThePetPark() {
        // Bunny (1010), a pet no starting pet is
        val screens = Shop.petDetail("1010")
        val price = RawData.current.findPetData("1010")!!.cookieCost
        // the pet's price in the store, with no purchase set
        assertTrue("store price", screens.runUntil { screens.activity.findViewById<TextView>(R.id.tv_gift_price).text == "$0.99" })
        // the pet drawn in the header
        val pet = screens.activity.findViewById<PetControl>(R.id.pet_control)
        assertTrue("the pet in the header", screens.runUntil { pet.width > 0 && pet.height > 0 })
        screens.picture("pet_detail")

        // The cookies held (the first run's attendance reward included) don't pay for Bunny: the screen offers the cookie store instead.
        val cookies = MyProfile.mpProfile.cookieCount
        assertTrue("too few cookies", cookies < price)
        Shop.tap(screens, R.id.btn_buy_free_cookie)
        Shop.tap(screens, R.id.btn_cancel)
        assertEquals(cookies, MyProfile.mpProfile.cookieCount)

        // Each owned action takes 150 off the price: both bought at 10 cookies, the pet costs none.
        for (n in 1..2) {
            assertTrue("action $n", screens.runUntil { actions(screens).isNotEmpty() })
            screens.pass(600)
            actions(screens).first().performClick()
            Shop.tap(screens, R.id.btn_use_cookie)
            assertTrue("bought", screens.runUntil { MyProfile.mpActions.getPetActionCount("1010") == n })
            Shop.tap(screens, R.id.btn_ok)
        }
        assertEquals(cookies - 20, MyProfile.mpProfile.cookieCount)
        Shop.tap(screens, R.id.btn_buy_free_cookie)
        Shop.tap(screens, R.id.btn_ok)
        // Adopted: the naming popup, then the new badge's popup, whose other button goes to the room.
        assertTrue("name popup", screens.runUntil { Shop.shown(screens, R.id.edit_input) != null })
        (Shop.shown(screens, R.id.edit_input) as EditText).setText("Hops")
        Shop.tap(screens, R.id.btn_ok)
        Shop.tap(screens, R.id.button_Cancel)
        assertTrue("room", screens.runUntil { screens.activity is MainActivity })
        val room = screens.activity as MainActivity
        assertTrue("Hops in the room", screens.runUntil { room.petControls.any { it.userPetInfo?.name == "Hops" && it.isShown } })
        assertEquals(cookies - 20, MyProfile.mpProfile.cookieCount)
    }

    /** the action rows not owned yet (half drawn, selected) */
    private fun actions(screens: Screens): List<View> =
        Shop.views(screens.activity.window.decorView).filter { it.tag is ObjAction && it.hasOnClickListeners() && it.isSelected && it.isShown }
}

/**
 * The pet park from the room's menu lists every pet each time it asks (GetPetInfo within a
 * minute of the last: after the event gift's popup, and opened again), each cell under its own pet's name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetParkListTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun listsEveryPetEachTimeItOpens() {
        // the first run's GetPetInfo, then the park's own within the minute
        val screens = Shop.room()
        screens.tap(R.id.btn_mound)
        assertTrue("menu", screens.runUntil { screens.activity is MoundActivity })
        screens.tap(R.id.menu_petpark)
        assertTrue("pet park", screens.runUntil { screens.activity is PetParkActivity })
        // The event's gift pops up; closed, the park asks for its list again.
        assertTrue("gift popup", screens.runUntil { Shop.shown(screens, R.id.btn_action) != null })
        screens.pass(600)
        screens.fingerTap(Shop.shown(screens, R.id.btn_close)!!)
        listsEveryPet(screens, "after the gift")
        screens.picture("petpark")

        Shop.tap(screens, R.id.btn_close)
        assertTrue("menu again", screens.runUntil { screens.activity is MoundActivity })
        screens.tap(R.id.menu_petpark)
        assertTrue("pet park again", screens.runUntil { screens.activity is PetParkActivity })
        listsEveryPet(screens, "opened again")
    }

    private fun listsEveryPet(screens: Screens, time: String) {
        val park = screens.activity as PetParkActivity
        screens.pass(1000)
        // every pet on sale: not the stand-in's five it serves only for the screens that show them
        val all = RawData.current.rawDataPets.map { it.objId }.filter { it !in listOf("1014", "2002", "2003", "2004", "2005") }.sorted()
        assertTrue("every pet, $time", screens.runUntil { park.petItems.map { it.objId }.sorted() == all })
        fun cells() = Shop.views(park.window.decorView).filter { it.tag is RawDataPet && it.isShown }
        fun name(cell: View) = (cell.findViewById<PetControl>(R.id.pet_control).objResource?.objInfo as PetInfo?)?.name
        assertTrue("cells under their names, $time", screens.runUntil {
            cells().size >= 2 && cells().all { it.findViewById<TextView>(R.id.tv_row_title).text == name(it) }
        })
    }
}
