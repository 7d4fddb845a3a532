package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.commands.EventContact
import com.qualavik.mylittlepet.data.ScenarioHistory
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PackageChecker
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetBitmapCache
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.main.MainActivity

class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {

    val SERVICE_ID = -1049110346            // 고유의 값으로..
    val CHECK_INTERVAL = 1000L
    /**
     * 30 * 60 * 1000 = 1,800,000 ms (30 minutes), compared with the 1,000 ms CHECK_INTERVAL.
     */
    val OFF_CHECK_INTERVAL = 30 * 60 * 1000L
    val MAX_SPEECH_NOTI_COUNT = 3
    val packageChecker = PackageChecker()

    var notiBalloonPet: PetControl? = null
    var myPackageName: String? = null
    var draggingPet: PetControl? = null               // 드래깅 중인 펫
    var isPetShowing = false
    var lastPackageName = ""
    var isLastLandscape = false
    /**
     * 5,000 ms.
     */
    val DEF_BALLOON_DURATION = 5 * 1000L

    var isBelowLollipop = false
    var isHidingMode = false
    var isMyAppRunning = false
    var useFenceMode = false
    var isExit = false
    var checkCommand: Command? = null
    var petMenuPanel: FrameLayout? = null
    var checkDockCommand: Command? = null
    var isCalling = false
    var dockPopupView: View? = null
    var displaySize = Point()
    var rtHit = Rect()
    var blockShowPets = false
    var petControls = ArrayList<PetControl>()
    var hidingPets = ArrayList<UserPetInfo>()
    var startDragPoint = Point()
    var blockedApps = HashMap<String, Boolean>()
    var isShowingQuickMenu = false
    var lastScreenOnTime = 0L
    var hasScreenOnEvent = true
    var hasMissedCallEvent = false
    var useSensor = false
    var tLastContactEventCheck: MyTime? = null
    var eventContacts: ArrayList<EventContact>? = null
    var reservedEvent = ArrayList<Command>()
    var voicePet: PetControl? = null
    var canShowSpeechNoti = false
    var voiceBalloonPanel: FrameLayout? = null
    var hideBalloonTimer: Command? = null
    var scenarioHistoryView: FrameLayout? = null
    var isScenarioHistoryExpanded = false
    var adapter: ArrayAdapter<ScenarioHistory>? = null
    var scenarioHistoryListView: ListView? = null
    var launcherBottomIconHeight = 0
    var speechBalloonPosition = 0
    private var releaseBlockCommand: Command? = null

    var streetPetId : String? = null

    fun addPetToHidingPet(petControl: PetControl) {
        // The pet info is read before the control is removed. A control with no info is removed
        // but never restored.
        val pet = petControl.userPetInfo
        removePet(petControl, isHiding = false, savePosition = true, moveSide = true)
        if( pet != null ) hidingPets.add( pet )
    }

    fun popAllHidingPets() {
        // If pets are not showing, the hidden pets are dropped, not kept for later.
        if( !isPetShowing ) {
            hidingPets.clear()
            return
        }

        if( hidingPets.isEmpty() ) return

        // Scale and alpha are read once and used for every restored pet, defaulting to 1.0.
        val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
        val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)

        for( info in hidingPets ) {
            addPet( info.petId, info, scale, alpha )
        }
        // Cleared after the loop so each hidden pet is re-added exactly once.
        hidingPets.clear()
    }

    //************************************************************************************************
    // service handling
    //************************************************************************************************

    companion object {
        private var isForegroundService = false

        private var instance: PetService? = null

        private var isLimitedMode = false
        private var isCurrentPackageIsLauncher = false
        private var lastDisplaySize = Point()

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

        private var isServiceStarted = false

        private var lastKeyguardOn = false

        fun isRunning() : Boolean {
            return isServiceStarted
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (Logger.canLog) {
            Logger.writeLog("PetService : onCreate")
        }

        // Runs before initService, so the notification is updated even when initialization stops
        // the service early.
        updateNotification( false)
        initService()
    }

    var appStateListener : OnEventDispatchedListener? = null

    fun initService() {
        // While the app is still initializing, a single listener for event 10004 is registered
        // (the null check prevents duplicates) and initService runs again when that event arrives.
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
            // Once initialization can proceed, the retry listener is removed so it cannot run
            // initService a second time.
            appStateListener?.let {listener ->
                EventDispatcher.unregisterObserver( 10004, listener )
                appStateListener = null
            }
        }

        myPackageName = packageName

        // Without overlay permission the service stops before any observer, checker or instance is
        // set up, so nothing is left registered.
        if (!AppUtil.checkCanDrawOverlays(this@PetService)) {
            if( Logger.canLog ) {
                Logger.writeLog("No Permission : SYSTEM_ALERT_WINDOW")
            }
            stopSelf()
            return
        }

        // Stored as a long but kept as an Int here.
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

        // The main menu is opened before the service stops, so the user has somewhere to finish
        // login.
        if( !MyProfile.isLoginDataReady() ) {
            MainActivity.startMainMenu( this@PetService, "" )
            stopSelf()
            return;
        }

        packageChecker.setListener {
            checkForegroundApps(false)
        }
        packageChecker.startCheck()

        launcherBottomIconHeight = 150.0f.dp2px        // DPI 따라서 조절함.

        // Fence mode defaults to on ("1"). The other switches below default to off ("0").
        useFenceMode = "1" == PrefUtil.getConfigString("setting.home.use.fence", "1" )

        // Assigned only after every early stopSelf() path, so instance is never set by a run that
        // gave up.
        instance = this

        isBelowLollipop = "1" == PrefUtil.getConfigString("setting.home.noti_always", "0" )

        DisplayUtil.getDisplaySize( lastDisplaySize )
        // A square display counts as portrait. For example, 1080x2340 gives false and 2340x1080
        // gives true.
        isLastLandscape = lastDisplaySize.x > lastDisplaySize.y

        useSensor = "1" == PrefUtil.getConfigString("setting.sensor.use_sensor", "0")

        AnalyticsManager.reportEvent( "pet_service", null )

        // True only while fewer than 3 speech notifications have been counted (counts 0, 1 and 2).
        canShowSpeechNoti = PrefUtil.getIntValue("SpeechNotiCount", 0) < MAX_SPEECH_NOTI_COUNT

        // The check loop starts before the observers are registered.
        startCheckCommand(CHECK_INTERVAL)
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

        lastKeyguardOn = AppUtil.isKeyguardOn( this )
        initAccountData(true)

        // Sent last, after the observers are registered and the account data is loaded.
        broadcastPetServiceStart()
    }

    fun broadcastPetServiceStart() {
        val intent = Intent()
        intent.action = "com.qualavik.mylittlepet.START_PET_SERVICE"
        this.sendBroadcast(intent)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if( Logger.canLog ) {
            Logger.writeLog("onLowMemory!!")
        }
        // Only the bitmap cache is released. The pets themselves stay in place.
        PetBitmapCache.clearCache()
    }

    fun initAccountData(isInitial: Boolean) {
        // Reset to 0 so the next screen-on is not measured against an older time.
        lastScreenOnTime = 0
        updateBlockedAppList()

        StreetPetManager.start()

        // On a later account load, pets are hidden first and then shown again, so they are rebuilt
        // with the new data. The first load leaves this to the normal check cycle.
        if( !isInitial ) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis() )
        }
    }

}
