/*
 * Drives the shared flow of a special chat turn. initCommand stores a user chat when a message is
 * given, that insert's listener stores an AI placeholder chat, and the placeholder's listener
 * calls sendSpecialRequest, which subclasses implement. Each callback checks isCancelled and, if
 * set, removes the chat it just added instead of continuing. userChat and aiChat keep the stored
 * chats so later steps can link to them, and notifyError writes an error text into the
 * placeholder.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.db.AddChatCommand
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.db.RemoveChatCommand
import com.qualavik.mylittlepet.chatbot.db.UpdateChatCommand
import com.qualavik.mylittlepet.chatbot.ui.DoctorChatListAdapter

abstract class BaseSpecialChatCommand(adapter: DoctorChatListAdapter, message: String?) : Command() {
    var userChat: Chat? = null
    var aiChat: Chat? = null
    var adapter: DoctorChatListAdapter
    var doctor: Doctor

    var message: String?

    init {
        this.adapter = adapter
        this.doctor = adapter.doctor
        this.message = message
    }

    public override fun initCommand() {
        // With no message only the placeholder is added, so userChat stays null and the
        // placeholder's srcMsgId is 0.
        if (message != null) {
            addUserChat()
        } else {
            addAIChat()
        }
    }

    protected fun addUserChat() {
        val tmpChat = createUserChat()
        tmpChat.state = 2
        AddChatCommand(tmpChat).listener {
            if (isCancelled) {
                // Cancelled during the insert: the user chat is removed and no AI chat is added.
                RemoveChatCommand(userChat!!).execute()
            } else {
                addAIChat()
            }
        }.execute()
        userChat = tmpChat
    }

    protected open fun createUserChat(): Chat {
        // A null message becomes an empty text, but initCommand calls this only when message is
        // non-null.
        return Chat(doctor.id, doctor.id, 1, message ?: "")
    }

    protected fun addAIChat() {
        val tmpChat = Chat(doctor.id, doctor.id, 0, "")
        // Links the placeholder to the user chat's msgId, or to 0 when there is no user chat.
        tmpChat.srcMsgId = if (userChat == null) 0 else userChat!!.msgId
        tmpChat.state = 3
        AddChatCommand(tmpChat).listener {
            if (isCancelled) {
                // Cancelled during the insert: the placeholder is removed and sendSpecialRequest
                // is never called.
                RemoveChatCommand(aiChat!!).execute()
            } else {
                sendSpecialRequest()
            }
        }.execute()
        aiChat = tmpChat
    }

    protected abstract fun sendSpecialRequest()

    /**
     * isNetwork picks the server error string, otherwise the GPT error string; nothing happens if
     * no placeholder was added.
     */
    protected fun notifyError(isNetwork: Boolean) {
        val chat = aiChat
        if (chat != null) {
            chat.state = 4
            chat.message = AppInstance.getString(if (isNetwork) R.string.json_err_server_error else R.string.gpt_error)
            UpdateChatCommand(chat).execute()
        }
    }

    /**
     * Same as the flag version but uses the caller's text as the placeholder's message.
     */
    protected fun notifyError(errorMsg: String) {
        val chat = aiChat
        if (chat != null) {
            chat.state = 4
            chat.message = errorMsg
            UpdateChatCommand(chat).execute()
        }
    }
}
