package com.qualavik.mylittlepet.ui.home

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.getDp2px
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.BuildConfig
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.checkReportDAU
import com.qualavik.mylittlepet.commands.BirthdayCheckCommand
import com.qualavik.mylittlepet.commands.EventContact
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.commands.GetLauncherListCommand
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.ScenarioHistory
import com.qualavik.mylittlepet.data.TAG_HEART
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.GuideType
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PackageChecker
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.PetSensorManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.global.TAG_CHANCE
import com.qualavik.mylittlepet.global.TAG_DECO
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjSpeechControl
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetBitmapCache
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetDirection
import com.qualavik.mylittlepet.pet.PetMoveMode
import com.qualavik.mylittlepet.pet.PositionMode
import com.qualavik.mylittlepet.pet.PositionType
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.receivers.PhoneCallReceiver
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog
import com.qualavik.mylittlepet.ui.popups.GuidePopupDialog
import com.qualavik.mylittlepet.util.AlertUtil
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.voice.SpeechType
import java.util.ArrayList
import java.util.HashMap

/**
 * 펫을 화면에 보여주는 서비스
 * ObjControl 기능을 이용하여 Overlay 방식으로 애니메이션 하고
 * 노티피케이션과 버튼을 사용하여 몇가지 간단한 on/off 기능을 제공합니다.
 */
class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {

    /**
     * Passed to startForeground as the id of the quick-menu notification. startForeground rejects
     * an id of zero, so this must stay non-zero.
     */
    val SERVICE_ID = -1049110346            // 고유의 값으로..
    /**
     * Delay between foreground checks while the screen is on, one second. OFF_CHECK_INTERVAL,
     * thirty minutes, is used instead once checkForegroundApps finds the screen off.
     */
    val CHECK_INTERVAL = 1000L
    val OFF_CHECK_INTERVAL = 30 * 60 * 1000L
    /**
     * The speech notification view is offered until the persisted "SpeechNotiCount" reaches this
     * value. initService and event 74 both compare the count against it, so with 3 the view shows
     * for counts 0, 1 and 2.
     */
    val MAX_SPEECH_NOTI_COUNT = 3
    /**
     * Its listener runs checkForegroundApps(false), and its curPackage is what
     * getCurrentForgroundPackage reports. initService starts it and onDestroy stops it.
     */
    val packageChecker = PackageChecker()

    /**
     * Pet that currently shows the notification balloon. onObjNeedLimitPosition pins this pet to
     * the centre of its area, and hidePets and hideNotiBalloon clear it.
     */
    var notiBalloonPet: PetControl? = null
    var myPackageName: String? = null
    /**
     * Set by startCheckHideDock and polled once a second by checkHideDock to decide whether the
     * dock overlay may stay open.
     */
    var draggingPet: PetControl? = null               // 드래깅 중인 펫
    /**
     * True from a successful showPets until hidePets. While it is true, showPets does not rebuild
     * the windows, and popAllHidingPets and the speech events act only while it holds.
     */
    var isPetShowing = false // Pet을 보이고 있는 상태?
    // 이전 어플리케이션 패키지명
    var lastPackageName = ""
    /**
     * Compared by checkRotation with the current display orientation. Only a flip between portrait
     * and landscape rescales pet positions.
     */
    var isLastLandscape = false // 최종 상태가 Landscape인가?
    /**
     * Lifetime in milliseconds of the voice balloon that events 28 and 55 show, five seconds.
     */
    val DEF_BALLOON_DURATION = 5 * 1000L

    /**
     * Loaded from "setting.home.noti_always" in initService, where "1" means true.
     */
    var isBelowLollipop = false
    /**
     * Copied from isLimitedMode when a drag starts. It decides whether a drop on the bottom dock
     * parks the pet in hidingPets or sends it to the room.
     */
    var isHidingMode = false // Drag시 임시 숨기기 모드인가? (Side가 아닌 경우)
    /**
     * True when an activity of this app is resumed, or when the foreground package is this app and
     * usage permission is granted. While it is true, pets are hidden and the toggles do not
     * rebuild them.
     */
    var isMyAppRunning = false
    /**
     * Whether the left and right dock zones exist for fencing. Read in initService and refreshed
     * by the fence-mode action.
     */
    var useFenceMode = false // Side에 펜스기능 켜져 있는가?
    /**
     * Mirror of the persisted "isExit" flag. While it is true, onStartCommand ignores every intent
     * and asks not to be restarted.
     */
    var isExit = false
    /**
     * The single pending polling command. startCheckCommand cancels it before scheduling a new
     * one, so at most one poll is outstanding.
     */
    var checkCommand: Command? = null
    var petMenuPanel: FrameLayout? = null
    /**
     * Pending one-second check that closes the dock once dragging stops. It is cancelled and
     * replaced by startCheckHideDock and cleared by stopCheckHideDock.
     */
    var checkDockCommand: Command? = null
    /**
     * Set from the Boolean carried by event 11. While it is true, checkForegroundApps hides the
     * pets.
     */
    var isCalling = false
    /**
     * Full-screen overlay that holds the dock zones during a drag. Its tag is used as a closing
     * marker by closeDockPopupView.
     */
    var dockPopupView: View? = null // Pet을 Drag할 때 표시되는 Dock
    // 기기 해상도
    var displaySize = Point()
    /**
     * Scratch rectangle that the drag hit tests reuse to avoid allocating one per move.
     */
    var rtHit = Rect()
    /**
     * When true, showPets refuses to show pets. hidePets(true, ...) sets it and schedules its
     * release after four seconds, and hidePets(false, ...) or showPets(true, ...) clear it at
     * once.
     */
    var blockShowPets = false // 잠시동안 Pet을 보이지 않도록 함
    /**
     * Every pet window this service has added. addPet appends, removePet deletes, and showPets
     * clears any leftovers before rebuilding.
     */
    var petControls = ArrayList<PetControl>()
    /**
     * Pets parked by the bottom dock in hiding mode. popAllHidingPets re-adds them on the next
     * foreground package change, and hidePets discards them.
     */
    var hidingPets = ArrayList<UserPetInfo>()
    /**
     * Where the current drag began. A drop on the top dock returns the pet here before the current
     * app is blocked.
     */
    var startDragPoint = Point() // Drag시작 위치 용
    /**
     * Only the keys matter. isBlockedApp checks containsKey, and saveBlockedApps persists the key
     * set.
     */
    var blockedApps = HashMap<String, Boolean>()
    /**
     * Whether the quick-menu notification is currently posted. updateNotification uses it to skip
     * redundant show or hide calls.
     */
    var isShowingQuickMenu = false
    /**
     * Zero while the screen is off. It is set to the time of the first check after the screen
     * turns on and is then used for the one-minute noTouch rule.
     */
    var lastScreenOnTime = 0L
    /**
     * True for exactly one check after the screen turns on or the keyguard is dismissed. It
     * triggers handleScreenOnEvent and clears the missed-sound alarm.
     */
    var hasScreenOnEvent = true
    /**
     * Set when a missed-call scenario could not play because no pet was on screen.
     * handleScreenOnEvent retries it once.
     */
    var hasMissedCallEvent = false
    var useSensor = false
    /**
     * Time of the last birthday check. Only its day of month is compared, which limits
     * checkBirthdayEvent to one run per day.
     */
    var tLastContactEventCheck: MyTime? = null
    /**
     * Contacts with events today, filled asynchronously by BirthdayCheckCommand.
     * handleScreenOnEvent consumes them from the head, one per screen-on.
     */
    var eventContacts: ArrayList<EventContact>? = null
    /**
     * Delayed UI commands from executePetUICommand. Each removes itself when it fires, and
     * hidePets cancels whatever is left.
     */
    var reservedEvent = ArrayList<Command>()
    /**
     * Last pet double tapped. startPetRoom uses it to choose between the main screen and a
     * friend's room.
     */
    var voicePet: PetControl? = null
    /**
     * Cached result of the speech-notification count check, refreshed each time event 74 raises
     * the count.
     */
    var canShowSpeechNoti = false
    /**
     * Overlay window that shows recognized speech text. A non-null value means a balloon is up, so
     * later text only replaces the label.
     */
    var voiceBalloonPanel: FrameLayout? = null
    /**
     * Pending command that hides the voice balloon after its duration. Only one exists at a time.
     */
    var hideBalloonTimer: Command? = null
    /**
     * Debug overlay listing played scenarios. A non-null value means it is attached to the window
     * manager.
     */
    var scenarioHistoryView: FrameLayout? = null
    var isScenarioHistoryExpanded = false
    var adapter: ArrayAdapter<ScenarioHistory>? = null
    var scenarioHistoryListView: ListView? = null
    /**
     * Height, set to 150dp in pixels, of the band at the bottom of the screen that
     * onObjNeedLimitPosition keeps free of non-fenced pets.
     */
    var launcherBottomIconHeight = 0
    /**
     * 0 places the voice balloon at the top right, and any other value at the bottom centre. It is
     * persisted as "SpeechBalloonPosition".
     */
    var speechBalloonPosition = 0
    /**
     * Pending four-second command that clears blockShowPets after hidePets(true, ...) and then
     * re-runs the foreground check.
     */
    private var releaseBlockCommand: Command? = null

    /**
     * petId of the pet with objId "-1" that was last double tapped. startPetParkDetail opens its
     * detail page.
     */
    var streetPetId : String? = null

    /**
     * The pet info is read before removePet destroys the control. Removal saves the position moved
     * to the side, and isHiding false lets the balloon pass to another pet.
     */
    fun addPetToHidingPet(petControl: PetControl) {
        val pet = petControl.userPetInfo
        removePet(petControl, isHiding = false, savePosition = true, moveSide = true)
        if( pet != null ) hidingPets.add( pet )
    }

    /**
     * When pets are not showing, parked pets are simply dropped, because the next showPets
     * rebuilds everything from the profile anyway.
     */
    fun popAllHidingPets() {
        if( !isPetShowing ) {
            hidingPets.clear()
            return
        }

        if( hidingPets.isEmpty() ) return

        // Re-added pets get the current scale and alpha settings, the same values that showPets
        // applies.
        val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
        val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)

