package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.stubserver.GameServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 4: a first run adopts a pet and reaches the room screen with the pet in it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FirstRunTest {
    companion object {
        private var server: GameServer? = null

        @BeforeClass @JvmStatic
        fun startServer() {
            server = GameServer()
            System.setProperty("mylittlepet.server", "127.0.0.1:${server!!.start(0)}")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    @Test
    fun firstRunAdoptsPetAndShowsItInTheRoom() {
        val screens = Screens().launch()
        // A new user: the resource popup asks first, then MainActivity sends the user to the intro.
        assertTrue("intro", screens.runUntil {
            screens.activity.findViewById<View>(R.id.btn_download)?.takeIf { it.isShown }?.performClick()
            screens.activity is StartPetActivity
        })

        // Through the intro pages to the pet choice.
        val intro = screens.activity
        repeat(StartPetActivity.IntroStep.Select.ordinal) {
            screens.pass(600)
            intro.findViewById<View>(R.id.btn_next).performClick()
        }
        assertTrue("pet choice", screens.runUntil { intro.findViewById<View>(R.id.layer_first_pet)?.isShown == true })

        // Picks the first starting pet and names it.
        screens.pass(600)
        intro.findViewById<View>(R.id.layer_first_pet).performClick()
        assertTrue("name popup", screens.runUntil { intro.findViewById<View>(R.id.edit_input)?.isShown == true })
        intro.findViewById<EditText>(R.id.edit_input).setText("Mochi")
        intro.findViewById<View>(R.id.btn_ok).performClick()

        // Registered (RegisterMember, GetPetInfo): the pet plays its greeting and the intro ends on its last page.
        val next = intro.findViewById<TextView>(R.id.btn_next)
        assertTrue("registered", screens.runUntil(30) {
            next.isShown && next.text == intro.getString(R.string.start_ui_to_my_room)
        })
        assertTrue(MyProfile.hasAccount && MyProfile.mpProfile.memberUid.isNotEmpty())
        val petInfo = MyProfile.mpPets.getMyPetInfos().single()
        assertEquals("Mochi", petInfo.name)
        screens.pass(600)
        next.performClick()

        // Back in MainActivity, which loads the user data (GetUserData) and shows the room with the pet.
        assertTrue("room", screens.runUntil(30) {
            (screens.activity as? MainActivity)?.petControls?.isNotEmpty() == true
        })
        val room = screens.activity as MainActivity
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
