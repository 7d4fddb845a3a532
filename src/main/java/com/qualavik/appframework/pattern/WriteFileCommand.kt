package com.qualavik.appframework.pattern

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers

class WriteFileCommand(private val context: Context,
                       val fileUri: Uri,
                       private val bytes: ByteArray) : ThreadCommand() {
    init {
        // Runs the command on Dispatchers.IO because writing through the content resolver blocks.
        _dispatcher = Dispatchers.IO
    }

    override suspend fun handleCommandProc() {
        try {
            // fileUri에 데이터 기록
            context.contentResolver.openOutputStream(fileUri, "w")?.let { output_stream ->
                try {
                    output_stream.write(bytes);
                } finally {
                    output_stream.close();
                }
            }
        }
        catch(e: Throwable) {
            // Failures are stored in errorMsg with errorCode 101 rather than thrown to the caller.
            errorMsg = "$e"
            errorCode = 101
        }
        return
    }

}
