/*
 * Holds one chat message whose @Data-annotated fields are filled from a cursor through readData,
 * alongside in-memory fields such as data, temporary profile and nickname, points and noHistory.
 * Besides the cursor form, a chat can be built as a full copy, as fresh input stamped with the
 * current time, or from a compact JSON object with keys m, t, p and n, which toJSONObject writes
 * back. An optional prompt lives under a "prompt" key inside the extra JSON string and, when
 * present, turns the message into a templated text through input and doctor variable substitution.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.database.Cursor

import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.Doctor

import org.json.JSONException
import org.json.JSONObject

class Chat() : DBData() {
    @Data(value="id", defValue="id")
    var msgId:Int = 0

    @Data("roomId")
    var roomId:String = ""

    @Data("msgType")
    var msgType:Int = 0

    @Data("userId")
    var userId:String = ""

    @Data("time")
    var time:Long = 0L

    @Data("state")
    var state:Int = 0

    @Data("unread")
    var unread:Int = 0

    @Data("message")
    var message:String = ""

    @Data("srcMsgId")
    var srcMsgId:Int = 0

    @Data("extra")
    var extra:String? = null

    var data:String? = null
    var tmpProfileImage:String? = null
    var tmpNickname:String? = null

    var debugMsg:String? = null

    // 임시 변수들
    var point:Int = 0
    var pendingPoint:Int = 0

    var noHistory:Boolean = false        // history 제외 처리용

    constructor(cursor: Cursor) : this() {
        readData(cursor)
    }

    /**
     * Copies every field, including the in-memory ones, so the copy equals the source by msgId.
     */
    constructor(srcChat: Chat) : this() {
        this.msgId = srcChat.msgId
        this.roomId = srcChat.roomId
        this.msgType = srcChat.msgType
        this.userId = srcChat.userId
        this.message = srcChat.message
        this.state = srcChat.state
        this.time = srcChat.time
        this.srcMsgId = srcChat.srcMsgId
        this.unread = srcChat.unread
        this.extra = srcChat.extra
        this.data = srcChat.data
        this.tmpProfileImage = srcChat.tmpProfileImage
        this.tmpNickname = srcChat.tmpNickname
        this.debugMsg = srcChat.debugMsg
        this.point = srcChat.point
        this.pendingPoint = srcChat.pendingPoint
        this.noHistory = srcChat.noHistory
    }

    /**
     * msgId stays 0 here; the chat starts with unread 1 and state 1.
     */
    constructor(roomId:String, userId:String, msgType:Int, message:String) : this() {
        this.roomId = roomId
        this.userId = userId
        this.msgType = msgType
        this.message = message
        this.unread = 1
        this.time = System.currentTimeMillis()
        this.state = 1
    }

    constructor(jsonObject: JSONObject?) : this() {
        // A null jsonObject throws NullPointerException here despite the nullable parameter.
        this.message = JSONUtil.getJsonString(jsonObject!!, "m")!!
        this.time = JSONUtil.getJsonLong(jsonObject, "t", 0L)
        this.tmpProfileImage = JSONUtil.getJsonString(jsonObject, "p")
        this.tmpNickname = JSONUtil.getJsonString(jsonObject, "n")
        // a message without nickname gets type 1, otherwise type 0
        if (this.tmpNickname == null) {
            this.msgType = 1
            this.state = 2
        } else {
            this.msgType = 0
            this.state = 4
        }
        this.userId = ""
        this.roomId = ""
    }

    fun messageForList(): String = message

    override fun toString(): String {
        return "Chat(msgId=$msgId, roomId='$roomId', msgType=$msgType, userId='$userId', message='$message', time=$time)"
    }

    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Chat
        return msgId == other.msgId
    }

    override fun hashCode(): Int {
        return msgId.hashCode()
    }

    /**
     * A plain substring test, so it is true whenever extra contains "prompt" anywhere, even if
     * getPrompt would find no such key.
     */
    fun hasPrompt() :Boolean =
        if (StringUtil.isEmpty(extra)) {
            false
        } else extra!!.contains("prompt")


    fun getPrompt(): String? {
        if (extra == null) return null
        val json = JSONUtil.parseJSONString(extra!!) ?: return null
        return JSONUtil.getJsonString(json, "prompt")
    }

    fun setPrompt(prompt:String?) {
        // Other keys in extra are kept; text that does not parse is replaced by a new object, and
        // with org.json a null prompt removes the key.
        var json = if (extra != null) JSONUtil.parseJSONString(extra!!) else null
        if (json == null) {
            json = JSONObject()
        }
        this.extra = try {
            json.put("prompt", prompt)
            json.toString()
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun getPromptedMessage(doctor: Doctor) :String {
        val prompt = getPrompt()
        // A missing or empty prompt leaves the raw message; otherwise the prompt is the template
        // and the message is the input.
        if (prompt == null) return message
        if (prompt.isEmpty()) return message
        val msg = applyInputVariable(prompt, message)
        return ChatbotRawData.applyDoctorVariables(msg, doctor)
    }

    fun applyInputVariable(message:String, inputString: String): String {
        // [INPUT] takes the whole input; [INPUT1], [INPUT2], ... take the comma-separated parts
        return when {
            // [INPUT] wins outright: any [INPUT1]-style tokens are then left untouched, and the
            // inserted value keeps brackets, so "Say [INPUT]" with "hi" gives "Say [hi]".
            message.contains("[INPUT]") -> {
                message.replace("[INPUT]", "[${inputString}]")
            }
            else -> {
                val inputs = inputString.split(Regex(","))
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                var resultMessage = message
                var index = 0
                // Numbering must be contiguous: the loop stops at the first missing number. For
                // "[INPUT1] and [INPUT2] [INPUT3]" with "a,b" the result is "a and b []".
                while (resultMessage.contains(String.format("[INPUT%d]", index + 1))) {
                    val variable: String = if (index >= inputs.size) "[]" else inputs[index]
                    resultMessage = resultMessage.replace(String.format("[INPUT%d]", index + 1), variable)
                    index++
                }
                resultMessage
            }
        }
    }

    fun toJSONObject(doctor: Doctor): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("m", message)
            obj.put("t", time)
            // Only type 0 writes p and n, matching the JSON constructor that reads a present n as
            // type 0.
            if (msgType == 0) {
                obj.put("p", doctor.imageUrl)
                obj.put("n", doctor.getCallPet(false))
            }
        } catch (e: Throwable) {
        }
        return obj
    }
}
