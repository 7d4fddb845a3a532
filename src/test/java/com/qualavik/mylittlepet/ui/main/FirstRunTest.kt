package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.ViewGroup
import com.qualavik.mylittlepet.AppRun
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

/** Issue 4: a first run adopts a pet and reaches the room screen with the pet in it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FirstRunTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Test
    fun firstRunAdoptsPetAndShowsItInTheRoom() {
        // Launcher -> resource download -> intro -> the first starting pet, named -> RegisterMember -> the room.
        val room = Screens().firstRun("Mochi")
        assertTrue(MyProfile.hasAccount && MyProfile.mpProfile.memberUid.isNotEmpty())
        val petInfo = MyProfile.mpPets.getMyPetInfos().single()
        assertEquals("Mochi", petInfo.name)
        val pet = room.petControls.single()
        assertEquals(petInfo.objId, pet.userPetInfo!!.objId)
        assertEquals("Mochi", pet.userPetInfo!!.name)
        assertTrue("pet shown in the room", pet.isShown && petControls(room.window.decorView).contains(pet))
    }

    private fun petControls(view: View): List<PetControl> = when (view) {
        is PetControl -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { petControls(view.getChildAt(it)) }
        else -> emptyList()
    }
}