        for( info in hidingPets ) {
            addPet( info.petId, info, scale, alpha )
        }
        hidingPets.clear()
    }

    //************************************************************************************************
    // service handling
    //************************************************************************************************

    companion object {
        /**
         * Companion fields are process-wide, so they outlive any one service instance. This one
         * records whether the last start used startForegroundService.
         */
        private var isForegroundService = false

        /**
         * Set only at the end of a successful initService and cleared in onDestroy only by the
         * same instance. The static helpers below do nothing while it is null.
         */
        private var instance: PetService? = null

        /**
         * True when the foreground app is neither a launcher nor this app. Pets then move in
         * Limited mode, and taps, menus and notification balloons are suppressed.
         */
        private var isLimitedMode = false // 임시 숨기기 모드에서 Pet 표시 차단?
        private var isCurrentPackageIsLauncher = false // 현재 Active Application이 Launcher 인가? 홈켜기/끄기에 의해 변경됨... 최초 1회는 항상 변경함
        /**
         * Screen size at the last show or rotation. checkRotation uses it as the base for scaling
         * positions, and addPet and getDistnaceScale use it for halves and heights.
         */
        var lastDisplaySize = Point()

        /**
         * When set by the "setPackage" test command, this replaces real foreground detection in
         * getCurrentForgroundPackage.
         */
        private var testPackageName: String? = null

        const val ACTION_TEST_CMD = "pet.action.test.cmd"
        const val ACTION_HIDE_PET = "pet.action.hide.pet"
        const val ACTION_TRY_TO_HIDE = "pet.action.try.hide"
        const val ACTION_PET_SCALE = "pet.action.scale"
        const val ACTION_PET_ALPHA = "pet.action.alpha"
        const val ACTION_FENCE_MODE = "pet.action.fence.mode"

        const val ACTION_BLOCK_TOUCH = "pet.action.block.touch"

        const val ACTION_QUICK_MENU = "pet.action.quick.menu"
        const val ACTION_EXIT_APP = "pet.action.exit.app"

        const val ACTION_SHOW_EXCLAMATION = "pet.action.show.exclamation"
        const val ACTION_UDPATE_BLOCKED = "pet.action.update.blocked"

        const val ACTION_UPDATE_NOTIFICATION = "pet.action.update.notification"

        const val ACTION_START_HELPER = "pet.action.start.helper"

        const val ACTION_MISSED_SOUND = "pet.action.missed.sound"
        const val ACTION_UPDATE_SENSOR = "pet.action.update.sensor"

        /**
         * Set by startService and cleared by stopService. It can be true before onCreate has run,
         * unlike isServiceRunning, which checks the live instance.
         */
        private var isServiceStarted = false

        var lastKeyguardOn = false // 마지막 Keyguard On/Off 상태

        /**
         * Reports the requested state, not whether an instance is alive.
         */
        fun isRunning() : Boolean {
            return isServiceStarted
        }

        fun isServiceRunning():Boolean { return instance != null }

        /**
         * Quick-menu notification setting, on by default because the fallback is "1".
         */
        fun isQuickMenuOn(context: Context?): Boolean {
            val showNoti = PrefUtil.getConfigString("setting.home.show_noti_control", "1")
            return "1" == showNoti
        }

        /**
         * The start mode follows the setting: with the quick menu on and API 26 or later, the
         * service starts as a foreground service. Example: it is running in the background and the
         * menu is switched on, so needForeground is true while isForegroundService is false; the
         * service is stopped, restarted with startForegroundService, and the "isForeground" extra
         * makes onStartCommand call startForeground.
         */
        fun startService(context: Context, action: String?) {
            // After the user chose to exit, no start request gets through until the persisted flag
            // is cleared elsewhere.
            if (PrefUtil.getBoolValue("isExit", false)) {
                if (Logger.canLog)Logger.writeLog("PetService : exit")
                return      // 앱 종료하기로 했을때
            }

            val needForeground = isQuickMenuOn(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (Logger.canLog)Logger.writeLog("PetService : startService - $action, needForeground : $needForeground")
            // A running service cannot switch between background and foreground start modes in
            // place, so it is stopped first and started again below.
            if (isServiceStarted && (needForeground != isForegroundService)) {
                stopService(context)
            }
            isServiceStarted = true
            isForegroundService = needForeground

            val intent = Intent(context, PetService::class.java)
            // The default action "start" matches no branch in onStartCommand, so such an intent
            // only starts the service.
            intent.action = action ?: "start"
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

        /**
         * Clears both companion flags before asking the system to stop, so isRunning reports false
         * at once.
         */
        fun stopService(context: Context) {
            isServiceStarted = false
            isForegroundService = false
            val intent = Intent(context, PetService::class.java)
            context.stopService(intent)
            if (Logger.canLog)Logger.writeLog("PetService : stopService")
        }

        /**
         * Forwards through handleExtUICmd, which wraps the string in an event-31 map. It does
         * nothing while no instance is alive.
         */
        fun handleExCmd(exCmd: String) {
            val inst = instance ?: return
            inst.handleExtUICmd(exCmd)
        }

        /**
         * blockShowPets true keeps the pets away for four seconds after hiding, through the
         * release command in hidePets.
         */
        fun hideAllPets(blockShowPets: Boolean) {
            val inst = instance ?: return
            inst.hidePets(blockShowPets, false)
        }

        /**
         * Linear search matching userPetInfo.objId. Controls without info never match.
         */
        fun findPetControlFromUid(petUid: String): PetControl? {
            val inst = instance ?: return null
            for (control in inst.petControls) {
                val info = control.userPetInfo
                if (info != null && petUid == info.objId)
                    return control
            }
            return null
        }

        /**
         * Returns "" when no service instance exists.
         */
        fun getCurrentPackagename(): String {
            val inst = instance ?: return ""
            return inst.lastPackageName
        }
    }

    /**
     * updateNotification(false) runs before initService so that a service started with
     * startForegroundService posts its notification early. With force false, it does not trigger a
     * foreground check before initialization.
     */
    override fun onCreate() {
        super.onCreate()

        if (Logger.canLog) {
            Logger.writeLog("PetService : onCreate")
        }

        updateNotification( false)
        initService()
    }

    var appStateListener : OnEventDispatchedListener? = null

    /**
     * Any of the early exits below stops the service, so later steps can rely on overlay
     * permission, a non-exit state, an account and login data. While the app state is
     * Initializing, it registers a one-time observer on event 10004 and runs again from that
     * callback.
     */
    fun initService() {
        if( AppInstance.appState == AppState.Initializing ) {
            if( appStateListener == null ) {
                // retry once the app has finished initializing
                appStateListener = OnEventDispatchedListener { eventId, data ->
                    initService()
                }
                EventDispatcher.registerObserver( 10004, appStateListener!! )
            }
            return
        }
        else {
            // On the retry that gets past initialization, the deferral observer is removed so it
            // cannot fire a second time.
            appStateListener?.let {listener ->
                EventDispatcher.unregisterObserver( 10004, listener )
                appStateListener = null
            }
        }

        myPackageName = packageName

        // Every pet window is a system overlay, so without draw-over-apps permission the service
        // has nothing to do.
        if (!AppUtil.checkCanDrawOverlays(this@PetService)) {
            if( Logger.canLog ) {
                Logger.writeLog("No Permission : SYSTEM_ALERT_WINDOW")
            }
            stopSelf()
            return
        }

        // Persisted as a long by the test command, so it is narrowed back to Int here.
        speechBalloonPosition = PrefUtil.getConfigLong( "SpeechBalloonPosition", 0L ).toInt()

        isExit = PrefUtil.getBoolValue("isExit", false )
        if( isExit ) {
            stopSelf()
            return
        }

        if( !MyProfile.hasAccount ) {
            stopSelf()
            return
        }

        // Login data not ready sends the user to the main screen to finish signing in, and the
        // service stops meanwhile.
        if( !MyProfile.isLoginDataReady() ) {
            MainActivity.startMainMenu( this@PetService, "" )
            stopSelf()
            return;
        }

        // Package changes reported by the checker run the same check as the timer.
        packageChecker.listener = {
            checkForegroundApps(false)
        }
        packageChecker.startCheck()

        // The 150dp bottom band converted to pixels for this screen's density.
        launcherBottomIconHeight = 150.0f.dp2px        // DPI 따라서 조절함.

        useFenceMode = "1" == PrefUtil.getConfigString("setting.home.use.fence", "1" )

        // Assigned only after all checks pass, so the companion helpers never reach a
        // half-initialized service.
        instance = this

        isBelowLollipop = "1" == PrefUtil.getConfigString("setting.home.noti_always", "0" )

        // Records the starting orientation so that checkRotation can detect the first flip.
        DisplayUtil.getDisplaySize( lastDisplaySize )
        isLastLandscape = lastDisplaySize.x > lastDisplaySize.y

        useSensor = "1" == PrefUtil.getConfigString("setting.sensor.use_sensor", "0")

        AnalyticsManager.reportEvent( "pet_service", null )

        // Example: a stored count of 2 is below 3, so speech notifications can still show, and the
        // next one raises the count to 3.
        canShowSpeechNoti = PrefUtil.getIntValue("SpeechNotiCount", 0) < MAX_SPEECH_NOTI_COUNT

        // First foreground check after one second. Every check reschedules the next one.
        startCheckCommand(CHECK_INTERVAL)
        // These registrations must match the list in onDestroy. Events 28, 55, 75, 76 and 77 are
        // registered in showPets instead, so they are only live while pets are shown.
        EventDispatcher.registerObserver(11, this)
        EventDispatcher.registerObserver(12, this)
        EventDispatcher.registerObserver(13, this)
        EventDispatcher.registerObserver(14, this)
        EventDispatcher.registerObserver(15, this)
        EventDispatcher.registerObserver(16, this)
        EventDispatcher.registerObserver(17, this)
        EventDispatcher.registerObserver(27, this)
        EventDispatcher.registerObserver(19, this)
        EventDispatcher.registerObserver(26, this)
        EventDispatcher.registerObserver(29, this)
        EventDispatcher.registerObserver(21, this)
        EventDispatcher.registerObserver(31, this)
        EventDispatcher.registerObserver(34, this)
        EventDispatcher.registerObserver(24, this)
        EventDispatcher.registerObserver(40, this)
        EventDispatcher.registerObserver(41, this)
        EventDispatcher.registerObserver(44, this)
        EventDispatcher.registerObserver(45, this)
        EventDispatcher.registerObserver(46, this)
        EventDispatcher.registerObserver(73, this)
        EventDispatcher.registerObserver(74, this)

        // Seeds the keyguard state so the first check does not report a false keyguard change.
        lastKeyguardOn = AppUtil.isKeyguardOn( this )
        // isInitial true skips the hide and show cycle, because the first foreground check will
        // show the pets.
        initAccountData(true)

        broadcastPetServiceStart()
    }

    /**
     * Announces the started service with a broadcast; the action string is the only payload.
     */
    fun broadcastPetServiceStart() {
        val intent = Intent()
        intent.action = "com.qualavik.mylittlepet.START_PET_SERVICE"
        this.sendBroadcast(intent)
    }

    /**
     * Only the pet bitmap cache is released. The windows stay, and bitmaps are reloaded when
     * needed.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        if( Logger.canLog ) {
            Logger.writeLog("onLowMemory!!")
        }
        PetBitmapCache.clearCache()
    }

    /**
     * Resetting lastScreenOnTime makes the next check treat the screen as newly turned on. Event
     * 15 calls this with isInitial false, which rebuilds every pet window for the current account.
     */
    fun initAccountData(isInitial: Boolean) {
        lastScreenOnTime = 0
        updateBlockedAppList()

        StreetPetManager.start()

        if( !isInitial ) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis() )
        }
    }

    /**
     * Rebuilds the map from the comma list in settings. Example: "a.b,c.d" gives keys a.b and c.d,
     * plus the three settings and installer packages that are always blocked.
     */
    fun updateBlockedAppList() {
        blockedApps.clear()
        val blockedStr = PrefUtil.getConfigString("setting.home.block_apps", "")
        if (blockedStr!!.isNotEmpty()) {
            val list = blockedStr.split(",")
            for (pkg in list) {
                blockedApps[pkg] = true
            }
        }
        // 설정/설치 화면은 항상 차단
        blockedApps["com.android.settings"] = true
        blockedApps["com.android.packageinstaller"] = true
        blockedApps["com.google.android.packageinstaller"] = true
    }

    /**
     * Polling and dock checks are cancelled first so that no callback runs during teardown. Pets
     * are removed with moveSide true, so their saved positions move to the side.
     */
    override fun onDestroy() {
        appStateListener?.let { listener ->
            EventDispatcher.unregisterObserver( 10004, listener )
            appStateListener = null
        }
        clearCheckCommand()
        stopCheckHideDock()
        PetSensorManager.stop(this)
        hidePets(false, true)

        // Mirrors the registration list in initService. The showPets group is removed by hidePets
        // above.
        EventDispatcher.unregisterObserver(11, this)
        EventDispatcher.unregisterObserver(12, this)
        EventDispatcher.unregisterObserver(13, this)
        EventDispatcher.unregisterObserver(14, this)
        EventDispatcher.unregisterObserver(15, this)
        EventDispatcher.unregisterObserver(16, this)
        EventDispatcher.unregisterObserver(17, this)
        EventDispatcher.unregisterObserver(27, this)
        EventDispatcher.unregisterObserver(19, this)
        EventDispatcher.unregisterObserver(26, this)
        EventDispatcher.unregisterObserver(29, this)
        EventDispatcher.unregisterObserver(21, this)
        EventDispatcher.unregisterObserver(31, this)
        EventDispatcher.unregisterObserver(34, this)
        EventDispatcher.unregisterObserver(24, this)
        EventDispatcher.unregisterObserver(40, this)
        EventDispatcher.unregisterObserver(41, this)
        EventDispatcher.unregisterObserver(44, this)
        EventDispatcher.unregisterObserver(45, this)
        EventDispatcher.unregisterObserver(46, this)
        EventDispatcher.unregisterObserver(73, this)
        EventDispatcher.unregisterObserver(74, this)

        // Companion flags persist in the process, so they are reset here so that a later instance
        // starts from a clean launcher and package state.
        lastPackageName = ""
        isCurrentPackageIsLauncher = false
        isMyAppRunning = false
        displaySize = Point()
        // Current size with the argument true, so positions saved later scale from it.
        lastDisplaySize.set(DisplayUtil.getDisplayWidth(true), DisplayUtil.getDisplayHeight(true))
        rtHit = Rect()
        isPetShowing = false
        petControls = ArrayList()
        blockShowPets = false
        startDragPoint = Point()
        hasScreenOnEvent = true
        hasMissedCallEvent = false
        lastScreenOnTime = 0L
        tLastContactEventCheck = null
        eventContacts = null
        blockedApps = HashMap()
        packageChecker.stopCheck()

        if (Logger.canLog) {
            Logger.writeLog("PetService : onDestroy")
        }
        super.onDestroy()
        // Leaves a newer instance that already replaced this one in place.
        if (instance == this) {
            instance = null
        }
    }

    /**
     * Each action string matches a companion constant. START_STICKY asks the system to recreate
     * the service after it is killed, unless the user has exited.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isExit) {
            return START_NOT_STICKY
        }
        if (Logger.canLog) {
            Logger.writeLog("PetService : onStartCommand - $intent")
        }
        if (intent != null) {
            when (intent.action) {
                "pet.action.start.helper" -> startHelloPetHelper()
                "pet.action.update.notification" -> updateNotification(true)
                "pet.action.fence.mode" -> {
                    useFenceMode = "1" == PrefUtil.getConfigString("setting.home.use.fence", "1")
                }
                "pet.action.update.sensor" -> handleUpdateSensorConfig()
                "pet.action.try.hide" -> hidePets(false, false)
                "pet.action.exit.app" -> {
                    handleExitApp()
                }
                "pet.action.hide.pet" -> handleShowPetToggle()
                "pet.action.update.blocked" -> updateBlockedAppList()
                "pet.action.test.cmd" -> handleTestCommand(intent)
                "pet.action.show.exclamation" -> {
                    showExclamation(intent.getParcelableExtra<Parcelable>("data") as ExclamationData)
                }
                "pet.action.block.touch" -> handleTouchToggle()
                "pet.action.missed.sound" -> handleMissedSound()
                "pet.action.quick.menu" -> handleQuickMenuToggle()
                "pet.action.alpha" -> updatePetAlpha(intent.getFloatExtra("alpha", 1.0f))
                "pet.action.scale" -> updatePetScale(intent.getFloatExtra("scale", 1.0f))
            }
        }

        // A service started through startForegroundService must call startForeground, so the
        // notification is shown regardless of the quick-menu setting.
        if (intent != null && intent!!.getBooleanExtra("isForeground", false)) {
            showNotification()
        }
        return START_STICKY
    }

    /**
     * Opens the usage access settings screen. FLAG_ACTIVITY_NEW_TASK is required when starting an
     * activity from a service context, and failures are ignored.
     */
    fun startHelloPetHelper() {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * The persisted exit flag makes startService, initService and onStartCommand refuse from now
     * on. The main activity is then brought up with "exitApp" so the UI can close too. Returns
     * START_NOT_STICKY.
     */
    fun handleExitApp():Int {
        PrefUtil.setBoolValue("isExit", true)
        Companion.stopService(this)
        try {
            val intent = MainActivity.getIntentFromNoti(this, null)
            intent.putExtra("exitApp", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            MainActivity.startMainActivity(intent)
        } catch (ignore: Throwable) {
        }
        return START_NOT_STICKY
    }

    /**
     * The map carries only "uiCmd", and subscribers of event 31 receive it.
     */
    fun handleExtUICmd(uiCommand: String) {
        val data: HashMap<String, Any> = HashMap()
        data["uiCmd"] = uiCommand
        EventDispatcher.dispatchEvent(31, data)
    }

    // 테스트용 명령어 처리
    fun handleTestCommand(intent: Intent) {
        var cmd = intent.getStringExtra("cmd")
        if (cmd == null) {
            cmd = ""
        }
        when (cmd) {
            "hungryTest" -> handleHungryTest(intent)
            "streetPet" -> StreetPetManager.tryVisitPet(true,null)
            "mngrMode" -> {
                val testOn = "1" == intent.getStringExtra("value")
                MyProfile.mpUserActionData.updateMngrMode(testOn)
                Toast.makeText(this, "MngrMode : " + if (testOn) "ON" else "OFF", Toast.LENGTH_LONG).show()
            }
            "logout" -> {
                handleLogout()
            }
            "chance" -> handleChance(intent)
            "gameLevel" -> {
                // The level is given 1-based and stored 0-based. Example: "3" sets testGameLevel
                // to 2 and toasts "Game Level : 3".
                val level = intent.getStringExtra("value") ?: "1"
                val gameLevel = level.toInt()
                MyProfile.mpProfile.testGameLevel = gameLevel - 1
                Toast.makeText(this, "Game Level : " + gameLevel,Toast.LENGTH_LONG).show()
            }
            "maintenance" -> {
                ApplepieProtocolHandler.testMaintenance = "1" == intent.getStringExtra("value")
            }
            "update" -> {
                ApplepieProtocolHandler.testUpdate = "1" == intent.getStringExtra("value")
            }
            "scenario" -> {
                val test_id = intent.getStringExtra("scenarioId") ?: ""
                playScenarioIdAllPet(test_id)
            }
            "scenarioHistory" -> handleScenarioHistory(intent)
            "touchOn" -> {
                PrefUtil.setConfigBool("ShowTouchRegion", true)
                ObjControlBase.SHOW_TOUCH_REGION = true
                Toast.makeText(this, "Touch On", Toast.LENGTH_SHORT).show()
            }
            "touchOff" -> {
                PrefUtil.setConfigBool("ShowTouchRegion", false)
                ObjControlBase.SHOW_TOUCH_REGION = false
                Toast.makeText(this, "Touch Off", Toast.LENGTH_SHORT).show()
            }
            "snapshot" -> {
                val action = intent.getStringExtra("action") ?: ""
                sendCurrentSnapshot(action)
            }
            "event" -> {
                val eventName = intent.getStringExtra("eventName") ?: ""
                val params: String = intent.getStringExtra("eventParams") ?: ""
                if (params.isEmpty()) {
                    playScenarioAllPet(eventName)
                }
                else {
                    // Comma-separated parameters become the scenario event arguments. Example:
                    // "a,b" gives arrayOf("a", "b").
                    val eventParams: Array<String> = params.split(",").toTypedArray()
                    playScenarioAllPet(eventName, eventParams, null, false)
                }
            }

            "call" -> {
                val number = intent.getStringExtra("number") ?: ""
                val testOn = "1" == intent.getStringExtra("isBusy")
                PhoneCallReceiver.simulate(number, testOn)
            }
            "heartTest" -> {
                HeartManager.isNetworkTesting = "1" == intent.getStringExtra("on")
            }
            "errorRetryDelay" -> {
                val delay = intent.getStringExtra("value") ?: "0"
                val delayMs = delay.toLong()
                SpeechSessionMngr.errorRetryDelay = delayMs
                PrefUtil.setConfigLong("SpeechErrorRetryDelay",delayMs)
                Toast.makeText(this, "Retry Delay : " + delayMs + "ms", Toast.LENGTH_SHORT).show()
            }
            "gameConfig" -> {
                // Every extra of the intent is handed to GameConfig as a bundle.
                GameConfig.loadConfigFromBundle(intent.getExtras()!!)
            }
            "showBalloon" -> {
                handleShowPetBalloon(intent)
            }
            "searchScenario" -> {
                handleSearchScenario(intent)
            }
            "callTimeExclamation" -> InteractiveBalloonMngr.test(intent)
            "callCondExclamation" -> ExclamationMngr.test(intent)
            "speechBalloonPosition" -> {
                // Changes where the next voice balloon appears and persists the choice. Existing
                // balloons stay where they are.
                speechBalloonPosition = (intent.getStringExtra("value") ?: "0").toInt()
                PrefUtil.setConfigLong("SpeechBalloonPosition",speechBalloonPosition.toLong())
                Toast.makeText(
                    this,
                    "Balloon Position : " + speechBalloonPosition,
                    Toast.LENGTH_SHORT
                ).show()
            }
            "clearNoTouch" -> {
                handleClearNoTouch()
            }
            "chanceSchedule" -> {
                handleNextChanceTime(intent)
            }
            "setState" -> {
                handleSetState(intent)
            }
            "getState" -> {
                handleGetState(intent)
            }
            "setPackage" -> {
                testPackageName = intent.getStringExtra("package")
            }
            "speechVolumeType" -> {
                Constants.SPEECH_VOLUME_TYPE = intent.getStringExtra("value")!!.toInt()
                PrefUtil.setConfigLong("SpeechVolumeType",Constants.SPEECH_VOLUME_TYPE.toLong())
                Toast.makeText(this, "Volume Type : " + Constants.SPEECH_VOLUME_TYPE, Toast.LENGTH_SHORT).show()
            }
            "trackEvent" -> {
                // An empty action clears the tracking intent, and otherwise later tracking uses an
                // intent with that action.
                val eventAction = intent.getStringExtra("action") ?: ""
                if (eventAction.isEmpty()) {
                    ObjControl.trackIntent = null
                } else {
                    val i = Intent()
                    i.action = eventAction
                    ObjControl.trackIntent = i
                }
            }
            "logBroadcast" -> {
                val action = intent.getStringExtra("action") ?: ""
                Logger.setBroadCastIntent(action)
            }
            "logOn" -> {
                PrefUtil.setConfigBool("Logger_OnOff", true)
                Logger.canLog = true
                Toast.makeText(this, "LOG On", Toast.LENGTH_SHORT).show()
            }
            "logOff" -> {
                PrefUtil.setConfigBool("Logger_OnOff", false)
                Logger.canLog = false
                Toast.makeText(this, "LOG Off", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The "time" extra is a timestamp, logged as a date and stored as the test begin date. A
     * missing extra leaves everything unchanged.
     */
    private fun handleChance(intent: Intent) {
        val strValue = intent.getStringExtra("time") ?: return
        val cboTime = strValue.toLong()
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CHANCE, "Test CookieBeginTime : " + TimeUtil.getDateTimeString(cboTime))
        }
        MyProfile.mpProfile.testBeginDate = cboTime
    }

    /**
     * Pets are hidden before logout without blocking re-show. MyProfile.hasAccount then keeps
     * showPets from adding any.
     */
    private fun handleLogout() {
        hideAllPets(false)
        MyProfile.logout()
    }

    /**
     * Sends one broadcast per pet whose petId matches, with "result" "1" or "0". No broadcast goes
     * out when no pet matches.
     */
    private fun handleGetState(intent: Intent) {
        val petId = intent.getStringExtra("petId") ?: ""
        val stateName = intent.getStringExtra("stateName") ?: ""
        val actionName = intent.getStringExtra("action") ?: ""
        val targetPets = petControls.filter { it.userPetInfo?.petId == petId }
        targetPets.forEach {
            val testResult = it.getObjState(stateName)
            val retIntent = Intent()
            retIntent.action = actionName
            retIntent.putExtra("result", if (testResult) "1" else "0")
            sendBroadcast(retIntent)
        }
    }

    private fun handleNextChanceTime(intent: Intent) {
        val scheduledType = ChanceManager.scheduledType.toString()
        val scheduledTime = ChanceManager.scheduledTime.toString()
        val retIntent = Intent()
        retIntent.action = intent.getStringExtra("action")
        retIntent.putExtra("scheduledType", scheduledType)
        retIntent.putExtra("scheduledTime", scheduledTime)
        sendBroadcast(retIntent)
    }

    // operator : "+"/"-" 상태 설정/해제, "*"/"/" 영구 상태 설정/해제
    private fun handleSetState(intent: Intent) {
        // Operators other than the four listed leave the state unchanged, and every pet with the
        // given petId is affected.
        val petId = intent.getStringExtra("petId") ?: ""
        val stateName = intent.getStringExtra("stateName") ?: ""
        val operator = intent.getStringExtra("operator") ?: ""
        val targetPets = petControls.filter { it.userPetInfo?.petId == petId }
        targetPets.forEach {
            when(operator) {
                "+" -> it.setObjState(stateName, true)
                "-" -> it.setObjState(stateName, false)
                "*" -> it.setObjPersistentState(stateName, true)
                "/" -> it.setObjPersistentState(stateName, false)
            }
        }
    }

    /**
     * Persists the flag and opens or closes the overlay at once. showPets also reopens the overlay
     * later while the flag is on.
     */
    private fun handleScenarioHistory(intent: Intent) {
        val scenarioOn = "1" == intent.getStringExtra("isOn")
        PrefUtil.setConfigBool("scenarioHistory",scenarioOn)
        Constants.IS_SCENARIO_HISTORY_ON = scenarioOn
        if (scenarioOn) {
            showScenarioHistory()
        }
        else {
            hideScenarioHistory()
        }
    }

    /**
     * Does nothing if the overlay is already up. Registering event 37 is what feeds rows into the
     * list, and hideScenarioHistory removes that registration.
     */
    private fun showScenarioHistory() {
        if (scenarioHistoryView != null) {
            return
        }
        scenarioHistoryView = ControlUtil.safeInflate(this, R.layout.view_scenario_history, null) as FrameLayout
        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        wmgr.addView(scenarioHistoryView, getScenarioHistoryPanelParams(isScenarioHistoryExpanded))

        // Only the layout params change, which slides the panel between collapsed and expanded.
        scenarioHistoryView!!.findViewById<View>(R.id.sh_toggle_button).setOnClickListener {
            isScenarioHistoryExpanded = !isScenarioHistoryExpanded
            val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
            wmgr.updateViewLayout(scenarioHistoryView, getScenarioHistoryPanelParams(isScenarioHistoryExpanded))
        }
        // The resource id 0 is never inflated because getView is overridden to inflate and fill
        // each row.
        adapter = object : ArrayAdapter<ScenarioHistory>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: ControlUtil.safeInflate(context, R.layout.row_scenario_history, null)!!
                updateScenarioHistoryRow(view, getItem(position)!!)
                return view
            }
        }
        scenarioHistoryListView = scenarioHistoryView!!.findViewById(R.id.sh_list_view)
        scenarioHistoryListView!!.adapter = adapter
        EventDispatcher.registerObserver(37, this)
    }

    /**
     * Scrolls to the new row only when the list already shows its last row. Example: 10 rows with
     * lastVisiblePosition 9 gives lastPos 10, so after adding the 11th row the list jumps to it;
     * with lastVisiblePosition 5, lastPos is 6 and the view stays put.
     */
    private fun handleScenarioHistoryEvent(hisInfo: ScenarioHistory) {
        val adapter = this.adapter ?: return
        val listView = scenarioHistoryListView

        val lastPos = listView!!.lastVisiblePosition + 1
        val countNot = if (lastPos < adapter.count) 0 else 1

        adapter.add(hisInfo)
        adapter.notifyDataSetChanged()

        if (countNot != 0) {
            scenarioHistoryListView!!.setSelection(lastPos)
        }
    }

    /**
     * Example row: "[09:05:03, obj1] 12.walk" from the time, the pet objId, the scenario id and
     * the scenario name.
     */
    fun updateScenarioHistoryRow(convertView: View, history: ScenarioHistory) {

        val myTime = MyTime(history.time)

        val title = String.format(
            "[%02d:%02d:%02d, %s] %s.%s",
            myTime.hour, myTime.minute, myTime.second,
            history.petInfo.objId,
            history.scenario.scenarioId, history.scenario.name
        )
        convertView.findViewById<TextView>(R.id.tv_row_title).text = title
    }

    /**
     * FLAG_NOT_FOCUSABLE keeps keyboard focus with the app below. Width is 250dp and height fills
     * the screen on the right edge.
     */
    private fun getScenarioHistoryPanelParams(isShow: Boolean): WindowManager.LayoutParams {
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or //
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or //
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS

        val width = getDp2px(250f)
        val pfl =
            WindowManager.LayoutParams(width, WindowManager.LayoutParams.MATCH_PARENT, ControlUtil.getLayoutFlag(true), flags, PixelFormat.TRANSLUCENT)
        val invisibleWidth = getDp2px(25f)
        // When collapsed, only a narrow strip of the panel stays on screen.
        pfl.x = if(isShow) 0 else invisibleWidth - width
        pfl.y = 0
        pfl.gravity = Gravity.RIGHT or Gravity.FILL_VERTICAL

        return pfl
    }


    /**
     * Removal errors are ignored, because the view may already be detached.
     */
    private fun hideScenarioHistory() {
        if (scenarioHistoryView == null) {
            return
        }

        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        try {
            wmgr.removeView(scenarioHistoryView)
        }
        catch (e: Throwable) {
        }
        scenarioHistoryView = null
        adapter = null
        scenarioHistoryListView = null
        EventDispatcher.unregisterObserver(37, this)
    }

    /**
     * Sets the same feed time on every pet the user owns.
     */
    private fun handleHungryTest(intent: Intent) {
        var time = (intent.getStringExtra("time") ?: "0").toLong()

        for (userPet in MyProfile.mpPets.getMyPetInfos()) {
            userPet.updateFeedTime(time)
        }
    }

    /**
     * Passes minus one day in milliseconds to updateTouchPetTime.
     */
    private fun handleClearNoTouch() {
        MyProfile.mpUserActionData.updateTouchPetTime(-86400000L)
    }

    /**
     * Every pet on screen shows the balloon at the given scenario, action and balloon index.
     */
    private fun handleShowPetBalloon(intent: Intent) {
        val scenarioId = intent.getStringExtra("scenarioId") ?: ""
        val actionIndex = (intent.getStringExtra("actionIndex") ?: "0").toInt()
        val balloonIndex = (intent.getStringExtra("balloonIndex") ?: "0").toInt()

        for (petControl in petControls) {
            petControl.showBalloon(scenarioId, actionIndex, balloonIndex)
        }
    }

    /**
     * Explicit ids from the "no" extra, split on commas, take precedence over the pattern in
     * "event". Each found scenario becomes one text entry listing its actions as "[index]
     * details". If the resource cannot be loaded, the reply is still sent, just without a "result"
     * extra.
     */
    private fun handleSearchScenario(intent: Intent) {
        val petId = intent.getStringExtra("petId") ?: ""
        val pattern = intent.getStringExtra("event") ?: ""
        val scenarioIds = intent.getStringExtra("no") ?: ""
        val retIntent = Intent()
        retIntent.action = intent.getStringExtra("action")

        val objResource = ObjResManager.loadObjResource(this, "pet", petId)
        if (objResource != null) {
            val foundScenarios = if (scenarioIds.length > 0) {
                val idList = scenarioIds.split(",")
                val sList = ArrayList<Scenario>()
                for (id in idList) {
                    val scen = objResource.getScenarioById(id)
                    if (scen != null) {
                        sList.add(scen)
                    }
                }
                sList.toTypedArray()
            }
            else {
                objResource.searchScenario(pattern)
            }
            val textList = ArrayList<String>()
            for (fs in foundScenarios) {
                val sb = StringBuilder(fs.toString())
                var actionIndex = 0
                for (action in fs.actions) {
                    sb.append("\n[").append(actionIndex++).append("] ").append(action.getDetails(objResource))
                }
                textList.add(sb.toString())
            }
            retIntent.putExtra("result", textList.toTypedArray())
        }
        sendBroadcast(retIntent)
    }

    /**
     * Replies with every value as a string. Pets are added as pet_0 up to pet_(n-1) in petControls
     * order, and eventContacts is omitted when there are none.
     */
    private fun sendCurrentSnapshot(action: String) {
        val intent = Intent()
        intent.setAction(action)
        intent.putExtra("logOn", if(Logger.canLog) "1" else "0")
        intent.putExtra("broadcastOn", if(Logger.canBroadcast) "1" else "0")
        intent.putExtra("speechVolumeType", Constants.SPEECH_VOLUME_TYPE.toString())
        intent.putExtra("rawDataSerial", RawData.current.currentDataVersion.toString())
        intent.putExtra("lastPackageName", lastPackageName)
        intent.putExtra("currentMode", getCurrentPetMoveMode().toString())
        intent.putExtra("hasMissedCallEvent", if(hasMissedCallEvent) "1" else "0")
        if (eventContacts != null && eventContacts!!.size > 0) {
            val count = eventContacts!!.size
            var sEventContact = ""
            // Builds "c0, c1, c2" from the toString of each contact.
            for (i in 0..count - 1) {
                val ec = eventContacts!![i]
                if (i == 0) {
                    sEventContact = ec.toString()
                } else {
                    sEventContact += ", " + ec.toString()
                }
            }
            intent.putExtra("eventContacts", sEventContact)
        }
        intent.putExtra("useSensor", if(useSensor) "1" else "0")
        intent.putExtra("nextPetDate", StreetPetManager.reservedTime.toString())
        intent.putExtra("reservedPet", "")
        intent.putExtra("nextCondExclamation", ExclamationMngr.snapshotInfo)
        intent.putExtra("nextTimeExclamation", InteractiveBalloonMngr.snapshotInfo)

        for (idx in 0..petControls.size - 1) {
            intent.putExtra("pet_$idx", petControls[idx].getSnapshot())
        }

        intent.putExtra("gameConfig", GameConfig.getConfigBundle())

        sendBroadcast(intent)
    }

    /**
     * Turning the sensor off stops it at once. Turning it on starts it only when pets are showing
     * on a launcher, and otherwise the next foreground check decides.
     */
    private fun handleUpdateSensorConfig() {
        val useSensor = PrefUtil.getConfigString("setting.sensor.use_sensor", "0")

        this.useSensor = (useSensor == "1")
        if (!this.useSensor) {
            PetSensorManager.stop(this)
        }
        else {
            if (isCurrentPackageIsLauncher && isPetShowing) {
                PetSensorManager.start(this)
            }
        }
    }

    /**
     * Runs only while the screen is off. It plays the first home pet's sound and reserves the
     * alarm again, so the sound repeats until the screen-on check clears the alarm.
     */
    private fun handleMissedSound() {
        if (!AppUtil.isScreenOn(this)) {
            val userPet = MyProfile.mpPets.getFirstHomePetInfo(true) ?: return
            SoundManager.playPetSoundWithInfo(userPet)
            PetAlarmManager.reserveMissedSoundAlarm(0)
        }
    }

    /**
     * Persists the value, applies it to every pet on screen, and forces a notification refresh,
     * which also runs a foreground check.
     */
    private fun updatePetScale(val_: Float) {
        PrefUtil.setConfigFloat("setting.home.pet.scale", val_)
        for (petControl in petControls) {
            petControl.viewScale = val_
        }
        updateNotification(true)
    }

    /**
     * Same flow as updatePetScale, applied to view alpha.
     */
    private fun updatePetAlpha(val_: Float) {
        PrefUtil.setConfigFloat("setting.home.pet.alpha", val_)
        for (petControl in petControls) {
            petControl.viewAlpha = val_
        }
        updateNotification(true)
    }

    /**
     * Steps run in this order: close the dock if this pet is being dragged, save the position
     * unless fenced, destroy the control, detach the window while ignoring errors, then drop the
     * control from the list and hand over the balloon.
     */
    private fun removePet(petControl: PetControl, isHiding: Boolean, savePosition: Boolean, moveSide: Boolean) {
        if (petControl.isDragging) {
            closeDockPopupView()
        }

        // Fenced pets are not saved here; their position is saved when the fence is set in
        // onObjEndDragging.
        if (savePosition && !petControl.getObjState("fence")) {
            petControl.saveHomePetSetting(moveSide, false, false)
        }

        petControl.destroy()

        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        try {
            wmgr.removeView(petControl)
        }
        catch (e: Throwable) {
        }
        petControls.remove(petControl)
        // When hiding, or when no other pet qualifies, the current balloon control is cleared to
        // null. When not hiding, a current control other than the removed pet is kept.
        if (isHiding == false && BalloonManager.currentPetControl == petControl) {
            val nextControl = petControls.firstOrNull { it.userPetInfo == null || it.isMyPet() }
            if (nextControl != null) {
                BalloonManager.currentPetControl = nextControl
                return
            }
        }
        if (isHiding || BalloonManager.currentPetControl == petControl) BalloonManager.currentPetControl = null
    }

    /**
     * hasScreenOnEvent is true only on the first check after the screen turns on. Example: the
     * screen off resets lastScreenOnTime to 0; the screen on at t=5000 stores 5000 and sets the
     * event; the next check sees a non-zero time and leaves the event false.
     */
    private fun checkScreenOn(tCurrent : Long): Boolean
    {
        val isScreenOn = AppUtil.isScreenOn(this)

        hasScreenOnEvent = false

        if (!isScreenOn) {
            lastScreenOnTime = 0L
        }
        else if (lastScreenOnTime == 0L) {
            lastScreenOnTime = tCurrent;
            hasScreenOnEvent = true
        }
        return isScreenOn
    }

    /**
     * Switches every pet whose mode differs from the current one and plays a "modeChange" scenario
     * named oldMode_newMode. Start delays are staggered by 500ms: three pets that change start at
     * 0, 500 and 1000ms, and pets already in the mode do not advance the delay.
     */
    private fun updatePetModeChange() {

        val mode = getCurrentPetMoveMode()

        var delay = 0L
        val countPet = petControls.size
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_PET, "Try to change move mode : $countPet")
        }
        for (petControl in petControls) {
            val curMode = petControl.petMoveMode
            if (curMode != mode) {
                petControl.setPetMoveMode(mode, false)

                petControl.playNewScenarioByEvent(
                    "modeChange", arrayOf(
                        Constants.getModeString(curMode, true) + "_"
                                + Constants.getModeString(mode, true)
                    ), true, delay, null
                )
                delay += 500;
            }
        }
    }


    /**
     * Used right after showPets builds pets in limited mode. Every pet is assumed to come from
     * Free, so each one plays the Free-to-Limited transition, staggered by 500ms.
     */
    private fun startWithModeChangeToLimited() {
        val limited = PetMoveMode.Limited

        var delay = 0L

        for (petControl in petControls) {
            petControl.setPetMoveMode(limited, false)

            petControl.playNewScenarioByEvent(
                "modeChange", arrayOf(
                    Constants.getModeString(PetMoveMode.Free, true) + "_"
                            + Constants.getModeString(limited, true)
                ), true, delay, null
            )
            delay += 500
        }
    }

    /**
     * Only one screen-on reaction runs, in this priority: a contact event, a missed call, a new
     * notification, the no-touch reminder, and otherwise "unlock" for all pets. A contact is
     * consumed only when a pet was there to play it.
     */
    private fun handleScreenOnEvent(tCurrent : Long, tNow: MyTime) {
        if (eventContacts != null && eventContacts!!.size > 0) {
            val eventContact = eventContacts!![0]
            ObjSpeechControl.currentContactName = eventContact.name
            // eventType 3 selects the "birthday" event, and every other type selects
            // "anniversary".
            val eventName = if(eventContact.eventType==3)
                "birthday"
            else
                "anniversary"
            if (playScenarioOnePet(eventName, false)) {
                eventContacts!!.removeAt(0)
            }
        } else if (hasMissedCallEvent) {
            hasMissedCallEvent = false;

            // The missed-call flag is cleared even when no contact is known, so the retry happens
            // at most once.
            if(FindContactCommand.lastCallContact == null) return;
            playScenarioOnePet("friendMissedCall", false)
        } else if (MyProfile.mpUserActionData.hasNewNotification()) {
            // 선물이 있을 경우 그걸로 대사 출력
            playScenarioOnePet(if (MyProfile.mpUserActionData.isNewNotificationGift()) "gift" else "noti", false)
        } else if (tCurrent - lastScreenOnTime > 60*1000L && MyProfile.mpUserActionData.needNoTouchEvent(tCurrent, tNow)) {
            playScenarioOnePet("noTouch", false)
        } else {
            // 별 일이 없는 경우 unlock으로 다 실행.
            playScenarioAllPet("unlock")
        }
    }

    /**
     * Runs BirthdayCheckCommand at most once per day of month. The result reaches eventContacts
     * asynchronously, so the current screen-on event cannot use it yet.
     */
    private fun checkBirthdayEvent(tCurrent: Long, tNow: MyTime) {

        // 1일 한번만으로 조정
        val lastT = tLastContactEventCheck
        if(lastT!=null && lastT.monthDay==tNow.monthDay) {
            return
        }
        tLastContactEventCheck = tNow
        BirthdayCheckCommand().listener{ aCmd ->
            val cmd = aCmd as BirthdayCheckCommand
            eventContacts = cmd.eventContacts
        }.execute()
    }

    /**
     * The test override wins, then the pseudo-package "KG" while the keyguard is on, then whatever
     * the package checker last reported.
     */
    private fun getCurrentForgroundPackage(now: Long): String {
        testPackageName?.let {
            return it
        }
        return if(AppUtil.isKeyguardOn(this)) "KG" else packageChecker.curPackage
    }

    /**
     * The heart of the service, called by the timer, the package checker, events and the toggles.
     * It updates screen and keyguard state, recomputes launcher and limited mode when the
     * foreground package changes, shows or hides the pets, plays lock, unlock and screen-on
     * scenarios, starts or stops the sensor, and always schedules the next check.
     */
    private fun checkForegroundApps(userPresent: Boolean) {

        val tCurrent = System.currentTimeMillis()

        val isScreenOn = checkScreenOn(tCurrent)
        if (hasScreenOnEvent) {
            // The repeating missed-call sound stops as soon as the screen comes back on.
            PetAlarmManager.clearMissedSoundAlarm()
        }
        var anySuccess = false

        val foreground = getCurrentForgroundPackage(tCurrent)
        // 내게임이 Foreground인지 체크
        // 이게임 activity가 활성 상태면 무조건 내 게임으로 처리
        isMyAppRunning = BaseActivity.isBaseActivityResumed()
        if (!isMyAppRunning) {
            if (foreground == myPackageName && AppUtil.hasUsagePermission) {
                isMyAppRunning = true
            }
        }

        var isKeygaurd = false
        // With userPresent true (event 24), a "KG" foreground is not treated as the keyguard.
        if (!userPresent && foreground == "KG") {
            isKeygaurd = true
        }
        // Counts as a keyguard change when the screen has just come on into the keyguard, or when
        // the keyguard newly appears.
        val isKeyguardChanged = ((hasScreenOnEvent && isKeygaurd) || (!lastKeyguardOn && isKeygaurd))
        // Dismissing the keyguard while the screen stays on is treated like a fresh screen-on, so
        // the screen-on reaction runs after unlock.
        if (isScreenOn && !hasScreenOnEvent && lastKeyguardOn && !isKeygaurd) {
            hasScreenOnEvent = true
        }
        lastKeyguardOn = isKeygaurd

        if (foreground != lastPackageName) {
            lastPackageName = foreground

            val isPrevHome = isCurrentPackageIsLauncher
            // This app counts as home too, so pets stay in free mode inside it.
            val isNewHome = (isLauncherComponent(foreground) || foreground == myPackageName)
            // Set only when launcher status flips. Example: launcher to a browser means prev true
            // and new false, so it is set and limited mode turns on, unless this app is the one in
            // front.
            anySuccess = isPrevHome != isNewHome

            // 새로운 홈화면인 경우 설정
            isCurrentPackageIsLauncher = (isNewHome || foreground == "applepie4.com.hellopettester")

            // 새 홈 화면으로 변경되었고, 내게임이 아니면 Limited Mode 진입
            isLimitedMode = (!isCurrentPackageIsLauncher && !isMyAppRunning)

            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "Current Package : " + foreground)
            }
            if (anySuccess) {
                // Event 35 carries the new limited flag. Entering limited mode also hides the
                // notification balloon and stops any speech session.
                EventDispatcher.dispatchEvent(35, isLimitedMode)
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_PET, "Pet Move Mode Changed : " + getCurrentPetMoveMode())
                }

                if (isLimitedMode) {
                    hideNotiBalloon()
                    stopTalking()
                } else {
                    handleNewNoti(MyProfile.mpUserActionData.lastNotiIntent)
                }
            }

            // Any foreground change brings back pets that were parked through the dock.
            popAllHidingPets()
        }
        // Pets show only when there is no call, this app is not in front, the foreground app is
        // not blocked and the screen is on. Otherwise they are hidden, with moveSide true when the
        // screen is off.
        if (!isCalling && !isMyAppRunning && !isBlockedApp(foreground, true) && isScreenOn) {
            val tNow = MyTime().setToNow()
            AppConfig.updateCurrentHour(tNow)

            // showPets returns false when pets were already showing. In that case the new mode is
            // applied to the existing pets here, while a fresh show applies limited mode itself.
            if (!showPets(false, tCurrent)) {
                if (anySuccess) {
                    updatePetModeChange()
                }
            }

            if (isKeyguardChanged) {
                playScenarioAllPet("lock")
                checkFirstHeart()
            } else {
                // 화면 ON, KG OFF 발생시
                if (hasScreenOnEvent) {
                    handleScreenOnEvent(tCurrent, tNow)
                }
                checkBirthdayEvent(tCurrent, tNow)
            }

            if (useSensor && isCurrentPackageIsLauncher) {
                PetSensorManager.start(this)
            } else {
                PetSensorManager.stop(this)
            }
        } else {
            hidePets(false, !isScreenOn)
            PetSensorManager.stop(this)
        }

        // Screen off slows polling to thirty minutes. The package checker and events still trigger
        // checks in between.
        startCheckCommand(if (isScreenOn) CHECK_INTERVAL else OFF_CHECK_INTERVAL)
    }

    private fun playScenarioOnePet(event:String, isUserInteractive: Boolean) : Boolean {
        return playScenarioOnePet(event, null, null, isUserInteractive)
    }
    /**
     * Picks one pet at random. It returns true whenever any pet exists, whether or not that pet
     * actually plays the scenario.
     */
    private fun playScenarioOnePet(event:String, p : Array<String>?, srcPet : PetControl?, isUserInteractive: Boolean ) : Boolean {
        var cnt = petControls.size

        if (cnt <= 0) {
            return false
        }

        var idx = AppInstance.getRandomInt(cnt)

        petControls[idx].playNewScenarioByEvent(event, p, isUserInteractive, srcPet)
        return true
    }

    /**
     * Plays on each control listed as overlapping srcPet. It returns false when there are none.
     */
    private fun playScenarioOverlapPet(srcPet: PetControl, event:String, p : Array<String>?, isUserInteractive: Boolean ) : Boolean {
        var anySuccess = false
        for (petControl in srcPet.overlappedControls) {
                petControl.playNewScenarioByEvent(event, p, isUserInteractive, srcPet)

                anySuccess = true
        }
        return anySuccess
    }


    /**
     * Needs at least two pets. Every pet except srcPet plays the event, visited from a random
     * start index.
     */
    private fun playScenarioOthersPet(srcPet: PetControl, event:String, p : Array<String>?, isUserInteractive: Boolean ) : Boolean {
        val cnt = petControls.size
        if (cnt < 2) {
            return false
        }
        val startIdx = AppInstance.getRandomInt(cnt)

        for (offset in 0 until cnt) {
            var idx = (offset + startIdx) % cnt
            val petControl = petControls[idx]
            if (petControl != srcPet) {
                petControl.playNewScenarioByEvent(event, p, isUserInteractive, srcPet)
            }
        }
        return true

    }

    /**
     * Awards the daily "first" heart to one random own pet, only between 05:00 and 22:59 server
     * time. If any own pet already has today's "first" heart, nothing happens. Visiting pets are
     * skipped because isMyPet is false for them.
     */
    private fun checkFirstHeart() {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Start")
        }
        var cnt = petControls.size
        if (cnt == 0) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : No Pets")
            }

            return
        }

        val date = AppConfig.getCurrentServerTime()
        val now = MyTime(date)

        if (now.hour >= 5 && now.hour < 23) {
            var list = MyProfile.mpPets.getMyPetInfos()

            for (pet in list) {
                var info = HeartManager.getTodayHeartInfo(pet.objId, "first")
                if (info != null && info.todayHeart > 0) {
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Already Received")
                    }
                    return
                }
            }

            val startIndex = AppInstance.getRandomInt(cnt)

            for (index in 0 until cnt) {

                var idx = (startIndex + index) % cnt
                val control = petControls[idx]
                if (control.isMyPet()) {

                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Heart Added")
                    }
                    control.addHeart("first")
                    return
                }
            }

            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : No Avail Pets")
            }

        } else {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Not Service Time")
            }
        }

    }


    /**
     * petIds is a comma list matched against objId. Example: "a,b" plays on the controls whose
     * objId is a or b, and false means none matched.
     */
    private fun playScenarioByPetIds(event: String, petIds: String, p: Array<String>?, srcPet: PetControl?, isUserInteractive: Boolean) : Boolean {
        if (petIds.length == 0) {
            return false
        }
        val cnt = petControls.size

        if (cnt <= 0) {
            return false
        }
        val ids = petIds.split(",")

        val list = petControls.filter { ids.contains(it.objId) }
        var anySuccess = false
        list.forEach {
            it.playNewScenarioByEvent(event, p, isUserInteractive, srcPet)
            anySuccess = true

        }

        return anySuccess

    }

    /**
     * Every pet plays the event, starting from a random index so that the first pet to react
     * varies.
     */
    private fun playScenarioAllPet(event: String, p: Array<String>? = null, srcPet: PetControl? = null, userInteractive: Boolean = false) {
        val cnt = petControls.size

        if (cnt <= 0) {
            return
        }

        val startIdx = AppInstance.getRandomInt(cnt)

        for (offset in 0 until cnt) {
            var idx = (offset + startIdx) % cnt

            petControls[idx].playNewScenarioByEvent(event, p, userInteractive, srcPet )
        }
    }

    /**
     * Same rotation as playScenarioAllPet, but plays a scenario by its id.
     */
    private fun playScenarioIdAllPet(scenarioId: String) {
        val cnt = petControls.size

        if (cnt <= 0) {
            return
        }

        var startIdx = AppInstance.getRandomInt(cnt)

        for (offset in 0 until cnt) {
            var idx = (offset + startIdx) % cnt

            petControls[idx].playScenarioById(scenarioId)
        }

    }

    /**
     * Launcher packages are never blocked, even when listed. With exclueMyself false, this app's
     * own package counts as blocked.
     */
    private fun isBlockedApp(packageName: String, exclueMyself: Boolean): Boolean {
        if (!exclueMyself && packageName == myPackageName) {
            return true
        }
        val ret = blockedApps.containsKey(packageName)
        return if (ret) !isLauncherComponent(packageName) else ret
    }

    /**
     * The pseudo-packages "KG", "UK" and "PM" count as launchers, along with every package in the
     * launcher map. A missing map means no real launcher matches.
     */
    private fun isLauncherComponent(packageName: String): Boolean {
        return (packageName == "KG" || packageName == "UK" || packageName == "PM" ||
                GetLauncherListCommand.launcherMap?.containsKey(packageName) ?: false)
    }


    /**
     * Cancels any pending poll first, so timer, event and toggle calls never stack up several
     * checks.
     */
    private fun startCheckCommand(delay: Long) {
        clearCheckCommand()
        checkCommand = DelayCommand(delay)
                .listener(OnCommandCompletedListener {
                    checkCommand = null
                    checkForegroundApps(false)
                })
                .execute()
    }

    private fun clearCheckCommand() {
        if (checkCommand != null) {
            val command = checkCommand
            checkCommand = null
            command!!.cancel()
        }
    }

    /**
     * Returns true only when it actually rebuilt the pet windows. It returns false when pets are
     * already up (after checking hello messages), when showing is blocked, when overlay permission
     * is missing, when home pets are turned off, or when there is no account.
     */
    private fun showPets(isForce: Boolean, now: Long): Boolean {
        if (isForce) {
            blockShowPets = false
        }
        if (isPetShowing) {
            checkShowHelloMessage()
            return false
        }
        if (blockShowPets) {
            return false
        }

        if (!AppUtil.checkCanDrawOverlays(this)) {
            return false
        }
        // Leftover controls from an earlier show are destroyed and detached one by one. Each step
        // ignores its own errors so that one broken view cannot stop the rest.
        if (petControls.size > 0) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            for (petControl in petControls) {
                try {
                    petControl.destroy()
                } catch (e: Throwable) {

                }

                try {
                    petControl.visibility = View.GONE
                } catch (e: Throwable) {

                }

                try {
                    wm.removeView(petControl)
                } catch (e: Throwable) {

                }

            }
            petControls.clear()
        }
        if (!AppConfig.isHomePetVisible()) {
            // 홈에 펫표시 OFF 경우
            return false
        }

        // 로그인되지 않은 경우 펫을 띄우지 않음
        if (!MyProfile.hasAccount) {
            return false
        }
        val list = MyProfile.mpPets.getMyPetInfos()

        hidePets(false, false)

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_PET, "Show Pet")
        }

        // Set before adding pets, so that callbacks during addPet already see pets as showing.
        isPetShowing = true
        if (Constants.IS_SCENARIO_HISTORY_ON) {
            showScenarioHistory()
        }

        val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
        val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)
        val statusLog = StringBuffer()

        val cnt = list.size
        // Own pets are added from a random start. Example: 3 pets with s=1 are visited in the
        // order 1, 2, 0.
        val s = if (cnt > 1) AppInstance.getRandomInt(cnt) else 0

        for (i in 0 until cnt) {
            var petInfo = list[(i + s) % cnt]
            val status = petInfo.status
            val isPetAtHome = MyProfile.mpPets.isPetAtHome(petInfo.objId)
            setStatusLog(statusLog, 'm', status, isPetAtHome)

            // Only pets with status 1 that are at home get a window, but every pet is recorded in
            // the status log.
            if (status != 1 || !isPetAtHome) {
                continue
            }

            addPet(petInfo.petId, petInfo, scale, alpha)
        }

        // Playable visiting pets are added after own pets, also from a random start, and logged as
        // "v11".
        val plist = VisitingPetManager.getPlayablePets()
        if (plist.isNotEmpty()) {
            val cnt = plist.size
            val s = AppInstance.getRandomInt(cnt)

            for (i in 0 until cnt) {
                var petInfo = plist[(i + s) % cnt]

                setStatusLog(statusLog, 'v', 1, true)
                addPet(petInfo.petId, petInfo, scale, alpha)

            }
        }

        if (Logger.canLog) {
            Logger.writeLog("Show Pet")
        }
        DisplayUtil.getDisplaySize(lastDisplaySize)

        // 가이드 정보 보여주기
        if (MyProfile.hasAccount && petControls.size > 0 && isCurrentPackageIsLauncher && !lastKeyguardOn) {

            for (type in GuideType.values()) {
                if (BalloonManager.canShowGuideBalloon(type)) {
                    BalloonManager.showGuideBalloon(petControls[0], type)
                    break
                }
            }
        }

        handleNewNoti(MyProfile.mpUserActionData.lastNotiIntent)

        checkShowHelloMessage()
        if (isLimitedMode) {
            startWithModeChangeToLimited()
        }

        // 펫을 생성하는데 오류가 발생한 경우...
        if (petControls.size == 0) {
            ProblemManager.writeProblem(Problem("SHOW", "No Pet : " + statusLog))
        } else {
            ProblemManager.removeProblem("SHOW")
        }

        AppInstance.checkReportDAU()

        // These observers exist only while pets are visible; hidePets unregisters the same five
        // ids.
        EventDispatcher.registerObserver(28, this)
        EventDispatcher.registerObserver(55, this)

        EventDispatcher.registerObserver(75, this)
        EventDispatcher.registerObserver(76, this)
        EventDispatcher.registerObserver(77, this)

        // From 18:00 on, by the hour of the given time, a fresh show also presents the pending
        // exclamation.
        var tChecked = MyTime(now)
        if (tChecked.hour >= 18) {
            showExclamation(null)
        }
        showInteractiveBalloon(-1)

        return true

    }

    /**
     * resIndex -1 means the index is looked up for the chosen pet. The balloon is skipped while
     * any pet shows an exclamation, and that skip cancels the balloon's current log entry. Every
     * error is swallowed.
     */
    private fun showInteractiveBalloon(resIndex: Int) {
        var resIndex = resIndex
        try {

            var data = InteractiveBalloonMngr.currentBalloon
            if (data == null) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_DECO, "No Avail Info")
                }
                return  // 표시할 대사 정보가 없인 경우
            }

            if (hasExclamationPet(false)) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_DECO, "Exists Condition Exclamation!!")
                }
                InteractiveBalloonMngr.cancelCurrentLog()

                return
            }

            val control = getRandomShowingMyPet()
            if (control == null) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_DECO, "No Avail Pet")
                }
                return
            }

            // 기존 데코뷰가 존재하는 경우 제거
            clearDuplicateSpecialDecoViews()


            var userPetInfo = control.userPetInfo

            if (userPetInfo == null) {
                return
            }

            // 인터랙티브 정보 업데이트
            if (resIndex == -1) {
                resIndex = InteractiveBalloonMngr.getResIndex(userPetInfo.petId)
            }
            if (resIndex != -1) {
                data!!.updateInfo(userPetInfo.objId, userPetInfo.petId, resIndex)
                control.showInteractiveBalloon(data!!)
            }

        } catch (th: Throwable) {
        }

    }

    /**
     * Appends prefix, status and at-home flag. Example: own pet status 1 at home, then own pet
     * status 1 away, gives "m11, m10".
     */
    private fun setStatusLog(statusLog: StringBuffer, prefix: Char, status: Int, isAtHome: Boolean) {
        if (statusLog.length > 0) {
            statusLog.append(", ")
        }
        statusLog.append(prefix)
        statusLog.append(status)
        statusLog.append(if (isAtHome) 1 else 0)

    }

    /**
     * Removing an already detached view throws, which is ignored, and the panel reference is
     * always cleared.
     */
    private fun hidePetMenu() {
        val v = petMenuPanel ?: return
        if (Logger.canLog) {
            Logger.writeLog("hidePetMenu")
        }
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        try {
            windowManager.removeView(v)
        } catch (e: Throwable) {

        }

        petMenuPanel = null

    }

    /**
     * Acts only while a launcher is in front and the hello activity is not already open. Hellos
     * from other pets open the main screen at "playHello" with the pet info attached.
     */
    private fun checkShowHelloMessage() {
        if (!isCurrentPackageIsLauncher) return
        if (PlayHelloActivity.isShowing()) return

        val userPetInfo = VisitingPetManager.getRemainReceivedHello() ?: return
        // A street-pet hello is consumed here and never opens the main screen; every playable
        // visiting pet not already on screen is added instead, but only if pets are showing.
        if (userPetInfo.isStreetPet) {
            VisitingPetManager.removeReceivedHello(userPetInfo)
            if (isPetShowing) {
                val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
                val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)
                val visitingPets = VisitingPetManager.getPlayablePets()
                val petCount = visitingPets.size
                if (petCount == 0) return
                // Adding starts at a random index and wraps around, so with 3 pets and start 2 the
                // order is 2, 0, 1. Every pet not already on screen is added exactly once.
                val startIndex = AppInstance.getRandomInt(petCount)
                for (i in 0 until petCount) {
                    val visitingPet = visitingPets[(startIndex + i) % petCount]
                    if (petControls.any { it.userPetInfo == visitingPet }) continue
                    addPet(visitingPet.petId, visitingPet, scale, alpha)
                }
            }
            return
        }

        val intent = MainActivity.getMainMenuIntent(this, "playHello")
        intent.putExtra("petInfo", userPetInfo)
        MainActivity.startMainActivity(intent)
    }


    /**
     * If opening the requested menu fails, the plain main screen is tried. Pets are then hidden
     * with a four-second block so they do not cover the activity.
     */
    private fun startMainActivity(mainMenu: String) {
        try {
            MainActivity.startMainMenu(this, mainMenu)
        } catch (_: Throwable) {
            MainActivity.startMainMenu(this, "")
        }
        hideAllPets(true)
    }

    /**
     * Builds and attaches one pet window. The base image is scaled to a 720-pixel-wide reference,
     * so a 1080-pixel screen gives 1.5. The saved home setting decides the position, and the pet
     * faces toward the centre: a pet in the left half looks right.
     */
    private fun addPet(petId: String, userPetInfo: UserPetInfo?, scale: Float, alpha: Float): PetControl {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Add Pet : $petId")

        // Touch is blocked when the enable-touch setting is "0", which the notification button
        // toggles.
        val blockTouch = (PrefUtil.getConfigString("setting.home.enable_touch_pet", "1") == "0")
        val typePhone = !lastKeyguardOn

        val control = PetControl(applicationContext, true)
        control.changeBaseImageScale(DisplayUtil.getDisplayWidth(false) / 720f)
        control.canMove = true

        control.viewScale = scale
        control.viewAlpha = alpha
        control.userPetInfo = userPetInfo
        control.blockTouch = blockTouch
        control.isDraggable = true
        control.controlEvent = this
        control.isTypePhone = typePhone
        control.supportDoubleTap = true
        control.distanceScale = 0.84f
        control.loadHomePetSetting()
        // Only own pets can receive hearts, since canReceiveHeart follows isMyPet.
        control.canReceiveHeart = control.isMyPet()
        // Visiting pets show their date view. Any other pet becomes BalloonManager's current
        // control, so the last own pet added wins.
        if (null != userPetInfo && userPetInfo is VisitingPetInfo) {
            control.showInDateView(true)
        } else {
            BalloonManager.currentPetControl = control
        }

        // Pet이 화면 어느 쪽에 있느냐에 따라 sight 방향 정함
        val objPos = control.objPosition
        if (objPos.x < lastDisplaySize.x / 2) {
            control.petDirection = PetDirection.Right
        } else {
            control.petDirection = PetDirection.Left
        }

        // The window is placed at the saved position, and touch handling follows blockTouch.
        val param = ControlUtil.getSystemWindowLayoutParams(objPos.x, objPos.y, control.blockTouch,true)
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        wm.addView(control, param)
        petControls.add(control)
        control.setResInfo("pet", petId)
        control.moveObjPosition(objPos, true)

        return control
    }

    // Screen Rotation 체크하고 재설정
    private fun checkRotation() {
        DisplayUtil.getDisplaySize(displaySize)

        val isLandscapeState = displaySize.x > displaySize.y
        if (isLandscapeState == isLastLandscape)
            return

        isLastLandscape = isLandscapeState

        val count = petControls.size
        val ptLayout = Point()
        try {
            for (i in 0 until count) {
                val control = petControls[i]
                val oldPos = control.objPosition
                val rx = oldPos.x.toFloat() / lastDisplaySize.x
                val ry = oldPos.y.toFloat() / lastDisplaySize.y
                ptLayout.set(
                    (rx * displaySize.x).toInt(),
                    (ry * displaySize.y).toInt()
                )

                control.updateRotation(ptLayout, lastDisplaySize, displaySize)
                if (control.isDragging) control.stopDragging()
            }
        } catch (_:Throwable) {
        }
        lastDisplaySize.set(displaySize.x, displaySize.y)
    }

    // 모든 Pet 화면에서 제거. Pet을 보이고 있지 않은 경우는 아무것도 하지 않는다.
    private fun hidePets(blockShow:Boolean, moveSide: Boolean) {
        // Releasing a block happens even when no pets are showing, so hidePets(false, ...) always
        // ends the four-second block early.
        if (!blockShow && blockShowPets) {
            blockShowPets = false
            releaseBlockCommand?.let {
                releaseBlockCommand = null
                it.cancel()
            }
        }
        if (!isPetShowing) return

        hidingPets.clear()
        blockShowPets = blockShow
        notiBalloonPet = null
        // The launcher flag is forced to true, so the next foreground change away from home
        // registers as a mode flip.
        isCurrentPackageIsLauncher = true

        isPetShowing = false
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Hide Pet")

        // Iterates from the end because removePet deletes each control from petControls.
        for (i in petControls.indices.reversed()) {
            val control = petControls[i]
            // isHiding true clears the balloon control, and moveSide decides how the saved
            // position is stored.
            removePet(control, true, true, moveSide)
        }

        // Pending delayed UI commands are cancelled so they cannot act on pets that no longer
        // exist.
        while (reservedEvent.size > 0)
            reservedEvent.removeAt(0).cancel()

        hideScenarioHistory()
        GlobalStateManager.removeAllTempState()
        hideMyVoiceBalloon()
        // The four-second block ends with a fresh foreground check, which shows the pets again if
        // conditions allow.
        if (blockShow) {
            releaseBlockCommand?.cancel()
            releaseBlockCommand = DelayCommand(4000L).listener {
                blockShowPets = false
                releaseBlockCommand = null
                checkForegroundApps(false)
            }.execute()
        }
        EventDispatcher.unregisterObserver(28, this)
        EventDispatcher.unregisterObserver(55, this)
        EventDispatcher.unregisterObserver(75, this)
        EventDispatcher.unregisterObserver(76, this)
        EventDispatcher.unregisterObserver(77, this)
    }

    private fun removeDockPanel(wm: WindowManager) {
        dockPopupView?.let {
            try {
                wm.removeView(it)
            } catch (_: Throwable) {}
            dockPopupView = null
            stopCheckHideDock()
        }
    }

    /**
     * Shows the dock overlay for a drag. Any previous dock is removed and the start point
     * recorded. If inflation throws, it runs a GC and returns with no dock, and the drop handlers
     * then find dockPopupView null.
     */
    override fun onObjStartDragging(objControl: ObjControlBase, pt: Point) {
        if (!AppUtil.checkCanDrawOverlays(this))
            return

        val service = this
        val wm = service.getSystemService(WINDOW_SERVICE) as WindowManager
        removeDockPanel(wm)
        startDragPoint.set(pt.x, pt.y)

        if (MyProfile.hasAccount && BalloonManager.canShowGuide(
                GuideType.Dragging)) {
            GuidePopupDialog(service, null, GuideType.Dragging).show()
        }

        do {
            try {
                dockPopupView =
                    ControlUtil.safeInflate(this, R.layout.popup_home_dock, null)
                break
            } catch (_: Throwable) {
            }
            System.gc()
            return
        } while (true)

        
        // FLAG_NOT_TOUCHABLE lets touches pass through the full-screen dock to the dragged pet
        // below.
        var param = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            ControlUtil.getLayoutFlag(true),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        param.x = 0
        param.y = 0
        param.gravity = Gravity.LEFT or Gravity.TOP

        wm.addView(dockPopupView, param)

        // A fresh check makes sure the launcher flag and lastPackageName match the app under the
        // pet before the zones are chosen.
        checkForegroundApps(false)
        val navi = dockPopupView!!.findViewById<View>(R.id.layer_top_dock)
        // The top zone, which blocks the current app, exists only over a non-launcher app and
        // shows that app's icon at 24dp.
        navi.visibility = if (isCurrentPackageIsLauncher) View.INVISIBLE else View.VISIBLE

        if (!isCurrentPackageIsLauncher) {
            var appIcon: Drawable? = null
            try {
                appIcon = packageManager.getApplicationIcon(lastPackageName)
                appIcon?.setBounds(0, 0, 24f.getDp2px(), 24f.getDp2px())
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            if (appIcon != null) {
                val m = navi as FrameLayout
                val tv = m.getChildAt(0) as TextView
                tv.setCompoundDrawables(appIcon, null, null, null)
            }
        }

        val bottom = dockPopupView!!.findViewById<View>(R.id.layer_bottom_dock)
        if (!MyProfile.hasAccount) {
            bottom.visibility = View.GONE
        } else {
            // The bottom zone label follows the drop action: hide temporarily in limited mode,
            // otherwise send to the room for own pets, send back for wild pets, or send back a
            // friend's pet.
            isHidingMode = isLimitedMode
            if (isHidingMode) {
                val m = bottom as FrameLayout
                val tv = m.getChildAt(0) as TextView
                tv.setText(getString(R.string.home_ui_hide_pet_temporary))
            } else {
                val control = objControl as PetControl
                if (control.isMyPet()) {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_to_my_room))
                } else if (control.isWildPet()) {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_back_pet))
                } else {
                    val m = bottom as FrameLayout
                    val tv = m.getChildAt(0) as TextView
                    tv.setText(getString(R.string.home_ui_send_back_friend_pet))
                }
            }
            AnimUtil.moveAndHideView(true, bottom, 0.0f, 1.0f)
        }

        // Fence
        val optFence = useFenceMode
        // Side fences are visible only when fence mode is on, and they stay invisible otherwise,
        // so the layout still measures them.
        var leftFence = dockPopupView!!.findViewById<View>(R.id.layer_left_dock)
        leftFence.visibility = if (optFence) View.VISIBLE else View.INVISIBLE
        var rightFence = dockPopupView!!.findViewById<View>(R.id.layer_right_dock)
        rightFence.visibility = if (optFence) View.VISIBLE else View.INVISIBLE

        // Starts a one-second watchdog that closes the dock once the drag or the pet's play stops.
        startCheckHideDock(objControl as PetControl)
    }

    /**
     * Grows linearly from 0.7 at the top of the screen, capped at 1.1. Example: y at half the
     * height gives 1.0, and y at two thirds or lower gives 1.1.
     */
    fun getDistnaceScale(yPos: Int): Float {
        var scaleRate = 0.7f + (0.6f * yPos / lastDisplaySize.y)
        if (scaleRate > 1.1f) scaleRate = 1.1f

        return scaleRate
    }

    // Drag가 끝났을 때
    override fun onObjEndDragging(objControl: ObjControlBase, pt: Point) {
        val control = objControl as PetControl

        // Height에 따라서 거리에 따른 크기비율 설정
        control.distanceScale = 0.84f * getDistnaceScale(pt.y)
        control.recalcImageViewSize()

        if (pt.y < control.imageViewHeight/2)
            control.moveObjPosition(Point(pt.x, control.imageViewHeight/2), true)

        if (null == dockPopupView) return

        var navi: View? = dockPopupView!!.findViewById<View>(R.id.layer_top_dock)
        // An invisible top zone, as on a launcher, can never be a target.
        if (navi!!.visibility == View.INVISIBLE) navi = null

        val bottom: View? = if (MyProfile.hasAccount) {
            dockPopupView!!.findViewById(R.id.layer_bottom_dock)
        } else {
            null
        }
        var leftFence = dockPopupView!!.findViewById<View>(R.id.layer_left_dock)
        var rightFence = dockPopupView!!.findViewById<View>(R.id.layer_right_dock)

        var suc: View? = null
        if (navi != null) {
            navi.getHitRect(rtHit)
            // A zero-width hit rect means the zone was never laid out, so it is ignored.
            if (rtHit.width()>0 && pt.y<rtHit.bottom)
                suc = navi
        }
        if (suc == null && bottom != null) {
            bottom.getHitRect(rtHit)
            if (rtHit.width()>0 && pt.y>=rtHit.top) {
                suc = bottom
            }
        }

        if (useFenceMode) {
            if (suc == null) {
                leftFence.getHitRect(rtHit)
                if (pt.x < rtHit.right) suc = leftFence
            }

            if (suc == null) {
                rightFence.getHitRect(rtHit)
                if (pt.x > rtHit.left) suc = rightFence
            }
        }

        if (suc != null) {
            if (suc == bottom) {
                if (isHidingMode) {
                    addPetToHidingPet(control)
                } else {
                    sendPetToMyRoom(control)
                }
            } else if (suc == navi) {
                // Dropping on the top zone returns the pet to where the drag began, adds the
                // current app to the blocked list, persists it and hides all pets.
                control.moveObjPosition(startDragPoint, true)
                blockedApps[getCurrentPackagename()] = true
                saveBlockedApps()
                hidePets(false, false)
            } else if (suc == leftFence || suc == rightFence) {
                // Fencing persists the state and saves the position, so onObjNeedLimitPosition
                // keeps the pet at that side from now on.
                control.setObjPersistentState("fence", true)
                control.saveHomePetSetting(false, true, false)
            }

            // Zones that were not chosen slide off toward their own edge, and the chosen zone
            // fades out before the dock window is removed.
            if (null != navi && navi != suc)
                AnimUtil.moveAndHideView(false, navi, 0f, -1f)
            if (null != bottom && bottom != suc)
                AnimUtil.moveAndHideView(false, bottom, 0f, 1f)
            if (useFenceMode) {
                if (leftFence != suc) {
                    AnimUtil.moveAndHideView(
                        false, leftFence, -1f, 0f
                    )
                }
                if (rightFence != suc) {
                    AnimUtil.moveAndHideView(
                        false, rightFence, 1f, 0f
                    )
                }
            }
            AnimUtil.fadeOutView(suc, 1000) {
                val mgr = getSystemService(WINDOW_SERVICE) as WindowManager
                removeDockPanel(mgr)
            }
        } else {
            // A drop outside all zones closes the dock and unfences the pet.
            closeDockPopupView()
            control.setObjPersistentState("fence", false)
        }
    }

    fun getCurrentPetMoveMode() : PetMoveMode {
        return if (isLimitedMode) PetMoveMode.Limited else PetMoveMode.Free
    }

    fun showNoPetGuide() {
        if (!BalloonManager.canShowGuide(GuideType.NoPet)) return

        val dlg = GuidePopupDialog(this@PetService, null, GuideType.NoPet)
        dlg.show()
    }

    /**
     * Writes the keys as a comma list. Example: keys a.b and c.d give "a.b,c.d", in the map's
     * order, and an empty map stores null. The always-blocked system packages are written along
     * with the user's choices.
     */
    fun saveBlockedApps() {
        // Stored as a comma separated list of package names
        var apps: String? = null
        for (packageName in blockedApps.keys) {
            apps = if (apps == null) packageName else "$apps,$packageName"
        }
        PrefUtil.setConfigString("setting.home.block_apps", apps)
    }

    /**
     * While dragging, the depth factor is fixed at 1.0 times 0.84, and each dock zone brightens
     * when the pointer is inside it. Overlap is checked against every other pet both while
     * dragging and while the pet moves or runs, with the drag flag passed through.
     */
    override fun onObjMoved(objControl: ObjControlBase, pt: Point) {
        val control = objControl as PetControl

        control.distanceScale = (if (control.isDragging) 1.0f else getDistnaceScale(pt.y)) * 0.84f

        val popupView = this.dockPopupView
        if (popupView != null && control.isDragging) {
            val topDockLayer = popupView.findViewById<View>(R.id.layer_top_dock)
            val bottomDockLayer = popupView.findViewById<View>(R.id.layer_bottom_dock)
            val leftDockLayer = popupView.findViewById<View>(R.id.layer_left_dock)
            val rightDockLayer = popupView.findViewById<View>(R.id.layer_right_dock)

            topDockLayer.getHitRect(rtHit)
            topDockLayer.alpha = if (pt.y <= rtHit.bottom) 1.0f else 0.7f

            bottomDockLayer.getHitRect(rtHit)
            bottomDockLayer.alpha = if (pt.y >= rtHit.top) 1.0f else 0.7f

            if (useFenceMode) {
                leftDockLayer.getHitRect(rtHit)
                if (rtHit.width() > 0) {
                    val onLeftSide = pt.x <= rtHit.right
                    leftDockLayer.alpha = if (onLeftSide) 1.0f else 0.4f

                    rightDockLayer.getHitRect(rtHit)
                    val onRightSide = pt.x >= rtHit.left
                    rightDockLayer.alpha = if (pt.x >= rtHit.left) 1.0f else 0.4f

                    // Set only when the left fence has a laid-out width. Either side counts as
                    // docking.
                    control.inDockingArea = onLeftSide || onRightSide
                }
            }

            for (p in petControls) {
                if (p != control) {
                    control.checkOverlappedControl(p as ObjControl, true)
                }
            }
        } else if (control.isMoveOrRunning) {
            for (p in petControls) {
                if (p != control) {
                    control.checkOverlappedControl(p as ObjControl, false)
                }
            }
        }
    }

    /**
     * Own pets are marked not at home and removed without saving a position, and event 42 reports
     * the control. When the last pet leaves, the no-pet guide may appear. Other pets are sent back
     * through handleFriendPetLeft.
     */
    fun sendPetToMyRoom(petControl: PetControl) {
        if (petControl.isMyPet()) {
            MyProfile.mpPets.setIsPetAtHome(petControl.userPetInfo!!.objId, false)
            removePet(petControl, false, false, false)
            EventDispatcher.dispatchEvent(42, petControl)

            if (petControls.size == 0) {
                showNoPetGuide()
            }
        } else {
            handleFriendPetLeft(petControl)
        }
    }

    /**
     * Replaces any earlier watchdog and checks again after one second.
     */
    fun startCheckHideDock(draggingPet:PetControl) {
        stopCheckHideDock()

        this.draggingPet = draggingPet
        this.checkDockCommand =
            DelayCommand(1000).listener { command ->
                this.checkDockCommand = null
                checkHideDock()
            }.execute()
    }

    fun stopCheckHideDock() {
        if (checkDockCommand != null) {
            val command = checkDockCommand!!
            checkDockCommand = null

            command.cancel()
        }
        this.draggingPet = null
    }

    /**
     * Keeps re-arming while the pet is still dragging and its play has not stopped. Otherwise the
     * dock is closed.
     */
    fun checkHideDock() {
        this.checkDockCommand = null

        if (dockPopupView == null) return

        if (draggingPet != null) {
            if (!draggingPet!!.isPlayStopped && draggingPet!!.isDragging) {
                startCheckHideDock(draggingPet!!)
                return
            }
        }
        closeDockPopupView()
    }

    /**
     * The tag marks a dock that is already closing, so repeated calls do not restart the
     * animations. The window is removed once the bottom zone's hide animation ends.
     */
    fun closeDockPopupView() {
        val dockView = this.dockPopupView ?: return

        if (dockView.tag != null) return

        dockView.tag = true

        val topLayer = dockView.findViewById<View>(R.id.layer_top_dock)
        val bottomLayer = dockView.findViewById<View>(R.id.layer_bottom_dock)
        if (useFenceMode) {
            val leftDockLayer = dockView.findViewById<View>(R.id.layer_left_dock)
            val rightDockLayer = dockView.findViewById<View>(R.id.layer_right_dock)

            AnimUtil.moveAndHideView(false, leftDockLayer, -1.0f, 0.0f)
            AnimUtil.moveAndHideView(false, rightDockLayer, 1.0f, 0.0f)
        }
        if (topLayer.visibility == View.VISIBLE) {
            AnimUtil.moveAndHideView(false, topLayer, 0.0f, -1.0f)
        }
        AnimUtil.moveAndHideView(false, bottomLayer, 0.0f, 1.0f) {
            val manager = getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
            removeDockPanel(manager)
        }
    }

    /**
     * The touch time is recorded even in limited mode, but nothing else happens there. If a
     * single-tap guide is due, the tap is handled after the guide is dismissed.
     */
    override fun onObjSingleTapped(objControl: ObjControlBase, pt: Point) {
        MyProfile.mpUserActionData.updateTouchPetTime()

        if (isLimitedMode) return

        if (BalloonManager.canShowGuide(GuideType.SingleTap)) {
            val dlg = GuidePopupDialog(applicationContext, null, GuideType.SingleTap)
            // Set after show(), which sets the dialog's own dismiss listener.
            dlg.show()
            // Set after show(), which installs the dialog's own dismiss listener.
            dlg.setOnDismissListener(object:DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    handleSingleTap(objControl)
                }
            })
        } else {
            handleSingleTap(objControl)
        }
    }

    /**
     * Pets with objId "-1" offer a confirm dialog that opens the pet park detail, skipped in
     * limited mode or without overlay permission. Other pets open the room, after the double-tap
     * guide when that is due.
     */
    override fun onObjDoubleTapped(objControl: ObjControlBase, pt: Point) {
        if (objControl !is PetControl) return

        val petInfo = objControl.userPetInfo ?: return

        MyProfile.mpUserActionData.updateTouchPetTime()
        this.voicePet = objControl

        if ("-1" == petInfo.objId) {
            if (isLimitedMode) return
            if (!AppUtil.checkCanDrawOverlays(this)) return

            this.streetPetId = petInfo.petId
            try {
                val formatter = IGaFormatter.apply(petInfo.name)
                val msg = String.format(getString(R.string.hello_ui_recommend_adopt), formatter, "")
                val btnOK = getString(R.string.mycookie_button_pet_park)
                val btnCancel = getString(R.string.cancel)
                AlertUtil.showSystemConfirm(this, msg, btnOK, btnCancel, DialogInterface.OnClickListener { dialogInterface, i ->
                    startPetParkDetail()
                }, null)
            }catch (ex:Throwable) {

            }
        } else {
            if (BalloonManager.canShowGuide(GuideType.DoubleTap)) {
                val dlg = GuidePopupDialog(applicationContext, null, GuideType.DoubleTap)
                dlg.show()
                dlg.setOnDismissListener(DialogInterface.OnDismissListener {
                    startPetRoom()
                })
            } else {
                startPetRoom()
            }
        }
    }

    /**
     * Own pets open the main screen. Other pets open the friend's room, using the friend uid from
     * the pet info.
     */
    private fun startPetRoom() {
        voicePet?.let {
            if (it.isMyPet()) {
                startMainActivity("")
            } else {
                var intent = MainActivity.getMainMenuIntent(this, "myroom")
                intent.putExtra("friendUid", it.userPetInfo!!.friendUid)
                MainActivity.startMainActivity(intent)
            }
        }
    }

    private fun stopTalking() {
        SpeechSessionMngr.stopSession(null, false)
    }

    /**
     * Tapping the pet that is currently recording stops the session. With touch voice on, a new
     * session starts, or an active recognizer session moves to this pet. Otherwise the pet menu
     * opens, except in limited mode.
     */
    fun handleSingleTap(objControl: ObjControlBase) {
        val pet = objControl as PetControl
        val prev = SpeechSessionMngr.recordingPet
        if (prev == objControl) {
            stopTalking()
        }
        else if ("1" == PrefUtil.getConfigString("setting.home.touch_voice","0")) {
            // A pet that supports recording gets recognizer or recorder with a 50/50 chance, and
            // any other pet always gets the recognizer.
            if (prev == null || SpeechSessionMngr.speechType != SpeechType.Recognizer) {
                if (pet.supportVoiceRecord()) {
                    if (AppInstance.getRandomInt(2) == 0)
                        SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recognizer, true)
                    else
                        SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recorder, true)
                }
                else
                    SpeechSessionMngr.startSession(null, pet as ObjSpeechControl, SpeechType.Recognizer, true)
            }
            else {
                SpeechSessionMngr.changePet(pet as ObjSpeechControl)
            }
        }
        else {
            if (!isLimitedMode) {
                showPetMenu(pet.objId ?: "")
            }
        }
    }

    fun startPetParkDetail() {
        this.streetPetId ?: return

        MainActivity.startPetDetail(this, this.streetPetId!!)

    }

    /**
     * A menu already on screen only has its close timer refreshed, so there is never more than one
     * menu window. The new window sits at the top right, 111dp down, and a failed add leaves
     * petMenuPanel null.
     */
    private fun showPetMenu(petId: String) {
        if (!AppUtil.checkCanDrawOverlays(this)) return
        if (Logger.canLog) Logger.writeLog("showPetMenu")

        petMenuPanel?.let {
            val menuView = it.getChildAt(0) as PetMenuPopupView
            menuView.upateCloseTimer()
            return
        }

        val menuView = PetMenuPopupView(this, petId)
        menuView.init()
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        petMenuPanel = FrameLayout(this)
        petMenuPanel!!.addView(menuView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val param = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                ControlUtil.getLayoutFlag(true),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
        param.gravity = Gravity.RIGHT or Gravity.TOP
        param.x = 0
        param.y = getDp2px(111f)
        try {
            manager.addView(petMenuPanel, param)
        }
        catch (ex:Throwable) {
            petMenuPanel = null
        }
    }

    /**
     * Shows the petting guide after a petting gesture ends, only for signed-in users and only
     * while the guide is still due.
     */
    override fun onObjEndPetting(objControl: ObjControlBase, pt: Point) {
        if (MyProfile.hasAccount && BalloonManager.canShowGuide(GuideType.Petting)) {
            val dlg = GuidePopupDialog(this@PetService, null, GuideType.Petting)
            dlg.show()
        }
    }

    /**
     * Adjusts a target position in place. Dragging is never limited, and the notification pet is
     * centred. Fenced pets keep their side at their last fence height. Other pets stay above the
     * bottom icon band and, except in the edge modes, keep their whole image inside the width.
     */
    override fun onObjNeedLimitPosition(objControl: ObjControlBase, positionType: PositionType, positionMode: PositionMode, pt: Point, width: Int, height: Int) {
        if (positionType == PositionType.Dragging) return

        if (objControl == notiBalloonPet) {
            pt.x = width / 2
            pt.y = height / 2
            return
        }

        val ctrl = objControl as PetControl
        // Example with width 1080 in a non-edge mode: a fenced pet on the left gets x = 54 plus
        // getRandomInt(54), and on the right x = 1026 minus getRandomInt(54).
        if (ctrl.getObjState("fence")) {
            // Fenced pets stay at the side they are on, at their last fence height
            if (positionMode == PositionMode.ScreenEdge) {
                pt.x = objControl.objPosition.x
                pt.y = (ctrl.lastFenceRY * height).toInt()

                if (pt.x < width / 2)
                    pt.x = 0
                else
                    pt.x = width
            } else {
                pt.x = objControl.objPosition.x
                pt.y = (ctrl.lastFenceRY * height).toInt()

                if (pt.x < width / 2)
                    pt.x = width / 20 + AppInstance.getRandomInt(width / 20)
                else
                    pt.x = width - width / 20 - AppInstance.getRandomInt(width / 20)
            }
        } else {
            // Example: a 2340-pixel-high screen with a 450-pixel band limits y to 1890.
            if (pt.y > lastDisplaySize.y - launcherBottomIconHeight) {
                pt.y = lastDisplaySize.y - launcherBottomIconHeight
            }
            if (positionMode == PositionMode.ScreenEdge || positionMode == PositionMode.ScreenEdgePlus || positionMode == PositionMode.NearEdge) {
            } else {
                val viewWidth = ctrl.imageViewWidth
                if (pt.x < viewWidth / 2)
                    pt.x = viewWidth / 2
                else if (pt.x > width - viewWidth / 2)
                    pt.x = width - viewWidth / 2
            }
        }
    }

    /**
     * Flips the enable-touch setting and rebuilds the windows, because addPet reads blockTouch
     * only once. The rebuild is skipped while this app is in front, and the forced notification
     * update redraws the button.
     */
    private fun handleTouchToggle() {
        val isToggleOnBefore = "1" == PrefUtil.getConfigString("setting.home.enable_touch_pet", "1")
        val isToggleOn = !isToggleOnBefore
        PrefUtil.setConfigString("setting.home.enable_touch_pet", if (isToggleOn) "1" else "0");
        if (!isMyAppRunning) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis())
        }
        updateNotification(true)
    }

    /**
     * Flips home-pet visibility. showPets checks this setting, so rebuilding hides or shows all
     * pets.
     */
    private fun handleShowPetToggle() {
        val isToggleOnBefore = AppConfig.isHomePetVisible()
        val isToggleOn = !isToggleOnBefore
        AppConfig.setHomePetVisible(isToggleOn)
        if (!isMyAppRunning) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis())
        }
        updateNotification(true)
    }

    /**
     * Only the setting changes here. updateNotification then posts or removes the notification.
     */
    private fun handleQuickMenuToggle() {
        var isToggleOn = isQuickMenuOn(this)
        isToggleOn = !isToggleOn
        PrefUtil.setConfigString("setting.home.show_noti_control", if (isToggleOn) "1" else "0");
        updateNotification(true)
    }

    /**
     * Routes events by id. Events 28, 55, 75, 76 and 77 arrive only while pets are showing, and
     * event 37 only while the scenario history overlay is open.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            31 -> { executePetUICommand(param as HashMap<String, Any>)}
            21 -> { checkShowHelloMessage() }
            19 -> { playScenarioAllPet("shake") }
            46 -> { hidePetMenu() }
            15 -> { initAccountData(false) }
            16 -> { checkRotation() }
            26, 27 -> checkForegroundApps(false)
            74 -> {
                // Each shown speech notification raises the persisted count, and showing stops
                // once the count reaches MAX_SPEECH_NOTI_COUNT.
                if (isPetShowing && canShowSpeechNoti) {
                    val shownCount = PrefUtil.getIntValue("SpeechNotiCount", 0) + 1
                    PrefUtil.setIntValue("SpeechNotiCount", shownCount)
                    canShowSpeechNoti = shownCount < MAX_SPEECH_NOTI_COUNT
                    SpeechNotiView.show(false)
                }
            }
            29 -> handleNewNoti(param as Intent)
            28 -> showMyVoiceBalloon(param as String, DEF_BALLOON_DURATION)
            73 -> {
                AnalyticsManager.reportEvent("home_voice")
                if (isPetShowing && canShowSpeechNoti) {
                    SpeechNotiView.show(true)
                }
            }
            24 -> {
                checkForegroundApps(true)
            }
            // After a normal check, event 24 follows when the keyguard is off, which runs the
            // check again with userPresent true.
            17 -> {
                checkForegroundApps(false)
                if(!lastKeyguardOn)
                    EventDispatcher.dispatchEvent(24, null);
            }
            11 -> { isCalling = param as Boolean; checkForegroundApps(false) }
            14 -> { handleBatteryLevelEvent(param as Int) }
            13 -> { handleBatteryUsageEvent(param as Int) }
            12 -> { handleMissedCall() }
            34 -> handleNewNoti(null)
            40 -> handleHourChange(param as MyTime)
            41 -> handleFriendPetLeft(param as PetControl)
            37 -> handleScenarioHistoryEvent(param as ScenarioHistory)
            55 -> { handleSpeechPartialResults(param as ArrayList<String>) }
            75 -> { handleNoMatchOrTimeout() }
            76 -> { showExclamation(param as ExclamationData?) }
            77 -> { showInteractiveBalloon(if (param==null) -1 else param as Int) }
        }
    }

    /**
     * Plays "hourChange" on one random pet, with the parameter "${dayOfWeek}_${hour}" so that
     * scenarios can match a weekday and hour.
     */
    private fun handleHourChange(myTime: MyTime) {
        if (isPetShowing) {
            val timeCode: String = "${myTime.getDayOfWeek()}_${myTime.hour}"
            playScenarioOnePet("hourChange", arrayOf(timeCode), null, false);
        }
    }

    /**
     * A null intent hides the balloon. Otherwise the first pet shows it, but only outside limited
     * mode and while no pet shows an exclamation of either kind.
     */
    private fun handleNewNoti(intent: Intent?) {
        if (petControls.size == 0) return
        if (intent == null) { hideNotiBalloon() }
        else if (!isLimitedMode && !hasExclamationPet(true) && !hasExclamationPet(false)) {
            notiBalloonPet = petControls[0]
            notiBalloonPet?.showBalloon(intent)
        }
    }

    private fun hideNotiBalloon() {
        if (notiBalloonPet != null) {
            val noti = notiBalloonPet!!
            notiBalloonPet = null
            noti.hideBalloon(null, false)
        }
    }

    /**
     * Requires a desktop-mode source object. Unless mode is "multi", the latest request replaces
     * an earlier pending one: a matching event name for "event", or the same uiCmd otherwise. With
     * "delay" set, the command is queued for delay plus getRandomInt(delayRange) milliseconds.
     * Example: delay "1000" and range "500".
     */
    private fun executePetUICommand(cmdMap: HashMap<String, Any>) {
        val srcObj = cmdMap["srcObj"] as ObjControl? ?: return;
        if (!srcObj.isDesktopMode) return
        val uiCmd = cmdMap["uiCmd"] as String
        val cmdMode = cmdMap["mode"]
        if ("multi" != cmdMode) {
            if ("event" == uiCmd) {
                val eventName = cmdMap["name"] as String? ?: return
                removeEventByName(eventName)
            }
            else {
                // 같은 uiCmd로 예약된 명령 하나를 취소
                for (cmd in reservedEvent) {
                    @Suppress("UNCHECKED_CAST") val data = cmd.data as HashMap<String, Any>
                    val cmdName = data["uiCmd"] as String?
                    if (cmdName != null && cmdName == uiCmd) {
                        reservedEvent.remove(cmd)
                        cmd.cancel()
                        break
                    }
                }
            }
        }
        val delayText = cmdMap["delay"] as String?
        if (delayText != null) {
            val delay1 = delayText.toLong()
            val delayRangeText = cmdMap["delayRange"] as String?
            val delay2 = if (delayRangeText != null) delayRangeText.toLong() else 0L
            // A delayRange of zero or less adds nothing random, so a range of "0" makes the wait
            // exactly delay1.
            val delay = if (delay2 > 0) delay1 + AppInstance.getRandomInt(delay2.toInt()) else delay1 + delay2
            reservedEvent.add(DelayCommand(delay).data(cmdMap).listener { cmd ->
                reservedEvent.remove(cmd)
                val cmdName = cmdMap["uiCmd"] as String
                handlePetUICommand(cmdName, cmdMap["srcObj"] as ObjControl?, cmdMap)
            }.execute())
        }
        else {
            handlePetUICommand(uiCmd, srcObj, cmdMap)
        }
    }

    /**
     * Prefers the pet already showing special notification views if it has exclamation resources,
     * so decorations stay on one pet. Otherwise it picks an own, non-visiting pet with exclamation
     * resources from a random start, or null if there is none.
     */
    private fun getRandomShowingMyPet() : PetControl? {
        val firstShowingMyPet = petControls.find {it.hasSpecialNotiViews()} ?: null
        if (firstShowingMyPet != null && firstShowingMyPet.hasExclamationRes()) {
            return firstShowingMyPet
        }
        val petCount = petControls.size
        val startIndex = AppInstance.getRandomInt(petCount)
        for (index in 0 until petCount) {
            val pos = (startIndex + index) % petCount
            val pet = petControls[pos]
            if (pet.userPetInfo == null) continue
            if (pet.userPetInfo is VisitingPetInfo) continue
            if (!pet.hasExclamationRes()) continue
            return pet
        }
        return null
    }

    /**
     * The first pet's special views are cleared unless it has exclamation resources, so a new
     * decoration does not sit beside an old one.
     */
    private fun clearDuplicateSpecialDecoViews() {
        if (petControls.size == 0) return
        val firstShowingMyPet = petControls[0]
        if (firstShowingMyPet.hasExclamationRes()) return
        firstShowingMyPet.clearAllSpecialNotiViews()
    }

    /**
     * Without data, the first active exclamation goes to one pet, the rest are cleared, the state
     * is saved, and the interactive balloon log is cancelled. With data, a popup dialog is shown
     * for the chosen pet and reported. Errors are swallowed.
     */
    private fun showExclamation(data: ExclamationData?) {
        try {
            if (data == null) {
                val activeExs = ExclamationMngr.activeExclamations
                val exCount : Int = activeExs.size
                if (exCount == 0) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Available Active Exclamations")
                    return
                }
                val pet = getRandomShowingMyPet()
                if (pet != null) {
                    clearDuplicateSpecialDecoViews()
                    pet.showExclamation(activeExs[0])
                    for (i in 1 until exCount) {
                        activeExs[i].clearExclamation()
                    }
                    ExclamationMngr.saveToFile(this)
                    InteractiveBalloonMngr.cancelCurrentLog()
                } else {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Available Exclamation Pets")
                }
            }
            else {
                val activeEx = ExclamationPopupDialog(this, data, getRandomShowingMyPet())
                activeEx.show()
                AnalyticsManager.reportEvent("exclam_cond")
            }
        } catch (e: Throwable) {}
    }

    /**
     * Acts only on visiting pets. It posts a departure message while the screen is on, then
     * removes the window, the pet's saved data and its playing entry.
     */
    private fun handleFriendPetLeft(pet: PetControl) {
        val logDetail = pet.userPetInfo as VisitingPetInfo? ?: return
        if (AppUtil.isScreenOn(this)) {
            val msg = String.format(this.getString(R.string.home_ui_pet_left_josa),
                    IGaFormatter.apply(logDetail.name), "")
            OnScreenNotiView.showNotiMessage(this, pet.objId, msg)
        }
        removePet(pet, false, false, false)
        pet.removeSavedData()
        VisitingPetManager.removePlayingPet(logDetail)
    }

    /**
     * Named menu commands open the main screen at that menu, and "menu" opens it plain. Both
     * routes hide the pets for four seconds.
     */
    private fun handlePetUICommand(uiCommand: String, srcObj: ObjControl?, cmdMap: HashMap<String, Any>) {
        when (uiCommand) {
            "record" -> {
                SpeechSessionMngr.startSession(null, srcObj as ObjSpeechControl, SpeechType.Recorder, false)}
            "addHeart" -> addHeart(srcObj, cmdMap)
            "petpark", "cookie", "friend", "myroom", "noti", "photo", "setting" -> startMainActivity(uiCommand);
            "menu" -> startMainActivity("")
            "speech" -> handleSpeechCommand(cmdMap)
            "event" -> handleEventCommand(cmdMap)
            "voice" -> handleVoiceCommand(cmdMap)
        }
    }

    /**
     * Without "force", this acts only while a recording pet exists. "percent" is the chance of the
     * recognizer over the recorder. Example: "30" gives the recognizer when getRandomInt(100) is
     * below 30, and a missing or unreadable value means 100.
     */
    private fun handleVoiceCommand(cmdMap: HashMap<String, Any>) {
        val isForce = "1" == cmdMap["force"]
        if (!isForce && SpeechSessionMngr.recordingPet == null) return
        val srcObj = cmdMap["srcObj"] as PetControl? ?: return

        val percentStr = cmdMap["percent"] as String?
        val percent = if (percentStr == null) 100F else percentStr.toFloatOrNull() ?: 100F
        val rand = AppInstance.getRandomInt(100)
        if (rand < percent) {
            SpeechSessionMngr.startSession(null, srcObj as ObjSpeechControl, SpeechType.Recognizer, isForce)
        }
        else {
            SpeechSessionMngr.startSession(null, srcObj as ObjSpeechControl, SpeechType.Recorder, isForce)
        }
    }

    /**
     * Same guard as handleVoiceCommand, always using the recognizer.
     */
    private fun handleSpeechCommand(cmdMap: HashMap<String, Any>) {
        val isForce = "1" == cmdMap["force"]
        if (!isForce && SpeechSessionMngr.recordingPet == null) return
        val srcObj = cmdMap["srcObj"] as PetControl? ?: return
        SpeechSessionMngr.startSession(null, srcObj as ObjSpeechControl, SpeechType.Recognizer, isForce)
    }

    /**
     * A missing type is passed as "", and a null source is ignored.
     */
    private fun addHeart(srcObj: ObjControl?, cmdMap: HashMap<String, Any>) {
        val type = cmdMap["type"] as String? ?: ""
        val pet = srcObj as PetControl?
        pet?.addHeart(type)
    }

    /**
     * Cancels the first reserved command whose map name matches, and only that one.
     */
    private fun removeEventByName(eventName: String) {
        for (cmd in reservedEvent) {
            @Suppress("UNCHECKED_CAST") val data = cmd.data as HashMap<String, Any>
            if (eventName == data["name"]) {
                cmd.cancel()
                reservedEvent.remove(cmd)
                break
            }
        }
    }

    /**
     * target picks who plays: "self" plays on the source unless it has stopped, "" or "all" on
     * every pet, "one" on a random pet, "recent" on the source's recent control, "overlap" on the
     * overlapping pets, and "others" on every pet except the source. Any other value is read as a
     * comma list of objIds.
     */
    private fun handleEventCommand(eventInfo: HashMap<String, Any>) {
        val event = eventInfo["name"] as String? ?: ""
        val target = eventInfo["target"] as String? ?: ""
        val params = eventInfo["param"] as String? ?: ""
        val isForce = "1" == eventInfo["force"] as String?
        val eventParams =  if (params.length > 0) params.split(",").toTypedArray() else null
        val srcObj = eventInfo["srcObj"] as PetControl?
        if ("self" == target) {
            if (srcObj != null && !srcObj.isPlayStopped) {
                srcObj.playNewScenarioByEvent(event, eventParams, isForce, null)
            }
        }
        else if (target.length == 0 || "all" == target) {
            playScenarioAllPet(event, eventParams, srcObj, isForce)
        }
        else if ("one" == target) {
            playScenarioOnePet(event, eventParams, srcObj, isForce)
        }
        else if ("recent" == target) {
            if (srcObj != null) {
                srcObj.recentControl?.playNewScenarioByEvent(event, eventParams, isForce, srcObj)
            }
        }
        else if ("overlap" == target) {
            if (srcObj == null) return
            playScenarioOverlapPet(srcObj, event, eventParams, isForce)
        }
        else if ("others" == target) {
            if (srcObj == null) return
            playScenarioOthersPet(srcObj, event, eventParams, isForce)
        }
        else {
            playScenarioByPetIds(event, target, eventParams, srcObj, isForce)
        }
    }

    /**
     * Posts or removes the quick-menu notification to match the setting. Unforced calls skip when
     * it is already in that state. A forced call always re-posts it and then runs a foreground
     * check.
     */
    private fun updateNotification(force:Boolean) {
        val isSettingsOn = isQuickMenuOn(this)
        if (Logger.canLog)Logger.writeLog("PetService : updateNotification - showNoti : $isSettingsOn, keyguard : $lastKeyguardOn")
        if (isSettingsOn) {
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

    /**
     * stopForeground(true) also removes the notification.
     */
    private fun hideNotification() {
        if (isShowingQuickMenu == false) return
        isShowingQuickMenu = false

        if (Logger.canLog)Logger.writeLog("PetService : Hide Notification")
        stopForeground(true)
    }

    /**
     * Builds the notification buttons: touch on/off, pets on/off and exit. Each button sends its
     * own action back to this service. The collapsed layout hides the text labels. FLAG_IMMUTABLE
     * is added on M and later.
     */
    private fun getNotiRemoteViews(isBig:Boolean): RemoteViews {
        val rvs = RemoteViews(packageName, R.layout.view_notification)

        val isNoTouch = PrefUtil.getConfigString("setting.home.enable_touch_pet", "1")
        rvs.setImageViewResource(R.id.btn_block_touch, if (isNoTouch.equals("1", false)) R.drawable.btn_block_touch_on else R.drawable.btn_block_touch_off)
        if (isBig == false) rvs.setViewVisibility(R.id.tv_block_touch, View.GONE)
        val blockTouchIntent = Intent(this, PetService::class.java)
        blockTouchIntent.action = "pet.action.block.touch"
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

    /**
     * Posts the notification as an ongoing minimum-priority notification through startForeground,
     * with a tap intent to the main menu. A failed startForeground is only printed, and
     * isShowingQuickMenu is already true by then.
     */
    private fun showNotification() {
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
        builder.setContentIntent(PendingIntent.getActivity(this, 8, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))

        try {
            startForeground(SERVICE_ID, builder.build())
        } catch (e:Throwable) {
            e.printStackTrace()
        }
        if (Logger.canLog)Logger.writeLog("PetService : startForeground")
    }
    /**
     * Contacts without a display name use "missedCall", the others "friendMissedCall". With no
     * pets to play it, the flag saves the event for the next screen-on, and the missed-call sound
     * alarm is reserved in either case.
     */
    private fun handleMissedCall() {
        val friend = FindContactCommand.lastCallContact ?: return
        val isPlayed = playScenarioOnePet((if (friend.displayName==null) "missedCall" else "friendMissedCall"), false)
        hasMissedCallEvent = !isPlayed
        PetAlarmManager.reserveMissedSoundAlarm(0)
    }

    /**
     * The usage value is passed as the single string parameter of the event.
     */
    private fun handleBatteryUsageEvent(usage:Int) {
        playScenarioOnePet("batteryUsage", arrayOf("" + usage), null, false)
    }

    private fun handleBatteryLevelEvent(level:Int) {
        playScenarioOnePet("batteryLevel", arrayOf("" + level), null, false)
    }
    /**
     * Needs a recording pet to create the balloon. Both name placeholders are replaced with the
     * pet's name. The first call creates the window and starts its hide timer, and later calls
     * only replace the text, so the timer is not extended.
     */
    private fun showMyVoiceBalloon(text:String, duration: Long) {
        var text = text
        if (Logger.canLog)Logger.writeLog("showVoiceBalloon")

        if (AppUtil.checkCanDrawOverlays(this) == false) return

        val pet = SpeechSessionMngr.recordingPet as PetControl?
        if (pet != null) {
            val petName = pet.userPetInfo?.name ?: ""
            text = text.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName)
        }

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
            wmParams.y = if (speechBalloonPosition==0) DisplayUtil.getDisplayHeight(false) / 5 else getDp2px(2f)
            try {
                wm.addView(voiceBalloonPanel, wmParams)
            } catch (ignored:Throwable) {
                voiceBalloonPanel = null
            }

            if (voiceBalloonPanel != null) startHideBalloonTimer(duration)
        } else {
            val tvRes = voiceBalloonPanel?.findViewById<TextView>(R.id.tv_speech_text) ?: return
            tvRes.text = text
        }
    }
    /**
     * Replaces any running timer, so only the newest duration applies.
     */
    private fun startHideBalloonTimer(duration:Long) {
        stopHideBalloonTimer()
        hideBalloonTimer = DelayCommand(duration).listener {
            hideBalloonTimer = null
            hideMyVoiceBalloon()
        }.execute()
    }

    private fun stopHideBalloonTimer() {
        val timer = hideBalloonTimer ?: return
        hideBalloonTimer = null

        timer.cancel()
    }

    /**
     * The field is cleared at once, so a new balloon can be created while the old one animates
     * out. The old panel, passed as the animation data, is removed when the animation ends.
     */
    private fun hideMyVoiceBalloon() {
        if (voiceBalloonPanel == null) return
        if (Logger.canLog)Logger.writeLog("hideVoiceBalloon")

        AnimUtil.moveAndHideView(false, voiceBalloonPanel!!.getChildAt(0), if (speechBalloonPosition==0)0.5f else 0f, if (speechBalloonPosition==0)0f else 0.5f, 300, 0,
            object : AnimUtil.SimpleOnViewAnimationEnd(voiceBalloonPanel) {
                override fun onViewAnimationEnd() {
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    try {
                        wm.removeView(data as View)
                    } catch (ignored:Throwable) {}
                }
            })
        voiceBalloonPanel = null
    }

    /**
     * isResume is passed through to each pet. The result is true if any pet reports an
     * exclamation.
     */
    private fun hasExclamationPet(isResume: Boolean): Boolean {
        for (pet in petControls) {
            if (pet.hasExclamation(isResume)) return true
        }
        return false
    }

    /**
     * Only the first partial result is shown, using the default balloon duration.
     */
    private fun handleSpeechPartialResults(texts:java.util.ArrayList<String>) {
        val text = texts[0]
        showMyVoiceBalloon(text, DEF_BALLOON_DURATION)
    }

    private fun handleNoMatchOrTimeout() {
        // 아무것도 안함.
    }

    /**
     * Petting start needs no reaction, and only its end shows a guide.
     */
    override fun onObjStartPetting(objControl: ObjControlBase, pt: Point) {
    }

    /**
     * Returns null, so clients can start this service but cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? { return null }
}
