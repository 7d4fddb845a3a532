/*
 * Counts down from a start time in milliseconds and publishes the remaining time as an hh:mm:ss
 * string to observers. start, pause, resume and stop move the counter between states. While it is
 * Started, a 200 ms DelayCommand calls onTimer, which deducts the elapsed realtime and schedules
 * the next tick until zero. Observers are notified only when the shown string changes.
 */
package com.qualavik.appframework.data.types

import android.os.SystemClock
import com.qualavik.appframework.data.ObservableData
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.StringUtil

/**
 * Timer data
 */
class CounterData : ObservableData() {
    /**
     * Counter State
     */
    enum class State {
        Stopped,
        Started,
        Paused
    }

    /**
     * Timer command
     */
    private var _command: Command?= null
    /**
     * Time formatted by 'hh:mm:ss'
     */
    private var _timeStr = "00:00:00"
    /**
     * Current state
     */
    private var _state = State.Stopped
    /**
     * Remained time
     */
    private var _remainTime : Long = 0
    /**
     * Last time
     */
    private var _lastTime : Long = 0

    /**
     * Update time data
     */
    fun updateTime()
    {
        // Subtracting the real elapsed time since _lastTime means late ticks still count in full;
        // the result is clamped at zero.
        val now = SystemClock.elapsedRealtime()
        val delta = now - _lastTime
        _lastTime = now
        _remainTime -= delta
        if( _remainTime < 0 ) _remainTime = 0

        // convert millisecond time to hh:mm:ss format
        val rt = ((_remainTime + 999) / 1000).toInt()
        // rt rounds up to whole seconds, so 1001 ms shows as 2 s; for rt = 3725, m = 62 and h = 1,
        // giving 01:02:05.
        val m = rt / 60
        val h = m / 60
        val s = rt - m * 60
        val newTimeStr = String.format( "%02d:%02d:%02d", h,m-h*60,s )
        if( StringUtil.isEqual(newTimeStr, _timeStr) )
            return
        _timeStr = newTimeStr
        notifyChange()
    }

    /**
     * startTimer function
     */
     fun start(millitime: Long) {
        // A paused counter must be resumed or stopped before it can be started again.
        if (_state != State.Stopped)
            return

        _state = State.Started
        _remainTime = millitime
        _lastTime = SystemClock.elapsedRealtime()
        updateTime()
        execTimer()
    }

    /**
     * stopTimer function
     */
    fun stop() {
        if (_state == State.Stopped)
            return

        _state = State.Stopped
        _command?.cancel()
        _command = null
    }

    /**
     * pause function
     */
    fun pause() {
        if (_state != State.Started)
            return

        // The time since the last tick is deducted before pausing.
        updateTime()
        _state = State.Paused
        _command?.cancel()
        _command = null
    }

    /**
     * resume function
     */
    fun resume() {
        if (_state != State.Paused)
            return

        _state = State.Started
        // Resetting _lastTime keeps the paused interval out of the countdown.
        _lastTime = SystemClock.elapsedRealtime()
        execTimer()
    }

    /**
     * execute timer
     */
    fun execTimer() {
        // Cancelling first keeps a single tick chain running.
        _command?.cancel()
        _command = DelayCommand(200)
            .listener{ onTimer() }
            .execute()
    }

    /**
     * if time expired, called by DelayCommand
     */
    fun onTimer() {
        _command = null
        updateTime()

        if( _state == State.Started ) {
            if (_remainTime > 0) {
                // Continue timer
                execTimer()
            } else {
                // The final 00:00:00 has already been published by updateTime.
                stop()
            }
        }
    }

    /**
     * Get timer string (hh:mm:ss format)
     */
    override fun toString(): String {
        return _timeStr
    }
}
