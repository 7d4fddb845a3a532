/*
 * Reads the whole content behind a content Uri into the result byte array on the IO dispatcher,
 * then calls handleResult so subclasses can convert it. Any throwable from opening, copying or
 * handling sets errorMsg to its text and errorCode to 100. Both streams are closed afterwards in
 * either case.
 */
package com.qualavik.appframework.pattern

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers

open class ReadFileCommand(private val context: Context, val fileUri: Uri) : ThreadCommand() {
    var result: ByteArray? = null
        protected set

    init {
        _dispatcher = Dispatchers.IO
    }

    override suspend fun handleCommandProc() {
        var stream: InputStream? = null
        var bos: ByteArrayOutputStream? = null

        try {
            stream = context.contentResolver.openInputStream(fileUri)
            // If openInputStream returns null, this block is skipped: result stays null and
            // errorCode stays 0.
            stream?.let {
                bos = ByteArrayOutputStream()
                // copyTo reads to the end of the stream and returns the number of bytes copied.
                // The next pass therefore returns 0 and ends the loop, and an empty file yields an
                // empty array.
                while (it.copyTo(bos!!, 8 * 1024) > 0) {
                    // 끝나면 result를 세팅함
                }
                result = bos!!.toByteArray()
                handleResult()
            }
        } catch (e: Throwable) {
            errorMsg = e.toString()
            errorCode = 100
        }

        try {
            stream?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        try {
            bos?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    open fun handleResult() {
        // result 를 사용자가 필요한 형식으로 처리
    }

}
