/*
 * Schedules the GetDailyData request and re-arms the alarm for the next check. startCheck either
 * sends the request or, if the reserved time has not come yet, only re-arms the alarm through
 * finish. The one in-flight command is held in jsonCommand, which blocks overlapping requests
 * until its listener clears it. On success, news and chance data are updated from the response
 * body and the next alarm comes from the returned time. On failure, a capped exponential backoff
 * picks the next alarm, with fixed long delays for app-update and maintenance states.
 */
package com.qualavik.mylittlepet.ui.home

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.util.Logger
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.DailyNewsMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.util.TimeUtil
import kotlin.math.pow

object GetDailyDataMngr {
    /**
     * Upper bound on the backoff delay: 10 minutes in milliseconds.
     */
    private const val MIN_RETRY_INTERVAL = 10 * 60 * 1000L
    /**
     * Consecutive failures, kept across attempts and reset only on success; it is the backoff
     * exponent.
     */
    private var retryDailyDataCount = 0
    private var jsonCommand: Command? = null

    fun startCheck() {
        if(!MyProfile.hasAccount) return
        sendGetDailyDataRequest()
    }

    private fun sendGetDailyDataRequest() {
        if (jsonCommand != null) {
            if (Logger.canLog) Logger.writeLog("GetDailyDataMngr sendGetDailyDataRequest - duplicate reqeust")
            return
        }
        if (!MyProfile.hasAccount) {
            if (Logger.canLog) Logger.writeLog("GetDailyDataMngr sendGetDailyDataRequest - no account")
            return
        }
        val now = AppConfig.getCurrentServerTime()
        val reservedTime = DailyNewsMngr.nextDailyDataTime

        if (Logger.canLog) Logger.writeLog("Reserved GetDailyData Time : " + TimeUtil.getDateTimeString(reservedTime))
        if (now < reservedTime) {
            // Not due yet, so the server is not contacted and the alarm is re-armed at the
            // reserved server time converted to device time.
            finish(AppConfig.convertServerToDeviceTime(reservedTime))
            return
        }

        val updateDate = DailyNewsMngr.newsTime
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetDailyData"))
        if (updateDate != 0L) {
            cmd.param("updateDate", "" + updateDate)
        }
        if (ChanceManager.currentChanceType == ChanceManager.ChanceType.Empty) cmd.param("type", "chance")
        jsonCommand = cmd.listener { cmd ->
            val json = cmd as JSONCommand
            if (cmd.isSucceeded) {
                retryDailyDataCount = 0
                val newTime = DailyNewsMngr.updateNewsInfo(json.getBody())
                val nextTime = AppConfig.convertServerToDeviceTime(newTime)
                MyProfile.mpProfile.updateChanceInfo(json.getBody())
                finish(nextTime)

                ProblemManager.removeProblem("DAILY")
            } else {
                // The counter is incremented before use, so the delay is 5 s × 2^n: the first
                // failure waits 10 s, the second 20 s, the sixth 320 s. The seventh would be 640
                // s, which exceeds the cap and becomes 600 s.
                var nextRetryTime = 2.0.pow(++retryDailyDataCount).toInt() * 5L * 1000L
                if (nextRetryTime > MIN_RETRY_INTERVAL) nextRetryTime = MIN_RETRY_INTERVAL
                // These overrides replace the capped backoff, so an app-update state waits 12
                // hours and a maintenance state waits 2 hours.
                if (ApplepieProtocolHandler.isNeedAppUpdate()) {
                    nextRetryTime = 12 * 60 * 60 * 1000L
                } else if (ApplepieProtocolHandler.isMaintenanceAPI(AppInstance.getAPIUrl("GetDailyData"))) {
                    nextRetryTime = 2 * 60 * 60 * 1000L
                }
                // Built from the device clock, because finish takes device time, as the converted
                // value on the success path shows.
                finish(System.currentTimeMillis() + nextRetryTime)
                // A failure is recorded as a problem only when no news info exists at all; a later
                // success removes it.
                if (!DailyNewsMngr.hasNewsInfo()) {
                    var msg = "code : " + json.errorCode + ", retry : " + retryDailyDataCount
                    ProblemManager.writeProblem(Problem("DAILY", msg))
                }
            }
            // Cleared in both branches so that the next check is allowed to send again.
            jsonCommand = null
        }
            .execute()
        if (Logger.canLog) Logger.writeLog("GetDailyDataMngr sendGetDailyDataRequest - request sent")
    }

    fun finish(nextAlarmTime: Long) {
        PetAlarmManager.reserveGetDailyData(AppInstance.context, nextAlarmTime)
        if (Logger.canLog) Logger.writeLog("GetDailyData finish")
    }
}
