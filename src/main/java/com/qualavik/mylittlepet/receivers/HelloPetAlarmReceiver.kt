/*
 * Handles alarm broadcasts by switching on the "cmd" extra and handing each command to a manager,
 * a notification builder or the scheduling helpers. The companion arms some of these alarms. For
 * "zero" it uses request code 31. For "syncToken" it uses request code 40, and the matching cancel
 * rebuilds the same intent. "zero" and "dailyReport" reschedule themselves each time they run, so
 * each forms a repeating chain.
 */
package com.qualavik.mylittlepet.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.NewsManager
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.PushNotiManager
import com.qualavik.mylittlepet.global.RoadPushManager
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.global.getTAG_DECO
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.home.GetDailyDataMngr
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.util.TimeUtil

class HelloPetAlarmReceiver: BroadcastReceiver() {
    private fun handleReservedPushNoti(intent: Intent) {
        PushNotiManager.newProcessPushNotiMessage(intent, null)
    }

    private fun checkNewsReload() {
        NewsManager.checkReload(false)
    }

    /**
     * Runs when the "zero" alarm fires. Without an account it returns before reserveZeroTimeEvent,
     * and the daily chain stops there.
     */
    private fun handleZeroChanceEvent() {
        if (!MyProfile.hasAccount) return
        val time = AppConfig.getCurrentServerTime()
        if (MyProfile.mpProfile.showPackage) {
            val packageBeginDate = MyProfile.mpProfile.packageBeginDate
            // The package notice shows only in the 24 hours of server time that start at
            // packageBeginDate, i.e. for B <= time < B + 86400000.
            if (time >= packageBeginDate && time < packageBeginDate + 86400000L) {
                showPackageNotification()
            }
        }
        if (MyProfile.mpProfile.isPetChance2Avail()) {
            showPetChance2Notification()
        }
        reserveZeroTimeEvent(AppInstance.context)
    }

    private fun showPackageNotification() {
        val context = AppInstance.context

        // Every field is passed as a string extra, in the same form as an incoming push message,
        // so PushNotiManager treats it like one.
        val data = Intent()
        data.putExtra("type", "XP")
        data.putExtra("level", "3")
        data.putExtra("notiType", "GCM")
        data.putExtra("target", "5")
        data.putExtra("menu", "cookie")
        data.putExtra("isNotification", "Y")

        val templ = context.getString(R.string.mycookie_ui_chance_package)
        val name = MyProfile.mpProfile.getNickname(false)
        // The template takes a single argument, the nickname.
        val msg = String.format(templ, name)

        data.putExtra("message", msg)

        PushNotiManager.newProcessPushNotiMessage(data, null)
    }

