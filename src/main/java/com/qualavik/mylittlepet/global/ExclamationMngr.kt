/*
 * Keeps one timed exclamation item per entry of the exclamation_info resource array and schedules
 * when each comes due. init builds the items, loads their saved state (first migrating the
 * old-format file if it exists), and then calls checkExclamation. checkExclamation resets expired
 * items, posts a notification or an event, saves, and sets an alarm for the next expiry. Lookup by
 * type only works if items are in enum order, which init sets up.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import com.qualavik.mylittlepet.util.TimeUtil

object ExclamationMngr {
    /**
     * init fills this in resource-array order, giving the Nth entry the Nth ExclamationType, so
     * findExclamationData can index it by ordinal; it is empty before init and after logout.
     */
    var items : Array<ExclamationData> = arrayOf()

    /**
     * Setting true runs checkExclamation at once; setting false runs nothing, so an alarm already
     * set stays in place.
     */
    var canShow : Boolean = false
        set(v) {
            field = v
            if (v) {
                checkExclamation(System.currentTimeMillis())
            }
        }

    val activeExclamations : Array<ExclamationData>
        get() {
            if (items.isEmpty() || canShow == false) return arrayOf()
            val list = ArrayList<ExclamationData>()
            items.forEach {
                if (it.hasExclamation())
                    list.add(it)
            }
            // Longest interval first, e.g. a 3-day item comes before a 1-day one; sortWith is
            // stable, so equal intervals keep their order.
            list.sortWith { left, right ->
                when {
                    left.interval > right.interval -> -1
                    left.interval < right.interval -> 1
                    else -> 0
                }
            }
            return list.toTypedArray()
        }

    /**
     * Written by checkExclamation as the soonest-due item plus its due time; null when there are
     * no items, and after logout.
     */
    var snapshotInfo : String? = null

    fun init(context:Context) {
        // The setter fires here, before the items below are rebuilt, so that check uses whatever
        // items are already present.
        canShow = "1" == PrefUtil.getConfigString("setting.home.show_exclamation", "1")
        val default = context.resources.getStringArray(R.array.exclamation_info)
        val now = System.currentTimeMillis()
        val types = ExclamationData.ExclamationType.values()
        var index = 0
        items = default.map {
            val days = it.split("|")[5]
            // Field 5 is days, cut to whole minutes and then turned into ms, e.g. "0.5" becomes
            // 720 min, which is 43,200,000 ms.
            val interval = (days.toFloat() * 24 * 60).toLong() * 60 * 1000
            index ++
            ExclamationData(types[index-1], interval, now)
        }.toTypedArray()

        // When the old file exists, its data is converted into the new-format file; otherwise the
        // new-format file is read.
        var file = getFilename(context, true)
        if (FileUtil.fileExists(file)) {
            val loader = ExclamationData::class.java.classLoader!!
            val bundle = FileUtil.readBundleFromFile(loader, file)
            if (bundle != null) {
                items.forEach {
                    // A failing item is skipped so the others still load; it keeps the defaults
                    // built above.
                    try {
                        it.loadFromOldBundle(bundle)
                    }
                    catch (t: Throwable) {
                    }
                }
                saveToFile(context)
            }
            // The old file is removed whether or not its bundle could be read.
            FileUtil.deleteFileWthBackup(file)
        }
        else {
            val bundle = PersistentMngr.readFromFile(getFilename(context, false))
            if (bundle != null) {
                items.forEach {
                    try {
                        it.loadFromBundle(bundle)
                    }
                    catch (t: Throwable) {
                    }
                }
            }
        }

        checkExclamation(now)
    }

    fun logout(context:Context) {
        // Only the new-format file is deleted; setting canShow to false triggers no check.
        FileUtil.deleteFileWthBackup(getFilename(context, false))
        items = arrayOf()
        snapshotInfo = null
        canShow = false
    }

    fun saveToFile(context: Context) {
        // Every item writes into this one shared bundle, which is then written whole to
        // Exclamation2.dat.
        val b = PersistentBundle()
        items.forEach {
            it.saveToBundle(b)
        }

        WriteBundleCommand(b, getFilename(context, false)).execute()
    }

    fun updateLocale() {
        val context = AppInstance.context
        // Unlike init, this also requires the support_interactive_balloon resource flag.
        canShow = context.resources.getBoolean(R.bool.support_interactive_balloon)
                && "1" == PrefUtil.getConfigString("setting.home.show_exclamation", "1")
        if (canShow) {
            checkExclamation(System.currentTimeMillis())
        }
    }

    private fun getFilename(context: Context, isOld:Boolean) : String {
        return context.filesDir.toString() + if (isOld) "/Exclamation.dat" else "/Exclamation2.dat"
    }

    /**
     * 느낌표 체크, 전달받은 현재 시간에 대해 각각의 느낌표 타이머 만료 여부를 체크.
     * 그 중에서 남은 시간이 가장 짧은 항목의 만료 시점에 다시 체크할 수 있도록 AlarmManager에 알람을 등록한다(이때 RequestCode=19)
     * @param now 현재 시간
     */
    fun checkExclamation(now: Long) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_DECO, "checkExclamation")

        val context = AppInstance.context
        // True only when isExit is unset or false and an interactive home pet exists.
        val petHome = !PrefUtil.getBoolValue("isExit", false) && MyProfile.mpPets.getInteractiveHomePet() != null
        // 60 days, or 5,184,000,000 ms. It caps the next check and is the delay used when items is
        // empty.
        var minRemainTime = 24 * 60 * 60 * 1000L * 60
        var minRemainItem : ExclamationData? = null
        var maxExItem : ExclamationData? = null
        var hasNewValue = false
        items.forEach {
            var remainTime = it.getRemainTime(now)
            // Zero marks an expired item: it is reset, and its new remaining time counts toward
            // the next alarm.
            if (remainTime == 0L) {
                it.resetAction(now, petHome)
                // Only when the pet is away is an item kept for a notification; among expired
                // items, the one with the longest interval wins.
                if (!petHome && (maxExItem == null || it.interval > maxExItem!!.interval)) {
                    maxExItem = it
                }
                remainTime = it.getRemainTime(now)
                hasNewValue = true
            }
            if (remainTime < minRemainTime) {
                minRemainTime = remainTime
                minRemainItem = it
            }
        }

        if (hasNewValue) {
            // An item is set only when the pet is away, so the else branch covers the pet-at-home
            // case.
            if (maxExItem != null) {
                showNotification(maxExItem!!)
            } else {
                val time = MyTime(now)
                if (time.hour >= 18) {
                    // 18:00 ~ 23:59 시간대면 지금 이벤트가 발생할 수 있도록 함
                    EventDispatcher.dispatchEvent(76, null)
                } else {
                    // 18:00 알람 예약
                    time.setToDayStart()
                    // E.g. at 09:30 this is today's start plus 18 h, giving today at 18:00.
                    reserve6PM(time.toMillis(false) + 18 * 60 * 60 * 1000L)
                }
            }

            // 변경 내용 저장
            saveToFile(context)
        }

        // E.g. if items have 2 h and 5 h left, the next check is at now + 2 h.
        val nextDateTime = now + minRemainTime
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_DECO, "Exclamation Check Time : " + TimeUtil.getDateTimeString(nextDateTime))
        }
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "check!")
        // Request code 19 with the same intent matches the earlier PendingIntent, so cancel
        // followed by set replaces any pending check alarm. FLAG_IMMUTABLE is added only from M
        // on, where the constant exists.
        val sender = PendingIntent.getBroadcast(context, 19, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.cancel(sender)
        // 지정한 시간에 앱이 실행되도록 Alarm 등록
        mgr.set(AlarmManager.RTC, nextDateTime, sender)

        snapshotInfo = if (minRemainItem != null) {
            val remainTimeInfo = TimeUtil.getDateTimeString(nextDateTime)
            minRemainItem!!.toString() + " : " + remainTimeInfo
        } else null
    }

    /**
     * Uses request code 20 and cmd "show!". Any earlier 6 PM alarm is cancelled before the new one
     * is set.
     */
    private fun reserve6PM(reserveTime: Long) {
        val context = AppInstance.context
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "show!")
        val sender = PendingIntent.getBroadcast(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.cancel(sender)
        // 지정한 시간에 앱이 실행되도록 Alarm 등록
        mgr.set(AlarmManager.RTC, reserveTime, sender)
    }

    private fun showNotification(item: ExclamationData) {
        val nowTime = MyTime().setToNow()
        // Before 18:00 nothing is posted, and no later retry is scheduled here.
        if (nowTime.hour < 18) return

        val context = AppInstance.context
        val intent = Intent(context, HelloPetAlarmReceiver::class.java)
        intent.putExtra("type", "ZZ")
        intent.putExtra("cmd", "popup")
        intent.putExtra("data", item as Parcelable)
        intent.putExtra("message", item.getMessage())
        intent.putExtra("notiType", "GCM")
        intent.putExtra("isNotification", "Y")
        // This intent has no action, so it does not match the request-code-20 intent from
        // reserve6PM.
        val contentIntent = PendingIntent.getBroadcast(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))

        PushNotiManager.newProcessPushNotiMessage(intent, contentIntent)
    }

    fun resetExclamation(type: ExclamationData.ExclamationType) {
        val item = findExclamationData(type)
        if (item == null) {
            return
        }
        val now = System.currentTimeMillis()
        // The reset is always done as if the pet were away. checkExclamation below may save again
        // if other items have expired.
        item.resetAction(now, false)
        saveToFile(AppInstance.context)
        checkExclamation(now)
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_DECO, "Reset Exclamation : " + type)
        }
    }

    private fun findExclamationData(type: ExclamationData.ExclamationType) : ExclamationData? {
        // Relies on init's enum-order build: a type's ordinal is its index in items.
        return if (items.isEmpty()) null else items[type.ordinal]
    }

    fun test(intent:Intent) {
        var value = intent.getStringExtra("value")
        // A missing value becomes an empty string, which matches no keyword, so only the check
        // below runs.
        if (value == null) value = ""

        val now = System.currentTimeMillis()
        if ("cookie" == value) {
            items[ExclamationData.ExclamationType.CookieCharge.ordinal].test(now)
        }

        if ("friend" == value) {
            items[ExclamationData.ExclamationType.Adoption.ordinal].test(now)
        }
        if ("cafe" == value) {
            items[ExclamationData.ExclamationType.PetCafe.ordinal].test(now)
        }

        if ("play" == value) {
            items[ExclamationData.ExclamationType.PlayPet.ordinal].test(now)
        }
        if ("heart" == value) {
            items[ExclamationData.ExclamationType.MasterRoad.ordinal].test(now)
        }
        if ("game" == value) {
            items[ExclamationData.ExclamationType.Game.ordinal].test(now)
        }

        // The test items are then checked with the same now.
        checkExclamation(now)
    }

}
