package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J3: in the room a user feeds the pet, renames it, buys a second room, goes there and calls the pet in. */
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
    }

    /** the pet rows of the call-pets popup */
    private fun pets(view: View): List<View> = when {
        view.tag is UserPetInfo -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { pets(view.getChildAt(it)) }
        else -> emptyList()
    }
}
