/*
 * Keeps the device-side record of what the user has seen and done: pet touches, read and latest
 * times for the developer and event notices, the newest pet log, the last push-notification
 * intent, pet cafe article checks, the video ad cooldown and a few popup flags. saveToBundle
 * writes these fields to a PersistentBundle, and loadFromBundle reads that format back.
 * loadFromOldBundle reads the older Android Bundle format; getFilename picks the file for each
 * format. Most mutators call saveToFile and then dispatch a numbered EventDispatcher event so
 * listeners can refresh. The notification intent expires six hours after the time stamped on it,
 * and it is checked each time it is read or saved.
 */
package com.qualavik.mylittlepet.data.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.ui.main.MainActivity
import org.json.JSONObject

class MPUserActionData : MPDataBase() {
    companion object {
        /**
         * Three hours in milliseconds (10,800,000), the shortest gap between two server checks for
         * the latest pet cafe article.
         */
        private const val CHECK_LAST_PETCAFE_ARTICLE_INTERVAL = 3 * 3600 * 1000L
    }

    // 펫 터치 시간
    var lastTouchPetDate: Long = 0  // 서버시간

    var lastReadFeedDate: Long = 0  // 개발자 공지 마지막으로 읽은 시간 1
    var lastReadMyNewsDate: Long = 0 // 이벤트 공지 마지막으로 읽은 시간 2
    var recentFeedDate: Long = 0    // 개발자 공지 마지막 업데이트 시간 3
    var recentMyNewsDate: Long = 0  // 이벤트 공지 마지막 업데이트 시간 4
    var isRecentFeedGift = false    // 개발자 공지 선물 여부
    var isRecentMyNewsGift = false  // 이벤트 공지 선물 여부

    // 단말이 기억하는 로그
    var lastReadLogDate: Long = 0   // 단말에서 마지막으로 읽은 로그 시간
    var recentLog: String? = null   // 최근 로그
    var recentLogDate: Long = 0     // 최근 로그 시간

    // PN 로그
    private var notiIntent: Intent? = null
    /**
     * Reading this property runs the expiry check first, so a read can clear the stored intent and
     * return null.
     */
    var lastNotiIntent: Intent?
        get() {
            if (notiIntent == null) return null
            checkLastNotiIntentExpired()

            return notiIntent
        }
        set(value) {
            notiIntent = value
        }

    // 펫카페 알림이 필요한 상태
    var hasPetCafeNoti = false
        set(value) {
            // Saving and dispatching event 65 happen only when the flag actually changes, which
            // also holds when the load methods assign it.
            if (field == value) return
            field = value
            saveToFile()
            EventDispatcher.dispatchEvent(65, value)
        }

    // 펫카페 최신 글 마지막 확인 시간
    var lastPetCafeCheckedTime: Long = 0

    // 펫카페 최신 글번호
    var lastArticleUid: Long = 0

    var lastMasterGrade: Int = -1   // 대표펫 감정 팝업 - 최근에 팝업 확인했을 때의 등급
    var lastMasterMaxGrade: Int = -1

    var isMngrMode: Boolean = false // 관리 모드 여부

    var todayGamePopupShown: Boolean = false  // 오늘 미니게임 공지 팝업을 조회했는지 여부

    /**
     * An absolute device-clock time in milliseconds; 0 means no cooldown is active.
     */
    var videoAdCoolTime: Long = 0   // 리와드 광고 시청 가능 시간

    override val sectionKey: String get() {
        return ""
    }

    // 데이터를 bundle로 저장
    override fun saveToBundle(bundle: PersistentBundle) {
        bundle.putLong("lastTouchPetDate", lastTouchPetDate)

        bundle.putLong("lastReadFeedDate", lastReadFeedDate)
        bundle.putLong("lastReadMyNewsDate", lastReadMyNewsDate)
        bundle.putLong("recentFeedDate", recentFeedDate)
        bundle.putLong("recentMyNewsDate", recentMyNewsDate)
        bundle.putBoolean("isRecentFeedGift", isRecentFeedGift)
        bundle.putBoolean("isRecentMyNewsGift", isRecentMyNewsGift)

        bundle.putLong("lastReadLogDate", lastReadLogDate)
        bundle.putString("recentLog", recentLog)
        bundle.putLong("recentLogDate", recentLogDate)

        // The expiry check runs first so that an expired intent is not written to the bundle.
        checkLastNotiIntentExpired()
        lastNotiIntent?.let { intent ->
            bundle.putPersistent("lastNotiIntent", intentToBundle(intent))
        }

        bundle.putBoolean("hasPetCafeNoti", hasPetCafeNoti)
        bundle.putLong("lastPetCafeCheckedTime", lastPetCafeCheckedTime)
        bundle.putLong("lastArticleUid", lastArticleUid)
        bundle.putInt("lastMasterGrade", lastMasterGrade)
        bundle.putInt("lastMasterMaxGrade", lastMasterMaxGrade)
        bundle.putBoolean("mngrMode", isMngrMode)
        bundle.putBoolean("todayGamePopupShown", todayGamePopupShown)
    }

