/*
 * Stream command that stores the full response body as a UTF-8 string in result once the download
 * completes without cancellation, and logs the request URL when constructed.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.util.Logger

import java.nio.charset.Charset

open class StringStreamCommand(url: String) : HttpStreamCommand(url) {
    var result : String? = null
    init {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "JSON Request :$url")
    }

    override fun parseOutputBuffer() {

        val utf8charset = Charset.forName("utf-8")
        result = String(outputBuffer!!, 0, outputSize, utf8charset)

        if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Response :$result")
    }
}
