package com.qualavik.stubserver

import android.os.Looper
import com.qualavik.appframework.base.FrameworkTestApp
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.util.DigestUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class GameServerTest {
    @Test
    fun registeredMemberComesBackWithItsPetAndRoom() {
        val server = GameServer()
        val api = "http://127.0.0.1:${server.start(0)}/api_v2/"
        try {
            val pets = send(JSONCommand(api + "GetRawData")).getBody().getJSONArray("pets")
            val petId = (0 until pets.length()).map { pets.getJSONObject(it) }
                .first { it.getString("isStarting") == "Y" }.getString("id")

            // the params packed in "enc", as the client's protocol handler sends them
            val packed = JSONObject().put("petId", petId).put("name", "Mimi").put("deviceId", "device-1")
            val register = JSONCommand(api + "RegisterMember")
            register.param("enc", DigestUtil.encrypt(packed.toString(), GameServer.AES_KEY))
            val memberUid = send(register).getBody().getString("memberUid")

            val getUserData = JSONCommand(api + "GetUserData")
            getUserData.param("memberUid", memberUid).param("type", "pets,rooms")
            val user = send(getUserData).getBody()
            assertNotEquals(0L, user.getLong("regDate"))
            val pet = user.getJSONObject("pets").getJSONArray("data").getJSONObject(0)
            assertEquals(petId, pet.getString("petId"))
            assertEquals("Mimi", pet.getString("name"))
            val room = user.getJSONObject("rooms").getJSONArray("data").getJSONObject(0)
            assertEquals(pet.getInt("roomNo"), room.getInt("roomNo"))
        } finally {
            server.stop()
        }
    }

    private fun send(command: JSONCommand): JSONCommand {
        var done: JSONCommand? = null
        command.listener { done = it as JSONCommand }.execute()
        // The result is handed over on the main thread.
        val end = System.currentTimeMillis() + 10000
        while (done == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done!!.errorMsg, done!!.isSucceeded)
        return done!!
    }
}
