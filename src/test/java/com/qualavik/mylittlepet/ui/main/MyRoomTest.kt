package com.qualavik.mylittlepet.ui.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.NotiPopupManager
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** In the room a user reads the server's notice, feeds the pet, renames it, buys a second room, goes there and calls the pet in, shares a capture
 * of the room and opens the pet's voice guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyRoomTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun feedRenameBuyARoomAndMoveThePet() {
        val s = Screens()
        val room = s.firstRun("Mochi")
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        // The server's notice pops up over the room; closed and not to be shown again, it stays away.
        assertTrue("notice", s.runUntil { ShadowDialog.getLatestDialog()?.let { s.texts(it.window!!.decorView).contains("Pet park week") } == true })
        val notice = ShadowDialog.getLatestDialog()
        notice.findViewById<CheckBox>(R.id.btn_noti_close_today).isChecked = true
        notice.findViewById<View>(R.id.btn_noti_close).performClick()
        assertTrue(!notice.isShowing && NotiPopupManager.getAvailNotiPopup().isEmpty())
        val cookies = MyProfile.mpProfile.cookieCount

        // Feeding every pet in the room costs a cookie each (FeedingPet).
        s.tap(R.id.btn_feed_all)
        assertTrue("fed", s.runUntil { s.texts().contains("${cookies - 1}") })

        // The pet's menu: rename it (SetPetName).
        s.touch(room.petControls.single())
        assertTrue("pet menu", s.runUntil { s.texts().contains("Mochi") && room.findViewById<ViewGroup>(R.id.layer_pet_name)?.isShown == true })
        s.tap(R.id.layer_pet_name)
        assertTrue(s.runUntil { room.findViewById<EditText>(R.id.edit_input)?.isShown == true })
        room.findViewById<EditText>(R.id.edit_input).setText("Momo")
        s.tap(R.id.btn_ok)
        assertTrue("renamed", s.runUntil { s.texts().contains("Momo") })
        assertEquals("Momo", MyProfile.mpPets.getMyPetInfos().single().name)

        // The room picker: a blue room named "Blue room" for 100 cookies (BuyRoom), then go there.
        s.tap(R.id.layer_my_room_button)
        assertTrue(s.runUntil { room.findViewById<ViewGroup>(R.id.layer_container)?.isShown == true })
        s.pass(600)
        room.findViewById<ViewGroup>(R.id.layer_container).getChildAt(1).performClick()
        room.findViewById<EditText>(R.id.et_room_name).setText("Blue room")
        s.tap(R.id.btn_add_room)
        assertTrue(s.runUntil { s.texts().contains("Buy Blue room for 100 cookies?") })
        s.tap(R.id.btn_ok)
        assertTrue(s.texts().toString(), s.runUntil { s.texts().contains("Blue room is ready.") })
        assertEquals(cookies - 101, MyProfile.mpProfile.cookieCount)
        s.tap(R.id.btn_ok)
        s.tap(R.id.btn_move_room)
        assertTrue("in the blue room", s.runUntil { s.texts().contains("Blue room") && room.petControls.isEmpty() })

        // Call the pet into the blue room (MovePet).
        s.tap(R.id.layer_my_room_button)
        s.tap(R.id.btn_call_pet)
        assertTrue(s.runUntil { pets(room.window.decorView).isNotEmpty() })
        s.pass(600)
        pets(room.window.decorView).single().performClick()
        assertTrue("moved", s.runUntil { room.petControls.size == 1 })
        assertEquals(2, MyProfile.mpPets.getMyPetInfos().single().roomNo)

        // A capture of the room with its pet is shared through the app's FileProvider.
        s.tap(R.id.btn_capture)
        s.tap(R.id.btn_include_pet)
        val share = shadowOf(room).peekNextStartedActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.qualavik.mylittlepet.provider/cache_files/room_capture.jpg", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // The pet's voice mode (the microphone allowed) and its guide.
        shadowOf(room.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        s.touch(room.petControls.single())
        s.tap(R.id.btn_voice)
        assertTrue("voice", s.runUntil { room.findViewById<View>(R.id.btn_voice_guide).isShown })
        s.tap(R.id.btn_voice_guide)
        assertTrue(s.runUntil { ShadowDialog.getLatestDialog() is VoiceCommandPopupDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close).performClick()
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    /** the pet rows of the call-pets popup */
    private fun pets(view: View): List<View> = when {
        view.tag is UserPetInfo -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { pets(view.getChildAt(it)) }
        else -> emptyList()
    }
}
