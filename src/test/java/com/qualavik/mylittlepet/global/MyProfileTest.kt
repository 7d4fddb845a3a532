package com.qualavik.mylittlepet.global

import com.qualavik.mylittlepet.idleUntil
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.data.profile.MPItems
import com.qualavik.mylittlepet.data.profile.MPPets
import com.qualavik.mylittlepet.data.profile.MPProfile
import com.qualavik.mylittlepet.data.profile.MPRooms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyProfileTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Before
    fun started() = AppRun.waitStarted()

    /**
     * A new member's login data (RegisterMember, as the start screen sends it) goes into MyProfile,
     * which saves each part in its MP_*2.dat; the parts MyProfile.init loads at start read back the same.
     */
    @Test
    fun loginDataIsSavedAndLoadedBack() {
        val register = JSONCommand(AppInstance.getAPIUrl("RegisterMember")).param("petId", "1003").param("name", "Mimi")
        val login = AppRun.send(register).getBody()
        MyProfile.setLoginData(login, true)
        val expected = snapshot(MyProfile.mpProfile, MyProfile.mpPets, MyProfile.mpRooms, MyProfile.mpItems)
        assertEquals("${login.getString("memberUid")} ${login.getLong("regDate") * 1000}", expected[0])
        assertEquals("[${login.getJSONObject("pets").getJSONArray("data").getJSONObject(0).getString("petUid")} 1003 Mimi 1]", expected[1])

        // Each part is written on a worker thread (ThreadCommand), the last of several saves after the first ends.
        // A read while a file is written drops that write (AtomicFile), so the files are read once no write runs:
        // fresh parts read from the files alone, then MyProfile.init.
        assertTrue("saved", idleUntil { synchronized(Command._executedCommands) { Command._executedCommands.none { it.javaClass == ThreadCommand::class.java } } })
        val context = AppInstance.context
        val load = {
            snapshot(MPProfile().apply { loadFromFile(context) }, MPPets().apply { loadFromFile(context) },
                MPRooms().apply { loadFromFile(context) }, MPItems().apply { loadFromFile(context) })
        }
        assertEquals(expected, load())
        MyProfile.init(context)
        assertEquals(expected, snapshot(MyProfile.mpProfile, MyProfile.mpPets, MyProfile.mpRooms, MyProfile.mpItems))
        assertTrue(MyProfile.isLoginDataReady())
    }

    private fun snapshot(profile: MPProfile, pets: MPPets, rooms: MPRooms, items: MPItems) = listOf(
        "${profile.memberUid} ${profile.regDate}",
        pets.getMyPetInfos().map { "${it.objId} ${it.petId} ${it.name} ${it.roomNo}" }.toString(),
        rooms.myRoomInfos.map { r -> "${r.roomNo} " + r.itemInfos.map { "${it.objId} ${it.itemId}" } }.toString(),
        items.myItemInfos.map { "${it.objId} ${it.itemId} ${it.cnt}" }.toString(),
        "${pets.serial} ${rooms.serial} ${items.serial}")
}
