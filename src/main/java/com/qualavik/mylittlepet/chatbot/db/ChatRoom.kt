/*
 * Holds one row of the chatRoom table, and the @Data annotations name the columns that DBData
 * reads and writes by reflection.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.Cursor

import com.qualavik.appframework.annotation.Data

class ChatRoom() : DBData() {
    @Data("roomId")
    var roomId: String = ""

    @Data("type")
    var type = 0

    @Data("memberIds")
    var memberIds = ""

    @Data("lastMessage")
    var lastMessage: String? = ""

    @Data("lastTime")
    var lastTime: Long = 0

    @Data("unread")
    var unread: Int = 0 // 읽지 않은 메시지 개수

    /**
     * Sets type 0, which listChatRoom requires, and uses the roomId as the member list, as addChat
     * does when it creates a room for its first message.
     */
    constructor(roomId: String) : this() {
        this.roomId = roomId
        this.type = 0
        this.memberIds = roomId
    }

    /**
     * Fills the fields from the cursor's current row; columns that are missing keep the defaults
     * above.
     */
    constructor(cursor: Cursor) : this() {
        readData(cursor)
    }

    override fun toString(): String {
        return "ChatRoom{" +
                "roomId='" + roomId + '\'' +
                ", type=" + type +
                ", memberIds='" + memberIds + '\'' +
                ", unread=" + unread +
                ", lastMessage='" + lastMessage + '\'' +
                ", lastTime=" + lastTime +
                '}'
    }
}
