/*
 * Turns incoming push messages, carried as Intent extras, into app state changes, system
 * notifications and app events. newProcessPushNotiMessage is the entry point. It screens each
 * message in order: a one-second throttle, the account check, repeated pid, sType routing,
 * receiver, memberUid and blocked-sender checks, then deferred localTime delivery. After that it
 * builds the text with getNotiMessageFromIntent and posts through notificationWithText. The
 * singleton keeps lastNotiTime, lastNotiKey and appBadgeCount across calls; setBadgeCount must
 * update appBadgeCount before notificationWithText reads it to pick how loud a notification is.
 * sendFCMToken separately registers the stored push token with the server.
 */
package com.qualavik.mylittlepet.global

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.home.OnScreenNotiView
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.facebook.appevents.AppEventsLogger
import com.google.ads.conversiontracking.AdWordsConversionReporter

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Holds all state in process memory, so the throttle time, the last pid and the badge count start
 * from zero after every process start.
 */
object PushNotiManager {

    /**
     * Base for the fallback notification id: with no usable "level" extra the id is DEF_NOTI_ID +
     * 10000 = 10001.
     */
    private const val DEF_NOTI_ID = 1
    /**
     * 팝업 통지 메시지가 중복해서 도착하는 경우를 대비하여서 중복 도착된 시간을 기록해둘 필요가 있다.
     */
    private var lastNotiTime: Long = 0
    /**
     * pid of the last message that got past the throttle and account check. It is overwritten even
     * with null or empty, which clears the repeat check.
     */
    private var lastNotiKey: String? = null
    /**
     * Only setBadgeCount changes this. Besides setting the launcher badge, it decides in
     * notificationWithText whether a notification is posted quietly.
     */
    private var appBadgeCount: Int = 0

    /**
     * Acts only when "receiver" is empty or exactly equals the member uid, and only for sType
     * "conversion"; any other sType is dropped without a log. The intent travels through
     * DelayCommand's data and is cast back in the listener.
     */
    private fun handleSTypeMessage(sType: String, intent: Intent) {
        val receiver = intent.getStringExtra("receiver")
        if (StringUtil.isEmpty(receiver) || receiver == MyProfile.memberUid) {
            if (sType == "conversion") {
                DelayCommand(1).data(intent).listener {
                    val recvIntent = it.data as Intent
                    handleConversionMessage(recvIntent)
                }.execute()
            }
        }
    }

    /**
     * Reports the conversion to the AdWords conversion reporter with the label and value as
     * strings, then logs it when logging is on.
     */
    private fun sendConversionInfo(conversionId: String, label: String, value: String) {
        val context = AppInstance.context
        AdWordsConversionReporter.reportWithConversionId(context, conversionId, label, value, true)
        if (Logger.canLog)
            Logger.writeLog("sendConversionInfo : $conversionId, $label")
    }

    /**
     * All three extras are required; if any is null, nothing at all is reported. Facebook and
     * AnalyticsManager events follow only when "fbEvent" is present.
     */
    private fun handleConversionMessage(intent: Intent) {
        val conversionId = intent.getStringExtra("conversionId")
        if (conversionId == null)
            return
        val conversionLabel = intent.getStringExtra("conversionLabel")
        if (conversionLabel == null)
            return
        val amount = intent.getStringExtra("amount")
        if (amount == null)
            return

        sendConversionInfo(conversionId, conversionLabel, amount)
        val fbEvent : String? = intent.getStringExtra("fbEvent")
        if (fbEvent != null) {
            // An amount that does not parse as a double falls back to 0.0, and the Facebook events
            // are still sent with that value.
            var amountValue: Double = 0.0
            try {
                amountValue = amount.toDouble()
            }
            catch (_: Throwable) {
            }
            // FaceBook Analytics Event 보고 - 수익
            AppEventsLogger.newLogger(AppInstance.context).logEvent(fbEvent, amountValue)
            // FaceBook Analytics Event 보고 - 가치
            val fbBundle = Bundle().apply {
                putString("fb_content_type", "product")
                putString("fb_content_id", "ad")
                putString("fb_currency", "KRW") }
            // The wishlist value is five times the amount: amount "1200" logs fbEvent with 1200.0
            // and fb_mobile_add_to_wishlist with 6000.0.
            AppEventsLogger.newLogger(AppInstance.context)
                .logEvent("fb_mobile_add_to_wishlist", amountValue * 5.0, fbBundle)
 
            // AnalyticsManager 에도 event 보고.
            val fbLogBundle = Bundle().apply {
                putDouble("value", amountValue)
                putString("currency", "KRW") }
            // Sends the same fbEvent name to AnalyticsManager with the unscaled value, for example
            // 1200.0 KRW.
            AnalyticsManager.reportEvent(fbEvent, fbLogBundle)
        }
    }

