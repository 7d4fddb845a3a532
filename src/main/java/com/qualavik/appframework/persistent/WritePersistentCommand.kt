/*
 * ThreadCommand that serializes a Persistent into a DataWriter when constructed, and when run on
 * the IO dispatcher writes the framed bytes from PersistentMngr.writeToStream to a content Uri
 * opened in "w" mode.
 */
package com.qualavik.appframework.persistent

import android.content.Context
import android.net.Uri
import com.qualavik.appframework.pattern.ThreadCommand
import kotlinx.coroutines.Dispatchers

class WritePersistentCommand(private val context: Context, private val fileUri: Uri, persistent: Persistent) : ThreadCommand() {
    val writer: DataWriter

    init {
        _dispatcher = Dispatchers.IO
        writer = DataWriter(100 * 1024, 200 * 1024)
        writer.writePersistent(persistent)
    }

    override suspend fun handleCommandProc() {
        // getLock hands back one string per Uri text, so commands aimed at the same Uri write one
        // at a time.
        synchronized(getLock(fileUri.toString())) {
            try {
                context.contentResolver.openOutputStream(fileUri, "w")?.use {
                    PersistentMngr.writeToStream(writer, it)
                }
            }
            catch(th:Throwable) {
                // A failure to open or write is recorded as errorCode 101 with the exception text.
                errorMsg = th.toString()
                errorCode = 101
            }
        }
    }

    companion object {
        private val lockMap = HashMap<String, String>()

        private fun getLock(key: String): String {
            synchronized(lockMap) {
                var lockObj = lockMap[key]
                if (lockObj == null) {
                    lockObj = key
                    lockMap[key] = lockObj
                }
                return lockObj
            }
        }
    }
}
