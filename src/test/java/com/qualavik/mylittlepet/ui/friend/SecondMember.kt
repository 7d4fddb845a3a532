package com.qualavik.mylittlepet.ui.friend

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.global.RawData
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
