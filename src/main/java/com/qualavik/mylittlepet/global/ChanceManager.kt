/*
 * Tracks whether a pet chance or a cookie chance is running and keeps one AlarmManager alarm
 * pending for the next chance event. reload derives currentChanceType and endChanceTime from
 * RawData and the profile, and scheduleEvents picks the next event for schedule to arm. Every
 * alarm uses the same receiver, action and request code, so a new one replaces the old.
 * handleChanceEvent takes a fired intent, sets the popup flag and calls reload, which arms the
 * following alarm, so events chain. init starts the chain and listens for event 63; logout cancels
 * the alarm and stops listening.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.util.TimeUtil

object ChanceManager : OnEventDispatchedListener {

    /**
     * Offsets: the cookie start notice comes 12 h (43,200,000 ms) after a cookie chance begins,
     * the pet start notice 10 min after registration, and both end notices 6 h before the chance
     * ends.
     */
    private const val START_COOKIE_CHANCE_NOTI_TIME = 12*60*60*1000L
    private const val END_COOKIE_CHANCE_NOTI_TIME = 6*60*60*1000L
    private const val START_PET_CHANCE_NOTI_TIME = 10*60*1000L
    private const val END_PET_CHANCE_NOTI_TIME = 6*60*60*1000L

    var isInit = false

    var currentChanceType = ChanceType.Empty
    /**
     * Server-time milliseconds; it keeps its last value after a chance ends.
     */
    var endChanceTime = 0L
    var needMyRoomPopup = false
    var needCookieChancePopup = false
    /**
     * Snapshots compared in onEventDispatched to detect changed chance info.
     */
    var lastPcInfo:String? = null
    var lastCcInfo:String? = null

    var scheduledType = ChanceEventType.EndPetChance
    /**
     * Device-clock time of the last armed alarm, not server time.
     */
    var scheduledTime = 0L

    enum class ChanceType {
        Empty, PetChance, CookieChance
    }
    /**
     * The ordinal travels in the alarm intent and is read back by index, so reordering or
     * inserting values changes the meaning of alarms already pending.
     */
    enum class ChanceEventType {
        EndPetChance, StartCookieChance, EndCookieChance, CookieChanceStartNoti, CookieChanceEndNoti, PetChanceStartNoti, PetChanceEndNoti
    }

    // 현재 찬스 정보를 로드한 후, 알림을 설정한다.
    fun reload() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Chance Manager Reload")
        val now = AppConfig.getCurrentServerTime()
        // When no pet chance is active, the type is the cookie chance while one runs, else Empty.
        if (!checkPetChance(now)) {
            // 펫 찬스가 종료되었을 경우, 쿠키 찬스 시작 알림 필요여부를 설정한다.
            val needCookieChanceNoti = (currentChanceType == ChanceType.PetChance)
            currentChanceType = ChanceType.Empty
            // A cookie chance runs cookieChanceDuration from the profile's begin date.
            val ccBeginDate = MyProfile.mpProfile.getCookieChanceBeginDate()
            // The window is half-open: with begin T and duration 24 h, the chance runs for T ≤ now
            // < T+24 h.
            if (now in ccBeginDate until ccBeginDate + RawData.current.cookieChanceDuration) {
                currentChanceType = ChanceType.CookieChance
                endChanceTime = ccBeginDate + RawData.current.cookieChanceDuration
            }
            if (needCookieChanceNoti) {
                needCookieChancePopup = true
            }
        }

        // 현재 시간 기준으로 새로운 알림을 설정한다.
        scheduleEvents(now)
    }

    fun init() {
        // Repeated calls do nothing until logout clears the flag.
        if (isInit) return
        isInit = true
        // Snapshotting before reload means a later event 63 with unchanged info does not reload
        // again.
        lastCcInfo = RawData.current.ccInfo
        lastPcInfo = RawData.current.pcInfo
        reload()

        EventDispatcher.registerObserver(63, this)
    }

    fun logout() {
        if ( !isInit) return
        isInit = false
        val context = AppInstance.context
        // Rebuilds the same receiver, action and request code 17 that schedule uses; Android
        // ignores extras when matching PendingIntents, so this cancels whichever eventType is
        // pending.
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "chance")
        // FLAG_IMMUTABLE only exists from API 23.
        val op = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(context, 17, intent, op or PendingIntent.FLAG_UPDATE_CURRENT);
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi)

        EventDispatcher.unregisterObserver(63, this);
    }

    fun getRemainChanceTime(now: Long) : Long {
        val time = endChanceTime - now
        // Clamped, so an end 1000 ms in the past gives 0, not -1000.
        return if (time < 0) 0L else time;
    }

    fun checkPetChance(now: Long) : Boolean {
        // A zero duration switches the pet chance off entirely.
        if (RawData.current.petChanceDuration == 0L) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Disabled")
            return false
        }
        if (AchievementManager.isAchieved("ad")) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Already Achived")
            return false
        }

        val regDate = MyProfile.mpProfile.regDate
        val pcStartDate = RawData.current.petChanceStartDate
        val pcEndDate = RawData.current.petChanceEndDate
        // A zero bound disables it; otherwise the registration date must lie within both bounds
        // inclusive.
        if (pcStartDate == 0L || regDate < pcStartDate || pcEndDate == 0L || regDate > pcEndDate) {
            return false
        }
        // Example: with a duration of 3 days, the chance ends 72 h after the start of the
        // registration day, so a late registration gets less than 3 full days.
        val latestTime = MyTime(regDate).setToDayStart().toMillis(true) + RawData.current.petChanceDuration
        if (now < latestTime ) {
            // Only this path writes state; on false the caller's values stay as they were.
            currentChanceType = ChanceType.PetChance
            endChanceTime = latestTime

            if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance End Time : ${TimeUtil.getDateTimeString(endChanceTime)}")
            return true
        }

        return false
    }

    fun scheduleEvents(now:Long) {
        // Every branch except a zero cookie duration arms exactly one event.
        if (currentChanceType == ChanceType.PetChance) {
            val profile = MyProfile.mpProfile
            val cookieChanceStartTime = profile.regDate + START_PET_CHANCE_NOTI_TIME
            // Example: registered at R, now R+5 min gives a start notice at R+10 min; later, with
            // 8 h left, an end notice at end−6 h; with 6 h or less left, EndPetChance at the end.
            if (now < cookieChanceStartTime) {
                // 펫 찬스 시작 알림을 아직 표시하지 않았다면 시작 알림을 스케쥴
                schedule(ChanceEventType.PetChanceStartNoti, cookieChanceStartTime)
            } else if (endChanceTime - now > END_PET_CHANCE_NOTI_TIME) {
                // 잔여 시간이 종료 알림 설정 시간보다 크면 종료 알림을 예약
                schedule(ChanceEventType.PetChanceEndNoti, endChanceTime - END_PET_CHANCE_NOTI_TIME)
            } else {
                // 찬스 종료 알림을 스케쥴
                schedule(ChanceEventType.EndPetChance, endChanceTime)
            }
        } else if (currentChanceType == ChanceType.CookieChance) {
            val profile = MyProfile.mpProfile
            if (now - profile.getCookieChanceBeginDate() < START_COOKIE_CHANCE_NOTI_TIME) {
                // 쿠키 찬스 시작 알림을 아직 표시하지 않았다면 시작 알림을 스케쥴
                schedule(ChanceEventType.CookieChanceStartNoti, profile.getCookieChanceBeginDate() + START_COOKIE_CHANCE_NOTI_TIME)
            } else if (endChanceTime - now > END_COOKIE_CHANCE_NOTI_TIME) {
                // 잔여 시간이 종료 알림 설정 시간보다 크면 종료 알림을 예약
                schedule(ChanceEventType.CookieChanceEndNoti, endChanceTime - END_COOKIE_CHANCE_NOTI_TIME)
            } else {
                // The reload after EndCookieChance puts the state back to Empty, whose branch
                // works out the next cycle.
                schedule(ChanceEventType.EndCookieChance, endChanceTime)
            }
        } else {
            if (RawData.current.cookieChanceDuration != 0L) {
                val regDate = MyProfile.mpProfile.regDate
                // Cookie cycles start two days after the start of the registration day and repeat
                // every cookieChanceInterval. Example: interval 7 d, duration 1 d, now 1 d after
                // the day start: ms = −1 d, +7 d = 6 d, 6 d % 7 d = 6 d. That is past both
                // thresholds, so StartCookieChance is armed for now+1 d.
                var ms = now - MyTime(regDate).setToDayStart().toMillis(true) - 2*24*60*60*1000L
                // One addition covers a now that falls less than one interval before the first
                // cycle start.
                if (ms < 0) ms += RawData.current.cookieChanceInterval
                ms %= RawData.current.cookieChanceInterval
                if (ms < START_COOKIE_CHANCE_NOTI_TIME) {
                    // Within the first 12 h of a cycle, the notice is set at cycle start + 12 h.
                    schedule(ChanceEventType.CookieChanceStartNoti, now + START_COOKIE_CHANCE_NOTI_TIME - ms)
                } else if (ms < RawData.current.cookieChanceDuration - END_COOKIE_CHANCE_NOTI_TIME) {
                    // Before duration − 6 h into the cycle, the end notice is set at cycle start +
                    // duration − 6 h.
                    schedule(ChanceEventType.CookieChanceEndNoti, now + RawData.current.cookieChanceDuration - END_COOKIE_CHANCE_NOTI_TIME - ms)
                } else {
                    schedule(ChanceEventType.StartCookieChance, now + RawData.current.cookieChanceInterval - ms)
                }
            }
        }
    }

    fun schedule(type: ChanceEventType, serverTime: Long) {
        // AlarmManager RTC runs on the device clock, so server time is converted; RTC alarms do
        // not wake a sleeping device.
        val localTime = AppConfig.convertServerToDeviceTime(serverTime)
        if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Schedule Event : ($type) : ${TimeUtil.getDateTimeString(localTime)}, Now : ${TimeUtil.getDateTimeString(System.currentTimeMillis())}")

        val context = AppInstance.context
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "chance")
        intent.putExtra("eventType", type.ordinal)
        val op = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(context, 17, intent, op or PendingIntent.FLAG_UPDATE_CURRENT);
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 19, set is inexact and may deliver later than localTime.
        am.set(AlarmManager.RTC, localTime, pi)
        scheduledType = type
        scheduledTime = localTime
    }

    fun handleChanceEvent(intent: Intent) {
        // A missing extra gives 0, EndPetChance; an index beyond the enum throws
        // ArrayIndexOutOfBoundsException.
        val idx = intent.getIntExtra("eventType", 0)
        val type = ChanceEventType.values()[idx]

        if (Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "handleChanceEvent : ChanceType-${currentChanceType}, EventType-${type}")
        // The branch checks read currentChanceType from the previous reload, before this event's
        // reload runs.
        when(type) {
            ChanceEventType.EndPetChance -> {
                needMyRoomPopup = false
                reload()
            }
            ChanceEventType.StartCookieChance, ChanceEventType.EndCookieChance -> {
                needMyRoomPopup = false
                reload()
            }
            ChanceEventType.CookieChanceStartNoti -> {
                if ( !MyProfile.mpProfile.hasCcInfo() && currentChanceType == ChanceType.CookieChance) {
                    // 쿠키 찬스 정보가 없을 경우만 알림을 쌓아준다
                    showNotification(AppInstance.getString(R.string.notice_ui_cookie_chance_start),null)
                }
                reload()
                needMyRoomPopup = false
            }
            ChanceEventType.CookieChanceEndNoti -> {
                // The flag is set before reload, which leaves it alone, so checkNeedMyRoomPopup
                // can report it later.
                if (!MyProfile.mpProfile.hasCompleteCc() && currentChanceType == ChanceType.CookieChance) {
                    // 쿠키 찬스를 완료하지 않았을 경우만, 종료 임박 팝업을 띄운다.
                    needMyRoomPopup = true
                }
                reload()
            }
            ChanceEventType.PetChanceStartNoti -> {
                reload()
                needMyRoomPopup = false
            }
            ChanceEventType.PetChanceEndNoti -> {
                if (!MyProfile.mpProfile.hasCompletePc() && currentChanceType == ChanceType.PetChance) {
                    // 펫 찬스 미션을 완료하지 않았을 경우만 임박 팝업을 띄운다.
                    needMyRoomPopup = true
                }
                reload()
            }
            else -> {}
        }
    }

    fun checkNeedMyRoomPopup() : Boolean {
        // Consumed on read: a set flag is always cleared, and it reports false if no chance is
        // running by then.
        val ret = needMyRoomPopup
        if (ret) {
            needMyRoomPopup = false
            if (currentChanceType == ChanceType.Empty) return false
        }
        return ret
    }

    fun showNotification(text:String?, url:String?) {
        // Builds a push-style payload with fixed extras for PushNotiManager; target and url are
        // added only when a url is given.
        val intent = Intent()
        intent.putExtra("type", "YY")
        intent.putExtra("notiType", "GCM")
        intent.putExtra("isNotification", "Y")
        intent.putExtra("message", text)
        if (url != null) {
            intent.putExtra("target", "3")
            intent.putExtra("url", url)
        }
        PushNotiManager.newProcessPushNotiMessage(intent, null)
    }

    override fun onEventDispatched(eventType: Int, param: Any?) {
        // RawData의 pcInfo, ccInfo가 바뀔 경우, 알림의 실행 조건이 달라진다. 이 경우는 알림을 재설정한다.
        val cc = RawData.current.ccInfo
        val pc = RawData.current.pcInfo
        // Kotlin == compares the strings null-safely; unchanged info skips reload.
        if (cc == lastCcInfo && pc == lastPcInfo) return
        lastPcInfo = pc
        lastCcInfo = cc
        reload()
    }
}
