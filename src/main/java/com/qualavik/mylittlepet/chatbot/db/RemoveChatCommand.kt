/*
 * Deletes one chat by its msgId; handleDBJob returns 1 when ChatDB.removeChat reports false, else
 * 0, and fire dispatches event 1002 with the chat only when isSucceeded.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

import com.qualavik.appframework.pattern.EventDispatcher

class RemoveChatCommand : ChatDBCommand {

    var chat: Chat

    constructor(chat: Chat) : super(true) {
        this.chat = chat
    }

    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (ChatDB.removeChat(db, chat!!.msgId) == false) {
            return 1
        }
        return 0
    }

    override fun fire(): Boolean {
        if (isSucceeded) {
            EventDispatcher.dispatchEvent(1002, chat!!)
        }
        return super.fire()
    }

}
