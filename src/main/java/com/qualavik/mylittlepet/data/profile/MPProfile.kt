/*
 * Holds the signed-in player's profile as one persisted data section ("profile"). It fills from
 * server JSON, from a PersistentBundle or from an Android Bundle, and writes back through
 * saveToBundle. Several setters save to file and dispatch event 25 themselves when the value
 * changes. The companion publishes the cookie count to DataBroker, and updateObservableInfo keeps
 * it current. Attendance rewards live in their own file, which loadAttRewardFromFile moves from
 * the AttReward.dat name to AttReward2.dat on first read.
 */
package com.qualavik.mylittlepet.data.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.data.types.IntData
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.AttReward
import com.qualavik.mylittlepet.data.BanInfo
import com.qualavik.mylittlepet.data.RoadProc
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.EditRoomManager
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PushNotiManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.util.TimeUtil
import org.json.JSONArray
import org.json.JSONObject

class MPProfile : MPDataBase() {

    /**
     * Companion state is shared by every MPProfile instance. On class init it registers one
     * CURRENT_COOKIE value with DataBroker, so consumers read the cookie count without holding a
     * profile reference.
     */
    companion object {
        private val dataProvider = SimpleDataProvider()
        /**
         * Mirrors cookieCount. It is refreshed only by updateObservableInfo, so any path that
         * changes cookies must end in that call.
         */
        private val currentCookie = IntData(0)

        init {
            dataProvider.addData("CURRENT_COOKIE", currentCookie)
            DataBroker.addDataProvider(dataProvider)
        }
    }

    var memberUid = ""
    var nickname = ""
    /**
     * The raw value is stored as assigned. Each read passes it through AppInstance.getPhotoUrl, so
     * callers never see the stored form.
     */
    var profileImage = ""
        get() = AppInstance.getPhotoUrl(field)
    var isProfileModified = false
    var isFacebookConnected = false
    var isGoogleConnected = false
    var recoveryUid = ""
    var socialPoint = 0
    /**
     * Assigning the same value does nothing. Otherwise the shared CURRENT_COOKIE is updated first,
     * then the profile is saved, then event 25 is dispatched.
     */
    var cookieCount = 0
        set(value) {
            if(field == value)
                return
            field = value
            updateObservableInfo()
            saveToFile()
            EventDispatcher.dispatchEvent(25, null)
        }
    /**
     * Holds only the confirmed heart balance. Read heart to also count the hearts that
     * HeartManager still has pending.
     */
    var myHeart: Long = 0
        set(value) {
            if(field == value)
                return
            field = value
            saveToFile()
            EventDispatcher.dispatchEvent(25, null)
        }
    var lastSmallGiftDate: Long = 0

    var ccBeginDate: Long = 0
    var regDate: Long = 0
    var friendCount = 0
    /**
     * Skips the save when the value is unchanged, so repeated server flags do not rewrite the
     * file.
     */
    var friendNoti = false
        set(value) {
            if(field == value)
                return
            field = value
            saveToFile()
        }
    var waitCount = 0
    var bestFriendUid = ""
    var spin = 0
    var ccProc = ""
    var pcProc = ""
    var ccReward = 0
    var lastAttDate: Long = 0
    var attProc = 0
    var masterGrade = 0
    var masterMaxGrade = 0
    var c2Proc = ""
    var sProc = ""
    var pProc = ""
    var adProc = ""
    /**
     * Reads return testGameLevel instead whenever testGameLevel is non-zero. Writes still go to
     * the stored field and save only on change.
     */
    var gameLevel = 0
        get() {
            if(testGameLevel == 0)
                return field
            return testGameLevel
        }
        set(value) {
            if(field == value)
                return
            field = value
            saveToFile()
        }
    var tokenNo = 0
    var pc2BeginDate: Long = 0
    var pc2Proc = ""
    var pc2Reward = ""
    /**
     * The stored flag alone is not enough. A read is true only when the flag is set and server
     * time lies in [packageBeginDate, getPackageEndDate()], with both ends inclusive. For example,
     * begin 1000 with period 500 gives true for a time of 1200 and false for 1600.
     */
    var showPackage = false
        get() {
            if(!field)
                return false
            val now = AppConfig.getCurrentServerTime()
            val end = MyProfile.mpProfile.getPackageEndDate()
            if(now > end) {
                return false
            }
            return now >= MyProfile.mpProfile.packageBeginDate
        }
    var packageBeginDate: Long = 0
    var allowPetcafe = ""                   // 펫카페 이용 허용여부 (서버 지정)
    var allowHungry = ""                    // 배고픈펫 기능 이용 여부 (서버 지정)
    var lastUpdateTime: Long = 0

    /**
     * When non-zero, it replaces gameLevel on every read of the gameLevel getter.
     */
    var testGameLevel = 0

    // overrides the cookie chance begin date when non-zero
    var testBeginDate: Long = 0
        set(value) {
            if(field == value)
                return
            field = value
            ChanceManager.reload()
        }

