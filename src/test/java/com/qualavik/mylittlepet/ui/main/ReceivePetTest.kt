package com.qualavik.mylittlepet.ui.main

import android.app.NotificationManager
import android.widget.EditText
import com.google.firebase.messaging.RemoteMessage
import com.qualavik.fcmhandler.MyFirebaseMessagingService
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.friend.SecondMember
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A pet a friend bought for this member arrives by push, is named on receiving it (ReceivePet) and plays in the room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReceivePetTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun friendsGiftPetNamedInTheRoom() {
        val s = Screens()
        val room = s.firstRun("Mochi")
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())

        // Bori buys a Kitty in the store for this member; the server's push tells the phone.
        val bori = SecondMember("Bori")
        bori.call("SyncPurchaseInfo") {
            param("petId", "1007").param("friendUid", MyProfile.memberUid).param("giftMessage", "For Mochi")
            param("signedData", JSONObject().put("productId", "pet_1007").put("purchaseToken", "gift-1").toString())
        }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("m@fcm.googleapis.com")
            .addData("notiType", "GCM").addData("type", "FG").addData("friendUid", bori.uid).addData("refresh", "Y")
            .addData("message", "Bori sent you a pet").build())
        val notifications = shadowOf(s.activity.getSystemService(NotificationManager::class.java))
        // The push reloads the member's pets; its notification, tapped, brings the room back.
        assertTrue(s.runUntil { notifications.allNotifications.isNotEmpty() && MyProfile.mpPets.getFriendGiftPet() != null })
        s.activity.startActivity(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)

        assertTrue(s.runUntil { s.texts().contains("Your new Kitty needs a name.") })
        room.findViewById<EditText>(R.id.edit_input).setText("Kiki")
        s.tap(R.id.btn_ok)
        // Its first badge; back in the room both pets play.
        assertTrue(s.runUntil { s.texts().contains("Your new pet earned a badge in your room!") })
        s.tap(R.id.button_Cancel)
        assertTrue(s.runUntil { room.petControls.size == 2 })
        assertEquals(listOf("Mochi", "Kiki"), MyProfile.mpPets.getMyPetInfos().map { it.name })
    }
}
