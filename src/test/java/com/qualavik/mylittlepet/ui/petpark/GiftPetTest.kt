/*
 * Makes a second member this member's friend and queues a purchase for the pet on sale. It then
 * gives the pet from its detail screen through the friend row, the message popup and the
 * confirmation. The outcome is checked on the friend's side through GetUserData: exactly one pet
 * 1010, with status 2, this member as friendUid, and the typed message.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.friend.SecondMember
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A pet given to a friend from its detail screen: the friend chosen in
 * SelectFriendPopupView, a message written, the pet paid through a purchase this test sets
 * (its flow carries the friend and message), and the friend holds it as a gift to receive.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GiftPetTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @After
    fun clearStore() = Shop.clearStore()

    @Test
    fun givesAPetToAFriend() {
        Shop.sells("pet_1010", "Bunny", "$1.99", 1990000)
        val screens = Shop.petDetail("1010")
        val bori = SecondMember("Bori")
        bori.call("RequestFriend") { param("friendUid", MyProfile.memberUid) }
        // The friend asks first and this member then answers Y through ResponseFriend, so the
        // friend row can appear in the selector.
        AppRun.send(JSONCommand(AppInstance.getAPIUrl("ResponseFriend")).param("friendUid", bori.uid).param("accept", "Y") as JSONCommand)
        // The purchase is queued before the gift flow starts, and its product id matches the one
        // sold above.
        BillingClient.testPurchases.add(Purchase("pet_1010", BillingClient.ProductType.INAPP, "token-gift", null))

        Shop.tap(screens, R.id.btn_send_gift)
        assertTrue("friend row", screens.runUntil { (Shop.shown(screens, R.id.tv_row_title) as? TextView)?.text?.contains("Bori") == true })
        Shop.tap(screens, R.id.item_root_view)
        assertTrue("message popup", screens.runUntil { Shop.shown(screens, R.id.edit_input) != null })
        (Shop.shown(screens, R.id.edit_input) as EditText).setText("For you")
        Shop.tap(screens, R.id.btn_ok)
        // Only the format's text before its first colon is matched, so the check holds whatever
        // the three values fill in; with no colon, the whole formatted string is used.
        val sent = screens.activity.getString(R.string.pet_alert_sent_gift_josa, "", "", "").substringBefore(":")
        assertTrue("sent", screens.runUntil { Shop.shows(screens, sent) })
        assertTrue("consumed", BillingClient.testPurchases.isEmpty())

        val pets = bori.call("GetUserData").getJSONObject("pets").getJSONArray("data")
        // single fails on none or on more than one pet 1010, so the gift must be held exactly
        // once.
        val gift = (0 until pets.length()).map { pets.getJSONObject(it) }.single { it.getString("petId") == "1010" }
        assertEquals(2, gift.getInt("status"))
        assertEquals(MyProfile.memberUid, gift.getString("friendUid"))
        assertEquals("For you", gift.getString("giftMessage"))
    }
}
