/*
 * handleDBJob stores the rooms from ChatDB.listChatRoom in result and returns 0 unconditionally.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

class ListChatRoomCommand : ChatDBCommand {

    constructor() : super(false)

    var result : List<ChatRoom>? = null

    override fun handleDBJob(db: SQLiteDatabase): Int {
        result = ChatDB.listChatRoom(db)
        return 0
    }
}
