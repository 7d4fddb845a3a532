/*
 * Forwards commands sent by broadcast. A "uiCmd" string goes straight to PetService.handleExCmd;
 * otherwise each extra is copied into a "pet.action.test.cmd" intent and started on PetService.
 */
package com.qualavik.mylittlepet.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.ui.home.PetService

class CommandReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.extras ?: return
        if (Logger.canLog) Logger.writeLog(Logger.getTAG_CMD(), "CommandReceiver : $intent")
        val uiCmd = intent.getStringExtra("uiCmd")
        if (uiCmd != null) {
            PetService.handleExCmd(uiCmd)
            return
        }

        // Each value is read with getStringExtra, so a non-string extra is copied as null.
        val keys = intent.extras!!.keySet().iterator()

        val cmdIntent = Intent(context, PetService::class.java)
        cmdIntent.action = "pet.action.test.cmd"
        while (keys.hasNext()) {
            val key = keys.next()
            cmdIntent.putExtra(key, intent.getStringExtra(key))
        }
        // Any Throwable from startService is swallowed, so the command is dropped without a retry.
        try {
            context.startService(cmdIntent)
        } catch (ignored: Throwable) {
        }
    }
}
