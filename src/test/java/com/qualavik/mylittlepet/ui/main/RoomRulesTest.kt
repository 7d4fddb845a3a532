package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The room's rules: a room needs a name and 100 cookies, a room's new name can't be blank, feeding needs a cookie a pet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoomRulesTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun roomsAndFeedingNeedCookiesAndNames() {
        val s = Screens()
        val room = s.firstRun()
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())
        assertEquals(110, MyProfile.mpProfile.cookieCount)

        // A room with no name can't be added; a named one costs 100 of the 110 cookies.
        s.tap(R.id.layer_my_room_button)
        assertTrue(s.runUntil { room.findViewById<View>(R.id.layer_container)?.isShown == true })
        buyRoom(s, 1, "  ")
        assertFalse("blank name", room.findViewById<View>(R.id.btn_add_room).isEnabled)
        buyRoom(s, 1, "Blue room")
        s.tap(R.id.btn_add_room)
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { s.texts().contains("Blue room is ready.") })
        s.tap(R.id.btn_ok)

        // A second new room costs more cookies than are left: the store is offered, nothing is bought.
        buyRoom(s, 2, "Green room")
        s.tap(R.id.btn_add_room)
        assertTrue(s.runUntil { s.texts().contains("You need 90 more cookies.") })
        s.tap(R.id.btn_cancel)
        assertEquals(10, MyProfile.mpProfile.cookieCount)
        assertEquals(2, MyProfile.mpRooms.getMyRoomCount())

        // Renaming the blue room to nothing: the server refuses and the name stays.
        s.pass(600)
        room.findViewById<ViewGroup>(R.id.layer_container).getChildAt(1).performClick()
        s.tap(R.id.btn_edit_room_name)
        assertTrue(s.runUntil { room.findViewById<View>(R.id.edit_input)?.isShown == true })
        room.findViewById<EditText>(R.id.edit_input).setText("")
        s.tap(R.id.btn_ok)
        assertTrue(s.runUntil { s.texts().contains("Enter a room name") })
        s.tap(R.id.btn_ok)
        assertEquals("Blue room", MyProfile.mpRooms.findMyRoomByColor(2)!!.roomName)
        s.tap(R.id.btn_back_all)

        // Ten feedings use the last ten cookies; the eleventh offers the cookie store instead.
        repeat(10) {
            s.tap(R.id.btn_feed_all)
            assertTrue(s.runUntil { MyProfile.mpProfile.cookieCount == 9 - it })
        }
        s.tap(R.id.btn_feed_all)
        assertTrue(s.runUntil { s.texts().contains(s.activity.getString(R.string.menu_alert_no_cookie)) })
        assertEquals(0, MyProfile.mpProfile.cookieCount)
    }

    /** picks the room of colour index [index] in the room picker and types [name] */
    private fun buyRoom(s: Screens, index: Int, name: String) {
        s.pass(600)
        s.activity.findViewById<ViewGroup>(R.id.layer_container).getChildAt(index).performClick()
        s.activity.findViewById<EditText>(R.id.et_room_name).setText(name)
    }
}
