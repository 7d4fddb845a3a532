package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.ViewGroup
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A first run adopts a pet and reaches the room screen with the pet in it. Drawn as a device draws it, the room
 * opens centred with the pet on screen, and a finger reaches the pet (its menu), the menu button and the deco button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstRunTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun firstRunAdoptsPetAndShowsItInTheRoom() {
        // Launcher -> resource download -> intro -> the first starting pet, named -> RegisterMember -> the room.
        val s = Screens()
        val room = s.firstRun("Mochi")
        assertTrue(MyProfile.hasAccount && MyProfile.mpProfile.memberUid.isNotEmpty())
        val petInfo = MyProfile.mpPets.getMyPetInfos().single()
        assertEquals("Mochi", petInfo.name)
        val pet = room.petControls.single()
        assertEquals(petInfo.objId, pet.userPetInfo!!.objId)
        assertEquals("Mochi", pet.userPetInfo!!.name)
        assertTrue("pet shown in the room", pet.isShown && petControls(room.window.decorView).contains(pet))
        assertTrue(s.runUntil(5) { s.activity is AttendanceCheckActivity } && s.back())

        // As a device draws it: the room opens at its middle with the pet on screen, and a finger reaches the pet (its
        // menu), the menu button (the menu hub) and the deco button (decorating).
        s.pass(1000)
        s.picture("room")
        val scroll = room.findViewById<View>(R.id.scroll_room)
        assertEquals((room.bgWidth - scroll.width) / 2, scroll.scrollX)
        val shown = room.petControls.single()
        val at = IntArray(2).also { shown.getLocationInWindow(it) }
        assertTrue("pet on screen at ${at[0]}", at[0] >= 0 && at[0] + shown.width <= room.window.decorView.width)
        s.fingerTap(shown)
        assertTrue("pet menu", s.runUntil { room.findViewById<View>(R.id.layer_pet_name)?.isShown == true })
        s.pass(1000)
        s.picture("room_pet_menu")
        s.fingerTap(room.findViewById(R.id.btn_mound))
        assertTrue("menu hub", s.runUntil { s.activity is MoundActivity } && s.back())
        s.fingerTap(room.findViewById(R.id.btn_deco))
        assertTrue(s.runUntil { s.texts().contains("You decorated your room: here is your reward!") })
        s.tap(R.id.btn_ok)
        assertTrue("decorating", s.runUntil { room.findViewById<View>(R.id.btn_edit_save)?.isShown == true })
    }

    private fun petControls(view: View): List<PetControl> = when (view) {
        is PetControl -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { petControls(view.getChildAt(it)) }
        else -> emptyList()
    }
}
