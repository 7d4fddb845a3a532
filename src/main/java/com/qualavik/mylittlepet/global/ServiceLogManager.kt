/*
 * Sends one request to the ServiceLog API and retries failures with exponential backoff. The
 * remaining retry budget is saved under "SLRetryRemainCount", so init can resume unfinished
 * retries after a restart. At most one request (syncCommand) and one pending delay
 * (delayedCommand) are tracked at a time. Each request completion goes to onCommandCompleted,
 * which either clears the budget or schedules the next try through delayReuqest. logout cancels
 * both commands, unregisters the observer and zeroes the budget.
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import kotlin.math.pow

object ServiceLogManager : OnEventDispatchedListener {
    private const val MAX_RETRY_COUNT = 100
    private const val MIN_SYNC_INTERVAL: Long = 1 * 60 * 1000
    private const val MAX_SYNC_INTERVAL: Long = 60 * 60 * 1000

    /**
     * Guards the init/logout pair so the observer for event 22 is registered and unregistered only
     * once.
     */
    private var initialized = false
    private var remainCount: Int = 0
    private var syncCommand: Command? = null
    private var delayedCommand: Command? = null

    /**
     * Every event dispatched on the registered id is treated the same way, whatever its param.
     */
    override fun onEventDispatched(eventId: Int, param: Any?) {
        handleWifiConnected()
    }

    fun init() {
        if (initialized) return
        initialized = true
        EventDispatcher.registerObserver(22, this)
        // A positive saved count means an earlier run left retries unfinished, so a request starts
        // right away.
        remainCount = PrefUtil.getIntValue("SLRetryRemainCount", 0)
        if (remainCount > 0) {
            requestServiceLog()
        }
    }

    fun logout() {
        if (!initialized) return
        initialized = false
        syncCommand?.let {
            syncCommand = null
            it.cancel()
        }

        delayedCommand?.let {
            delayedCommand = null
            it.cancel()
        }

        EventDispatcher.unregisterObserver(22, this)
        remainCount = 0
    }

    /**
     * Pending commands are cancelled first so the syncCommand guard in requestServiceLog doesn't
     * skip the new request; the budget then restarts at MAX_RETRY_COUNT and is saved before
     * sending.
     */
    fun sendServiceLog() {
        remainCount = 0
        syncCommand?.let {
            syncCommand = null
            it.cancel()
        }
        delayedCommand?.let {
            delayedCommand = null
            it.cancel()
        }
        remainCount = MAX_RETRY_COUNT
        PrefUtil.setIntValue("SLRetryRemainCount", remainCount)
        requestServiceLog()
    }

    fun handleWifiConnected() {
        // Reschedules only while retries remain and no request is in flight; any pending backoff
        // delay is replaced by a 3-second one.
        if (remainCount != 0 && syncCommand == null) {
            delayedCommand?.let {
                delayedCommand = null
                it.cancel()
            }
            delayReuqest(3000)  // 3초 후에 동기화
        }
    }

    fun requestServiceLog() {
        if (syncCommand != null) return

        // The usage-stat check result is sent as "Y" or "N" in the helper parameter.
        val helper = AppUtil.checkUsageStatOn(AppInstance.context)

        syncCommand = JSONCommand(AppInstance.getAPIUrl("ServiceLog"))
            .param("helper", if(helper) "Y" else "N")
            .listener { onCommandCompleted(it) }
            .execute()
    }

    fun onCommandCompleted(command: Command) {
        syncCommand = null
        if (command.isSucceeded) {
            remainCount = 0
            PrefUtil.setIntValue("SLRetryRemainCount", remainCount)
        } else {
            // The decremented count is saved before the next attempt is scheduled, so a restart
            // resumes with the same budget.
            remainCount--
            PrefUtil.setIntValue("SLRetryRemainCount", remainCount)

            if (remainCount == 0) return

            // The exponent counts failures so far: after the first failure remainCount is 99,
            // giving 2^1 × 1 min = 2 min. The waits go 2, 4, 8, 16 and 32 min; the sixth failure
            // would give 64 min, which is capped at 60.
            var interval = (2.0.pow(MAX_RETRY_COUNT - remainCount) * MIN_SYNC_INTERVAL).toLong()
            if (interval > MAX_SYNC_INTERVAL) {
                interval = MAX_SYNC_INTERVAL
            }

            delayReuqest(interval)
        }
    }

    fun delayReuqest(delay: Long) {
        var delay = delay
        // App-update and maintenance states override the requested delay.
        if (ApplepieProtocolHandler.isNeedAppUpdate()) {
            delay = 12L * 60 * 60 * 1000 // App Update 필요한 상태인 경우 12시간 후 재시작 시켜줌
        } else if (ApplepieProtocolHandler.isMaintenanceAPI(AppInstance.getAPIUrl("ServiceLog"))) {
            delay = 2L * 60 * 60 * 1000 // 점검 중이면 2시간 후에 한번 더 시도
        }
        // The field is cleared before requesting so later cancels never target a finished delay.
        delayedCommand = DelayCommand(delay).listener {
            delayedCommand = null
            requestServiceLog()
        }.execute()

    }
}
