package com.qualavik.mylittlepet.chatbot.db

import com.qualavik.appframework.pattern.Command
import com.qualavik.mylittlepet.idleUntil
import org.junit.Assert.assertTrue

/** Executes a chat DB command as the program does and waits until it has fired; it must succeed. */
fun <C : Command> run(command: C): C {
    var done = false
    command.listener { done = true }.execute()
    assertTrue(idleUntil { done })
    assertTrue(command.errorMsg ?: "", command.isSucceeded)
    return command
}

/** As the chat screen's commands store them: the user's question (state 2), then the doctor's reply placeholder (state 3). */
fun ask(roomId: String, question: String): Chat {
    val user = Chat(roomId, roomId, 1, question).apply { state = 2 }
    run(AddChatCommand(user))
    val reply = Chat(roomId, roomId, 0, "").apply { srcMsgId = user.msgId; state = 3 }
    run(AddChatCommand(reply))
    return reply
}

fun messages(room: ChatRoom) = run(ListChatCommand(room, 0, 20)).result!!.map { it.message }