    var attRewards = arrayOf<AttReward>()

    /**
     * Null means no ban. getBannedMessage then returns an empty string, and showBannedMessage
     * shows nothing.
     */
    var banInfo: BanInfo? = null

    /**
     * Confirmed hearts plus pending ones. For example, myHeart 10 with 3 pending reads as 13.
     */
    val heart: Long
        get() = myHeart + HeartManager.getPendingHeartCount()

    var roadProc = RoadProc("")

    /**
     * The package window's end is its begin date plus the current RawData packagePeriod, so a
     * change to that period moves the end date without touching the profile.
     */
    fun getPackageEndDate(): Long {
        return packageBeginDate + RawData.current.packagePeriod
    }

    override val sectionKey: String get() {
        return "profile"
    }

    /**
     * Applies a partial update: only keys present in jsonData are changed. Server times arrive in
     * seconds and are stored in ms, e.g. 60 becomes 60000.
     */
    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
        // Becomes true only when a master grade value is seeded into mpUserActionData, and it
        // decides whether that object is saved.
        var dirty = false

        if(jsonData.has("memberUid")) {
            memberUid = JSONUtil.getJsonString(jsonData, "memberUid", "")!!
        }
        if(jsonData.has("nickname")) {
            nickname = JSONUtil.getJsonString(jsonData, "nickname", "")!!
        }
        if(jsonData.has("profileImage")) {
            profileImage = JSONUtil.getJsonString(jsonData, "profileImage", "")!!
        }
        if(jsonData.has("profileModified")) {
            isProfileModified = "Y" == JSONUtil.getJsonString(jsonData, "profileModified", null)
        }
        if(jsonData.has("heart")) {
            myHeart = JSONUtil.getJsonLong(jsonData, "heart", 0)
        }
        if(jsonData.has("friendCnt")) {
            friendCount = JSONUtil.getJsonInt(jsonData, "friendCnt", 0)
        }
        if(jsonData.has("friendNoti")) {
            friendNoti = "Y" == JSONUtil.getJsonString(jsonData, "friendNoti", null)
        }
        if(jsonData.has("waitCnt")) {
            waitCount = JSONUtil.getJsonInt(jsonData, "waitCnt", 0)
        }
        if(jsonData.has("bestFriendUid")) {
            bestFriendUid = JSONUtil.getJsonString(jsonData, "bestFriendUid", "")!!
        }
        if(jsonData.has("facebook")) {
            isFacebookConnected = "Y" == JSONUtil.getJsonString(jsonData, "facebook", null)
        }
        if(jsonData.has("google")) {
            isGoogleConnected = "Y" == JSONUtil.getJsonString(jsonData, "google", null)
        }
        if(jsonData.has("socialPoint")) {
            socialPoint = JSONUtil.getJsonInt(jsonData, "socialPoint", 0)
        }
        if(jsonData.has("cookie")) {
            // Goes through the cookieCount setter, so a changed value saves the file and
            // dispatches event 25 during the load.
            cookieCount = JSONUtil.getJsonInt(jsonData, "cookie", 0)
        }
        if(jsonData.has("recoveryUid")) {
            recoveryUid = JSONUtil.getJsonString(jsonData, "recoveryUid", "")!!
        }
        if(jsonData.has("lastHeartDate")) {
            // The JSON key lastHeartDate feeds lastSmallGiftDate.
            lastSmallGiftDate = JSONUtil.getJsonLong(jsonData, "lastHeartDate", 0) * 1000
        }
        if(jsonData.has("ccBeginDate")) {
            this.ccBeginDate = JSONUtil.getJsonLong(jsonData, "ccBeginDate", 0) * 1000
        }
        if(jsonData.has("regDate")) {
            this.regDate = JSONUtil.getJsonLong(jsonData, "regDate", 0) * 1000
        }
        if(jsonData.has("ccProc")) {
            ccProc = JSONUtil.getJsonString(jsonData, "ccProc", "")!!
        }
        if(jsonData.has("pcProc")) {
            pcProc = JSONUtil.getJsonString(jsonData, "pcProc", "")!!
        }
        if(jsonData.has("ccReward")) {
            ccReward = JSONUtil.getJsonInt(jsonData, "ccReward", 0)
        }
        if(jsonData.has("spin")) {
            spin = JSONUtil.getJsonInt(jsonData, "spin", 0)
        }
        if(jsonData.has("lastAttDate")) {
            lastAttDate = JSONUtil.getJsonLong(jsonData, "lastAttDate", 0) * 1000
        }
        if(jsonData.has("attProc")) {
            attProc = JSONUtil.getJsonInt(jsonData, "attProc", 0)
        }
        if(jsonData.has("c2Proc")) {
            c2Proc = JSONUtil.getJsonString(jsonData, "c2Proc", "")!!
        }
        if(jsonData.has("sProc")) {
            sProc = JSONUtil.getJsonString(jsonData, "sProc", "")!!
        }
        if(jsonData.has("pProc")) {
            pProc = JSONUtil.getJsonString(jsonData, "pProc", "")!!
        }
        if(jsonData.has("adProc")) {
            adProc = JSONUtil.getJsonString(jsonData, "adProc", "")!!
        }
        if(jsonData.has("level")) {
            gameLevel = JSONUtil.getJsonInt(jsonData, "level", 0)
        }
        if(jsonData.has("tokenNo")) {
            tokenNo = JSONUtil.getJsonInt(jsonData, "tokenNo", 0)
        }
        if(jsonData.has("pc2BeginDate")) {
            pc2BeginDate = JSONUtil.getJsonLong(jsonData, "pc2BeginDate", 0) * 1000
        }
        if(jsonData.has("pc2Proc")) {
            pc2Proc = JSONUtil.getJsonString(jsonData, "pc2Proc", "")!!
        }
        if(jsonData.has("pc2Reward")) {
            pc2Reward = JSONUtil.getJsonString(jsonData, "pc2Reward", "")!!
        }
        if(jsonData.has("showPackage")) {
            // This two-argument getJsonString call has no explicit default. Any value other than
            // "Y" makes the flag false.
            showPackage = "Y" == JSONUtil.getJsonString(jsonData, "showPackage")
        }
        if(jsonData.has("packageBeginDate")) {
            packageBeginDate = JSONUtil.getJsonLong(jsonData, "packageBeginDate", 0) * 1000
        }
        if(jsonData.has("allowPetcafe")) {
            allowPetcafe = JSONUtil.getJsonString(jsonData, "allowPetcafe", "")!!
        }
        if(jsonData.has("allowHungry")) {
            allowHungry = JSONUtil.getJsonString(jsonData, "allowHungry", "")!!
        }
        if(jsonData.has("masterGrade")) {
            masterGrade = JSONUtil.getJsonInt(jsonData, "masterGrade", 0)
            // -1 marks a last grade that has never been recorded. The first grade to arrive is
            // stored as the baseline, and later loads leave it alone.
            if(MyProfile.mpUserActionData.lastMasterGrade == -1) {
                MyProfile.mpUserActionData.lastMasterGrade = masterGrade
                dirty = true
            }
        }
        if(jsonData.has("masterMaxGrade")) {
            masterMaxGrade = JSONUtil.getJsonInt(jsonData, "masterMaxGrade", 0)
            if(MyProfile.mpUserActionData.lastMasterMaxGrade == -1) {
                MyProfile.mpUserActionData.lastMasterMaxGrade = masterMaxGrade
                dirty = true
            }
        }

