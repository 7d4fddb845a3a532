/*
 * Flags chatbots whose last chat was at least 36 hours before a server time captured once at
 * construction. A constructor picks the targets. initCommand then waits on a zero-delay
 * DelayCommand, calls setLongTimeNoSee on each target and fires. cancelJob drops a pending delay.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants

class UpdateLovePointsCommand : Command {
    var targets : List<Doctor>
    var innerCommand : Command? = null
    /**
     * The filter and setLongTimeNoSee both use this one instant, even though the update runs
     * later.
     */
    var now : Long = AppConfig.getCurrentServerTime()

    // Picks non-default chatbots not chatted with for at least 36 hours
    constructor() : super() {
        targets = ChatbotRawData.hellopets.filter {
            if (Constants.isDefaultChatbotId(it.id)) {
                false
            } else {
                // A zero lastChatTime is skipped before the time is logged. The threshold is
                // 36*60*60*1000 = 129,600,000 ms.
                it.lastChatTime != 0L &&  ((now-it.lastChatTime).also { elapsedTime -> logElapsedTime(it, elapsedTime) } >= 36*60*60*1000L)
            }
        }
    }

    // Picks the given chatbot if it was not chatted with for at least 36 hours
    constructor(chatbotId: String) : super() {
        targets = ChatbotRawData.hellopets.filter {
            if (chatbotId == it.id) {
                it.lastChatTime != 0L && ((now-it.lastChatTime).also { elapsedTime -> logElapsedTime(it, elapsedTime) } >= 36*60*60*1000L)
            } else {
                false
            }
        }
    }

    override fun initCommand() {
        innerCommand = DelayCommand(0).listener {
            // The field is cleared before the work, so a later cancelJob does not cancel a delay
            // that has already run.
            innerCommand = null
            checkElapsedTime()
            fire()
        }.execute()
    }

    override fun cancelJob() {
        super.cancelJob()
        innerCommand?.let {
            innerCommand = null
            it.cancel()
        }
    }

    private fun checkElapsedTime() {
        if (targets.isEmpty()) {
            return
        }

        for(i in targets) {
            i.setLongTimeNoSee(this.now)
        }
    }

    private fun logElapsedTime(doctor: Doctor, elapsedTime: Long) {
        if(Logger.canLog == false)
            return

        // For example, 90,061,000 ms gives 90,061 s and 1,501 minutes, so h=25, m=1, s=1. Hours
        // are not wrapped at 24.
        val secondTime = (elapsedTime/1000).toInt()
        val totalM = secondTime/60
        val h = totalM/60
        val m = totalM - h*60
        val s = secondTime - totalM*60
        Logger.writeLog(Logger.TAG_POINT, String.format("NoSeeTime(%s) - %d:%d:%d", doctor.nickname, h, m, s))
    }
}
