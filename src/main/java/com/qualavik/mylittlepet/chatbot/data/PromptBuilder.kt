/*
 * Assembles a chat request body: build() returns a JSON array string of role/content objects
 * holding an optional system header, a trimmed slice of the chat history, then an optional system
 * footer. The header, footer and history setters each return the builder, so calls can be chained
 * before build(). Trimming keeps user entries and state-4 entries, cleans emoticons and trailing
 * bracketed text from non-user ones, and shortens older ones. It writes the resulting text into
 * each Chat's data field, which addToMessages then prefers over the message itself.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.util.Log

import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.Constants

import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PromptBuilder(val doctor: Doctor) {
    private var header: String? = null
    private var footer: String? = null
    private var history: List<Chat>? = null
    /**
     * Upper bound on how many history entries getCompactHistory2 may return.
     */
    private val MAX_HISTORY_SIZE = 7
    /**
     * Character budget for the kept history, scaled per answer language before it is compared.
     */
    private val MAX_DATA_SIZE = 400

    fun header(value: String?): PromptBuilder {
        header = value
        return this
    }

    fun footer(value: String?): PromptBuilder {
        footer = value
        return this
    }

    fun history(value: List<Chat>?): PromptBuilder {
        history = value
        return this
    }

    fun build(): String {
        val messages = JSONArray()
        header?.let {
            addSystemToMessages(messages, it)
            if(Logger.canLog) Logger.writeLog(
                Logger.TAG_DOCTOR,
                "Header : $it"
            )
        }

        // Compaction writes into the data field of the Chat objects passed to history(), so those
        // objects keep the trimmed text after build() returns.
        var compactHistory = getCompactHistory2(MAX_HISTORY_SIZE, MAX_DATA_SIZE)
        val lastHistory = if(compactHistory.size > 0) compactHistory[compactHistory.size-1] else null
        for( m in compactHistory ) {
            // Only the final entry of the compacted list may use its prompt, and only when
            // hasPrompt() is true.
            addToMessages(messages, m, lastHistory == m && m.hasPrompt())
        }

        footer?.let {
            addSystemToMessages(messages, it)
            if(Logger.canLog) Logger.writeLog(
                Logger.TAG_DOCTOR,
                "Footer : $it"
            )
        }

        return messages.toString()
    }

    private fun addToMessages(messages:JSONArray, message: Chat, usePrompt: Boolean) {
        val content = JSONObject()
        try {
            // msgType 1 is sent as "user"; every other type is sent as "assistant".
            val role = if(message.msgType == 1) "user" else "assistant"
            content.put("role", role)
            // Text written by compaction wins when present; otherwise the last entry falls back to
            // getPrompt(), or to an empty string when that is null, and all other entries use
            // message.
            var msg = message.data ?: if(usePrompt) (message.getPrompt() ?: "") else message.message
            content.put("content", msg)
            if(Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "Role: $role, Content : $msg")
            // If a put throws JSONException, the entry is silently left out of the array.
            messages.put(content)
        } catch (e:JSONException) {
            // do nothing.
        }
    }

    private fun addSystemToMessages(messages:JSONArray, message: String) {
        val content = JSONObject()
        try {
            content.put("role", "system")
            content.put("content", message)
            messages.put(content)
        } catch (e:JSONException) {
            // do nothing.
        }
    }

    private fun getCompactHistory(max_lines:Int, max_length:Int):ArrayList<Chat> {
        val history = history ?: return ArrayList()

        var lines = 0
        var length = 0
        val list = ArrayList<Chat>()
        for( h in history ) {
            if( h.msgType == 1 || h.state == 4 ) {
                var msg = h.getPromptedMessage(doctor)
                if( h.msgType != 1 ) msg = stripEmojis(msg)
                // 5번째 메시지부터는 문장을 100글자로 제한한다. 3,4번째 메시지는 150글자, 1,2번째 메시지는 원문을 사용한다.
                if( lines >= 4 && msg.length > 100 ) {
                    msg = msg.substring(0, 100)
                    h.data = msg
                } else if( lines >= 2 && msg.length > 150 ) {
                    msg = msg.substring(0, 150)
                    h.data = msg
                } else {
                    h.data = null
                }
                list.add(0, h)
                if( list.size >= max_lines ) break
                lines++
                length += msg.length
                if( lines > 1 && length > max_length ) break
            }
        }
        return list
    }

    /**
     * Walks the history in order and inserts each kept entry at the front, so the result is in
     * reverse history order. The first three positions keep their full text. Later positions are
     * cut to a shrinking, language-adjusted limit until the entry cap or the length budget is
     * reached.
     */
    private fun getCompactHistory2(max_lines:Int, max_length:Int):ArrayList<Chat> {
        val selectedLangAnswer = doctor.selectedLangAnswer
        val history = history ?: return ArrayList()

        // 히스토리 안에서의 위치 (건너뛴 메시지도 포함)
        var lines = 0
        var length = 0
        var actual_length = 0
        val list = ArrayList<Chat>()
        for( h in history ) {
            // Counts every history position, including skipped ones, so a skipped entry still
            // tightens the limit for the entries after it.
            lines++
            if( h.msgType == 1 || h.state == 4 ) {
                var msg = h.getPromptedMessage(doctor)
                if( h.msgType != 1 ) msg = stripEmojis(msg)
                // Entries left empty after cleaning are dropped and count toward neither cap.
                if( msg.isEmpty() ) continue

                h.data = msg
                // 히스토리의 길이를 줄인다.
                length += msg.length
                // The first three positions keep their full text and skip both break checks below.
                if( lines <= 3 ) {
                    actual_length += msg.length
                    list.add(0, h)
                    continue
                }

                // 처음 3개 위치는 원문을 사용
                // 4번째부터는 100-20N 글자로 제한한다 (20글자 이하로는 줄이지 않음):
                var LIMIT = Constants.getAdjustedTextLength(selectedLangAnswer, 100 - (lines-4)*20)
                // Before adjustment, position 4 gives 100, 5 gives 80, 6 gives 60 and 8 gives 20;
                // position 9 would give 0, which this floor raises back to the adjusted 20.
                if( LIMIT < Constants.getAdjustedTextLength(selectedLangAnswer, 20) ) LIMIT = Constants.getAdjustedTextLength(selectedLangAnswer, 20)
                if( msg.length > LIMIT ) {
                    msg = msg.substring(0, LIMIT)
                    h.data = msg
                }
                actual_length += msg.length
                list.add(0, h)
                // Both caps are checked after adding, so the entry that crosses a limit is still
                // included.
                if( list.size >= max_lines ) break
                if( actual_length > Constants.getAdjustedTextLength(selectedLangAnswer, max_length) ) break
            }
        }
        // length sums the untruncated text of every non-empty kept entry, while actual_length sums
        // the text after truncation.
        Log.d("Chat_stage", "history lengthen:${length} -> ${actual_length}")
        return list
    }

    /**
     * Pattern removal runs first, then literal removal, then the trailing-bracket cut, and finally
     * removeEmoji.
     */
    private fun stripEmojis(text:String):String {
        var stripped = removeASCIIEmoticons(text)
        // 마지막 문장에서 맨끝의 괄호 안의 메시지 제거하기
        stripped = removeLastRoundBracket(stripped)
        return removeEmoji(stripped)
    }

    fun removeEmoji(text:String):String {
        val strip_emojis = arrayOf("")
        var stripped = text
        for( e in strip_emojis )
            // Each entry is compiled as a regular expression, and every match is removed.
            stripped = Pattern.compile(e).matcher(stripped).replaceAll("")
        return stripped
    }

    fun removeASCIIEmoticons(text:String):String {
        var stripped = removeASCIIEmoticonsWithPattern(text)
        val strip_emojis = arrayOf("", "", "",
            "", "",
            "", "", "", "", "" )
        for( e in strip_emojis ) {
            // Each entry is removed as literal text, not as a regex.
            stripped = stripped.replace(e, "")
        }
        return stripped
    }

    /**
     * The bracket groups in these patterns accept either half-width or full-width parentheses,
     * with any non-parenthesis text inside.
     */
    private fun removeASCIIEmoticonsWithPattern(text:String):String {
        val strip_emojis = arrayOf(
            "＼[(（][^()]*[)）]人[(（][^()]*[)）]／",         // ＼(手をあげて)人(拍手をして)／
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "",
            "ヽ[(（][^()]*[)）]ノ♪♬",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "┬─┬ノ[(（][^()]*[)）]",
            "",
            "┬───┬ ノ[(（][^()]*[)）]",
            "", "",
        )
        var stripped = text
        for( e in strip_emojis )
            // Patterns are recompiled on every call.
            stripped = Pattern.compile(e).matcher(stripped).replaceAll("")
        return stripped
    }

    /**
     * Removes a trailing parenthesised remark and the whitespace around what remains, for example
     * "Hello there (smiles)" becomes "Hello there". Text that does not end with ")" is returned
     * unchanged.
     */
    private fun removeLastRoundBracket(original:String):String {
        var orig = original
        if( !orig.endsWith( ")" ) ) return orig
        val start_bracket_pos = orig.lastIndexOf('(')
        // A "(" at index 0 fails this test, so text that is entirely bracketed is kept as is.
        if( start_bracket_pos > 0 ) {
            var stripped = orig.substring(0, start_bracket_pos)
            var start = 0
            var end = stripped.length-1
            var in_content = false
            // Trims characters with code 32 or below from both ends; if only whitespace is left,
            // start passes end and the result is an empty string.
            while( start <= end ) {
                val check = if(!in_content) start else end
                val is_space = stripped[check].toInt() <= 32
                if( !in_content ) {
                    if( is_space ) start++
                    else in_content = true
                } else {
                    if( is_space ) end--
                    else break
                }
            }
            orig = stripped.subSequence(start, end+1).toString()
        }
        return orig
    }
}
