package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.BuildConfig
import com.qualavik.mylittlepet.checkReportDAU
import com.qualavik.mylittlepet.commands.GetLauncherListCommand
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.TAG_HEART
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.GuideType
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.PetSensorManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.TAG_DECO
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl

class PetService: Service(), OnObjControlEvent, OnEventDispatchedListener {
    companion object {
        private var isCurrentPackageIsLauncher = false // 홈켜기/끄기에 의해 변경됨... 최초 1회는 항상 변경함
        private var isLimitedMode = false
        private var lastKeyguardOn = false

        private var lastDisplaySize = Point(0,0)

    }
    private val CHECK_INTERVAL : Long
    private val OFF_CHECK_INTERVAL: Long

    private var petControls = ArrayList<PetControl>()
    private var myPackageName: String? = null

    private var isMyAppRunning : Boolean = false
    private var isPetShowing : Boolean = false

    private var petMenuPanel: FrameLayout? = null

    private var useSensor = false
    private var blockedApps = HashMap<String, Boolean>()

    private var hasScreenOnEvent = false

    init {
        if (BuildConfig.DEBUG_LOG) {
            this.CHECK_INTERVAL = 250L
            this.OFF_CHECK_INTERVAL = 2000L

        } else {
            this.CHECK_INTERVAL = 1000L
            this.OFF_CHECK_INTERVAL = 2000L
        }

    }

    private fun checkForegroundApps(userPresent: Boolean) {

        val tCurrent = System.currentTimeMillis()

        val isScreenOn = checkScreenOn(tCurrent)
        if (hasScreenOnEvent) {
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
        // "KG" in the foreground counts as the keyguard only when the caller has not reported the
        // user as present.
        if (!userPresent && foreground == "KG") {
            isKeygaurd = true
        }
        // True when the keyguard has just appeared, or when a screen-on event is still pending and
        // the keyguard is showing. Either case plays the "lock" scenario below.
        val isKeyguardChanged = ((hasScreenOnEvent && isKeygaurd) || (!lastKeyguardOn && isKeygaurd))
        // Screen-on is recorded once, on the first check where the screen is on and the keyguard
        // has just gone away. It stays set until something else clears it.
        if (isScreenOn && !hasScreenOnEvent && lastKeyguardOn && !isKeygaurd) {
            hasScreenOnEvent = true
        }
        lastKeyguardOn = isKeygaurd

        if (foreground != lastPackageName) {
            lastPackageName = foreground

            val isPrevHome = isCurrentPackageIsLauncher
            val isNewHome = (isLauncherComponent(foreground) || foreground == myPackageName)
            // True only when the foreground switches between home-like and non-home, so the mode
            // event and notification handling run once per switch, not on every package change.
            anySuccess = isPrevHome != isNewHome

            // 새로운 홈화면인 경우 설정
            isCurrentPackageIsLauncher = (isNewHome || foreground == "applepie4.com.hellopettester")

            // 새 홈 화면으로 변경되었고, 내게임이 아니면 Limited Mode 진입
            isLimitedMode = (!isCurrentPackageIsLauncher && !isMyAppRunning)

            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "Current Package : " + foreground)
            }
            if (anySuccess) {
                EventDispatcher.dispatchEvent(35, isLimitedMode)
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_PET, "Pet Move Mode Changed : " + getCurrentPetMoveMode())
                }

