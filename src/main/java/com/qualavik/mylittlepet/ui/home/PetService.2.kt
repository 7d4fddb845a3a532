package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Parcelable
import android.provider.Settings
import android.widget.Toast
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.commands.EventContact
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PackageChecker
import com.qualavik.mylittlepet.global.PetSensorManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.global.TAG_CHANCE
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.receivers.PhoneCallReceiver
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.util.TimeUtil

/**
 * 펫을 화면에 보여주는 서비스
 */
class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener
{
    companion object {
        var instance: PetService? = null

        var lastDisplaySize: Point = Point()

        private var isCurrentPackageIsLauncher = false

        private var testPackageName: String? = null
    }

    // 이전 어플리케이션 패키지명
    private var lastPackageName: String = ""
    private var isMyAppRunning = false
    private var blockShowPets: Boolean = false
    private var isExit: Boolean = false

    // 기기 해상도
    private lateinit var displaySize: Point
    private lateinit var rtHit: Rect
    private var isPetShowing: Boolean = false
    private lateinit var startDragPoint: Point
    private var hasScreenOnEvent: Boolean = false
    private var hasMissedCallEvent :Boolean = false
    private var lastScreenOnTime = 0L

    private var petControls: ArrayList<PetControl> = ArrayList()

    private var eventContacts: ArrayList<EventContact>? = null
    private var tLastContactEventCheck: MyTime? = null

    private var useFenceMode: Boolean = false
    private val packageChecker : PackageChecker
    private var speechBalloonPosition = 0


    private var blockedApps: HashMap<String, Boolean> = HashMap()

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

    override fun onDestroy() {
        clearCheckCommand()
        stopCheckHideDock()
        PetSensorManager.stop(this)
        hidePets(false, true)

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

        lastPackageName = ""
        isCurrentPackageIsLauncher = false
        isMyAppRunning = false
        displaySize = Point()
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
        if (instance == this) {
            instance = null
        }
    }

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

        if (intent != null && intent!!.getBooleanExtra("isForeground", false)) {
            showNotification()
        }
        return START_STICKY
    }

    fun startHelloPetHelper() {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignore: Throwable) {
        }
    }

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
                HeartManager.networkTesting = "1" == intent.getStringExtra("on")
            }
            "errorRetryDelay" -> {
                val delay = intent.getStringExtra("value") ?: "0"
                val delayMs = delay.toLong()
                SpeechSessionMngr.errorRetryDelay = delayMs
                PrefUtil.setConfigLong("SpeechErrorRetryDelay",delayMs)
                Toast.makeText(this, "Retry Delay : " + delayMs + "ms", Toast.LENGTH_SHORT).show()
            }
            "gameConfig" -> {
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
                Logger.broadCastIntent = action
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

    private fun handleChance(intent: Intent) {
        val strValue = intent.getStringExtra("time") ?: return
        val cboTime = strValue.toLong()
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CHANCE, "Test CookieBeginTime : " + TimeUtil.getDateTimeString(cboTime))
        }
        MyProfile.mpProfile.testBeginDate = cboTime
    }

    private fun handleLogout() {
        hideAllPets(false)
        MyProfile.logout()
    }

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
        val scheduledType = ChanceManager.getScheduledType().toString()
        val scheduledTime = ChanceManager.getScheduledTime().toString()
        val retIntent = Intent()
        retIntent.action = intent.getStringExtra("action")
        retIntent.putExtra("scheduledType", scheduledType)
        retIntent.putExtra("scheduledTime", scheduledTime)
        sendBroadcast(retIntent)
    }

    // operator : "+"/"-" 상태 설정/해제, "*"/"/" 영구 상태 설정/해제
    private fun handleSetState(intent: Intent) {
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
}
