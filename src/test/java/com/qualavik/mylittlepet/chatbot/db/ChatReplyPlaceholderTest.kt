/*
 * Stores a question and its empty reply placeholder (state 3). The room should still show the
 * question as its last message, no unread, and only the question in its list.
 */
package com.qualavik.mylittlepet.chatbot.db

import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatReplyPlaceholderTest {
    @Test
    fun unansweredReplyLeavesTheRoomAsItWasAndGoesOnReload() {
        startedApp()
        ask("doctor1", "My cat sneezes")

        val room = run(ListChatRoomCommand()).result!!.single()
        assertEquals("My cat sneezes", room.lastMessage)
        assertEquals(0, room.unread)
        assertEquals(listOf("My cat sneezes"), messages(room))
    }
}
