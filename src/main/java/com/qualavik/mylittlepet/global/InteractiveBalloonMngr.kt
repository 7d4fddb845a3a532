/*
 * Decides when an interactive balloon may appear and tracks it from creation to expiry. A per-day,
 * per-member random offset from getTimeOffset delays the start of three daily windows (morning,
 * afternoon and evening). reschedule sets an alarm for the next window start, and when that alarm
 * fires, handleInteractiveSchedule dispatches event 77 and schedules the next one. Reading
 * currentBalloon creates the balloon for the current window on demand, or returns null outside a
 * window or when the window was already used today. A balloon lives for BALLOON_DURATION;
 * expireCurrentBalloon clears it, can append it to a short history in logs, and persists the state
 * through saveToFile.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.util.TimeUtil

import java.util.Random

/**
 * [File name]      InteractiveBalloonMngr.kt
 * [Description]    Interative Balloon 처리 매니저
 */

object InteractiveBalloonMngr {
    var logs = ArrayList<InteractiveLog>()
    /**
     * Newest history entry, because expireCurrentBalloon appends to the end; null when logs is
     * empty.
     */
    val lastLog: InteractiveLog?
        get() {
            return if (logs.isEmpty()) null else logs.last()
        }
    /**
     * Formatted time of the next scheduled alarm, written by reschedule and reset to null on
     * logout.
     */
    var snapshotInfo: String? = null
    /**
     * Balloon for the current window; it is persisted with logs and is cleared only by
     * expireCurrentBalloon or logout.
     */
    private var _currentBalloon: InteractiveLog? = null
    /**
     * Reading this property has side effects: it may expire the stored balloon (which writes the
     * file), and it may create and store a new balloon.
     */
    val currentBalloon: InteractiveLog?
        get() {
            if(Logger.canLog) Logger.writeLog("getCurrentBalloon")
            // When ExclamationMngr.canShow is false, nothing is checked or created.
            if(!ExclamationMngr.canShow) return null
            val now = MyTime().setToNow()
            val nowTimeMillis = now.toMillis(false)
            // Expiring first means a balloon older than BALLOON_DURATION, or dated in the future,
            // is not returned just below.
            checkCurrentExpired(nowTimeMillis)
            if(_currentBalloon != null) {
                return _currentBalloon
            }
            // RegDate일때는 터지지 않도록...
            if(MyTime.isSameDay(nowTimeMillis, MyProfile.mpProfile.regDate)) {
                // No balloon appears on the profile's registration day.
                if(Logger.canLog) Logger.writeLog("Same day with RegDate")
                return null
            }

            // reschedule uses the same seed, so these windows open at the same times the alarm was
            // set for.
            val timeOffset = getTimeOffset(now)

            now.setToDayStart()
            val baseTimeMillis = now.toMillis(false)

            // 시간대 (8시, 12시, 17시, 22시), 시작 시각에만 오프셋 적용
            // 당일 08:00
            val fromMorningTimeMillis = baseTimeMillis + MORNING_HOUR * DateUtils.HOUR_IN_MILLIS
            // 당일 12:00
            val fromAfternoonTime = baseTimeMillis + AFTERNOON_HOUR * DateUtils.HOUR_IN_MILLIS
            // 당일 17:00
            val fromEveningTime = baseTimeMillis + EVENING_HOUR * DateUtils.HOUR_IN_MILLIS
            // 당일 22:00
            val fromNightTime = baseTimeMillis + END_HOUR * DateUtils.HOUR_IN_MILLIS

            // 8,12,17,22시의 설정 기간이 아니면 무시
            val isUpdateTime = ((nowTimeMillis >= fromMorningTimeMillis + timeOffset && nowTimeMillis < fromAfternoonTime) ||
                    (nowTimeMillis >= fromAfternoonTime + timeOffset && nowTimeMillis < fromEveningTime) ||
                    (nowTimeMillis >= fromEveningTime + timeOffset && nowTimeMillis < fromNightTime))
            // The windows are [08:00+offset, 12:00), [12:00+offset, 17:00) and [17:00+offset,
            // 22:00); the offset only delays each start. With a 30 minute offset, 12:10 falls
            // outside every window and null is returned.
            if(!isUpdateTime) {
                if(Logger.canLog) Logger.writeLog("Not Interactive Balloon Time")
                return null
            } else {
                val lastLog = lastLog
                if(lastLog!= null && MyTime.isSameDay(nowTimeMillis, lastLog.time)) {
                    val lastLogTimeOffset = lastLog.time - baseTimeMillis

                    // Whole hours since midnight. The (hour-7)/5 check below maps 8–11 to 0, 12–16
                    // to 1 and 17–21 to 2, one bucket per window. For example, a log at 13:05 and
                    // a current time of 16:40 both give 1, so no second afternoon balloon is
                    // created.
                    val hour = ((nowTimeMillis - baseTimeMillis) / DateUtils.HOUR_IN_MILLIS).toInt()
                    val lastLogHour = (lastLogTimeOffset / DateUtils.HOUR_IN_MILLIS).toInt()

                    // 이미 같은 시간대에 표시함
                    if(((hour-7) / 5) == ((lastLogHour - 7) / 5)) {
                        if(Logger.canLog) Logger.writeLog("Already Interactive Balloon Shown")
                        return null
                    }
                }
                // The new balloon is stamped with the current time, which starts its
                // BALLOON_DURATION lifetime and becomes its time in history later.
                _currentBalloon = InteractiveLog("", "", nowTimeMillis, -1)
                if(Logger.canLog) Logger.writeLog("New Interactive Balloon : $_currentBalloon")
                return _currentBalloon
            }
        }

