/*
 * Schedules and runs evening visits from a street pet. init loads firstTime and reservedTime,
 * moving an older Bundle file into the persistent format. start reads the app's pet start time and
 * arms an alarm through scheduleNextVisitPet. When tryVisitPet runs, a chance that drops after the
 * first two days picks a pet the user does not own, or a given one, and visitPet turns it into a
 * push message. The next visit is then rescheduled for a later day, and each new reservedTime is
 * written back through saveToFile.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetInfo

object StreetPetManager {
    /**
     * Time the user started with a pet, read from config; zero skips the same-day check.
     */
    var startPetTime: Long = 0
    /**
     * Wall-clock millis of the next planned visit, also used as the alarm trigger time.
     */
    var reservedTime: Long = 0
    /**
     * Millis of the first load that had no saved state; tryVisitPet counts days from it.
     */
    var firstTime: Long = 0

    fun init() {
        loadFromFile()
    }

    private fun getFilename(context: Context, isOld: Boolean): String
        = context.filesDir.toString() + if (isOld) "/streetPet2.dat" else "/streetPet3.dat"

    private fun saveToFile() {
        val context = AppInstance.context
        val bundle = PersistentBundle()
        saveInstanceState(bundle)

        WriteBundleCommand(bundle, getFilename(context, false)).execute()
    }

    /**
     * The old file wins when present: its values are copied into the new file and it is deleted,
     * so this migration runs once. An unreadable old file is deleted too, and its fresh defaults
     * are saved only when a later reschedule calls saveToFile.
     */
    private fun loadFromFile() {
        val context = AppInstance.context
        val oldFilename = getFilename(context, true)
        if (FileUtil.fileExists(oldFilename)) {
            val bundle = FileUtil.readBundleFromFile(javaClass.classLoader!!, oldFilename)
            if (bundle == null) {
                firstTime = System.currentTimeMillis()
                reservedTime = 0
            } else {
                restoreOldInstanceState(bundle)
                saveToFile()
            }
            FileUtil.deleteFileWthBackup(oldFilename)
        } else {
            val bundle = PersistentMngr.readFromFile(getFilename(context, false))
            if (bundle == null) {
                firstTime = System.currentTimeMillis()
                reservedTime = 0
            } else {
                restoreInstanceState(bundle)
            }
        }
    }

    private fun saveInstanceState(outState: PersistentBundle) {
        outState.putLong("firstTime", firstTime)
        outState.putLong("reservedTime", reservedTime)
    }

    private fun restoreInstanceState(savedInstanceState: PersistentBundle) {
        // An exception keeps whatever fields were read before the failing call.
        try {
            firstTime = savedInstanceState.getLong("firstTime")
            reservedTime = savedInstanceState.getLong("reservedTime")
        } catch (ignore: Throwable) {
        }
    }

    private fun restoreOldInstanceState(savedInstanceState: Bundle) {
        try {
            firstTime = savedInstanceState.getLong("firstTime")
            reservedTime = savedInstanceState.getLong("reservedTime")
        } catch (ignore: Throwable) {
        }
    }

    fun start() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_STREET, "StreetPetManager start")
        startPetTime = PrefUtil.getConfigLong("app.start.pet.time", 0)
        scheduleNextVisitPet(false)
    }

    /**
     * Keeps reservedTime unless the day is forced, or the reservation is past or more than two
     * days ahead. In that case it picks 19:00 plus a random offset, today or tomorrow. For
     * example, at 10:00 with a stale reservation the visit lands at 19:00 today plus the offset,
     * and at 23:30 it moves to tomorrow. The alarm is re-armed on every call.
     */
    fun scheduleNextVisitPet(forceNextDay: Boolean) {
        val currentTime = System.currentTimeMillis()
        var forceNextDay = forceNextDay
        // A pet started today pushes the first visit to tomorrow.
        if (!forceNextDay && startPetTime != 0L && MyTime.isSameDay(currentTime, startPetTime)) {
            // 오늘 시작했으면 내일 예약
            forceNextDay = true
        }

        // 172800000 ms is two days; a reservation further ahead than that is replaced.
        if (forceNextDay || reservedTime <= currentTime || reservedTime - currentTime > 172800000) {
            val t = MyTime().setToNow()
            if (forceNextDay || t.hour >= 23) {
                // 현재 시간이 이미 23시가 넘으면 다음날로...
                val tomorrow: Long = 86400000L
                t.set(t.toMillis(true) + tomorrow)
            }
            // Moves t to 19:00:00 on its current date, keeping the day chosen above.
            t.set(0, 0, 19, t.monthDay, t.month, t.year)
            // 14400000 ms is four hours, the bound given to getRandomInt for the offset past
            // 19:00.
            reservedTime = t.toMillis(true) + AppInstance.getRandomInt(14400000)

            saveToFile()
        }

        // ALARM SET
        val context = AppInstance.context
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "street")
        // FLAG_IMMUTABLE exists from API 23, so older devices get no extra flag.
        val flag = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        // Request code 11 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so cancel then set
        // replaces any earlier street alarm instead of adding another.
        val alarmIntent = PendingIntent.getBroadcast(
            context,
            11,
            intent,
            flag or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(alarmIntent)
        // RTC does not wake the device; an alarm due while the device sleeps is delivered when it
        // next wakes.
        alarmMgr.set(AlarmManager.RTC, reservedTime, alarmIntent)
    }

    /**
     * Visits only with an account, and force skips the chance roll. The next visit is rescheduled
     * for a later day in every case.
     */
    fun tryVisitPet(force: Boolean, petId: String?) {
        var boardingPassOK = false
        if (MyProfile.hasAccount) {
            // Counts the first day as 1: 30 hours after firstTime gives (30 + 24) / 24 = 2.
            var days: Long = ((System.currentTimeMillis() + 86400000L - firstTime) / 86400000L)
            if (days < 1) days = 1
            // Integer division: day 1 gives 2 * 100 + 10 = 210, capped to 100, and day 2 gives
            // 110, also capped to 100. From day 3 on it gives 0 + 10 = 10. The roll passes when
            // the random draw is below percent.
            var percent = 2 / (days.toInt()) * 100 + 10
            if (percent > 100) percent = 100
            if (percent - AppInstance.getRandomInt(100) > 0) boardingPassOK = true

            if (force || boardingPassOK) {
                var petInfo: RawDataPet? = null
                if (petId == null) {
                    // 새로운 펫만
                    petInfo = getVisitPet(true)
                } else {
                    // An id that is not found falls through to any pet below.
                    petInfo = RawData.current.findPetData(petId)
                }
                if (petInfo == null) {
                    petInfo = getVisitPet(false)
                }
                visitPet(petInfo)
            }
        }

        scheduleNextVisitPet(true)
    }

    /**
     * Scans every pet once, starting at a random index and wrapping around. It returns the first
     * eligible pet whose resource loads, or null if none does.
     */
    fun getVisitPet(noPetOnly: Boolean): RawDataPet? {
        val rawDataPets: Array<RawDataPet> = RawData.current.rawDataPets
        val rawDataPetList = rawDataPets.size
        val nSeed = AppInstance.getRandomInt(rawDataPetList)

        for (i in 0..<rawDataPetList) {
            // With 5 pets and nSeed 3 the order is 3, 4, 0, 1, 2.
            val rawDataPet = rawDataPets[(nSeed + i) % rawDataPetList]
            if (noPetOnly && MyProfile.mpPets.hasPetId(rawDataPet.objId)) {
                // 보유하지 않은 펫만 대상일때는 보유하고 있는 펫은 제외
                continue
            }
            if ("2010" == rawDataPet.objId) {
                // 2010 펫은 제외
                continue
            }
            if (PetInfo.CREATOR.isChick(rawDataPet.objId)) {
                // 병아리 펫은 제외
                continue
            }
            if (ObjResManager.loadObjResource(AppInstance.context, "pet", rawDataPet.objId) != null) {
                return rawDataPet
            }
        }
        return null
    }

    /**
     * Does nothing if there is no pet or its info fails to load. Otherwise it fills the street-pet
     * extras and hands the intent to PushNotiManager.
     */
    fun visitPet(petInfo: RawDataPet?) {
        if (petInfo == null) return

        val context = AppInstance.context
        val petObj = ObjResManager.loadPetInfo(context, petInfo.objId) ?: return

        val intent = Intent()
        intent.putExtra("type", "SC")
        var message = context.getString(R.string.message_ui_street_push_message)
        // Fills the localized template with the loaded pet's name.
        message = String.format(message, petObj.name)
        intent.putExtra("message", message)
        intent.putExtra("petId", petInfo.objId)
        intent.putExtra("petName", context.getString(R.string.message_ui_street_pet_name))
        intent.putExtra("expiredDate", "" + (System.currentTimeMillis() + 180))
        intent.putExtra("petMessage", context.getString(R.string.message_ui_street_pet_message))
        intent.putExtra("friendUid", "-1")
        intent.putExtra("petUid", "-1")
        intent.putExtra("imageUrl", "res:/2131231617")
        intent.putExtra("isNotification", "N")
        PushNotiManager.newProcessPushNotiMessage(intent, null)
    }
}

/**
 * Log tag for this manager, built from Logger.appName.
 */
val Logger.TAG_STREET: String
    get() = Logger.appName + "_Street"
