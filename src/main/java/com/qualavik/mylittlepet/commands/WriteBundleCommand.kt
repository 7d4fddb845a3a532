/*
 * Serializes a PersistentBundle into a DataWriter when the command is built, then writes that data
 * to the named file on the IO dispatcher. Writes to the same file name share one lock object, so
 * they run one at a time. A failed write sets an error, reports an analytics event and, when
 * logging is enabled, logs the message.
 */
package com.qualavik.mylittlepet.commands

import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.Logger
import kotlinx.coroutines.Dispatchers

class WriteBundleCommand(bundle : PersistentBundle,
                         private val filename : String) : ThreadCommand() {

    val writer = DataWriter(200000, 200000)

    /**
     * Serialization runs in init, on the thread that constructs the command, before
     * handleCommandProc is ever called.
     */
    init {
        writer.writePersistent(bundle)
        dispatcher(Dispatchers.IO)
    }

    override suspend fun handleCommandProc() {
        // One lock object per file name so writes to the same file are serialized
        synchronized(synchronized(locks) { locks.getOrPut(filename) { filename } }) {
            // A false result sets errorCode -1 and a message, reports a write_bundle_error event
            // carrying the file name, and logs only when Logger.canLog is true.
            if (!PersistentMngr.writeToFile(filename, writer)) {
                errorCode = -1
                errorMsg = "Failed to  write to file : $filename"
                val method = "write_bundle_error"
                AnalyticsManager.reportEvent(method, Bundle().apply { putString("message", filename) })
                if (Logger.canLog) {
                    Logger.writeLog(errorMsg!!)
                }
            }
        }
    }

    companion object {
        /**
         * Maps each file name to the first String instance seen for it. Later commands with an
         * equal but distinct filename string therefore lock the same object. The outer
         * synchronized on this map guards getOrPut, and entries are never removed.
         */
        private val locks = HashMap<String, String>()
    }
}
