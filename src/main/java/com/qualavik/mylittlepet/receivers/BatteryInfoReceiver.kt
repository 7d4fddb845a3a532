/*
 * Watches battery-changed broadcasts and keeps the last level and a 30-minute checkpoint in
 * companion fields, which every receiver instance shares. From these it raises two events through
 * zero-delay DelayCommands: id 14 when the level falls into a lower band of ten, and id 13 when at
 * least 10 points were used since the checkpoint.
 */
package com.qualavik.mylittlepet.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger

class BatteryInfoReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (Intent.ACTION_BATTERY_CHANGED == action) {
            // A missing level extra reads as 0.
            val lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            // Only drops count. For 41 to 39, 39/10 = 3 differs from 41/10 = 4, so 30 is sent; for
            // 45 to 41 both give 4 and nothing is sent. The first reading never fires, because
            // currentLevel starts at 0.
            if (lvl < currentLevel) {
                val lvlStep = lvl / 10
                if (lvlStep != currentLevel / 10) {
                    // level 감소. 배터리 lvlStep*10 이하를 사용함
                    sendLevelChangedEvent(lvlStep * 10)
                }
            }
            currentLevel = lvl
            if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Level : $currentLevel")
            val curTime = SystemClock.elapsedRealtime()
            val last = last30MinuteTime
            // A zero time means no checkpoint exists yet, so the first reading only opens one.
            if (last == 0L) {
                last30MinuteTime = curTime
                last30MinuteLevel = currentLevel
            } else if (curTime - last >= 30*60000L) {
                // Example: 80 at the checkpoint and 57 now gives diff 23, and 20 is sent. The
                // checkpoint moves forward whether or not an event fired.
                val diff = last30MinuteLevel - currentLevel
                if (diff >= 10) {
                    // 30분 지난 상태. 배터리 사용량이 10이상이면 사용량 event 발행
                    sendBatteryUsageEvent(diff/10 * 10)
                }
                last30MinuteLevel = currentLevel
                last30MinuteTime = curTime
            }
        }
    }

    fun sendLevelChangedEvent(batteryLevel: Int) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT,"Battery Level Event : $batteryLevel")
        // The level travels as the command tag and reaches dispatchEvent with id 14 when the
        // listener runs.
        DelayCommand(0).tag(batteryLevel).listener { command ->
            EventDispatcher.dispatchEvent(14, command.tag)
        }.execute()
    }

    fun sendBatteryUsageEvent(diff: Int) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT,"Battery Usage Event : $diff")
        DelayCommand(0).tag(diff).listener { command ->
            EventDispatcher.dispatchEvent(13, command.tag)
        }.execute()
    }

    companion object {
        /**
         * Zero in the time field marks that no checkpoint has been taken; the level fields hold 0
         * to 100 readings from EXTRA_LEVEL.
         */
        var currentLevel = 0
        var last30MinuteTime = 0L
        var last30MinuteLevel = 0
    }
}