        // A full load (init, or a payload carrying both regDate and cookie) first drops any ban. A
        // full payload without banInfo therefore lifts the ban, while a partial update keeps it.
        if(init || (jsonData.has("regDate") && jsonData.has("cookie"))) {
            banInfo = null
        }

        if(jsonData.has("banInfo")) {
            banInfo = BanInfo(JSONUtil.getJsonObject(jsonData, "banInfo")!!)
        }

        if(jsonData.has("roadProc")) {
            roadProc = RoadProc(JSONUtil.getJsonString(jsonData, "roadProc", "")!!)
        }
        val context = AppInstance.context
        // Saves mpUserActionData once, after both grades have been checked, rather than once per
        // seeded grade.
        if(dirty) {
            MyProfile.mpUserActionData.saveToFile()
        }
        if(masterGrade != MyProfile.mpProfile.masterGrade || masterMaxGrade != MyProfile.mpProfile.masterMaxGrade) {
            val intent = Intent()
            intent.putExtra("type", "PM")
            intent.putExtra("level", "2")
            intent.putExtra("notiType", "GCM")
            intent.putExtra("isNotification", "Y")
            val message = context.getString(R.string.petbook_ui_push_noti)
            // The push message is the petbook_ui_push_noti template, filled with the fallback
            // nickname (getNickname(false)) and the new master grade.
            intent.putExtra("message", String.format(message, getNickname(false), masterGrade))
            PushNotiManager.newProcessPushNotiMessage(intent, null)
        }
        // Updates the stored memberUid preference only when it differs, which avoids a write on
        // every load.
        val oldMemberUid = PrefUtil.getStrValue("memberUid", "")!!
        if(memberUid != oldMemberUid) {
            PrefUtil.setStrValue("memberUid", memberUid)
        }
        // The rewards are replaced only when the payload carries an attReward array, so partial
        // updates keep the saved list.
        val attRewardArray = JSONUtil.getJsonArray(jsonData, "attReward")
        if(attRewardArray != null)
            setAttReward(attRewardArray)