    const val MORNING_HOUR = 8
    const val AFTERNOON_HOUR = 12
    const val EVENING_HOUR = 17
    const val END_HOUR = 22

    /**
     * The result depends only on the day and the member: the seed combines year, month and day
     * with memberUid's hash, so repeated calls on the same day return the same offset.
     */
    fun getTimeOffset(t: MyTime) : Long
    {
        val offset = (t.year * 11 + t.month * 31 + t.monthDay * 13)
        val seed = if(MyProfile.memberUid.isNotEmpty()) (offset + MyProfile.memberUid.hashCode()) else offset
        val random = Random()
        random.setSeed(seed.toLong())

        // 0 ~ 7200초 사이의 임의 오프셋 (ms)
        val randomTimeOffset = random.nextInt(7200) * 1000L

        // The range is 0 to 7,199,000 ms, just under two hours. For example, if nextInt returns
        // 1800 the offset is 1,800,000 ms, so the morning window opens at 08:30.
        return randomTimeOffset
    }

    fun getDurationSeconds(time: Long): Long  = time / 1000

    // 알람 설정 (매 8시, 12시, 17시 + 임의 오프셋)
    fun reschedule() {
        // Picks the earliest of today's 08:00, 12:00 and 17:00 (each plus today's offset) that is
        // still ahead. If none is, it picks tomorrow's 08:00 plus tomorrow's own offset.
        val now = MyTime().setToNow()
        val nowTimeMillis = now.toMillis(false)

        // 만료된 풍선 정리
        checkCurrentExpired(nowTimeMillis)

        now.setToDayStart()
        val baseTimeMillis = now.toMillis(false)

        // 8시, 12시, 17시
        var timeOffset = getTimeOffset(now)
        // 당일 08:00
        var nextTimeMillis = baseTimeMillis + MORNING_HOUR * DateUtils.HOUR_IN_MILLIS + timeOffset
        // 당일 12:00
        val fromMorningTimeMillis = baseTimeMillis + AFTERNOON_HOUR * DateUtils.HOUR_IN_MILLIS + timeOffset
        // 당일 17:00
        val fromAfternoonTime = baseTimeMillis + EVENING_HOUR * DateUtils.HOUR_IN_MILLIS + timeOffset

        // Example: with a 30 minute offset, a current time of 12:10 is past 08:30 but before
        // 12:30, so the alarm is set for 12:30; at 17:45 the else branch moves it to the next day.
        if(nowTimeMillis >= nextTimeMillis) { // 08:00을 지났다면, 12:00로
            if(nowTimeMillis < fromMorningTimeMillis)
                nextTimeMillis = fromMorningTimeMillis
            else if(nowTimeMillis < fromAfternoonTime) { // 17:00으로
                nextTimeMillis = fromAfternoonTime
            } else {
                // Adds one day to the day start and recomputes the offset from that date, because
                // the seed depends on the date.
                now.set(now.toMillis(false) + DateUtils.DAY_IN_MILLIS) //다음날 08:00
                timeOffset = getTimeOffset(now)
                nextTimeMillis = now.toMillis(false) + MORNING_HOUR * DateUtils.HOUR_IN_MILLIS + timeOffset
            }
        }

        if(Logger.canLog) Logger.writeLog("Interactive Alarm Date : ${TimeUtil.getDateTimeString(nextTimeMillis)}, Offset : ${getDurationSeconds(timeOffset)}")

        val context = AppInstance.context
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        // intent 설정
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "interactive")
        // The fixed request code 21, action and receiver class produce a matching PendingIntent on
        // every call, so each call replaces the earlier alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(context,
            21, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))

        // intent 서비스 등록, 취소
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        // RTC fires at wall-clock time and does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, nextTimeMillis, pendingIntent)
        snapshotInfo = TimeUtil.getDateTimeString(nextTimeMillis)
    }

    /**
     * Alarm entry point: notifies listeners with event 77 and then sets the next alarm, so each
     * firing schedules the one after it.
     */
    fun handleInteractiveSchedule() {
        if(Logger.canLog) Logger.writeLog("handleInteractiveSchedule")
        EventDispatcher.dispatchEvent(77, null)
        reschedule()

    }

    /**
     * Forces a balloon dated two seconds ago, well within its lifetime, and clears history so
     * neither the same-window check nor the resource exclusion applies. The optional "value" extra
     * is parsed as an Int and falls back to 0 when it is missing or not a number.
     */
    fun test(intent: Intent) {
        val timeDelta = 2000L
        var value = 0
        try {
            val strValue = intent.getStringExtra("value")
            value = strValue?.toInt() ?: 0
        } catch(_: Throwable) {}

        logs.clear()
        _currentBalloon = InteractiveLog("", "", System.currentTimeMillis() - timeDelta, -1)
        EventDispatcher.dispatchEvent(77, value)
        reschedule()
    }

    /**
     * isOld selects the legacy parcel-bundle file; otherwise the name is the PersistentBundle file
     * that saveToFile writes.
     */
    fun getFilename(context: Context, isOld: Boolean) : String {
        return context.filesDir.toString() + (if(isOld) "/Interactive.dat" else "/Interactive2.dat")
    }

    /**
     * When the legacy file exists, it is read, the state is rewritten in the new format, and the
     * legacy file is deleted; otherwise the new file is loaded. A read error is printed and leaves
     * any field already assigned. Every path ends by rescheduling the alarm.
     */
    fun init(context: Context) {
        val filename = getFilename(context, true)
        if(FileUtil.fileExists(filename)) {
            val bundle = FileUtil.readBundleFromFile(InteractiveLog::class.java.classLoader!!, filename)
            bundle?.let { data ->
                try {
                    logs = data.getParcelableArrayList("logs") ?: ArrayList()
                    _currentBalloon = data.getParcelable("currentBalloon")
                    saveToFile(context)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            // The legacy file is deleted even when reading it failed, so it is read at most once.
            FileUtil.deleteFileWthBackup(filename)
        } else {
            val bundle = PersistentMngr.readFromFile(getFilename(context, false))
            bundle?.let { data ->
                try {
                    logs = data.getPersistentArrayList("logs") as ArrayList<InteractiveLog>? ?: ArrayList()
                    _currentBalloon = data.getPersistent("currentBalloon") as InteractiveLog?
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        reschedule()
    }

    /**
     * Removes the persisted file and resets all in-memory state.
     */
    fun logout(context: Context) {
        FileUtil.deleteFileWthBackup(getFilename(context, false))
        snapshotInfo = null
        logs.clear()
        _currentBalloon = null
    }

    /**
     * Writes logs and the current balloon under the same keys that init reads back.
     */
    fun saveToFile(context: Context) {
        val bundle = PersistentBundle()
        bundle.putPersistentArrayList("logs", logs)
        bundle.putPersistent("currentBalloon", _currentBalloon)
        WriteBundleCommand(bundle, getFilename(context, false)).execute()
    }

    /**
     * Does nothing when there is no balloon. Otherwise it blanks the balloon's info and moves it
     * into history, so its window still counts as used for the same-window check in
     * currentBalloon.
     */
    fun cancelCurrentLog() {
        val currentBalloon = _currentBalloon ?: return
        if(Logger.canLog) Logger.writeLog("Cancel Current Interactive Log")
        currentBalloon.updateInfo("", "", -1)
        expireCurrentBalloon(currentBalloon, true)
    }

    /**
     * Expires the balloon without adding it to history when the current time is before its stamp
     * (for example after the clock moved back) or more than BALLOON_DURATION after it; a balloon
     * created at 09:00 and checked at 09:10:01 is expired.
     */
    private fun checkCurrentExpired(now: Long) {
        _currentBalloon?.let {
            if(Logger.canLog) Logger.writeLog("checkCurrentExpired : $it")
            val timeMillis = it.time
            if(now < timeMillis || now > (timeMillis + BALLOON_DURATION)) {
                expireCurrentBalloon(it, false)
            }
        }
    }

    /**
     * Scans the pet's info array circularly from a random start (for example n=5 and start 3 gives
     * 3, 4, 0, 1, 2). It returns the first index whose string starts with petId and that differs
     * from the resIndex of the first two history entries. It returns -1 for an empty array or when
     * no entry qualifies.
     */
    fun getResIndex(petId: String): Int {
        var latest = -1
        var second = -1
        if(logs.size > 0) {
            latest = logs[0].resIndex
            if(logs.size > 1) {
                second = logs[1].resIndex
            }
        }
        val infoStringArray = InteractiveLog.getInfoStringArray(petId)
        val n = infoStringArray.size

        if(n == 0) return -1

        val startIdx = AppInstance.getRandomInt(n)
        for (idx in 0 until n) {
            val i = (idx + startIdx) % n
            if (infoStringArray[i].startsWith(petId)) {
                if(i != latest && i != second)
                    return i
            }
        }
        return -1
    }
    /**
     * 600,000 ms, which is ten minutes.
     */
    const val BALLOON_DURATION = 600 * 1000L

    /**
     * Acts only when log equals the stored balloon, so an outdated reference cannot clear a newer
     * balloon. With saveLog the balloon is appended and history is trimmed from the front down to
     * the two newest entries. The state is written to file in both cases.
     */
    fun expireCurrentBalloon(log: InteractiveLog, saveLog: Boolean)
    {
        if(_currentBalloon != log)
            return

        if(saveLog) {
            logs.add(_currentBalloon!!)
            while(logs.size > 2)
                logs.removeAt(0)
        }
        if(Logger.canLog) Logger.writeLog("expireCurrentBalloon : $_currentBalloon${if(saveLog) "(Saved)" else ""}")
        _currentBalloon = null
        saveToFile(AppInstance.context)
    }
}
