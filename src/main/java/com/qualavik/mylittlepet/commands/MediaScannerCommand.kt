/*
 * Has the system media scanner scan one file and completes once the scan reports back. initCommand
 * opens the connection. The connected callback starts the scan, and the completion callback
 * disconnects and then fires. cancelJob disconnects and cancels if a connection is still held.
 */
package com.qualavik.mylittlepet.commands

import android.media.MediaScannerConnection
import android.net.Uri
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand

class MediaScannerCommand(filename : String) : Command() {

    var connection : MediaScannerConnection? = null

    var filename : String = filename
    override fun initCommand() {

        val ctx = AppInstance.context
        val conn = MediaScannerConnection(ctx, object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                connection?.scanFile(filename, null)
            }

            override fun onScanCompleted(path: String, uri: Uri?) {
                try {
                    connection?.disconnect()
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                // fire() is deferred through a zero-delay DelayCommand instead of being called
                // directly inside the scanner callback.
                val cmd = DelayCommand(0)
                cmd.listener {
                    fire()
                }.execute()
            }
        })
        conn.connect()
        connection = conn
    }

    override fun cancelJob() {
        // connection is cleared before disconnecting, so a second cancel finds null and does
        // nothing. super.cancelJob() runs only when a connection was held.
        connection?.let {
            connection = null
            try {
                it.disconnect()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            super.cancelJob()
        }
    }
}
