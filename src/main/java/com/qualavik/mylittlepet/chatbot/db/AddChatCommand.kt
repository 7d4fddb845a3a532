/*
 * Inserts one chat in a write transaction; a false insert result returns code 1 so nothing is
 * committed, and fire dispatches event 1000 with the chat once isSucceeded holds.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

import com.qualavik.appframework.pattern.EventDispatcher

class AddChatCommand(private val chat: Chat) : ChatDBCommand(true) {
    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (ChatDB.addChat(db, chat) == false) return 1
        return 0
    }

    override fun fire(): Boolean {
        if (isSucceeded) {
            EventDispatcher.dispatchEvent(1000, chat)
        }
        return super.fire()
    }
}