    /**
     * A non-null pendingIntent skips the throttle and is later used as the notification's content
     * intent. When it is null and a message arrives within 1000 ms of the last accepted one, the
     * intent is retried after 1000 ms with null, so it can be deferred again if another message
     * lands first.
     */
    fun newProcessPushNotiMessage(intent: Intent, pendingIntent: PendingIntent?) {
        val now = SystemClock.elapsedRealtime()

        // 통지 중복 도착시 1000ms 후에 보여지도록 한다.
        if (pendingIntent == null && now - lastNotiTime < 1000) {
            DelayCommand(1000).data(intent).listener {
                val recvIntent = it.data as Intent
                newProcessPushNotiMessage(recvIntent, null)
            }.execute()
            return
        }
        // Set only for messages that pass the throttle, before the account check, so even ignored
        // messages restart the one-second window.
        lastNotiTime = now

        val level = intent.getStringExtra("level")
        // "level" shifts the id: level "3" gives 10003, while a non-numeric level keeps 10001.
        // Equal ids replace each other's notification.
        var notificationId : Int = DEF_NOTI_ID + 10000 // 통지이므로 id가 중복되지 않도록 임시 처리
        if (level != null) {
            try {
                notificationId = level.toInt() + 10000
            }
            catch (t: Throwable)
            {
            }
        }

        if (!MyProfile.hasAccount) {
            if (Logger.canLog)
                Logger.writeLog("Notification Ignored : No Account")
            return
        }

        var pid = intent.getStringExtra("pid")
        if (!StringUtil.isEmpty(pid)) {
            // Only a repeat of the immediately preceding pid is dropped; the sequence A, B, A
            // shows A twice.
            if (pid == lastNotiKey) {
                // 중복 메시지 무시
                return
            }
        }
        // Stored before the receiver, memberUid and blocked checks, so a message rejected below
        // still blocks an identical pid arriving next.
        lastNotiKey = pid

        // sType 메시지는 먼저 처리한다.
        val sType = intent.getStringExtra("stype")
        // sType messages return here. Their receiver is checked inside handleSTypeMessage by exact
        // equality, not by containsString as below.
        if (!StringUtil.isEmpty(sType)) {
            handleSTypeMessage(sType!!, intent)
            return
        }

        // "receiver" 필드가 있으면 수신자가 현재 로그인한 회원과 같은지 확인해야 한다.
        val receiver: String? = intent.getStringExtra("receiver")
        if (receiver != null) {
            // The receiver is tested with StringUtil.containsString from index 0, not with
            // equality like memberUid below.
            if (!StringUtil.containsString(receiver, MyProfile.memberUid, 0)) {
                if (Logger.canLog)
                    Logger.writeLog("Notification Invalid Receiver : $receiver")
                return
            }
        }
        // "memberUid" 필드가 있으면 이 값이 현재 회원과 같아야 한다.
        val memberUid = intent.getStringExtra("memberUid")
        if (memberUid != null) {
            if (memberUid != MyProfile.memberUid) {
                if (Logger.canLog)
                    Logger.writeLog("Notification Invalid Target : $memberUid")
                return
            }
        }

        // 차단된 회원으로부터 온 메시지이면 무시한다.
        val friendUid: String? = intent.getStringExtra("friendUid")
        if (friendUid != null) {
            if (MyProfile.mpBlockUser.isBlockedUser(friendUid)) {
                if (Logger.canLog)
                    Logger.writeLog("Message From BlockedUser : $friendUid")
                return
            }
        }

        /* [localTime] 로컬 시간으로 통지 시간 지정    */
        val localTime = intent.getStringExtra("localTime")
        // A parse result of 0 or a time not in the future falls through and is handled now; only a
        // future time is handed to PetAlarmManager for later.
        if (localTime != null) {
            val noticeDate = MyTime.parseLocalTime(localTime)
            val nowTime = System.currentTimeMillis()
            if (noticeDate != 0L && noticeDate > nowTime) {
                PetAlarmManager.reservePushNoti(intent, noticeDate)
                return
            }
        }

        val type = intent.getStringExtra("type")
        if (type == null) {
            if (Logger.canLog)
                Logger.writeLog("Notification Ignored : No Data")
            return
        }

        // FB, FR 타입은 로그만 남기고 처리하지 않는다.
        if (type == "FB" || type == "FR") {
            if (Logger.canLog)
                Logger.writeLog("Notification Deprecated : $type")
            return
        }

        val context = AppInstance.context
        // LO and LF store the logger switch and post the raw "message" text. No return follows, so
        // processing continues below; the second notify uses the same notificationId and replaces
        // this one.
        if (type == "LO") {
            // 로그 기능 설정
            PrefUtil.setConfigBool("Logger_OnOff", true)
            Logger.canLog = true
            val msg = context.resources.getString(R.string.app_name)
            val showMessage = intent.getStringExtra("message") ?: ""
            val activityIntent = MainActivity.getIntentFromNoti(context, null)
            notificationWithText(context, msg, showMessage, R.mipmap.white_cat_noti, activityIntent, notificationId, false, pendingIntent)
        } else if (type == "LF") {
            // 로그 기능 해제
            PrefUtil.setConfigBool("Logger_OnOff", false)
            Logger.canLog = false
            val msg = context.resources.getString(R.string.app_name)
            val showMessage = intent.getStringExtra("message") ?: ""
            val activityIntent = MainActivity.getIntentFromNoti(context, null)
            notificationWithText(context, msg, showMessage, R.mipmap.white_cat_noti, activityIntent, notificationId, false, pendingIntent)
        }
        // Called before getIntentFromNoti because it may add the "needUpdate" extra to the intent,
        // and that extra must be present when the activity intent is built.
        val message: String = getNotiMessageFromIntent(context, intent)
        var activityIntent: Intent = MainActivity.getIntentFromNoti(context, intent)
        val isBallonSet = "Y" == intent.getStringExtra("isBalloon")
        if (isBallonSet) {
            MyProfile.mpUserActionData.setLastNotiIntent(activityIntent, true)
        }
        // Notifications are shown unless the extra is exactly "N"; a missing extra means show.
        val showNotification: Boolean = "N" != intent.getStringExtra("isNotification")
        val isGCType: Boolean = "GC" == type
        val isCRType = "CR" == type || "CL" == type || "CM" == type
        val isCWType = "CW" == type
        val isSCType = "SC" == type
        val isFQType = "FQ" == type || "BQ" == type
        val isMRType = "MR" == type
        val isImportant: Boolean = "NT" == type || "ZZ" == type || "YY" == type || "FN" == type || "FD" == type
        if (isCRType || isCWType) {
            if (MyProfile.mpBlockUser.isBlockedUser(friendUid ?: ""))
                return
        }
        // The badge goes up whenever the important activity is not resumed, even if a setting
        // below suppresses the notification itself.
        if (!AppConfig.isImportantActivityResumed)
            setBadgeCount(appBadgeCount + 1)
        // Each setting is on only when stored as "1". A missing value defaults to "1", and any
        // other stored string turns it off.
        val useStatusNoti = "1" == PrefUtil.getConfigString("setting.noti.use_status_noti", "1") // 상태창에 팝업할것인가? (default = 1, 팝업)
        val useCommentNoti = "1" == PrefUtil.getConfigString("setting.noti.comment.noti", "1") // 코멘트가 왔을때 팝업할것인가? (default = 1, 팝업)
        val usePetCafeCommentNoti = "1" == PrefUtil.getConfigString("setting.noti.petcafe.comment", "1") // 카페에 알림이 왔을때 팝업할것인가? (default = 1, 팝업)
        val usePetCafeFriendNoti = "1" == PrefUtil.getConfigString("setting.noti.petcafe.friend", "1") // 이웃카페의 경우 팝업할것인가? (default = 1, 팝업)

        val regDate = intent.getStringExtra("regDate")
        // regDate is in seconds and is converted to milliseconds: "1700000000" becomes
        // 1700000000000. A non-numeric value makes toLong throw, which ends this call.
        val logDate = regDate?.toLong()?.times(1000)
        val logTime: Long = logDate ?: System.currentTimeMillis() // 만일 logDate 가 설정되지 않았다면 현재 시간을 사용한다.
        if (isGCType) {
            val comment = intent.getStringExtra("comment")
            MyProfile.mpUserActionData.setRecentLog(logTime, comment)
        }
        if (isCRType || isCWType) {
            MyProfile.mpUserActionData.hasPetCafeNoti = true
        }
        if (isFQType) {
            MyProfile.mpProfile.addWaitCount()
        }
        // GC, CR and CW each have their own setting; every other type is gated only by the general
        // status-bar setting.
        if (showNotification) {
            if (isGCType) {
                if (useCommentNoti) {
                    val msg = context.resources.getString(R.string.app_name)
                    notificationWithText(context, msg, message, R.mipmap.white_cat_noti, activityIntent, notificationId, isImportant, pendingIntent)
                }
            } else if (isCRType) {
                if (usePetCafeCommentNoti) {
                    val msg = context.resources.getString(R.string.app_name)
                    notificationWithText(context, msg, message, R.mipmap.white_cat_noti, activityIntent, notificationId, isImportant, pendingIntent)
                }
            } else if (isCWType) {
                if (usePetCafeFriendNoti) {
                    val msg = context.resources.getString(R.string.app_name)
                    notificationWithText(context, msg, message, R.mipmap.white_cat_noti, activityIntent, notificationId, isImportant, pendingIntent)
                }
            } else {
                if (useStatusNoti) {
                    val msg = context.resources.getString(R.string.app_name)
                    notificationWithText(context, msg, message, R.mipmap.white_cat_noti, activityIntent, notificationId, isImportant, pendingIntent)
                }
            }
        }
        // The feed date is updated for every shown type except TG, GC and SC. SG, DG and FG are
        // flagged as invites.
        if (type != "TG" && !isGCType && !isSCType) {
            if (showNotification) {
                val isInvite = "SG" == type || "DG" == type || "FG" == type
                MyProfile.mpUserActionData.updateRecentFeedDate(logTime, isInvite)
            }
        }
        // These types carry a visiting pet, so a VisitingPetInfo is built from the same intent
        // extras.
        if (type == "XX" || type == "FC" || type == "SC") {
            // 친구와 함께 하는 애완동물이 도착됨
            if (Logger.canLog)
                Logger.writeLog("Arrival of Friend's Pet")

            val pet = VisitingPetInfo(intent)
            VisitingPetManager.addVisitedPet(pet)
        }
        // Every message that reaches this point dispatches event 82 with its type, whether or not
        // a notification was posted.
        EventDispatcher.dispatchEvent(82, type)

        val refresh: String? = intent.getStringExtra("refresh")
        // NT, HR and any message with refresh "Y" reload the user data from the server.
        if (type == "NT" || type == "HR" || "Y" == refresh) {
            requestUserData()
        }
        // MR messages are also shown in-app through OnScreenNotiView, and then event 99 is
        // dispatched.
        if (isMRType) {
            OnScreenNotiView.showNotiMessage(AppInstance.context, message)
            EventDispatcher.dispatchEvent(99, null)
        }
        return
    }

