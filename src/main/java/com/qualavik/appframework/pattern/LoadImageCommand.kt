/*
 * Decodes the image file at filename into bitmap on the IO dispatcher.
 */
package com.qualavik.appframework.pattern

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers

class LoadImageCommand(var filename: String) : ThreadCommand() {
    var bitmap: Bitmap? = null
        private set

    init {
        _dispatcher = Dispatchers.IO
    }

    override suspend fun handleCommandProc() {
        try {
            bitmap = BitmapFactory.decodeFile(filename)
        } catch (e: Throwable) {
            // 예외는 무시
        }

        // A null decode result or a caught throwable leaves bitmap null, which gives errorCode -1,
        // so isFailed is true when the listener runs.
        errorCode = if (bitmap == null) -1 else 0
    }

}
