/*
 * Schedules one-shot alarms with AlarmManager. The recovery, daily-report, daily-data and push
 * alarms are broadcasts to HelloPetAlarmReceiver on one shared action, told apart by the "cmd"
 * extra. The missed-sound alarm starts PetService instead. Each method builds the Intent, picks
 * PendingIntent flags by API level, creates the PendingIntent with its own request code and hands
 * it to AlarmManager. A later call with the same Intent identity and request code replaces the
 * earlier alarm, which is how rescheduling works. No state is kept here apart from the preference
 * and profile checks.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.util.TimeUtil

object PetAlarmManager {
    /**
     * Skipped without an account or once the "isExit" preference is true, so no recovery alarm is
     * queued after the user has left the app.
     */
    fun reserveAppRecovery(context: Context, interval: Long) {
        if (!MyProfile.hasAccount) return
        if (PrefUtil.getBoolValue("isExit", false)) return

        var interval1 = interval
        // Zero means "use the default": on API 30 a call with 0 fires at now + 60,000 ms, while
        // API 21 and below waits 300,000 ms.
        if (interval1 == 0L) {
            interval1 = when {
                Build.VERSION.SDK_INT > 21 -> {
                    60 * 1000L // 1분.
                }
                else -> {
                    5 * 60 * 1000L // 5분당 한번씩.
                }
            }
        }
        val checkTime = System.currentTimeMillis() + interval1

        if (Logger.canLog) {
            Logger.writeLog("Reserve Recover App Alarm : " + TimeUtil.getDateTimeString(checkTime))
        }

        val alarmIntent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
        alarmIntent.putExtra("cmd", "recoverApp")

        // From API 23 the flag adds FLAG_IMMUTABLE; API 31 and later reject a PendingIntent that
        // states no mutability flag.
        val flag = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        // Request code 12 is used only by this alarm. reserveGetDailyData uses code 14 with the
        // same action, so the two map to separate PendingIntents.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            12,
            alarmIntent,
            flag
        )
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
        // RTC does not wake the device, so the alarm is delivered at the next wake-up after
        // checkTime.
        alarmMgr[AlarmManager.RTC, checkTime] = pendingIntent
    }

    /**
     * A zero delay falls back to five minutes; there is no account or exit check here.
     */
    fun reserveMissedSoundAlarm(delay: Long) {
        var interval1 = delay
        if (interval1 == 0L) interval1 = 5 * 60 * 1000.toLong() // 5분.

        if (Logger.canLog) Logger.writeLog("reserveMissedSoundAlarm")

        val checkTime = System.currentTimeMillis() + interval1

        val context = AppInstance.context
        val alarmIntent = Intent(context, PetService::class.java)
        alarmIntent.action = "pet.action.missed.sound"

        val flag = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getService(
            context,
            7,
            alarmIntent,
            flag
        )
        val alarmMgr =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // No explicit cancel is done: setting an alarm with a PendingIntent equal to an earlier
        // one replaces that alarm, so repeated calls move it instead of stacking.
        alarmMgr[AlarmManager.RTC, checkTime] = pendingIntent
    }

    /**
     * Rebuilds the same PetService intent (same component and action, request code 7) so the
     * PendingIntent matches the one reserveMissedSoundAlarm set. Flags and extras do not take part
     * in that match.
     */
    fun clearMissedSoundAlarm() {
        if (Logger.canLog) Logger.writeLog("clearMissedSoundAlarm")

        val context = AppInstance.context
        val alarmIntent = Intent(context, PetService::class.java)
        alarmIntent.action = "pet.action.missed.sound"

        val flag = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_IMMUTABLE
        else 0

        val pendingIntent = PendingIntent.getService(
            context,
            7,
            alarmIntent,
            flag
        )
        val alarmMgr =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // If nothing was reserved, getService creates a fresh PendingIntent and cancel simply
        // finds no alarm to remove.
        alarmMgr.cancel(pendingIntent)
    }

    /**
     * Uses request code 13, so it never collides with the recovery alarm on code 12 or the
     * daily-data alarm on code 14. No account check is done here.
     */
    fun reserveDailyReport(context: Context, time: Long) {
        val alarmIntent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
        alarmIntent.putExtra("cmd", "dailyReport")

        val flag = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            13,
            alarmIntent,
            flag
        )
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
        alarmMgr[AlarmManager.RTC, time] = pendingIntent
    }


    /**
     * Only the account is checked here; unlike reserveAppRecovery, the "isExit" preference is
     * ignored.
     */
    fun reserveGetDailyData(context: Context, time: Long) {
        if (!MyProfile.hasAccount) return

        if (Logger.canLog) {
            Logger.writeLog(
                    "Reserve GetDailyData Alarm : " + TimeUtil.getDateTimeString(time)
            )
        }

        val alarmIntent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
        alarmIntent.putExtra("cmd", "dailyData")

        val flag = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            14,
            alarmIntent,
            flag
        )
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
        alarmMgr[AlarmManager.RTC, time] = pendingIntent
    }

    // 예약된 푸시 발송
    fun reservePushNoti(intent: Intent, time: Long) {
        // Call with the trigger time in epoch milliseconds; the caller's extras are forwarded to
        // the receiver under cmd "push".
        if (Logger.canLog) {
            Logger.writeLog("Reserved Push Alarm Time : " + TimeUtil.getDateTimeString(time))
        }

        val context = AppInstance.context

        val alarmIntent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
        alarmIntent.putExtra("cmd", "push")

        val bundle = intent.extras
        if (bundle != null) {
            for (key in bundle.keySet()) {
                // Each value is flattened with toString(), so every forwarded extra is a String,
                // and a null value arrives as "null".
                val data = bundle[key].toString()
                if (Logger.canLog) Logger.writeLog("Push Noti Data - $key : $data")

                // "localTime" is dropped; every other key is copied unchanged.
                if ("localTime" != key) alarmIntent.putExtra(key, data)
            }
        }

        val flag = if (Build.VERSION.SDK_INT >= 23)
            // FLAG_ONE_SHOT lets the PendingIntent fire once only.
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_ONE_SHOT

        // The request code is the low 32 bits of the trigger time, so pushes for different times
        // get separate alarms, while two pushes for the same millisecond share one and the later
        // call replaces the earlier.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            time.toInt(),
            alarmIntent,
            flag
        )
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
        // RTC_WAKEUP, unlike the other alarms here, wakes the device at the reserved time.
        alarmMgr[AlarmManager.RTC_WAKEUP, time] = pendingIntent
    }

}
