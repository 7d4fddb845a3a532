/*
 * Reads one page of a room's chats, first deleting all of them when needClear is set, and leaves
 * the page in result and the next-page cursor in resultPrevUid.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.sqlite.SQLiteDatabase

class ListChatCommand : ChatDBCommand {

    var chatRoom: ChatRoom
    var prevId: Int
    var limitCount: Int
    var needClear = false

    var result : List<Chat>? = null
    var resultPrevUid = 0

    constructor(chatRoom: ChatRoom, prevId: Int, limitCount: Int, needClear: Boolean = false) : super(true) {
        this.chatRoom = chatRoom
        this.prevId = prevId
        this.limitCount = limitCount
        this.needClear = needClear
    }

    override fun handleDBJob(db: SQLiteDatabase): Int {
        if (needClear) {
            ChatDB.removeAllChat(db, chatRoom.roomId)
        } else if (prevId == 0) {
            ChatDB.removeReceiveingChat(db, chatRoom.roomId) // 메시지 대기 중 표시를 지움
        }

        // The extra row only shows whether more remain: with limitCount 20, 21 rows keeps 20 and
        // sets resultPrevUid to the 20th msgId, while 15 rows leaves it 0.
        var datas = ChatDB.listChat(db, chatRoom.roomId, prevId, limitCount + 1) as ArrayList<Chat>
        if (datas!!.size > limitCount) {
            datas.removeAt(datas.size - 1)
            resultPrevUid = datas!!.get(datas!!.size - 1).msgId
        }
        result = datas

        return 0
    }
}
