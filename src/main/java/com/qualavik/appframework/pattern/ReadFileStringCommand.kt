/*
 * Decodes the bytes read by ReadFileCommand as UTF-8 into resultString.
 */
package com.qualavik.appframework.pattern

import android.content.Context
import android.net.Uri
import java.nio.charset.Charset

open class ReadFileStringCommand(context: Context, fileUri: Uri) : ReadFileCommand(context, fileUri) {
    var resultString: String? = null
        protected set

    override fun handleResult() {
        try {
            // A throwable here is caught locally and sets errorCode 102 rather than the parent's
            // 100.
            resultString = String(result!!, Charset.forName("utf-8"))
        } catch (e: Throwable) {
            e.printStackTrace()
            errorCode = 102
        }
    }
}
