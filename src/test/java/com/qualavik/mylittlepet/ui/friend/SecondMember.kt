package com.qualavik.mylittlepet.ui.friend

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertTrue
import org.json.JSONObject

/**
 * Test helper: a second member made through the game server's own calls (RegisterMember), who
 * then acts through the same calls as the program sends them, under its own memberUid.
 */
class SecondMember(name: String) {
    val uid: String = AppRun.send(JSONCommand(AppInstance.getAPIUrl("RegisterMember"))
        .param("petId", RawData.current.startingPets.last().objId).param("name", name)).getBody().getString("memberUid")

    /** [call] as this member; [build] adds the params. */
    fun call(call: String, build: JSONCommand.() -> Unit = {}): JSONObject {
        val command = JSONCommand(AppInstance.getAPIUrl(call))
        command.build()
        return AppRun.send(command.param("memberUid", uid) as JSONCommand).getBody()
    }
}

/** A first run, to the room (the day's attendance screen closed). */
fun Screens.firstRunToRoom() {
    firstRun()
    if (runUntil(3) { activity is AttendanceCheckActivity }) assertTrue(back())
}

/** The menu, from the room's menu button. */
fun Screens.menu() {
    tap(R.id.btn_mound)
    assertTrue("menu", runUntil { activity is MoundActivity })
}
