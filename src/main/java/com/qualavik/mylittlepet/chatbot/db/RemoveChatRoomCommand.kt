/*
 * Deletes a chat room by roomId; handleDBJob returns 1 when ChatDB.removeChatRoom reports false,
 * else 0.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

import com.qualavik.appframework.pattern.EventDispatcher

class RemoveChatRoomCommand : ChatDBCommand {

    var chatRoom: ChatRoom

    constructor(chatRoom: ChatRoom) : super(true) {
        this.chatRoom = chatRoom
    }

    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (ChatDB.removeChatRoom(db, chatRoom.roomId) == false) {
            return 1
        }
        return 0
    }

    override fun fire(): Boolean {
        // Event 1003 goes out with the room before the base fire runs, and only when isSucceeded.
        if (isSucceeded) {
            EventDispatcher.dispatchEvent(1003, chatRoom!!)
        }
        return super.fire()
    }

}