    /**
     * Copies only the intent's extras, each one through getString, so a value keeps its content
     * only if getString returns it. Any key whose copy throws is skipped rather than aborting the
     * copy.
     */
    fun intentToBundle(intent: Intent): PersistentBundle {
        val bundle = PersistentBundle()
        intent.extras?.let { extras ->
            for (key in extras.keySet()) {
                try {
                    bundle.putString(key, extras.getString(key))
                } catch (ignored: Throwable) { }
            }
        }

        return bundle
    }

    // Bundle load (이전버전 현행유지 목적)
    override fun loadFromOldBundle(bundle: Bundle?) {
        if (bundle == null) return
        lastTouchPetDate = bundle.getLong("lastTouchPetDate")

        lastReadFeedDate = bundle.getLong("lastReadFeedDate")
        lastReadMyNewsDate = bundle.getLong("lastReadMyNewsDate")
        recentFeedDate = bundle.getLong("recentFeedDate")
        recentMyNewsDate = bundle.getLong("recentMyNewsDate")
        isRecentFeedGift = bundle.getBoolean("isRecentFeedGift")
        isRecentMyNewsGift = bundle.getBoolean("isRecentMyNewsGift")

        lastReadLogDate = bundle.getLong("lastReadLogDate")
        recentLog = bundle.getString("recentLog")
        recentLogDate = bundle.getLong("recentLogDate")

        val bdLastNotiIntent = bundle.getBundle("lastNotiIntent")
        bdLastNotiIntent?.let {
            // The saved extras are laid onto a fresh main-menu intent, so only the extras survive
            // a reload and the intent's own target does not.
            val intent = MainActivity.getMainMenuIntent(AppInstance.context, null)
            intent.putExtras(it)
            lastNotiIntent = intent

            checkLastNotiIntentExpired()
        }
        // Assigning a changed value here goes through the setter, which saves the file and
        // dispatches event 65 in the middle of loading.
        hasPetCafeNoti = bundle.getBoolean("hasPetCafeNoti")
        lastPetCafeCheckedTime = bundle.getLong("lastPetCafeCheckedTime")
        lastMasterGrade = bundle.getInt("lastMasterGrade", -1)
        lastMasterMaxGrade = bundle.getInt("lastMasterMaxGrade", -1)
        isMngrMode = bundle.getBoolean("mngrMode", false)
        todayGamePopupShown = bundle.getBoolean("todayGamePopupShown")
    }

    // Bundle load
    override fun loadFromBundle(bundle: PersistentBundle?) {
        if (bundle == null) return
        lastArticleUid = bundle.getLong("lastArticleUid", 0L)
        lastTouchPetDate = bundle.getLong("lastTouchPetDate")

        lastReadFeedDate = bundle.getLong("lastReadFeedDate")
        lastReadMyNewsDate = bundle.getLong("lastReadMyNewsDate")
        recentFeedDate = bundle.getLong("recentFeedDate")
        recentMyNewsDate = bundle.getLong("recentMyNewsDate")
        isRecentFeedGift = bundle.getBoolean("isRecentFeedGift")
        isRecentMyNewsGift = bundle.getBoolean("isRecentMyNewsGift")

        lastReadLogDate = bundle.getLong("lastReadLogDate")
        recentLog = bundle.getString("recentLog")
        recentLogDate = bundle.getLong("recentLogDate")

        // Each stored key comes back as a string extra, and a missing value becomes "".
        val bdLastNotiIntent = bundle.getPersistent("lastNotiIntent") as PersistentBundle?
        bdLastNotiIntent?.let {
            val intent = MainActivity.getMainMenuIntent(AppInstance.context, null)
            for (key in it.getKeys()) {
                intent.putExtra(key, it.getString(key, ""))
            }
            lastNotiIntent = intent

            checkLastNotiIntentExpired()
        }
        hasPetCafeNoti = bundle.getBoolean("hasPetCafeNoti")
        lastPetCafeCheckedTime = bundle.getLong("lastPetCafeCheckedTime")
        lastMasterGrade = bundle.getInt("lastMasterGrade", -1)
        lastMasterMaxGrade = bundle.getInt("lastMasterMaxGrade", -1)
        isMngrMode = bundle.getBoolean("mngrMode", false)
        todayGamePopupShown = bundle.getBoolean("todayGamePopupShown")
    }

    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {

    }

    /**
     * isOld selects the file of the older Bundle format. Otherwise the PersistentBundle file is
     * used.
     */
    override fun getFilename(context: Context, isOld: Boolean): String {
        return context.filesDir.toString() + (if(isOld) "/userAction.dat" else "/userAction2.dat")
    }