    /**
     * Fetches GetUserData and reapplies it through setLoginData. Event 48 is dispatched only when
     * the heart value differs before and after, for example from 10 to 15.
     */
    private fun requestUserData() {
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetUserData"))
        MyProfile.addUserDataSerial(cmd, 191, true)
        cmd.listener {
            val recvData = it as JSONCommand
            val oldHeart: Long = MyProfile.mpProfile.heart
            MyProfile.setLoginData(recvData.getBody(), false)
            if (MyProfile.mpProfile.heart != oldHeart) {
                EventDispatcher.dispatchEvent(48, null)
            }
        }.execute()
    }

    /**
     * notID is hashed as a string, for example 10001 becomes "10001".hashCode(), so equal notIDs
     * replace the same notification. That hash is also the PendingIntent request code, and
     * FLAG_UPDATE_CURRENT makes a new intent with the same code overwrite the earlier one's
     * extras.
     */
    private fun notificationWithText(context: Context, title: String, text: String, icon: Int, activityIntent: Intent, notID: Int, isImportant: Boolean, alarmIntent: PendingIntent?) {
        val notificationId = ("" + notID).hashCode()

        // Pending Activity 설정
        val flags = 0 or
            PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        // A supplied alarmIntent is used as-is, and activityIntent is ignored.
        val activity = alarmIntent
            ?: PendingIntent.getActivity(context, notificationId, activityIntent, flags)
        // The badge count already includes the current message, because setBadgeCount runs first.
        // Starting from 0, the third unimportant message hits count 3 and is posted with only
        // lights and vibration; from count 5 it gets only lights. Important types always use
        // DEFAULT_ALL plus the default sound. On Android 8 and later the channel's own settings
        // govern sound and vibration.
        if (!isImportant && appBadgeCount >= 3 && !AppConfig.isImportantActivityResumed) {
            val defaults = if (appBadgeCount < 5) Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE else Notification.DEFAULT_LIGHTS
            val mBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setDefaults(defaults)
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(activity)
            val notifier = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifier.notify(notificationId, mBuilder.build())
        } else {
            val defaults = Notification.DEFAULT_ALL
            val mBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setDefaults(defaults)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(activity)
            val notifier = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifier.notify(notificationId, mBuilder.build())
        }
    }

