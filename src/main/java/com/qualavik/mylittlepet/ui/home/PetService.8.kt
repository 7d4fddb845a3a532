package com.qualavik.mylittlepet.ui.home

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.app.NotificationCompat
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.main.MainActivity

// ObjControl 기능을 이용하여 Overlay 방식으로 애니메이션 하고
// 노티피케이션과 버튼을 사용하여 몇가지 간단한 on/off 기능을 제공합니다.
class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {
    companion object {
        fun isServiceRunning():Boolean { return instance != null }

        fun isQuickMenuOn(context: Context?): Boolean {
            // The context is not read. The setting counts as on unless it holds a value other than
            // "1".
            val showNoti = PrefUtil.getConfigString("setting.home.show_noti_control", "1")
            return "1" == showNoti
        }

        fun startService(context: Context, action: String?) {
            // Once the user has chosen to exit, "isExit" blocks every start until the preference
            // is cleared.
            if (PrefUtil.getBoolValue("isExit", false)) {
                if (Logger.canLog)Logger.writeLog("PetService : exit")
                return      // 앱 종료하기로 했을때
            }

            // Foreground start is used only when the quick menu setting is on and the device runs
            // Android O or later. Otherwise a plain startService is used.
            val needForeground = isQuickMenuOn(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (Logger.canLog)Logger.writeLog("PetService : startService - $action, needForeground : $needForeground")
            // A running service keeps the mode it was started in, so a change between foreground
            // and background start stops it first. stopService clears both flags, and they are set
            // again below.
            if (isServiceStarted && (needForeground != isForegroundService)) {
                stopService(context)
            }
            isServiceStarted = true
            isForegroundService = needForeground

            val intent = Intent(context, PetService::class.java)
            intent.action = action ?: "start"
            // A failed start is only printed. isServiceStarted and isForegroundService stay set as
            // if the start had worked.
            try {
                if (needForeground) {
                    if (Logger.canLog)Logger.writeLog("PetService : startForegroundService")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra("isForeground", true)
                        context.startForegroundService(intent)
                    }
                } else {
                    if (Logger.canLog)Logger.writeLog("PetService : startService")
                    context.startService(intent)
                }
            } catch (ignored: Throwable) {
                ignored.printStackTrace()
            }
        }

        fun stopService(context: Context) {
            isServiceStarted = false
            isForegroundService = false
            val intent = Intent(context, PetService::class.java)
            context.stopService(intent)
            if (Logger.canLog)Logger.writeLog("PetService : stopService")
        }

        fun handleExCmd(exCmd: String) {
            // These helpers do nothing, or return null or "", while no service instance exists.
            val inst = instance ?: return
            inst.handleExtUICmd(exCmd)
        }

        fun hideAllPets(blockShowPets: Boolean) {
            val inst = instance ?: return
            inst.hidePets(blockShowPets, false)
        }

        fun findPetControlFromUid(petUid: String): PetControl? {
            val inst = instance ?: return null
            // The first pet whose objId matches wins. Pets without userPetInfo are skipped.
            for (control in inst.getPetControls()) {
                val info = control.userPetInfo
                if (info != null && petUid == info.objId)
                    return control
            }
            return null
        }

        fun getCurrentPackagename(): String {
            val inst = instance ?: return ""
            return inst.getLastPackageName()
        }

        private var instance:PetService? = null
        private var isForegroundService = false
        private var isServiceStarted = false

        var lastDisplaySize: Point = Point()
        var lastKeyguardOn = false
    }

    private var isShowingQuickMenu = true

    private fun updateNotification(force:Boolean) {
        val isSettingsOn = isQuickMenuOn(this)
        if (Logger.canLog)Logger.writeLog("PetService : updateNotification - showNoti : $isSettingsOn, keyguard : $lastKeyguardOn")
        if (isSettingsOn) {
            // force rebuilds the notification even when it is already shown, so button icons pick
            // up changed settings. Foreground apps are rechecked only on a forced update.
            if (isShowingQuickMenu && !force) {
                if (Logger.canLog)Logger.writeLog("Already Notification Showing")
                return
            }
            showNotification()
        } else {
            if (!isShowingQuickMenu) {
                if (Logger.canLog)Logger.writeLog("Already Notification Hidden")
                return
            }
            hideNotification()
        }
        if (force) checkForegroundApps(false)
    }

    private fun hideNotification() {
        if (isShowingQuickMenu == false) return
        isShowingQuickMenu = false

        if (Logger.canLog)Logger.writeLog("PetService : Hide Notification")
        // true also removes the quick menu notification along with leaving the foreground state.
        stopForeground(true)
    }

