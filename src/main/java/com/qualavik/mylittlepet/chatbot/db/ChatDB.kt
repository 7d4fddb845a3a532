/*
 * Stores chat rooms and their messages in a local SQLite database and keeps each room's summary
 * row (last message, last time, unread count) in step with the messages written to it. The helper
 * class only creates the two tables, and all reads and writes are static companion functions that
 * take an open SQLiteDatabase. Rows become ChatRoom and Chat objects through their Cursor
 * constructors and are written back through their contentValues. Adding or updating a message also
 * rewrites its room row, so callers that need both changes to land together should run them inside
 * one transaction.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.qualavik.appframework.util.StringUtil

import java.util.ArrayList

class ChatDB(context: Context?) : SQLiteOpenHelper(context, realDBFilename, null, DB_VERSION) {
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        updateDatabase(sqLiteDatabase, 1, 1)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        updateDatabase(sqLiteDatabase, oldVersion, newVersion)
    }

    /**
     * Both version arguments are ignored, and every statement uses CREATE TABLE IF NOT EXISTS, so
     * running this again on an existing database leaves current tables and data as they are.
     */
    private fun updateDatabase(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        run {
            val sql = ("CREATE TABLE IF NOT EXISTS chatRoom (\n"
                    + "roomId TEXT PRIMARY KEY NOT NULL\n"
                    + ", type INTEGER NOT NULL\n"
                    + ", memberIds TEXT NOT NULL\n"
                    + ", lastMessage TEXT NOT NULL\n"
                    + ", lastTime integer\n"
                    + ", unread integer\n"
                    + ");")
            db.execSQL(sql)
        }

        // chat table
        run {
            // The id column is AUTOINCREMENT, so ids only grow; listChat and getLastReceivingChat
            // rely on id order as message order.
            val sql = ("CREATE TABLE IF NOT EXISTS chat (\n"
                    + "id integer PRIMARY KEY AUTOINCREMENT NOT NULL\n"
                    + ", roomId TEXT NOT NULL\n"
                    + ", userId TEXT NOT NULL\n"
                    + ", msgType integer NOT NULL\n"
                    + ", message TEXT NOT NULL\n"
                    + ", time integer NOT NULL\n"
                    + ", state integer NOT NULL\n"
                    + ", unread integer NOT NULL\n"
                    + ", srcMsgId integer\n"           // 채팅 답변인 경우 원본 채팅 메시지 id, 아닌 경우 0
                    + ", extra TEXT\n"
                    + ");")
            db.execSQL(sql)
        }
    }

    companion object {
        const val realDBFilename = "chat.db"
        const val DB_VERSION = 1

        /**
         * Tables other than chat and chatRoom are cleared only when they exist in this file.
         * Deletes that already ran stay done unless the caller wraps this in a transaction.
         */
        fun removeAll(db: SQLiteDatabase) {
            // Every chat row is deleted before any room row, and the optional tables are skipped
            // when absent so the call does not fail on a database without them.
            db.execSQL("DELETE from chat")
            db.execSQL("DELETE from chatRoom")
            if (tableExists(db, "agent")) db.execSQL("DELETE from agent")
            if (tableExists(db, "botmemory")) db.execSQL("DELETE from botmemory")
            if (tableExists(db, "task")) db.execSQL("DELETE from task")
        }

        private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
            val c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table))
            // moveToFirst is true only when sqlite_master returned at least one row, meaning a
            // table with that exact name exists.
            val exists = c.moveToFirst()
            c.close()
            return exists
        }

        fun addChatRoom(db: SQLiteDatabase, chatRoom: ChatRoom): Boolean {
            // SQLiteDatabase.insert returns -1 on failure, for example when a row with the same
            // roomId primary key already exists.
            val inserted = db.insert("chatRoom", null, chatRoom.contentValues)
            return (inserted != -1L)
        }

        fun getChatRoom(db: SQLiteDatabase, roomId: String): ChatRoom? {
            val sql = "SELECT * FROM chatRoom WHERE roomId = ?"
            val c = db.rawQuery(sql, kotlin.arrayOf(roomId))

            var item: ChatRoom? = null
            // roomId is the primary key, so only the first row is read.
            if (c.moveToNext()) {
                item = ChatRoom(c)
            }
            c.close()
            return item
        }

        fun updateChatRoom(db: SQLiteDatabase, chatRoom: ChatRoom?): Boolean {
            // Throws if chatRoom is null; it returns false when no row has that roomId, because
            // nothing is inserted here.
            val updated = db.update("chatRoom", chatRoom!!.contentValues, "roomId = ?", kotlin.arrayOf<String?>(chatRoom.roomId))
            return (updated > 0)
        }

        fun removeChatRoom(db: SQLiteDatabase, roomId: String): Boolean {
            val args = kotlin.arrayOf(roomId)
            // Messages are deleted only when the room row existed, so an unknown roomId leaves the
            // chat table untouched.
            if (db.delete("chatRoom", "roomId = ?", args) > 0) {
                db.delete("chat", "roomId = ?", args)
                return true
            }
            return false
        }

        fun findChatWithSrcMsgId(db: SQLiteDatabase, msgId: Int): Chat? {
            val sql = "SELECT * FROM chat WHERE srcMsgId = ?"
            val c = db.rawQuery(sql, arrayOf<String?>("" + msgId))

            var item: Chat? = null
            // Only the first matching row is returned, and the query has no ORDER BY, so if
            // several replies share a source id, which one comes back is up to SQLite.
            if (c.moveToNext()) {
                item = Chat(c)
            }

            c.close()

            return item
        }

        fun getLastReceivingChat(db: SQLiteDatabase, roomId: String): Chat? {
            // srcMsgId = 0 keeps out replies, and ORDER BY id DESC LIMIT 1 picks the newest
            // original message still in the receiving state.
            val sql = "SELECT * FROM chat WHERE roomId = ? AND state = ? AND srcMsgId = 0 ORDER BY id DESC LIMIT 1"
            // state 3: receiving
            val c = db.rawQuery(sql, arrayOf<String?>(roomId, "3"))

            var item: Chat? = null
            if (c.moveToNext()) {
                item = Chat(c)
            }

            c.close()

            return item
        }

        fun addChat(db: SQLiteDatabase, chat: Chat): Boolean {
            val inserted = db.insert("chat", null, chat.contentValues)
            if (inserted == -1L) return false
            // Copies the new row id back into the caller's Chat so that later updateChat and
            // removeChat calls can find the row.
            chat.msgId = inserted.toInt()

            // chatRoom 업데이트 (state 3: receiving, state 4: unread)
            var chatRoom = getChatRoom(db, chat.roomId)
            // A message for a room with no row creates the room; for example, a first message with
            // state 4 and time 1000 gives lastTime 1000 and unread 0 + 1 = 1.
            if (chatRoom == null) {
                chatRoom = ChatRoom(chat.roomId)
                if (chat.state != 3) {
                    chatRoom.lastMessage = chat.messageForList()
                    chatRoom.lastTime = chat.time
                    if (chat.state == 4) {
                        chatRoom.unread = chatRoom.unread + 1
                    }
                } else {
                    // A room created by a receiving message keeps lastTime 0, which keeps it out
                    // of listChatRoom until a non-receiving message sets a time.
                    chatRoom.lastMessage = ""
                    chatRoom.lastTime = 0
                    chatRoom.unread = 0
                }
                return addChatRoom(db, chatRoom)
            } else {
                // Receiving messages never change an existing room's summary; the message row was
                // still inserted above.
                if (chat.state == 3) return true
                chatRoom.lastMessage = chat.messageForList()
                chatRoom.lastTime = chat.time
                if (chat.state == 4) {
                    chatRoom.unread = chatRoom.unread + 1
                }
                return updateChatRoom(db, chatRoom)
            }
        }

        fun updateChat(db: SQLiteDatabase, chat: Chat): Boolean {
            // Matches on the id that addChat stored in msgId, so a Chat that was never inserted
            // updates nothing and returns false.
            val updated = db.update("chat", chat.contentValues, "id = ?", arrayOf<String?>("" + chat.msgId))
            if (updated == 0) return false
            // An empty message updates only the chat row and leaves the room summary as it was.
            if (StringUtil.isEmpty(chat.message)) return true

            // Throws if the room row is missing.
            val chatRoom: ChatRoom = getChatRoom(db, chat.roomId)!!
            chatRoom.lastMessage = chat.messageForList()
            chatRoom.lastTime = chat.time
            // Unread goes up on every update whose state is 4, so updating the same message twice
            // in state 4 adds 2.
            if (chat.state == 4) {
                chatRoom.unread = chatRoom.unread + 1
            }
            return updateChatRoom(db, chatRoom)
        }

        fun removeChat(db: SQLiteDatabase, msgId: Int): Boolean {
            // Returns true whether or not a row matched.
            db.delete("chat", "id = ?", arrayOf<String?>("" + msgId))
            return true
        }

        fun resetUnread(db: SQLiteDatabase, chatRoom: ChatRoom): Boolean {
            val args = kotlin.arrayOf(chatRoom.roomId)
            val cv = ContentValues()
            cv.put("unread", 0)
            val count = db.update("chatRoom", cv, "roomId = ?", args)
            return (count > 0)
        }

        fun removeAllChat(db: SQLiteDatabase, roomId: String): Boolean {
            db.delete("chat", "roomId = ?", arrayOf<String?>(roomId))
            return true
        }

        fun removeReceivingChat(db: SQLiteDatabase, roomId: String): Boolean {
            db.delete("chat", "roomId = ? AND state = 3", arrayOf<String?>(roomId))
            return true
        }

        /**
         * Pages backward through a room, newest first. With ids 1 to 50 and limit 20, prevId 0
         * gives 50 down to 31, and passing prevId 31 then gives 30 down to 11.
         */
        fun listChat(db: SQLiteDatabase, roomId: String, prevId: Int, limit: Int): List<Chat> {
            val lst: MutableList<Chat> = ArrayList<Chat>()

            var c: Cursor
            if (prevId > 0) {
                val sql = "SELECT * FROM chat WHERE roomId = ? AND id < ? ORDER BY id DESC LIMIT ?"
                c = db.rawQuery(sql, arrayOf<String?>(roomId, "" + prevId, "" + limit))
            } else {
                val sql = "SELECT * FROM chat WHERE roomId = ? ORDER BY id DESC LIMIT ?"
                c = db.rawQuery(sql, arrayOf<String?>(roomId, "" + limit))
            }
            while (c.moveToNext()) {
                val item = Chat(c)
                lst.add(item)
            }
            c.close()

            return lst
        }

        fun listUserChat(db: SQLiteDatabase, roomId: String, startTime: Long): List<Chat> {
            val lst: MutableList<Chat> = ArrayList<Chat>()

            // Returns only messages whose msgType is 1 at or after startTime, newest id first,
            // with no limit.
            val sql = "SELECT * FROM chat WHERE roomId = ? AND time >= ? AND msgType = 1 ORDER BY id DESC"
            val c = db.rawQuery(sql, arrayOf<String?>(roomId, "" + startTime))
            while (c.moveToNext()) {
                val item = Chat(c)
                lst.add(item)
            }
            c.close()

            return lst
        }

        fun removeReceiveingChat(db: SQLiteDatabase, roomId: String): Boolean {
            db.delete("chat", "roomId = ? AND state = 3", arrayOf<String?>(roomId))
            return true
        }

        fun listChatRoom(db: SQLiteDatabase): List<ChatRoom> {
            val lst: MutableList<ChatRoom> = ArrayList<ChatRoom>()

            // Only type 0 rooms that have a last time are listed, newest first; rooms created by a
            // receiving message (lastTime 0) stay hidden.
            val sql = "SELECT * FROM chatRoom WHERE lastTime != 0 AND type = 0 ORDER BY lastTime DESC"
            val c = db.rawQuery(sql, null)
            while (c.moveToNext()) {
                val item = ChatRoom(c)
                lst.add(item)
            }
            c.close()

            return lst
        }
    }
}