    /**
     * Builds the notification text from "message" by replacing placeholders. A placeholder whose
     * value is empty is left in the text as it is.
     */
    fun getNotiMessageFromIntent(context: Context, intent: Intent): String {
        var petName = context.getString(R.string.common_ui_pet)
        val petId = intent.getStringExtra("petId") ?: ""
        var needUpdate = false
        // A petId whose resource cannot be loaded marks the intent with needUpdate "1" and appends
        // an update notice to the text. Otherwise the loaded name replaces [[PET_ID]]; without a
        // petId the generic pet string is used.
        if (petId.isNotEmpty()) {
            val objRes = ObjResManager.loadObjResource(context, "pet", petId)
            if (objRes == null) {
                // 정보 갱신이 필요함
                needUpdate = true
                intent.putExtra("needUpdate", "1") // 정보 갱신이 필요다고 아려줌
            }
            else {
                val objInfo = objRes.objInfo
                petName = objInfo!!.name
            }
        }
        val petNameSub = intent.getStringExtra("petName") ?: ""
        val message = intent.getStringExtra("message") ?: ""
        val friendName = AppConfig.getFriendName(intent)
        val myName = MyProfile.mpProfile.getNickname(false)
        var messageResult = message
        if (!friendName.isNullOrEmpty()) {
            messageResult = messageResult.replace("[[FRIEND_UID]]", friendName)
        }
        if (myName.isNotEmpty()) {
            messageResult = messageResult.replace("[[MEMBER_UID]]", myName)
        }
        if (petNameSub.isNotEmpty()) {
            // [[PET_NAME]] comes from the "petName" extra, while [[PET_ID]] comes from the loaded
            // resource name, so the two can differ.
            messageResult = messageResult.replace("[[PET_NAME]]", petNameSub)
        }
        if (petName.isNotEmpty()) {
            messageResult = messageResult.replace("[[PET_ID]]", petName)
        }
        if (needUpdate) {
            messageResult += context.getString(R.string.etc_alert_error_need_res_update)
        }
        return messageResult
    }

