/*
 * Limits how often the chat can be used with a sliding window. addUseTime records each accepted
 * use by its SystemClock.elapsedRealtime time and, when four uses fall within the window, sets a
 * deadline in coolTime, dispatches event 1017 with true and starts a 100 ms timer chain. Each tick
 * of updateCoolTime writes the remaining time as "m:ss" into remainCoolTime. Once the deadline
 * passes, it resets the state and dispatches false. init must run first so the broker can serve
 * that string under "REMAIN_COOLTIME".
 */
package com.qualavik.mylittlepet.chatbot.data

import android.os.SystemClock
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.data.types.StringData
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher

// 60 초안에 4번 연속 대화를 하면 60초간 cooltime 으로 대화할 수 없도록
// 사용자가 서비스를 햄스터 휠 처럼 돌리지 않도록 하는 용도

object CooltimeManager {
    var coolTime = 0L
    var timer: Command? = null
    var remainCoolTime = StringData("")
    var provider = SimpleDataProvider()
    var items = arrayListOf<Long>()
    val isCooling : Boolean get() = coolTime != 0L

    fun init() {
        provider.addData("REMAIN_COOLTIME", remainCoolTime)
        DataBroker.addDataProvider(provider)
    }

    fun addUseTime() : Boolean {
        // During a cooltime, uses are refused and not recorded.
        if (coolTime != 0L) return false
        val now = SystemClock.elapsedRealtime()
        // Dropping old items first means the size check counts only recent uses. For example, with
        // items at 0 ms and 10000 ms and now at 70000 ms, only 10000 and 70000 remain.
        checkExpired(now)
        items.add(now)
        // The use that reaches the limit still returns true; only later calls are refused.
        if (items.size >= 4) {
            coolTime = now + 60000L
            items.clear()
            startTimer()
            EventDispatcher.dispatchEvent(1017, true)
        }
        return true
    }

    /**
     * An item exactly 60000 ms old is kept because the comparison is strict. Expired items are
     * collected first because removing them while iterating the list would throw.
     */
    private fun checkExpired(now: Long) {
        if (items.size == 0) return
        var expiredItems : ArrayList<Long>? = null
        val expireTime = now - 60000L
        for (item in items) {
            if (item < expireTime) {
                if (expiredItems == null) {
                    expiredItems = arrayListOf()
                }
                expiredItems.add(item)
            }
        }
        if (expiredItems != null) {
            items.removeAll(expiredItems)
        }
    }

    fun updateCoolTime() {
        val now = SystemClock.elapsedRealtime()
        val remain = coolTime - now
        if (remain > 0) {
            // For example, a remain of 75500 ms gives 75 s, which is shown as "1:15". Seconds are
            // truncated, so the last partial second shows "0:00".
            val sec = (remain / 1000).toInt()
            val min = sec / 60
            val coolTimeStr = String.format("%d:%02d", min, sec - (min * 60))
            remainCoolTime.value = coolTimeStr
            // Each tick schedules the next one, so the countdown runs until remain is no longer
            // positive.
            startTimer()
        }
        else {
            coolTime = 0
            remainCoolTime.value = ""
            EventDispatcher.dispatchEvent(1017, false)
        }
    }

    private fun startTimer() {
        clearTimer()
        timer = DelayCommand(100).listener { // Command calls CommandListener after requested MS
            // The timer field is cleared before updateCoolTime runs, so startTimer's clearTimer
            // does not cancel the command that has just fired.
            timer = null
            updateCoolTime()
        }.execute()
    }

    private fun clearTimer() {
        timer?.let {
            timer = null
            it.cancel()
        }
    }
}
