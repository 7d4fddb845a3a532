/*
 * Schedules the recurring "road" reminder as a wake-up broadcast to HelloPetAlarmReceiver with cmd
 * "roadPush" and request code 32. init stores the first-use time in preferences once and
 * schedules; handleRoadPushEvent shows the reminder when it fires and schedules the next one. The
 * private schedule picks a 2-day or 5-day gap and stores the chosen alarm time. The stored time
 * lets repeated scheduling keep an alarm that is still pending instead of pushing it back. logout
 * cancels the alarm and clears isInit but leaves the stored times.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import com.qualavik.mylittlepet.util.TimeUtil

object RoadPushManager {
    private const val TOW_DAYS_NOTI_TIME = 1000L * 60L * 60L * 24L * 2L
    private const val FIVE_DAYS_NOTI_TIME = 1000L * 60L * 60L * 24L * 5L
    private const val ONE_DAYS_TIME = 1000L * 60L * 60L * 24L

    var isInit = false

    /**
     * Runs once per isInit cycle. The "road_noti_time" baseline is written only the first time, so
     * it survives a logout and a new init.
     */
    fun init() {
        if (isInit) return
        isInit = true

        val now = System.currentTimeMillis()

        if (PrefUtil.getLongValue("road_noti_time", 0) == 0L) {
            PrefUtil.setLongValue("road_noti_time", now)
        }
        schedule(now)
    }

    /**
     * Does nothing until init has stored a baseline.
     */
    fun schedule() {
        if (PrefUtil.getLongValue("road_noti_time", 0) == 0L) return

        schedule(System.currentTimeMillis())
    }


    fun logout() {
        if (!isInit) return

        isInit = false

        val context = AppInstance.context
        val alarmIntent = Intent(context, HelloPetAlarmReceiver::class.java)
        alarmIntent.putExtra("cmd", "roadPush")

        try {
            val flag = if (Build.VERSION.SDK_INT >= 23)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
            // Same request code as the scheduled alarm so that it is actually cancelled.
            val pendingIntent = PendingIntent.getBroadcast(context, 32, alarmIntent, flag)
            val alarmMgr =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            alarmMgr.cancel(pendingIntent)
        } catch (e: Throwable) {

        }
    }


    private fun schedule(now: Long) {
        // The gap grows to five days once more than six days have passed since the baseline: a
        // baseline at day 0 and now at day 7 gives 7 > 6, so the 5-day term.
        val firstTerm = PrefUtil.getLongValue("road_noti_time", 0)
        val term: Long = if (now - firstTerm > TOW_DAYS_NOTI_TIME * 3) {
            FIVE_DAYS_NOTI_TIME
        } else {
            TOW_DAYS_NOTI_TIME
        }

        // 알림을 보내야 하는 시간.
        val dateTime = MyTime()
        val prevArray = PrefUtil.getLongValue("road_noti_alarm_time", 0)
        // A stored alarm time still in the future is kept, so rescheduling before it fires does
        // not move the date.
        if (prevArray > 0 && now < prevArray) {
            dateTime.set(prevArray)
        } else {
            dateTime.set(now + term)
        }

        val sendingTime = MyTime() // 알림다시 보내야 하는 시간
        // Only the chosen day's monthDay, month and year are kept; the remaining fields are filled
        // with 0, 0 and 20, so each alarm lands at that fixed clock time on its date.
        sendingTime.set(0, 0, 20, dateTime.monthDay, dateTime.month, dateTime.year)

        if (Logger.canLog) {
            Logger.writeLog(
                    Logger.TAG_ROAD,
                    "Road Push : " + TimeUtil.getDateTimeString(sendingTime.toMillis(false)) +
                            ", Now : " + TimeUtil.getDateTimeString(System.currentTimeMillis())
            )
        }


        val context = AppInstance.context
        val alarmIntent = Intent(context, HelloPetAlarmReceiver::class.java)
        alarmIntent.putExtra("cmd", "roadPush")

        try {
            val flag = if (Build.VERSION.SDK_INT >= 23)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
            // Request code 32 and the same cmd extra make this match the PendingIntent that logout
            // cancels.
            val pendingIntent = PendingIntent.getBroadcast(context, 32, alarmIntent, flag)
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmMgr.set(
                    AlarmManager.RTC_WAKEUP, sendingTime.toMillis(false), pendingIntent
            )

            // Saved only after the alarm is set; if anything above throws, the previous stored
            // time remains.
            PrefUtil.setLongValue("road_noti_alarm_time", sendingTime.toMillis(false))
        } catch (e: Throwable) {
        }

    }

    fun handleRoadPushEvent() {
        val context = AppInstance.context
        var msg: String? = null

        // getRandomInt(5) chooses one of the five messages; any other value leaves an empty
        // message.
        msg = when (AppInstance.getRandomInt(5)) {
            0 -> context.getString(R.string.notice_road_master_1)
            1 -> context.getString(R.string.notice_road_master_2)
            2 -> context.getString(R.string.notice_road_master_3)
            3 -> context.getString(R.string.notice_road_master_4)
            4 -> context.getString(R.string.notice_road_master_5)
            else -> ""
        }

        showNotification(msg, null)
        // Event 99 is dispatched after the notification is handed off and before rescheduling.
        EventDispatcher.dispatchEvent(99, null)

        // Uses the later of server and device time, which is past the stored alarm time, so a new
        // date is computed.
        schedule(maxOf(AppConfig.getCurrentServerTime(), System.currentTimeMillis()))
    }

    private fun showNotification(message: String?, url: String?) {
        // Packs the reminder as push-style extras with menu "masterroad" and level "-4" and passes
        // them to PushNotiManager, the same route as other push messages.
        val intent = Intent()
        intent.putExtra("type", "YY")
        intent.putExtra("isNotification", "Y")
        intent.putExtra("menu", "masterroad")
        intent.putExtra("message", message)
        intent.putExtra("level", "-4")
        PushNotiManager.newProcessPushNotiMessage(intent, null)
    }
}