    /**
     * The key includes the app version, so each installed version reads and writes its own value.
     */
    fun getLastGCMDateKey(): String {
        val context = AppInstance.context
        return "lastGCMDate." + AppUtil.getAppVersion(context)
    }

    /**
     * Sends nothing without an account or when no non-empty token is stored. tokenNo is the
     * token's hashCode as a string, and on success the same hash is saved to the profile; a failed
     * request changes nothing.
     */
    fun sendFCMToken() {
        if (!MyProfile.hasAccount) {
            // 회원 등록을 해야 token을 설정할 수 있다.
            return
        }

        val token = PrefUtil.getConfigString("FCMToken", "")!!
        if (token.isEmpty()) {
            return
        }
        JSONCommand(AppInstance.getAPIUrl("SetPushToken"))
            .param("token", token)
            .param("tokenNo", token.hashCode().toString())
            .data(token)
            .listener {
                if (it.isSucceeded) {
                    MyProfile.mpProfile.updateTokenNo(token.hashCode())
                }
            }.execute()
    }

    /**
     * The field changes right away on the caller's thread, so later calls see the new count at
     * once. The launcher update runs through ThreadCommand, synchronized on the class so only one
     * applyCount runs at a time; its errors are only printed.
     */
    fun setBadgeCount(count: Int) {
        appBadgeCount = count
        ThreadCommand()
            .threadProc {
                synchronized(PushNotiManager::class.java)
                {
                    try {
                        ShortcutBadger.applyCount(AppInstance.context, count);
                    }
                    catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }.execute()
    }
}
