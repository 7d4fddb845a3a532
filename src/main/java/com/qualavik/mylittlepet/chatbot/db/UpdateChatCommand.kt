/*
 * Writes a changed chat through ChatDB.updateChat, returning 1 from handleDBJob on false; fire
 * dispatches event 1001 with the chat before the base fire, only when isSucceeded.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

import com.qualavik.appframework.pattern.EventDispatcher

class UpdateChatCommand(private val chat: Chat) : ChatDBCommand(true) {

    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (!ChatDB.updateChat(db, chat)) {
            return 1
        }
        return 0
    }

    override fun fire(): Boolean {
        if (isSucceeded) {
            EventDispatcher.dispatchEvent(1001, chat)
        }
        return super.fire()
    }

}