    private fun showPetChance2Notification() {
        val context = AppInstance.context

        val data = Intent()
        data.putExtra("type", "XC")
        data.putExtra("level", "4")
        data.putExtra("notiType", "GCM")
        data.putExtra("isNotification", "Y")

        // The reward id is turned into a pet name, which fills the single template argument.
        val petName = ObjResManager.getPetName(MyProfile.mpProfile.pc2Reward)
        val templ = context.getString(R.string.mycookie_ui_chance_pet_chance_2)
        val msg = String.format(templ, petName)

        data.putExtra("message", msg)

        PushNotiManager.newProcessPushNotiMessage(data, null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing cmd becomes "", which matches no branch, so the broadcast is ignored.
        val cmd = intent.getStringExtra("cmd") ?: ""

        when (cmd) {
            "push" -> handleReservedPushNoti(intent)
            "interactive" -> InteractiveBalloonMngr.handleInteractiveSchedule()
            "recoverApp" -> PetAlarmManager.reserveAppRecovery(context, 0)
            "newCheck" -> checkNewsReload()
            "syncHeart" -> HeartManager.syncCount(true)
            "syncToken" -> MyProfile.mpChat.trySync(true)

            "popup" -> {
                // When "isExit" is set, the popup goes to PetService as a service start. The flag
                // is cleared only after startService succeeds, so after a failure the next popup
                // tries the service again. Otherwise event 76 carries the data.
                if (PrefUtil.getBoolValue("isExit", false)) {
                    val data = intent.getParcelableExtra<Parcelable>("data")
                    val newIntent = Intent(context, PetService::class.java)
                    newIntent.action = "pet.action.show.exclamation"
                    newIntent.putExtra("data", data)
                    try {
                        context.startService(newIntent)
                        PrefUtil.setBoolValue("isExit", false)
                    } catch (err: Throwable) {
                        if (Logger.canLog) Logger.writeLog(Logger.getTAG_DECO(), "Popup service start failed : $err")
                    }
                } else {
                    EventDispatcher.dispatchEvent(76, intent.getParcelableExtra<Parcelable>("data"))
                }
            }
            "chance" -> ChanceManager.handleChanceEvent(intent)
            "zero" -> handleZeroChanceEvent()
            "check!" -> {
                if (Logger.canLog) Logger.writeLog(Logger.getTAG_DECO(), "handleConditionSchedule")
                // The check is run against the device wall-clock time.
                ExclamationMngr.checkExclamation(System.currentTimeMillis())
            }
            "show!" -> {
                if (Logger.canLog) Logger.writeLog(Logger.getTAG_DECO(), "handleConditionNotiSchedule")
                val time = MyTime().setToNow()
                // The notice is dispatched only when MyTime reports hour 18 or later; earlier
                // deliveries are only logged.
                if (time.hour >= 18) {
                    EventDispatcher.dispatchEvent(76, null)
                } else {
                    if (Logger.canLog) Logger.writeLog(Logger.getTAG_DECO(), "Time Error : ${time.hour}")
                }
            }
            "roadPush" -> RoadPushManager.handleRoadPushEvent()
            "street" -> StreetPetManager.tryVisitPet(false, null)
            "dailyData" -> GetDailyDataMngr.startCheck()
            "dailyReport" -> checkDailyReport(context)
        }
    }

    companion object {
        /**
         * Keeps today's day, month and year and sets the time fields to 0, 0 and 12. If that
         * instant has already passed, one day (86400000 ms) is added, so the alarm always lies in
         * the future. Cancel followed by set replaces any earlier "zero" alarm. RTC does not wake
         * the device, so delivery may wait until the device is next awake.
         */
        fun reserveZeroTimeEvent(context: Context) {
            val time = System.currentTimeMillis()  // UTC
            val t = MyTime(time)
            t.set(0, 0, 12, t.monthDay, t.month, t.year)
            var alarmTime = t.toMillis(false)
            if (alarmTime < time) {
                alarmTime += 86400000L
            }

            val alarmIntent = Intent(context, HelloPetAlarmReceiver::class.java)
            alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
            alarmIntent.putExtra("cmd", "zero")
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = flags or PendingIntent.FLAG_IMMUTABLE
            }
            val pendingIntent = PendingIntent.getBroadcast(context, 31, alarmIntent, flags)
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            mgr.cancel(pendingIntent)
            mgr.set(AlarmManager.RTC, alarmTime, pendingIntent)
        }

        /**
         * Reports "daily_report" at most once per 24 hours of server time, keyed on
         * LastDailyReportTime, and then arms the next check. checkTime keeps the stored value from
         * before the report. Example: stored T with now C = T + 3h gives no report, and the next
         * alarm is at T + 1 day + 1 min. Stored 0 gives a report, checkTime = C + 1 day, and the
         * alarm is at C + 1 day + 1 min.
         */
        fun checkDailyReport(context: Context) {
            if (Logger.canLog) Logger.writeLog("checkDailyReport")
            val curTime = AppConfig.getCurrentServerTime()
            var checkTime = PrefUtil.getConfigLong("LastDailyReportTime", 0)

            if (curTime >= checkTime + 86400000L) {
                AnalyticsManager.reportEvent("daily_report")

                PrefUtil.setConfigLong("LastDailyReportTime", curTime)
                if (Logger.canLog) Logger.writeLog("Daily Report!!")
            }

            if (checkTime == 0L) checkTime = curTime
            checkTime += 86400000L
            // When the stored time is more than a day old, T + 1 day is already past, so the next
            // check is pulled to now + 1 min. With the extra minute below, the alarm lands 2
            // minutes from now.
            if (checkTime < curTime) checkTime = curTime + 60000L   // 1분 뒤에 실행

            // The alarm is set on the device clock, so the server-based time is converted first.
            val alarmTime = AppConfig.convertServerToDeviceTime(checkTime + 60000L)    // 1분 뒤에 실행
            PetAlarmManager.reserveDailyReport(context, alarmTime)
            if (Logger.canLog) Logger.writeLog("Next Daily Report Time : " + TimeUtil.getDateTimeString(checkTime))
        }

        /**
         * On API 31 and later it uses an exact wake-up alarm when the app may schedule one. A
         * denial or any thrown error falls back to an inexact set.
         */
        private fun setAlarm(mgr: AlarmManager, alarmTime: Long, pendingIntent: PendingIntent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    if (mgr.canScheduleExactAlarms()) {
                        mgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
                        return
                    }
                } catch (ignored: Throwable) {
                }
            }
            mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
        }

        /**
         * Nothing is scheduled without an account. The PendingIntent must match cancelSync's: same
         * component, action and request code 40.
         */
        fun reserveSync(time: Long) {
            if (!MyProfile.hasAccount) return

            val context = AppInstance.context
            val alarmIntent = Intent(context, HelloPetAlarmReceiver::class.java)
            alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
            alarmIntent.putExtra("cmd", "syncToken")
            val pendingIntent = PendingIntent.getBroadcast(context, 40, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            mgr.cancel(pendingIntent)
            setAlarm(mgr, time, pendingIntent)
        }

        /**
         * Cancelling matches on component, action and request code; extras play no part in
         * PendingIntent equality, so the same request code is what makes this reach the alarm from
         * reserveSync.
         */
        fun cancelSync() {
            val context = AppInstance.context
            val alarmIntent = Intent(context, HelloPetAlarmReceiver::class.java)
            alarmIntent.action = "com.qualavik.mylittlepet.ALARM"
            alarmIntent.putExtra("cmd", "syncToken")
            val pendingIntent = PendingIntent.getBroadcast(context, 40, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            mgr.cancel(pendingIntent)
        }
    }
}