        // A local wall-clock stamp, not server time. needUpdate measures the refresh interval from
        // it.
        lastUpdateTime = System.currentTimeMillis()
        // A token found under deviceToken is copied to FCMToken and the old key is removed. After
        // that the token is always read from FCMToken.
        var fcmToken = PrefUtil.getConfigString("deviceToken", "")!!
        if(fcmToken.isNotEmpty()) {
            PrefUtil.setConfigString("FCMToken", fcmToken, false)
            PrefUtil.removeConfigValue("deviceToken", true)
        } else {
            fcmToken = PrefUtil.getConfigString("FCMToken", "")!!
        }
        // tokenNo holds the hash of the token that was last sent. If the current token hashes
        // differently, the token is sent again.
        val tokenNo = fcmToken.hashCode()
        if(tokenNo != this.tokenNo) {
            PushNotiManager.sendFCMToken()
        }
        updateObservableInfo()
    }

    /**
     * Reads every field under the same keys saveToBundle writes. The proc strings fall back to
     * "0/5" or "0/0" when their key is missing. With a null bundle the fields stay as they are,
     * but the shared cookie value is still refreshed.
     */
    override fun loadFromBundle(bundle: PersistentBundle?) {
        if(bundle != null) {
            memberUid = bundle.getString("memberUid") ?: ""
            nickname = bundle.getString("nickname") ?: ""
            profileImage = bundle.getString("profileImage") ?: ""
            isProfileModified = bundle.getBoolean("profileModified")
            lastSmallGiftDate = bundle.getLong("lastSmallGiftDate")
            ccBeginDate = bundle.getLong("ccBeginDate")
            regDate = bundle.getLong("regDate")
            ccProc = bundle.getString("ccProc") ?: ""
            pcProc = bundle.getString("pcProc") ?: ""
            ccReward = bundle.getInt("ccReward")
            socialPoint = bundle.getInt("socialPoint")
            // These assignments go through the setters. Any value that differs from the current
            // one saves the file and may dispatch event 25 during the load.
            cookieCount = bundle.getInt("cookieCount")
            recoveryUid = bundle.getString("recoveryUid") ?: ""
            isFacebookConnected = bundle.getBoolean("isFacebookConnected")
            isGoogleConnected = bundle.getBoolean("isGoogleConnected")
            friendCount = bundle.getInt("friendCount")
            friendNoti = bundle.getInt("friendNoti") == 1
            waitCount = bundle.getInt("waitCount")
            bestFriendUid = bundle.getString("bestFriendUid") ?: ""
            myHeart = bundle.getLong("heart")
            spin = bundle.getInt("spin")
            lastAttDate = bundle.getLong("lastAttDate")
            attProc = bundle.getInt("attProc")
            masterGrade = bundle.getInt("masterGrade")
            masterMaxGrade = bundle.getInt("masterMaxGrade")
            c2Proc = bundle.getString("c2Proc", "0/5")
            sProc = bundle.getString("sProc", "0/0")
            pProc = bundle.getString("pProc", "0/0")
            adProc = bundle.getString("adProc") ?: ""
            gameLevel = bundle.getInt("level")
            tokenNo = bundle.getInt("tokenNo")
            banInfo = bundle.getPersistent("banInfo") as BanInfo?
            pc2BeginDate = bundle.getLong("pc2BeginDate")
            pc2Proc = bundle.getString("pc2Proc") ?: ""
            pc2Reward = bundle.getString("pc2Reward") ?: ""
            showPackage = bundle.getInt("showPackage") == 1
            packageBeginDate = bundle.getLong("packageBeginDate")
            allowPetcafe = bundle.getString("allowPetcafe") ?: ""
            allowHungry = bundle.getString("allowHungry") ?: ""
            roadProc = (bundle.getPersistent("roadProc") as RoadProc?) ?: RoadProc("")
            // Attendance rewards and lastAttDate come from their own file, not from this bundle. A
            // lastAttDate stored there replaces the one just read.
            loadAttRewardFromFile()
        }
        updateObservableInfo()
    }

    /**
     * Same keys and defaults as loadFromBundle, but read from an Android Bundle. Because of that,
     * banInfo and roadProc come back as Parcelables rather than Persistent objects.
     */
    override fun loadFromOldBundle(bundle: Bundle?) {
        if(bundle != null) {
            memberUid = bundle.getString("memberUid") ?: ""
            nickname = bundle.getString("nickname") ?: ""
            profileImage = bundle.getString("profileImage") ?: ""
            isProfileModified = bundle.getBoolean("profileModified")
            lastSmallGiftDate = bundle.getLong("lastSmallGiftDate")
            ccBeginDate = bundle.getLong("ccBeginDate")
            regDate = bundle.getLong("regDate")
            ccProc = bundle.getString("ccProc") ?: ""
            pcProc = bundle.getString("pcProc") ?: ""
            ccReward = bundle.getInt("ccReward")
            socialPoint = bundle.getInt("socialPoint")
            cookieCount = bundle.getInt("cookieCount")
            recoveryUid = bundle.getString("recoveryUid") ?: ""
            isFacebookConnected = bundle.getBoolean("isFacebookConnected")
            isGoogleConnected = bundle.getBoolean("isGoogleConnected")
            friendCount = bundle.getInt("friendCount")
            friendNoti = bundle.getInt("friendNoti") == 1
            waitCount = bundle.getInt("waitCount")
            bestFriendUid = bundle.getString("bestFriendUid") ?: ""
            myHeart = bundle.getLong("heart")
            spin = bundle.getInt("spin")
            lastAttDate = bundle.getLong("lastAttDate")
            attProc = bundle.getInt("attProc")
            masterGrade = bundle.getInt("masterGrade")
            masterMaxGrade = bundle.getInt("masterMaxGrade")
            c2Proc = bundle.getString("c2Proc", "0/5")
            sProc = bundle.getString("sProc", "0/0")
            pProc = bundle.getString("pProc", "0/0")
            adProc = bundle.getString("adProc") ?: ""
            gameLevel = bundle.getInt("level")
            tokenNo = bundle.getInt("tokenNo")
            banInfo = bundle.getParcelable<BanInfo>("banInfo")
            pc2BeginDate = bundle.getLong("pc2BeginDate")
            pc2Proc = bundle.getString("pc2Proc") ?: ""
            pc2Reward = bundle.getString("pc2Reward") ?: ""
            showPackage = bundle.getInt("showPackage") == 1
            packageBeginDate = bundle.getLong("packageBeginDate")
            allowPetcafe = bundle.getString("allowPetcafe") ?: ""
            allowHungry = bundle.getString("allowHungry") ?: ""
            roadProc = bundle.getParcelable<RoadProc>("roadProc") ?: RoadProc("")
            loadAttRewardFromFile()
        }
        updateObservableInfo()
    }

    /**
     * Key names here must match both loaders. friendNoti and showPackage are written as 1 or 0.
     * The heart key stores myHeart without pending hearts, and level stores what the gameLevel
     * getter returns.
     */
    override fun saveToBundle(bundle: PersistentBundle) {
        bundle.putString("memberUid", memberUid)
        bundle.putString("nickname", nickname)
        bundle.putString("profileImage", profileImage)
        bundle.putBoolean("profileModified", isProfileModified)
        bundle.putLong("lastSmallGiftDate", lastSmallGiftDate)
        bundle.putBoolean("isFacebookConnected", isFacebookConnected)
        bundle.putBoolean("isGoogleConnected", isGoogleConnected)
        bundle.putInt("socialPoint", socialPoint)
        bundle.putInt("cookieCount", cookieCount)
        bundle.putString("recoveryUid", recoveryUid)
        bundle.putLong("ccBeginDate", ccBeginDate)
        bundle.putString("ccProc", ccProc)
        bundle.putString("pcProc", pcProc)
        bundle.putInt("ccReward", ccReward)
        bundle.putLong("regDate", regDate)
        bundle.putInt("friendCount", friendCount)
        bundle.putInt("friendNoti", if(friendNoti) 1 else 0)
        bundle.putInt("waitCount", waitCount)
        bundle.putString("bestFriendUid", bestFriendUid)
        bundle.putLong("heart", myHeart)
        bundle.putInt("spin", spin)
        bundle.putLong("lastAttDate", lastAttDate)
        bundle.putInt("attProc", attProc)
        bundle.putInt("masterGrade", masterGrade)
        bundle.putInt("masterMaxGrade", masterMaxGrade)
        bundle.putString("c2Proc", c2Proc)
        bundle.putString("sProc", sProc)
        bundle.putString("pProc", pProc)
        bundle.putString("adProc", adProc)
        bundle.putInt("level", gameLevel)
        bundle.putInt("tokenNo", tokenNo)
        bundle.putPersistent("banInfo", banInfo)
        bundle.putLong("pc2BeginDate", pc2BeginDate)
        bundle.putString("pc2Proc", pc2Proc)
        bundle.putString("pc2Reward", pc2Reward)
        // Stores what the showPackage getter returns, so the value depends on the package window
        // at the moment of saving.
        bundle.putInt("showPackage", if(showPackage) 1 else 0)
        bundle.putLong("packageBeginDate", packageBeginDate)
        bundle.putString("allowPetcafe", allowPetcafe)
        bundle.putString("allowHungry", allowHungry)
        bundle.putPersistent("roadProc", roadProc)
    }

    /**
     * Runs the base clear first, deletes the AttReward2.dat file, then resets every field to its
     * empty value. It ends with updateObservableInfo so that CURRENT_COOKIE reads 0.
     */
    override fun clear(context: Context) {
        super.clear(context)
        FileUtil.deleteFileWthBackup(getAttRewardFilename(context, false))
        memberUid = ""
        nickname = ""
        profileImage = ""
        isProfileModified = false
        lastSmallGiftDate = 0
        isFacebookConnected = false
        isGoogleConnected = false
        recoveryUid = ""
        socialPoint = 0
        cookieCount = 0
        friendCount = 0
        waitCount = 0
        bestFriendUid = ""
        myHeart = 0
        ccBeginDate = 0
        regDate = 0
        friendNoti = false
        spin = 0
        ccProc = ""
        pcProc = ""
        ccReward = 0
        lastAttDate = 0
        attProc = 0
        masterGrade = 0
        masterMaxGrade = 0
        c2Proc = ""
        sProc = ""
        pProc = ""
        adProc = ""
        gameLevel = 0
        tokenNo = 0
        pc2BeginDate = 0
        pc2Proc = ""
        pc2Reward = ""
        showPackage = false
        packageBeginDate = 0
        allowPetcafe = ""
        allowHungry = ""
        lastUpdateTime = 0
        testGameLevel = 0
        attRewards = arrayOf()
        banInfo = null
        roadProc = RoadProc("")
        updateObservableInfo()
    }

    /**
     * True when no attendance has been recorded. It is false when server time is before the last
     * attendance, or on the same day as it. In every other case it is true.
     */
    fun hasTodayAttReward(): Boolean {
        if(lastAttDate == 0L) {
            return true
        }
        val now = AppConfig.getCurrentServerTime()
        return when {
            now < lastAttDate -> false
            MyTime.isSameDay(lastAttDate, now) -> false
            else -> true
        }
    }

    /**
     * Available only within 24 hours (86400000 ms) from pc2BeginDate, both ends inclusive, and
     * only while pc2Proc "done/total" shows done < total. For example, "1/3" gives true and "3/3"
     * gives false. A part that is not an integer throws NumberFormatException.
     */
    fun isPetChance2Avail(): Boolean {
        val now: Long = AppConfig.getCurrentServerTime()
        if(pc2BeginDate == 0L) {
            return false
        }
        if(now < pc2BeginDate) {
            return false
        }
        val pc2EndDate = this.pc2BeginDate + 86400000L
        if(now > pc2EndDate) {
            return false
        }
        if(pc2Proc.isEmpty()) {
            return false
        }
        val pc2Array = pc2Proc.split("/")
        if(pc2Array.size < 2) {
            return false
        }
        return pc2Array[0].toInt() < pc2Array[1].toInt()
    }

    /**
     * Looks only at the first "/" part of pcProc. For example, "2/5" gives true and "0/5" gives
     * false.
     */
    fun hasPcInfo(): Boolean {
        if(pcProc.isEmpty()) {
            return false
        }
        val pcArray = pcProc.split("/")
        return pcArray[0].toInt() > 0
    }

    fun hasCcInfo(): Boolean {
        if(ccProc.isEmpty()) {
            return false
        }
        val ccArray = ccProc.split("/")
        return ccArray[0].toInt() > 0
    }

    /**
     * Needs both "/" parts. For example, "5/5" or "6/5" gives true. With no "/" the second index
     * is out of range and throws.
     */
    fun hasCompleteCc(): Boolean {
        if(ccProc.isEmpty()) {
            return false
        }
        val ccArray = ccProc.split("/")
        return ccArray[0].toInt() >= ccArray[1].toInt()
    }

    /**
     * Having the "ad" achievement counts as complete, whatever pcProc holds. Otherwise it compares
     * done >= total, as hasCompleteCc does.
     */
    fun hasCompletePc(): Boolean {
        val hasPetBook = AchievementManager.isAchieved("ad")
        if(hasPetBook)
            return true
        if(pcProc.isEmpty()) {
            return false
        }
        val pcArray = pcProc.split("/")
        return pcArray[0].toInt() >= pcArray[1].toInt()
    }

    /**
     * A non-zero testBeginDate takes the place of the server's ccBeginDate.
     */
    fun getCookieChanceBeginDate(): Long {
        if(testBeginDate == 0L) {
            return ccBeginDate
        }
        return testBeginDate
    }

    fun hasNewFriendInfo(): Boolean {
        return waitCount > 0
    }

    /**
     * Writes the preference before the field, so the next loadFromJSON sees a matching memberUid.
     * It also clears recoveryUid and resets the recorded master grades.
     */
    fun changeMemberUid(newMemberUid: String) {
        PrefUtil.setStrValue("memberUid", newMemberUid)
        memberUid = newMemberUid
        recoveryUid = ""
        MyProfile.mpUserActionData.resetMasterGrade()
    }

    fun clearBestFriendUid() {
        bestFriendUid = ""
        saveToFile()
    }

    /**
     * Non-short-circuit boolean or. Both flags are read, and either one being set is enough.
     */
    fun isSNSConnected(): Boolean {
        return isFacebookConnected or isGoogleConnected
    }

    /**
     * With isRaw set, the stored nickname is returned even when it is empty. Otherwise an empty
     * nickname falls back to a parent name built from the first pet whose status is 1, and to an
     * empty string if there is none.
     */
    fun getNickname(isRaw: Boolean): String {
        if(isRaw || nickname.isNotEmpty()) {
            return nickname
        }
        for(petInfo in MyProfile.mpPets.getMyPetInfos()) {
            if (petInfo.status == 1) {
                return Constants.getPetParentName(petInfo.petId, petInfo.name, false)
            }
        }
        return ""
    }

    /**
     * In cookie cost mode this is the cookie count. In every other mode it is the heart total,
     * including pending hearts, truncated to Int.
     */
    fun getMyCost(): Int {
        return if(EditRoomManager.costMode == EditRoomManager.CostMode.Cookie) {
            cookieCount
        } else heart.toInt()
    }

    fun getHeartCountString(): String? {
        return Constants.getHeartCountString(heart)
    }

    /**
     * Gated on regDate being present, but then every field is overwritten. A missing ccBeginDate,
     * ccProc, pcProc or ccReward therefore becomes 0 or "", unlike loadFromJSON. ChanceManager
     * reloads only after the save.
     */
    fun updateChanceInfo(data: JSONObject) {
        if(!data.has("regDate")) {
            return
        }
        ccBeginDate = JSONUtil.getJsonLong(data, "ccBeginDate", 0) * 1000
        regDate = JSONUtil.getJsonLong(data, "regDate", 0) * 1000
        ccProc = JSONUtil.getJsonString(data, "ccProc", "")!!
        pcProc = JSONUtil.getJsonString(data, "pcProc", "")!!
        ccReward = JSONUtil.getJsonInt(data, "ccReward", 0)
        saveToFile()
        if(Logger.canLog) {
            Logger.writeLog(String.format("Chance Info Updated - BeginDate : %s, RegDate : %s, ccProc : %s, pcProc : %s, ccReward : %d",
                TimeUtil.getDateTimeString(ccBeginDate),
                TimeUtil.getDateTimeString(regDate),
                ccProc,
                pcProc,
                ccReward))
        }
        ChanceManager.reload()
    }

    /**
     * Gated on ccBeginDate. It replaces only the begin date and ccProc, then saves and reloads
     * ChanceManager in that order.
     */
    fun updateCcInfo(data: JSONObject) {
        if(!data.has("ccBeginDate")) {
            return
        }
        ccBeginDate = JSONUtil.getJsonLong(data, "ccBeginDate", 0) * 1000
        ccProc = JSONUtil.getJsonString(data, "ccProc", "")!!
        saveToFile()
        if(Logger.canLog) {
            Logger.writeLog(String.format("Chance Info Updated - BeginDate : %s, ccProc : %s",
                TimeUtil.getDateTimeString(ccBeginDate),
                ccProc))
        }
        ChanceManager.reload()
    }

    /**
     * The old flag picks AttReward.dat over AttReward2.dat. Both sit in the app's files directory.
     */
    private fun getAttRewardFilename(context: Context, old: Boolean) : String {
        val filename = if(old) "/AttReward.dat" else "/AttReward2.dat"
        return context.filesDir.toString() + filename
    }

    /**
     * Replaces the whole reward list, and an empty array clears it. The new list is saved
     * asynchronously.
     */
    fun setAttReward(rewardList: JSONArray) {
        val list = ArrayList<AttReward>()
        for(i in 0 until rewardList.length()) {
            val item = rewardList.getJSONObject(i)
            // use the JSONObject constructor, falling back to generic parsing
            val reward = try {
                val constructor = AttReward::class.java.getConstructor(JSONObject::class.java)
                constructor.isAccessible = true
                constructor.newInstance(item) as AttReward
            } catch(e: Throwable) {
                JSONUtil.parseDataObject(AttReward::class.java, item) as AttReward
            }
            list.add(reward)
        }
        attRewards = list.toTypedArray()
        saveAttRewardFile(false)
    }

    /**
     * syncMode true writes the file before returning. false hands the bundle to
     * WriteBundleCommand. The file holds lastAttDate together with the rewards.
     */
    private fun saveAttRewardFile(syncMode: Boolean) {
        val filename = getAttRewardFilename(AppInstance.context, false)
        val bundle = PersistentBundle()
        bundle.putLong("lastAttDate", lastAttDate)
        bundle.putPersistentArray("attRewards", attRewards)
        if(syncMode) {
            PersistentMngr.writeToFile(filename, bundle)
        } else {
            WriteBundleCommand(bundle, filename).execute()
        }
    }

    /**
     * When AttReward.dat exists, it is read as Parcelables, rewritten synchronously as
     * AttReward2.dat, and then deleted. This way the next load goes to the new file. If the old
     * file cannot be read it is still deleted, leaving the rewards empty.
     */
    private fun loadAttRewardFromFile() {
        val context = AppInstance.context

        val oldFilename = getAttRewardFilename(context, true)
        if(FileUtil.fileExists(oldFilename)) {
            attRewards = arrayOf()
            val bundle = FileUtil.readBundleFromFile(AttReward::class.java.classLoader, oldFilename)
            if(bundle != null) {
                val parcelables = bundle.getParcelableArray("attRewards")
                attRewards = if(parcelables != null && parcelables.isNotEmpty()) {
                    parcelables.map { it as AttReward }.toTypedArray()
                } else arrayOf()
                lastAttDate = bundle.getLong("lastAttDate")
                saveAttRewardFile(true)
            }
            FileUtil.deleteFileWthBackup(oldFilename)
        } else {
            // Starts empty, so a missing or unreadable AttReward2.dat leaves no rewards and keeps
            // lastAttDate as it is. A readable file must contain the attRewards key.
            attRewards = arrayOf()

            val newFilename = getAttRewardFilename(context, false)
            val bundle = PersistentMngr.readFromFile(newFilename)
            if(bundle != null) {
                attRewards = bundle.getPersistentArray("attRewards")!!.map { it as AttReward }.toTypedArray()
                lastAttDate = bundle.getLong("lastAttDate")
            }
        }

    }

    /**
     * True once more than 10 minutes (600000 ms) have passed since the last loadFromJSON. It is
     * also true before any load, because lastUpdateTime starts at 0.
     */
    fun needUpdate(): Boolean {
        return (System.currentTimeMillis() - lastUpdateTime) > 600000L
    }

    /**
     * Notifies listeners but does not save. The new count persists only with the next saveToFile.
     */
    fun addWaitCount() {
        waitCount++
        EventDispatcher.dispatchEvent(25, null)
    }

    /**
     * A null name, or one equal to the current nickname, is ignored. Only a real change saves and
     * dispatches event 25.
     */
    fun changeNickname(newNicknanme: String?) {
        if(newNicknanme == null)
            return
        if(newNicknanme == nickname)
            return
        nickname = newNicknanme
        saveToFile()
        EventDispatcher.dispatchEvent(25, null)
    }

    /**
     * adProc is a comma-separated list of "petId|count" entries. For example, "p1|3,p2|5" with
     * petId "p2" gives 5. No matching entry, or an empty adProc, gives 0.
     */
    fun getAdProc(petId: String): Int {
        if(adProc.isEmpty()) {
            return 0
        }
        val parts = adProc.split(",")
        for(part in parts) {
            if(part.startsWith(petId)) {
                return part.split("|")[1].toInt()
            }
        }
        return 0
    }

    /**
     * Starts at gameLevel + 1 and steps down until GameDataManager has a mission for that level,
     * stopping at 1. For example, at level 4 with no mission at 5 it tries 4, then 3, and so on.
     */
    val nextGameLevel: Int
        get() {
            var level = gameLevel + 1
            while(level > 1) {
                if(GameDataManager.getGameMission(level) != null)
                    return level
                level--
            }
            return level
        }

    fun updateTokenNo(tokenNo: Int) {
        this.tokenNo = tokenNo
        saveToFile()
    }

    /**
     * The only place that pushes cookieCount into the shared CURRENT_COOKIE value.
     */
    private fun updateObservableInfo() {
        currentCookie.setValue(cookieCount)
    }

    /**
     * An empty string stands for no ban message. Callers test isNotEmpty instead of null.
     */
    fun getBannedMessage(): String {
        return if(banInfo == null || banInfo!!.getBannedMessage() == null) {
            ""
        } else banInfo!!.getBannedMessage()!!
    }

    /**
     * Reads the ban message through MyProfile.mpProfile. It shows the message and returns true
     * only when that message is non-empty.
     */
    fun showBannedMessage(activity: BaseActivity): Boolean {
        val banMessage = MyProfile.mpProfile.getBannedMessage()
        if(banMessage.isNotEmpty()) {
            activity.showMessage(banMessage)
            return true
        }
        return false
    }

    /**
     * A null JSON clears the ban. The file is saved only when the new BanInfo is not equal, by
     * BanInfo's equality, to the current one.
     */
    fun updateBanInfo(banGrace: JSONObject?) {
        val newInfo = if(banGrace == null) null else BanInfo(banGrace)
        if(newInfo == banInfo)
            return
        banInfo = newInfo
        saveToFile()
    }

    @Suppress("KotlinConstantConditions")
    val isAllowPetcafe: Boolean
        get() {
            // A non-empty server value decides the result, and only "Y" allows. An empty value
            // falls back to the player having an SNS account connected and at least two visible
            // pets.
            return if(allowPetcafe.isNotEmpty()) {
                "Y" == allowPetcafe
            } else isSNSConnected() && MyProfile.mpPets.getVisiblePetInfos().size >= 2
        }

    @Suppress("KotlinConstantConditions")
    val isAllowHungry: Boolean
        get() {
            // Same rule as isAllowPetcafe, but the fallback needs only two or more visible pets,
            // with no SNS connection required.
            return if(allowHungry.isNotEmpty()) {
                "Y" == allowHungry
            } else MyProfile.mpPets.getVisiblePetInfos().size >= 2
        }

    /**
     * Parses the string into a RoadProc and saves only when the result is not equal, by RoadProc's
     * equality, to the current one.
     */
    fun updateRoadProc(data: String) {
        val newProc = RoadProc(data)
        if(newProc == roadProc)
            return
        roadProc = newProc
        saveToFile()
    }
}
