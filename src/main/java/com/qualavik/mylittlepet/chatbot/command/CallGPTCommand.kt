/*
 * Sends a chat request to a streaming endpoint and shows the reply to listeners while it grows.
 * The constructor fills a parameter map with device, locale, signing and temperature values.
 * initCommand passes that map to an inner StringStreamCommand, whose callbacks pace display
 * updates through one DelayCommand at a time and dispatch event 1001 with the chat. When the
 * stream finishes, handleStringHttpCommand copies its error state, stores the final text in body
 * under "resText" and fires this command. A Chat on event 1008 with the same msgId stops display
 * updates, and parsePoint strips score markers, storing a parsed score in point.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.DigestUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.MyProfile
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

class CallGPTCommand(var chat: Chat, temperature: Float) : Command(), OnEventDispatchedListener {
    /**
     * Set only when a Chat with this chat's msgId arrives on event 1008; it stops updates to
     * chat.message but does not stop the stream.
     */
    var isCancelledChat = false
    private var isCompleted = false
    var isHasPoint = false
    /**
     * Must be true before text arrives, or parsePoint only strips surrounding quotes and never
     * sets isHasPoint or point.
     */
    var parsePoint = false
    var point = 0
    /**
     * Streamed text that starts with this prefix is never shown, and a final result that starts
     * with it becomes error 104.
     */
    var errorPrefix = "[!@ERROR]"
    var url: String
    private var innerCommand: Command? = null
    private val params = HashMap<String, String>()
    var errorType = JSONCommand.RequestErrorType.Etc
    var body: JSONObject? = null

    init {
        url = ChatbotRawData.callGPTUrl
        val locale = Locale.getDefault()
        val udId = AppInstance.udId
        addPostBodyVariable("os", "A")
        addPostBodyVariable("market", ApplepieProtocolHandler.MARKET)
        addPostBodyVariable("nation", locale.country)
        addPostBodyVariable("nc", ApplepieProtocolHandler.getNetworkCountry(AppInstance.context))
        addPostBodyVariable("langType", locale.language)
        addPostBodyVariable("deviceId", udId)
        addPostBodyVariable("ticket", ApplepieProtocolHandler.getTicket(udId))
        addPostBodyVariable("version", (AppInstance.protocolHandler as ApplepieProtocolHandler).getProtocolVersion())
        addPostBodyVariable("timeOffset", ApplepieProtocolHandler.getTimeOffset())
        // Seconds since the epoch, sent as "ut" and also hashed into "va", so both fields carry
        // the same timestamp.
        val ut = (System.currentTimeMillis() / 1000).toInt().toString() + ""
        addPostBodyVariable("ut", ut)
        addPostBodyVariable("va", getVAValue(ut))
        addPostBodyVariable("memberUid", MyProfile.memberUid)
        addPostBodyVariable("errorRes", "Y")
        addPostBodyVariable("stream", "Y")
        // Formatted with the root locale, so 0.7 is always sent as "0.70".
        val str = String.format(Locale.ROOT, "%.2f", temperature)
        addPostBodyVariable("temperature", str)
        addPostBodyVariable("targetLang", AppInstance.getString(R.string.def_lang))
    }

    private fun getVAValue(timeStamp: String): String {
        return DigestUtil.sha256(timeStamp + "ichatbot" + ChatbotRawData.vk)
    }

    /**
     * Setting the same key again overwrites its value; entries added before initCommand are in the
     * map handed to the request.
     */
    fun addPostBodyVariable(key: String, value: String): CallGPTCommand {
        params[key] = value
        return this
    }

    override fun initCommand() {
        // Registered before the stream starts so that cancel events sent during streaming are
        // seen; fire and cancelJob unregister it.
        EventDispatcher.registerObserver(1008, this)
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_COMM, "Start Stream Command")
        }
        val command = object : StringStreamCommand(url) {
            // dCommand is the pending delay tick, progressString the last shown text, and
            // isCompleted records that fire was held back while text was still being shown.
            var dCommand: DelayCommand? = null
            var receivedMessage = ""
            var progressString = ""
            var isCompleted = false
            var isTyping = false
            override fun handleReceivingMessage(message: String) {
                receivedMessage = message
                if (!isCancelledChat) {
                    progressMessage()
                }
            }

            // Shows the streamed text step by step until everything received has been displayed
            fun progressMessage() {
                // While a tick is pending, only the typing flag is set; the tick's callback calls
                // progressMessage again and reads the newest receivedMessage, so only one delay
                // chain runs.
                if (dCommand != null) {
                    isTyping = true
                    return
                }
                val isUpdated = progressString.length < receivedMessage.length
                // Ticks continue while text is new or the stream has not finished. Example: with
                // "Hel" shown and "Hello" received, the chat is updated and a tick is scheduled;
                // once fire has been held back and nothing is new, the next tick calls fire.
                isTyping = isUpdated || !isCompleted
                if (isTyping) {
                    if (isUpdated) {
                        progressString = receivedMessage
                        if (!progressString.startsWith(errorPrefix) && !isCancelledChat) {
                            // isLast is false here, so any partly received score marker is cut off
                            // before it is shown.
                            chat.message = parsePoint(progressString, false)
                            EventDispatcher.dispatchEvent(1001, chat)
                        }
                    }
                    val delayCommand = DelayCommand(5)
                    delayCommand.listener { sender: Command? ->
                        dCommand = null
                        progressMessage()
                    }
                    delayCommand.execute()
                    dCommand = delayCommand
                } else if (isCompleted) {
                    fire()
                }
            }

            override fun fire(): Boolean {
                if (isFired) {
                    return false
                }
                // Holding fire back while text is still being shown lets the last tick call it
                // again; the isFired check stops a second firing.
                if (isTyping) {
                    isCompleted = true
                    return false
                }
                return super.fire()
            }
        }
        command.postParams = params
        innerCommand = command
        // Runs only after the held-back fire succeeds, so the final result is handled after all
        // text has been shown.
        command.listener { sender: Command? ->
            innerCommand = null
            handleStringHttpCommand(command)
        }
        command.execute()
    }

    override fun cancelJob() {
        super.cancelJob()
        // Marks the command finished so that later events in onEventDispatched are ignored.
        isCompleted = true
        if (innerCommand != null) {
            val tempCommand = innerCommand
            innerCommand = null
            tempCommand!!.cancel()
        }
        EventDispatcher.unregisterObserver(1008, this)
    }

    override fun fire(): Boolean {
        // Only the first successful fire continues, so the observer is removed and a chat token is
        // used at most once, and only on success.
        if (!super.fire()) {
            return false
        }
        isCompleted = true
        EventDispatcher.unregisterObserver(1008, this)
        if (isSucceeded) {
            MyProfile.mpChat.useGeneralChatToken()
        }
        return true
    }

    private fun handleStringHttpCommand(sender: StringStreamCommand) {
        errorType = sender.errorType
        errorCode = sender.errorCode
        errorMsg = sender.errorMsg
        if (isSucceeded) {
            // A null result is treated as empty text, which then takes the normal path and gives
            // an empty "resText".
            var str = sender.result
            if (str == null) {
                str = ""
            }
            if (str.startsWith(errorPrefix)) {
                errorCode = 104
                errorMsg = AppInstance.getString(R.string.gpt_error)
                errorType = JSONCommand.RequestErrorType.Etc
            } else {
                body = JSONObject()
                try {
                    // Called with isLast true, so this is the point where isHasPoint and point can
                    // be set.
                    body!!.put("resText", parsePoint(str, true))
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }
        }
        fire()
    }

    override fun onEventDispatched(eventId: Int, param: Any) {
        if (eventId == 1008) {
            val cancelChat = param as Chat
            if (chat.msgId == cancelChat.msgId) {
                isCancelledChat = true
            }
        } else {
            // Event ids other than 1008 abort the request with error -1000 unless it has already
            // finished.
            if (isCompleted) {
                return
            }
            if (innerCommand != null) {
                innerCommand!!.cancel()
                innerCommand = null
            }
            errorCode = -1000
            errorMsg = ""
            fire()
        }
    }

    // Removes an incomplete score marker at the end of a partially received text
    private fun removeExtraStr(src: String): String {
        // Cuts trailing pieces of the "(***)" marker, e.g. "Nice (**" becomes "Nice "; any other
        // text ending in ")" is kept as it is.
        if (src.endsWith("(")) {
            return src.substring(0, src.length - 1)
        } else if (src.endsWith("(*")) {
            return src.substring(0, src.length - 2)
        } else if (src.endsWith("(**")) {
            return src.substring(0, src.length - 3)
        } else if (src.endsWith("(***")) {
            return src.substring(0, src.length - 4)
        } else if (src.endsWith("(***)")) {
            return src.substring(0, src.length - 5)
        } else if (src.endsWith(")")) {
            return src
        }

        val keywordToEnd = Pattern.compile("\\([\\w\\s]+:?\\d*")
        val keywordToEndMatcher = keywordToEnd.matcher(src)
        // Only the first match is checked, e.g. "Good (mood:8" becomes "Good "; if an earlier "("
        // matches first, this step does not apply.
        if (keywordToEndMatcher.find() && keywordToEndMatcher.end() == src.length) {
            return src.substring(0, keywordToEndMatcher.start())
        }

        val scoreToEndMatcher = Pattern.compile("\\(\\d*").matcher(src)
        if (scoreToEndMatcher.find() && scoreToEndMatcher.end() == src.length) {
            return src.substring(0, scoreToEndMatcher.start())
        }
        return src
    }

    // Strips the score marker from the text; on the last part the score is also stored in point
    fun parsePoint(text: String, isLast: Boolean): String {
        var result = text
        // Removes one pair of surrounding double quotes, e.g. "\"Hi\"" becomes "Hi".
        if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            result = text.substring(1, text.length - 1)
        }
        if (!parsePoint) {
            return result
        }
        result = removeExtraStr(result)
        if (isLast) {
            // Looks first for the last "(℗"; if there is none, it uses the first "℗" as both the
            // start and the end marker.
            var tempStart = "(℗"
            var start = result.lastIndexOf(tempStart)
            val end: String
            if (start == -1) {
                tempStart = "℗"
                end = "℗"
                start = result.indexOf(end[0])
            } else {
                end = "℗)"
            }
            // Without a ℗ marker, a trailing "(label: digits)" is read, e.g. "Great (Score: 85)"
            // gives point 85 and returns "Great".
            if (start == -1 && result.endsWith(")")) {
                val scoreStart = result.lastIndexOf('(')
                if (scoreStart != -1) {
                    val trimmed = result.substring(0, scoreStart).trim { it <= ' ' }
                    val scorePart = result.substring(scoreStart)
                    val matcher = Pattern.compile("\\([\\w\\s]*:?\\s*(\\d+)\\)").matcher(scorePart)
                    if (matcher.find()) {
                        try {
                            val number = matcher.group(1)
                            if (!number.contains("score")) {
                                isHasPoint = true
                                point = Integer.parseInt(number)
                                if (Logger.canLog) {
                                    Logger.writeLog(Logger.TAG_DOCTOR, "Score : $point")
                                }
                            }
                        } catch (ignored: Throwable) {
                        }
                        return trimmed
                    }
                    // A trailing parenthesis that does not fit the score pattern is kept in the
                    // text.
                    return result
                }
            }
            if (start == -1) {
                return result
            }

            val endPos = result.lastIndexOf(end)
            // If no end marker follows the start marker, the text is cut at the start marker and
            // no score is stored.
            if (endPos <= start) {
                result = result.substring(0, start)
                return result.trim { it <= ' ' }
            }

            try {
                // Example: for "Hi (℗42℗)", start is 3, the score runs from index 5 to the "℗)" at
                // 7, so point becomes 42 and "Hi" is returned.
                val scoreStr = result.substring(start + tempStart.length, endPos)
                if (!scoreStr.contains("score")) {
                    isHasPoint = true
                    point = Integer.parseInt(scoreStr)
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_DOCTOR, "Score : $point")
                    }
                }
                result = result.substring(0, start)
                return result.trim { it <= ' ' }
            } catch (ignored: Throwable) {
                result = result.substring(0, start)
                return result.trim { it <= ' ' }
            }
        }
        // For partial text, a trailing "(" is dropped; otherwise everything from a ℗ marker onward
        // is hidden until the final text arrives.
        if (result.endsWith("(")) {
            result = result.substring(0, result.length - 1)
        } else {
            var start = result.lastIndexOf("(℗")
            if (start == -1) {
                start = result.indexOf("℗".toCharArray()[0])
            }
            if (start != -1) {
                result = result.substring(0, start)
            }
        }
        return result
    }
}
