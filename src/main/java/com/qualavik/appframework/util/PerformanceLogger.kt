/*
 * Times code sections with the monotonic SystemClock.elapsedRealtime clock and writes the results
 * in milliseconds under Logger.TAG_COUNTER, so Logger.init must run first.
 */
package com.qualavik.appframework.util

import android.os.SystemClock

class PerformanceLogger() {
    private var _startTick = SystemClock.elapsedRealtime()
    private var _lastTick = _startTick

    fun reset() {
        _startTick = SystemClock.elapsedRealtime()
        _lastTick = _startTick
    }

    /**
     * Measures from the previous logElapsedTime or reset and then moves that mark; logOverallTime
     * always measures from the start.
     */
    fun logElapsedTime(log:String) {
        val currentTick = SystemClock.elapsedRealtime()
        val diffTick = currentTick - _lastTick
        _lastTick = currentTick
        Logger.writeLog(Logger.TAG_COUNTER, String.format("[%d ms] %s", diffTick.toInt(), log))
    }

    fun logOverallTime(log:String) {
        val currentTick = SystemClock.elapsedRealtime()
        val diffTick = currentTick - _startTick
        Logger.writeLog(Logger.TAG_COUNTER, String.format("[%d ms] %s", diffTick.toInt(), log))
    }
}