    // 알림 시간으로부터 6시간이 지나면 PN 로그를 지운다
    private fun checkLastNotiIntentExpired() {
        // notiTime is stored in seconds, so it is scaled to milliseconds. For example, "1000"
        // becomes 1,000,000 ms, and the intent is dropped once server time passes 22,600,000.
        val intent = notiIntent ?: return
        val strNotiTime = intent.getStringExtra("notiTime") ?: return
        val notiTime = StringUtil.parseLong(strNotiTime) * 1000
        if (AppConfig.getCurrentServerTime() > notiTime + 6 * 3600 * 1000) {
            notiIntent = null
        }
    }

    /**
     * A null intent clears the record. A non-null one is stored and stamped with the current
     * server time, which starts the six-hour expiry. When fireEvent is set, listeners get event 29
     * with the intent or null.
     */
    fun setLastNotiIntent(intent: Intent?, fireEvent: Boolean) {
        if (intent == null) {
            lastNotiIntent = null
            saveToFile()
            if (fireEvent) EventDispatcher.dispatchEvent(29, null);

            return
        }

        lastNotiIntent = intent
        // putExtra writes into the same object the caller passed in, so the intent sent with event
        // 29 already carries notiTime.
        var strNow = "" + AppConfig.getCurrentServerTime() / 1000
        lastNotiIntent!!.putExtra("notiTime", strNow)

        saveToFile()
        if (fireEvent) EventDispatcher.dispatchEvent(29, intent)
    }

    // 새로운 펫로그가 있는지 여부 반환
    fun hasNewLog() : Boolean {
        return recentLogDate > lastReadLogDate
    }

    // 펫로그 설정
    fun setRecentLog(date: Long, message: String?) {
        recentLogDate = date
        recentLog = message
        // On the first log the read time is set one unit earlier, so the log counts as new. For
        // example, date 500 gives lastReadLogDate 499, and hasNewLog returns true.
        if (lastReadLogDate == 0L) lastReadLogDate = date - 1

        saveToFile()
        EventDispatcher.dispatchEvent(51, null)
    }

    // 개발자 공지 최종 수정시간을 업데이트
    fun resetRecentFeedDate(regDate: Long) {
        // Both early returns skip the file write when the call would change nothing.
        if (regDate == recentFeedDate && regDate == lastReadFeedDate) return  // 변화없음
        if (regDate == 0L && recentFeedDate == lastReadFeedDate) return // 변화없음

        // A regDate of 0 marks the latest known notice as read. A non-zero regDate sets both times
        // to it. For example, recent 200, read 100 and regDate 0 give read 200, which clears the
        // feed part of hasNewNotification.
        if (regDate == 0L) {
            lastReadFeedDate = recentFeedDate
        } else {
            lastReadFeedDate = regDate
            recentFeedDate = regDate
        }
        saveToFile()
    }

    // 이벤트 공지 최종 수정시간을 업데이트
    fun resetRecentMyNewsDate(regDate: Long) {
        if (regDate == recentMyNewsDate && regDate == lastReadMyNewsDate) return  // 변화없음
        if (regDate == 0L && recentMyNewsDate == lastReadMyNewsDate) return // 변화없음

        if (regDate == 0L) {
            lastReadMyNewsDate = recentMyNewsDate
        } else {
            lastReadMyNewsDate = regDate
            recentMyNewsDate = regDate
        }
        saveToFile()

    }

    /**
     * Sets both log times to regDate, which leaves hasNewLog false until setRecentLog brings a
     * later date.
     */
    fun resetReadLogDate(regDate: Long) {
        if (regDate == recentLogDate && regDate == lastReadLogDate) return  // 변화없음

        lastReadLogDate = regDate
        recentLogDate = regDate
        saveToFile()
    }

    /**
     * Changes only the in-memory value. Nothing is saved here.
     */
    fun updateTouchPetTime(offset: Long = 0) {
        lastTouchPetDate = AppConfig.getCurrentServerTime() + offset
    }

    // 오래도록 펫을 안 만졌는지 체크
    fun needNoTouchEvent(now: Long, curTime: MyTime): Boolean {
        // 처음 실행시는 기준을 잡기위해 저장만 한다.
        if (lastTouchPetDate == 0L) {
            lastTouchPetDate = now
            saveToFile()
            return false
        }

        // The threshold is 100*3600 = 360,000 in the units of now and lastTouchPetDate. Once it is
        // passed, the baseline is reset to now, so the event fires at most once per such gap.
        if (now - lastTouchPetDate > 100*3600) {
            lastTouchPetDate = now
            saveToFile()
            return true
        }

        return false
    }