    private fun getNotiRemoteViews(isBig:Boolean): RemoteViews {
        val rvs = RemoteViews(packageName, R.layout.view_notification)

        val isNoTouch = PrefUtil.getConfigString("setting.home.enable_touch_pet", "1")
        // The setting value "1" selects the btn_block_touch_on drawable.
        rvs.setImageViewResource(R.id.btn_block_touch, if (isNoTouch.equals("1", false)) R.drawable.btn_block_touch_on else R.drawable.btn_block_touch_off)
        // The collapsed view shows icons only. Labels appear, and 22dp of right padding is added,
        // only in the big view.
        if (isBig == false) rvs.setViewVisibility(R.id.tv_block_touch, View.GONE)
        val blockTouchIntent = Intent(this, PetService::class.java)
        blockTouchIntent.action = "pet.action.block.touch"
        // Each button uses its own request code (0, 1, 2) and action, so the three PendingIntents
        // never replace each other under FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE exists only from API
        // 23 (M), hence the version check.
        val pendingIntent1 = PendingIntent.getService(this, 0, blockTouchIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        rvs.setOnClickPendingIntent(R.id.btn_block_touch, pendingIntent1)

        rvs.setImageViewResource(R.id.btn_hide_pet, if (AppConfig.isHomePetVisible()) R.drawable.btn_hide_pet_on else R.drawable.btn_hide_pet_off)
        if (isBig == false) rvs.setViewVisibility(R.id.tv_hide_pet, View.GONE)
        val hidePetIntent = Intent(this, PetService::class.java)
        hidePetIntent.action = "pet.action.hide.pet"
        val pendingIntent2 = PendingIntent.getService(this, 1, hidePetIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        rvs.setOnClickPendingIntent(R.id.btn_hide_pet, pendingIntent2)

        rvs.setImageViewResource(R.id.btn_exit, R.drawable.btn_turn_off)
        if (isBig == false) rvs.setViewVisibility(R.id.tv_btn_exit, View.GONE)
        if (isBig == true) rvs.setViewPadding(R.id.ll_noti, 0, 0, getDp2px(22f), 0)
        val exitIntent = Intent(this, PetService::class.java)
        exitIntent.action = "pet.action.exit.app"
        val pendingIntent3 = PendingIntent.getService(this, 2, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        rvs.setOnClickPendingIntent(R.id.btn_exit, pendingIntent3)

        return rvs
    }

    private val SERVICE_ID: Int

    private fun showNotification() {
        // The flag is set before startForeground, so it stays true even if startForeground throws
        // below.
        isShowingQuickMenu = true
        if (Logger.canLog)Logger.writeLog("PetService : Show Notification")

        val smallIcon = R.mipmap.ic_white_cat
        val title = getString(R.string.home_ui_quick_menu_title)
        val builder = NotificationCompat.Builder(this, getString(R.string.quickmenu_notification_channel_id))

        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setSmallIcon(smallIcon)
        builder.setContentTitle(title)
        builder.setCustomContentView(getNotiRemoteViews(false))
        builder.setCustomBigContentView(getNotiRemoteViews(true))

        builder.setAutoCancel(false)
        builder.setOngoing(true)
        builder.priority = NotificationCompat.PRIORITY_MIN
        val notiIntent = MainActivity.getMainMenuIntent(this, null)
        // Request code 8 keeps this activity intent apart from the button intents.
        builder.setContentIntent(PendingIntent.getActivity(this, 8, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))

        try {
            startForeground(SERVICE_ID, builder.build())
        } catch (e:Throwable) {
            e.printStackTrace()
        }
        if (Logger.canLog)Logger.writeLog("PetService : startForeground")
    }

    private var blockShowPets = false
    private var petControls = ArrayList<PetControl>()

    private var hasMissedCallEvent = false
    private fun handleMissedCall() {
        val friend = FindContactCommand.lastCallContact ?: return
        // A contact without a display name uses the generic "missedCall" scenario.
        val isPlayed = playScenarioOnePet((if (friend.displayName==null) "missedCall" else "friendMissedCall"), false)
        // If no pet could play the scenario, the missed call is remembered as pending.
        hasMissedCallEvent = !isPlayed
        PetAlarmManager.reserveMissedSoundAlarm(0)
    }

    private fun handleBatteryUsageEvent(usage:Int) {
        playScenarioOnePet("batteryUsage", arrayOf("" + usage), null, false)
    }

    private fun handleBatteryLevelEvent(level:Int) {
        playScenarioOnePet("batteryLevel", arrayOf("" + level), null, false)
    }

    private val DEF_BALLOON_DURATION:Long
    private var voiceBalloonPanel:FrameLayout? = null
    private var speechBalloonPosition:Int = 0
    private fun showMyVoiceBalloon(text:String, duration: Long) {
        var text = text
        if (Logger.canLog)Logger.writeLog("showVoiceBalloon")

        // Without overlay permission no balloon is shown or updated.
        if (AppUtil.checkCanDrawOverlays(this) == false) return

        val pet = SpeechSessionMngr.getRecordingPet() as PetControl?
        if (pet != null) {
            val petName = pet.userPetInfo?.name ?: ""
            text = text.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName)
        }

        // A window is built only when a recording pet exists and no balloon is open. Otherwise
        // only the text of the open balloon changes, and the hide timer keeps its first deadline.
        if (pet != null && voiceBalloonPanel == null) {
            // position 0 : 우측 상단, 그 외 : 하단 중앙
            val uiWidth = if (speechBalloonPosition==0) getDp2px(157f) else DisplayUtil.getDisplayWidth(false) - getDp2px(30f)
            val uiHeight = getDp2px(if (speechBalloonPosition==0) 85f else 70f)
            val gravityForWnd = if (speechBalloonPosition==0) Gravity.TOP or Gravity.RIGHT else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            val layoutType = ControlUtil.getLayoutFlag(false)

            voiceBalloonPanel = FrameLayout(this)
            val viewRes = if (speechBalloonPosition==0) R.layout.view_speech_balloon else R.layout.view_speech_balloon_2
            val view = ControlUtil.safeInflate(this, viewRes, voiceBalloonPanel) as FrameLayout
            view.alpha = 0.96f
            val tvRes = view.findViewById<TextView>(R.id.tv_speech_text)
            tvRes.text = text
            tvRes.maxWidth = uiWidth
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            lp.gravity = if (speechBalloonPosition==0) (Gravity.RIGHT) else (Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            voiceBalloonPanel!!.addView(view, lp)

            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val wmParams = WindowManager.LayoutParams(uiWidth, uiHeight, layoutType, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
            wmParams.gravity = gravityForWnd
            wmParams.x = if (speechBalloonPosition==0) getDp2px(2f) else 0
            // The top-right balloon sits one fifth of the display height down. The bottom balloon
            // sits 2dp above the edge.
            wmParams.y = if (speechBalloonPosition==0) DisplayUtil.getDisplayHeight(false) / 5 else getDp2px(2f)
            try {
                wm.addView(voiceBalloonPanel, wmParams)
            } catch (ignored:Throwable) {
                // If the window cannot be added, the panel is dropped so no hide timer starts for
                // it.
                voiceBalloonPanel = null
            }

            if (voiceBalloonPanel != null) startHideBalloonTimer(duration)
        } else {
            val tvRes = voiceBalloonPanel!!.findViewById<TextView>(R.id.tv_speech_text)
            tvRes.text = text
        }
    }

    private var hideBalloonTimer: Command? = null
    private fun startHideBalloonTimer(duration:Long) {
        // Only one hide timer is pending at a time, and a new balloon restarts the countdown.
        stopHideBalloonTimer()
        hideBalloonTimer = DelayCommand(duration).listener {
            hideBalloonTimer = null
            hideMyVoiceBalloon()
        }.execute()
    }

    private fun stopHideBalloonTimer() {
        val timer = hideBalloonTimer ?: return
        // The field is cleared before cancel, so a callback during cancel sees no timer.
        hideBalloonTimer = null

        timer.cancel()
    }

    private fun hideMyVoiceBalloon() {
        if (voiceBalloonPanel == null) return
        if (Logger.canLog)Logger.writeLog("hideVoiceBalloon")

        // The top-right balloon slides out sideways and the bottom one slides down, over 300 ms.
        AnimUtil.moveAndHideView(false, voiceBalloonPanel!!.getChildAt(0), if (speechBalloonPosition==0)0.5f else 0f, if (speechBalloonPosition==0)0f else 0.5f, 300, 0,
            object : AnimUtil.SimpleOnViewAnimationEnd(voiceBalloonPanel) {
                override fun onViewAnimationEnd() {
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    try {
                        wm.removeView(data as View)
                    } catch (ignored:Throwable) {}
                }
            })
        // The field is cleared at once so a new balloon can be built while the old one animates
        // out. The old panel travels as the listener's data and is removed from the window at
        // animation end.
        voiceBalloonPanel = null
    }

    private fun hasExclamationPet(isResume: Boolean): Boolean {
        for (pet in petControls) {
            if (pet.hasExclamation(isResume)) return true
        }
        return false
    }

    private fun handleSpeechPartialResults(texts:java.util.ArrayList<String>) {
        // Only the first partial result is shown, and the list must hold at least one entry.
        val text = texts[0]
        showMyVoiceBalloon(text, DEF_BALLOON_DURATION)
    }

    private fun handleNoMatchOrTimeout() {
        // 아무것도 안함.
    }

    override fun onObjStartPetting(objControl: ObjControlBase, pt: Point) {
    }

    /**
     * Binding is not supported, and the service is used only through start intents.
     */
    override fun onBind(intent: Intent): IBinder? { return null }
}
