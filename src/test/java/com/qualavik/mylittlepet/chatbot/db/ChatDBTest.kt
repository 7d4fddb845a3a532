/*
 * Stores a question and its reply placeholder, then fills in the reply with state 4. The test
 * checks the single room's summary and the room's messages, listed newest first. It then removes
 * the reply, and after that the room, expecting no rooms and no messages.
 */
package com.qualavik.mylittlepet.chatbot.db

import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatDBTest {
    @Test
    fun chatsAreAddedListedAndRemoved() {
        startedApp()
        val reply = ask("doctor1", "My cat sneezes")
        reply.message = "Keep her warm"
        reply.state = 4
        run(UpdateChatCommand(reply))

        val room = run(ListChatRoomCommand()).result!!.single()
        assertEquals("doctor1", room.roomId)
        assertEquals("Keep her warm", room.lastMessage)
        // One unread after the reply reaches state 4.
        assertEquals(1, room.unread)
        assertEquals(listOf("Keep her warm", "My cat sneezes"), messages(room))

        run(RemoveChatCommand(reply))
        assertEquals(listOf("My cat sneezes"), messages(room))
        run(RemoveChatRoomCommand(room))
        assertEquals(0, run(ListChatRoomCommand()).result!!.size)
        // Removing the room also leaves its messages unlisted.
        assertEquals(0, messages(room).size)
    }
}
