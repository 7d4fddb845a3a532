package com.qualavik.mylittlepet.ui.home

import androidx.lifecycle.Lifecycle
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 16: after the first run, PetService puts the member's pets on the home screen; a pet's menu acts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PetServiceTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun petsShowOnTheHomeScreenAndTheirMenuOpensTheRoom() {
        val home = HomeScreen()
        home.start()
        val pet = home.overlay<PetControl>().single()
        assertEquals(MyProfile.mpPets.getMyPetInfos().single().objId, pet.userPetInfo!!.objId)
        assertTrue(pet.isShown)

        val menu = home.openMenu(pet)
        home.screens.pass(600)
        val room = home.screens.activity as MainActivity
        assertTrue(!room.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        menu.findViewById<android.view.View>(R.id.btn_main_menu).performClick()
        // the room (singleTask) comes back to the front
        assertTrue("room", home.screens.runUntil(5) { home.screens.activity === room && room.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) })
    }
}
