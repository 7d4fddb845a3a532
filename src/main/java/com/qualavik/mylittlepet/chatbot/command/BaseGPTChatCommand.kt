/*
 * Runs a chat request through CallGPTCommand once the base class has stored the AI placeholder
 * chat. sendSpecialRequest builds a request chat that carries the placeholder's msgId. Subclasses
 * supply the prompt and may override the temperature or the request setup. handleGPTCommand then
 * either fills the placeholder with the reply text or removes it, and gptCommand holds the running
 * request so cancelJob can stop it.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.db.RemoveChatCommand
import com.qualavik.mylittlepet.chatbot.db.UpdateChatCommand
import com.qualavik.mylittlepet.chatbot.ui.DoctorChatListAdapter

abstract class BaseGPTChatCommand(adapter: DoctorChatListAdapter, message: String?) : BaseSpecialChatCommand(adapter, message) {
    /**
     * Request in flight; it is cleared before cancel() so a second cancelJob call does not cancel
     * it again.
     */
    protected var gptCommand: Command? = null

    override fun cancelJob() {
        super.cancelJob()
        val cmd = gptCommand
        if (cmd != null) {
            gptCommand = null
            cmd.cancel()
        }
    }

    override fun sendSpecialRequest() {
        // A separate Chat that shares only the placeholder's msgId, so aiChat itself changes only
        // in handleGPTCommand.
        val tmpChat = Chat(doctor.id, doctor.id, 0, "")
        tmpChat.state = 3
        tmpChat.msgId = aiChat!!.msgId

        val cmd = CallGPTCommand(tmpChat, getTemperature())
        initGPTCommand(cmd)
        // The listener clears gptCommand before handling, so a later cancelJob leaves the finished
        // request alone.
        cmd.listener { command -> gptCommand = null; handleGPTCommand(command as CallGPTCommand) }.execute()
        gptCommand = cmd
    }

    protected open fun initGPTCommand(command: CallGPTCommand) {
        command.addPostBodyVariable("messages", getMessagePrompt())
    }

    protected open fun handleGPTCommand(command: CallGPTCommand) {
        errorCode = command.errorCode
        errorMsg = command.errorMsg
        // fire() runs with the copied error fields before the placeholder is updated or removed.
        fire()

        if (isSucceeded) {
            val body = command.body!!

            // The reply text is read from the "resText" field of the response body; if that field
            // is missing, json!! throws.
            val json = JSONUtil.getJsonString(body, "resText")
            val chat = aiChat!!
            chat.state = 4
            chat.message = json!!
            // debugMsg is taken from the request chat built in sendSpecialRequest, not from
            // aiChat.
            chat.debugMsg = command.chat.debugMsg
            UpdateChatCommand(chat).execute()
        } else {
            val chat = aiChat!!
            // On failure the placeholder is removed rather than given an error text as notifyError
            // does.
            RemoveChatCommand(chat).execute()
        }
    }

    abstract fun getMessagePrompt(): String
    protected open fun getTemperature(): Float {
        return 0.7f
    }

}