    // 오늘은 아무 펫을 안 만졌을 때 true
    fun hasNoPetTouchToday() : Boolean {
        // Both times are moved back five hours before their calendar dates are compared. A touch
        // at 03:00 therefore counts toward the previous day.
        val dtLastMidnight = MyTime(lastTouchPetDate - 5 * 3600 * 1000)
        val dtNowMidnight = MyTime(AppConfig.getCurrentServerTime() - 5 * 3600 * 1000)

        // Days are compared by year, month and month-day.
        return dtLastMidnight.year != dtNowMidnight.year || dtLastMidnight.month != dtNowMidnight.month || dtLastMidnight.monthDay != dtNowMidnight.monthDay
    }

    fun hasNewNotification() : Boolean {
        return recentFeedDate > lastReadFeedDate || recentMyNewsDate > lastReadMyNewsDate
    }

    /**
     * If only one kind of notice is new, its gift flag decides. If both or neither are new, the
     * notice with the later recent date decides, and a tie goes to the event notice.
     */
    fun isNewNotificationGift() : Boolean {
        val feedNew = recentFeedDate > lastReadFeedDate
        val eventNew = recentMyNewsDate > lastReadMyNewsDate

        if (feedNew && !eventNew) return isRecentFeedGift
        else if (!feedNew && eventNew) return isRecentMyNewsGift

        return if (recentFeedDate > recentMyNewsDate) isRecentFeedGift else isRecentMyNewsGift
    }

    /**
     * Sets only the latest time, so hasNewNotification turns true when date is past
     * lastReadFeedDate. Listeners get event 54.
     */
    fun updateRecentFeedDate(date: Long, isGift: Boolean) {
        recentFeedDate = date
        isRecentFeedGift = isGift
        saveToFile()

        EventDispatcher.dispatchEvent(54, null)
    }

    fun updateRecentMyNewsDate(date: Long, isGift: Boolean) {
        recentMyNewsDate = date
        isRecentMyNewsGift = isGift
        saveToFile()

        EventDispatcher.dispatchEvent(54, null)
    }

    fun checkLastPetCafeArticle() {
        if (hasPetCafeNoti) return

        // The device clock drives this throttle. The check time is set before the request, so a
        // failed request also waits the full three hours.
        if (System.currentTimeMillis() >= lastPetCafeCheckedTime + CHECK_LAST_PETCAFE_ARTICLE_INTERVAL) {
            lastPetCafeCheckedTime = System.currentTimeMillis()
            JSONCommand(AppInstance.getAPIUrl("GetLastArticleUid")).listener {
                if (it.isSucceeded) {
                    val cmd = it as JSONCommand
                    val jsonBody = cmd.getBody()
                    updateLastArticleUid(JSONUtil.getJsonLong(jsonBody, "lastArticleUid", 0L), false)
                }
            }.execute()
        }
    }

    /**
     * Only a uid larger than the stored one counts as new. uidOnly stores it without raising the
     * pet cafe notice.
     */
    fun updateLastArticleUid(uid: Long, uidOnly: Boolean) {
        lastPetCafeCheckedTime = System.currentTimeMillis()
        if (uid > lastArticleUid) {
            lastArticleUid = uid
            // In this branch the file is saved only through the flag's setter, which saves only if
            // the flag changes.
            if (!uidOnly) hasPetCafeNoti = true
        } else {
            saveToFile()
        }
    }

    /**
     * Returns 0 when no cooldown is set or once it has passed, and clears the field in that case.
     * For example, with a cooldown of 10,000, now 9,000 returns 10,000, and now 10,001 returns 0.
     */
    fun getVideoAdCoolTime(now: Long): Long {
        if (videoAdCoolTime == 0L) return 0
        if (now > videoAdCoolTime) videoAdCoolTime = 0

        return videoAdCoolTime
    }

    /**
     * Only a successful play starts a cooldown. It lasts RawData's videoAdCoolSeconds from the
     * device's current time.
     */
    fun setVideoAdPlayResult(succeeded: Boolean) {
        if (succeeded) {
            var ratio = RawData.current.videoAdCoolSeconds
            videoAdCoolTime = System.currentTimeMillis() + ratio * 1000L
        }
    }

    /**
     * -1 is the "no grade recorded" value that the load methods also use as their default. Nothing
     * is saved here.
     */
    fun resetMasterGrade() {
        lastMasterGrade = -1
        lastMasterMaxGrade = -1
    }

    fun updateMngrMode(value: Boolean) {
        isMngrMode = value
        saveToFile()
    }

    /**
     * The popup is refused after it was shown, or while one or no pets are visible.
     */
    fun canShowTodayGamePopup() : Boolean {
        if (todayGamePopupShown) return false
        if (MyProfile.mpPets.getVisiblePetInfos().size <= 1) return false

        return true
    }

    fun setTodayGamePopupShown() {
        todayGamePopupShown = true
        saveToFile()
    }
}
