/*
 * Zeroes a room's unread count in the database; handleDBJob returns 1 when ChatDB.resetUnread
 * reports false.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

import com.qualavik.appframework.pattern.EventDispatcher

class ResetUnreadCommand(private val chatRoom: ChatRoom) : ChatDBCommand(true) {

    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (!ChatDB.resetUnread(db, chatRoom)) {
            return 1
        }
        return 0
    }

    override fun fire(): Boolean {
        // The base fire runs first here; only then are the in-memory unread count zeroed and event
        // 1006 sent with the roomId.
        val r = super.fire()
        if (isSucceeded) {
            chatRoom.unread = 0
            EventDispatcher.dispatchEvent(1006, chatRoom.roomId)
        }
        return r
    }
}