                if (isLimitedMode) {
                    hideNotiBalloon()
                    stopTalking()
                } else {
                    handleNewNoti(MyProfile.mpUserActionData.getLastNotiIntent())
                }
            }

            popAllHidingPets()
        }
        // Pets are shown only with the screen on, no call in progress, this app not in front, and
        // the foreground package not blocked. Otherwise they are hidden and the sensor stops.
        if (!isCalling && !isMyAppRunning && !isBlockedApp(foreground, true) && isScreenOn) {
            val tNow = MyTime().setToNow()
            AppConfig.updateCurrentHour(tNow)

            // showPets returns false when pets are already up. A home/non-home flip then needs
            // updatePetModeChange to apply the new mode.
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

        // The poll reschedules itself on every path: every 1000 ms while the screen is on (250 ms
        // with DEBUG_LOG), every 2000 ms while it is off.
        startCheckCommand(if (isScreenOn) CHECK_INTERVAL else OFF_CHECK_INTERVAL)
    }

    private fun playScenarioOnePet(event:String, isUserInteractive: Boolean) : Boolean {
        return playScenarioOnePet(event, null, null, isUserInteractive)
    }
    private fun playScenarioOnePet(event:String, p : Array<String>?, srcPet : PetControl?, isUserInteractive: Boolean ) : Boolean {
        var cnt = petControls.size

        if (cnt <= 0) {
            return false
        }

        var idx = AppInstance.getRandomInt(cnt)

        petControls[idx].playNewScenarioByEvent(event, p, isUserInteractive, srcPet)
        return true
    }

    private fun playScenarioOverlapPet(srcPet: PetControl, event:String, p : Array<String>?, isUserInteractive: Boolean ) : Boolean {
        var anySuccess = false
        for (petControl in srcPet.overlappedControls) {
                petControl.playNewScenarioByEvent(event, p, isUserInteractive, srcPet)

                anySuccess = true
        }
        return anySuccess
    }


    private fun playScenarioOthersPet(srcPet: PetControl, event:String, p : Array<String>?, isUserInteractive: Boolean ) : Boolean {
        val cnt = petControls.size
        // With fewer than two pets there is no other pet, so false. From two pets up it returns
        // true, whether or not srcPet is in the list.
        if (cnt < 2) {
            return false
        }
        // A random start rotates the visiting order so no pet is always first. For example, cnt=3
        // with startIdx=2 visits 2, 0, 1.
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

        // A first heart is given only from 05:00 to 22:59 server time.
        if (now.getHour() >= 5 && now.getHour() < 23) {
            var list = MyProfile.mpPets.myPetInfos

            // One "first" heart per day across all pets: if any pet already has one today, no
            // other pet gets one.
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
                // Only the first pet flagged isMyPet, counted from a random start, gets the heart.
                if (control.isMyPet) {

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


    private fun playScenarioByPetIds(event: String, petIds: String, p: Array<String>?, srcPet: PetControl?, isUserInteractive: Boolean) : Boolean {
        if (petIds.length == 0) {
            return false
        }
        val cnt = petControls.size

        if (cnt <= 0) {
            return false
        }
        // Ids must match exactly. Spaces are not trimmed, so "a, b" yields " b", which matches no
        // objId.
        val ids = petIds.split(",")

        val list = petControls.filter { ids.contains(it.objId) }
        var anySuccess = false
        list.forEach {
            it.playNewScenarioByEvent(event, p, isUserInteractive, srcPet)
            anySuccess = true

        }

        return anySuccess

    }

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

    private fun isBlockedApp(packageName: String, exclueMyself: Boolean): Boolean {
        if (!exclueMyself && packageName == myPackageName) {
            return true
        }
        val ret = blockedApps.containsKey(packageName)
        // Launcher components are never reported as blocked, even when listed in blockedApps. With
        // exclueMyself false, this app's own package is always blocked.
        return if (ret) !isLauncherComponent(packageName) else ret
    }

    private var checkCommand: Command? = null
    private var lastPackageName: String? = null
    private var isCalling = false

    private fun isLauncherComponent(packageName: String): Boolean {
        // "KG", "UK" and "PM" are pseudo package names that count as launchers. A null launcherMap
        // counts as not a launcher.
        return (packageName == "KG" || packageName == "UK" || packageName == "PM" ||
                GetLauncherListCommand.launcherMap?.containsKey(packageName) ?: false)
    }


    private fun startCheckCommand(delay: Long) {
        // Cancels any pending check so that at most one DelayCommand is queued at a time.
        clearCheckCommand()
        checkCommand = DelayCommand(delay)
                .listener(Command.OnCommandEvent {
                    // Cleared before the check runs, because checkForegroundApps ends by calling
                    // startCheckCommand, and a non-null field there would cancel the command that
                    // is currently running.
                    checkCommand = null
                    checkForegroundApps(false)
                })
                .execute()
    }

    private fun clearCheckCommand() {
        if (checkCommand != null) {
            // The field is nulled before cancel(), so anything reached during cancel() already
            // sees no pending command.
            val command = checkCommand
            checkCommand = null
            command!!.cancel()
        }
    }


    private var blockShowPets = false

    /**
     * Rebuilds every pet view from scratch. Returns true only when a fresh show happened; false
     * when pets are already showing, blocked, not allowed to draw, disabled, or there is no
     * account.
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
        if (petControls.size > 0) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            for (petControl in petControls) {
                // Each teardown step has its own try so that a failure in one does not skip the
                // removal of that view or of the remaining pets.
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
        // Old views are removed before this check, so turning the setting off leaves no pets on
        // screen.
        if (!AppConfig.isHomePetVisible) {
            // 홈에 펫표시 OFF 경우
            return false
        }

        // 로그인되지 않은 경우 펫을 띄우지 않음
        if (!MyProfile.hasAccount) {
            return false
        }
        val list = MyProfile.mpPets.myPetInfos

        hidePets(false, false)

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_PET, "Show Pet")
        }

        isPetShowing = true
        if (Constants.IS_SCENARIO_HISTORY_ON) {
            showScenarioHistory()
        }

        val scale = PrefUtil.getConfigFloat("setting.home.pet.scale", 1.0f)
        val alpha = PrefUtil.getConfigFloat("setting.home.pet.alpha", 1.0f)
        val statusLog = StringBuffer()

        val cnt = list.size
        // With a single pet the start index is fixed at 0 and no random number is drawn.
        val s = if (cnt > 1) AppInstance.getRandomInt(cnt) else 0

        for (i in 0 until cnt) {
            var petInfo = list[(i + s) % cnt]
            val status = petInfo.status
            val isPetAtHome = MyProfile.mpPets.isPetAtHome(petInfo.objId)
            // Logged before filtering, so a "No Pet" problem lists every pet, e.g. "m11, m00,
            // v11".
            setStatusLog(statusLog, 'm', status, isPetAtHome)

            // Only pets with status 1 that are at home are added. Visiting pets from
            // getPlayablePets are all added.
            if (status != 1 || !isPetAtHome) {
                continue
            }

            addPet(petInfo.petId, petInfo, scale, alpha)
        }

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
                    // The guide balloon goes on the first pet, and at most one guide type is shown
                    // per show.
                    BalloonManager.showGuideBalloon(petControls[0], type)
                    break
                }
            }
        }

        handleNewNoti(MyProfile.mpUserActionData.getLastNotiIntent())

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

        checkReportDAU(AppInstance)

        EventDispatcher.registerObserver(28, this)
        EventDispatcher.registerObserver(55, this)

        EventDispatcher.registerObserver(75, this)
        EventDispatcher.registerObserver(76, this)
        EventDispatcher.registerObserver(77, this)

        var tChecked = MyTime(now)
        // At 18:00 or later on the check time, an exclamation is shown.
        if (tChecked.hour >= 18) {
            showExclamation(null)
        }
        // -1 means the balloon resource index is looked up from the chosen pet's petId.
        showInteractiveBalloon(-1)

        return true

    }

    private fun showInteractiveBalloon(resIndex: Int) {
        var resIndex = resIndex
        // Any error while showing the interactive balloon is swallowed, so pet display goes on.
        try {

            var data = InteractiveBalloonMngr.getCurrentBalloon()
            if (data == null) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_DECO, "No Avail Info")
                }
                return  // 표시할 대사 정보가 없인 경우
            }

            // While an exclamation pet exists, the current balloon log is cancelled instead of
            // being shown.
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


            var userPetInfo = control.getUserPetInfo()

            if (userPetInfo == null) {
                return
            }

            // 인터랙티브 정보 업데이트
            if (resIndex == -1) {
                resIndex = InteractiveBalloonMngr.getResIndex(userPetInfo.petId)
            }
            // -1 after the lookup means no resource for this pet, and no balloon is shown.
            if (resIndex != -1) {
                data!!.updateInfo(userPetInfo.objId, userPetInfo.petId, resIndex)
                control.showInteractiveBalloon(data!!)
            }

        } catch (th: Throwable) {
        }

    }

    /**
     * Entry format: prefix, status, then 1 or 0 for at home, separated by ", ".
     */
    private fun setStatusLog(statusLog: StringBuffer, prefix: Char, status: Int, isAtHome: Boolean) {
        if (statusLog.length > 0) {
            statusLog.append(", ")
        }
        statusLog.append(prefix)
        statusLog.append(status)
        statusLog.append(if (isAtHome) 1 else 0)

    }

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

        // Cleared even when removeView fails, so the panel is never removed twice.
        petMenuPanel = null

    }

}
