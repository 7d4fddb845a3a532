package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Intent
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.ScenarioHistory
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.global.TAG_DECO
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjSpeechControl
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog
import com.qualavik.mylittlepet.voice.SpeechType
import java.util.ArrayList
import java.util.HashMap

class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {

    private var isMyAppRunning = false

    private var reservedEvent = ArrayList<Command>()

    private var notiBalloonPet : PetControl? = null

    private var isPetShowing = false
    private var canShowSpeechNoti = false
    private var isCalling = false

    private fun handleTouchToggle() {
        // A missing value defaults to "1", which means touch is enabled.
        val isToggleOnBefore = "1" == PrefUtil.getConfigString("setting.home.enable_touch_pet", "1")
        val isToggleOn = !isToggleOnBefore
        PrefUtil.setConfigString("setting.home.enable_touch_pet", if (isToggleOn) "1" else "0");
        // When the app's own UI isn't running, pets are hidden and shown again so the new setting
        // takes effect right away.
        if (!isMyAppRunning) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis())
        }
        updateNotification(true)
    }

    private fun handleShowPetToggle() {
        val isToggleOnBefore = AppConfig.isHomePetVisible
        val isToggleOn = !isToggleOnBefore
        AppConfig.isHomePetVisible = isToggleOn
        if (!isMyAppRunning) {
            hidePets(false, false)
            showPets(false, System.currentTimeMillis())
        }
        updateNotification(true)
    }

    private fun handleQuickMenuToggle() {
        var isToggleOn = isQuickMenuOn(this)
        isToggleOn = !isToggleOn
        PrefUtil.setConfigString("setting.home.show_noti_control", if (isToggleOn) "1" else "0");
        updateNotification(true)
    }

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
                if (isPetShowing && canShowSpeechNoti) {
                    // The count is kept in preferences, so the MAX_SPEECH_NOTI_COUNT cap still
                    // holds after the service restarts.
                    val shownCount = PrefUtil.getIntValue("SpeechNotiCount", 0) + 1
                    PrefUtil.setIntValue("SpeechNotiCount", shownCount)
                    // Once the cap is reached, canShowSpeechNoti stays false for the rest of this
                    // service instance.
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
            17 -> {
                checkForegroundApps(false)
                // When the keyguard isn't on, event 24 is dispatched as well, which runs
                // checkForegroundApps(true).
                if(!lastKeyguardOn)
                    EventDispatcher.dispatchEvent(24, null);
            }
            // The call state is stored first so that checkForegroundApps sees the new value.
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
            // A null param is passed on as -1.
            77 -> { showInteractiveBalloon(if (param==null) -1 else param as Int) }
        }
    }

    private fun handleHourChange(myTime: MyTime) {
        if (isPetShowing) {
            // e.g. dayOfWeek 3 and hour 14 give "3_14".
            val timeCode: String = "${myTime.dayOfWeek}_${myTime.hour}"
            playScenarioOnePet("hourChange", arrayOf(timeCode), null, false);
        }
    }

    private fun handleNewNoti(intent: Intent?) {
        if (petControls.size == 0) return
        // A null intent means the balloon should be hidden rather than shown.
        if (intent == null) { hideNotiBalloon() }
        else if (!isLimitedMode && !hasExclamationPet(true) && !hasExclamationPet(false)) {
            notiBalloonPet = petControls[0]
            notiBalloonPet?.showBalloon(intent)
        }
    }

    private fun hideNotiBalloon() {
        if (notiBalloonPet != null) {
            // The field is cleared before hideBalloon runs, so a nested call to hideNotiBalloon
            // finds nothing left to hide.
            val noti = notiBalloonPet!!
            notiBalloonPet = null
            noti.hideBalloon(null, false)
        }
    }

    private fun executePetUICommand(cmdMap: HashMap<String, Any>) {
        val srcObj = cmdMap["srcObj"] as ObjControl? ?: return;
        if (!srcObj.isDesktopMode) return
        val uiCmd = cmdMap["uiCmd"] as String
        val cmdMode = cmdMap["mode"]
        // Unless mode is "multi", a new command replaces the pending one with the same event name,
        // or with the same uiCmd, so repeats don't pile up.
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
                        // Breaking right after the removal is required: continuing the for-each
                        // over an ArrayList that was just modified would throw
                        // ConcurrentModificationException.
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
            // With a positive range the delay is delay1 plus AppInstance.getRandomInt(delay2);
            // e.g. "1000" and "500" give 1000 plus a random value bounded by 500. Without a range
            // it stays delay1.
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

    private var petControls = ArrayList<PetControl>()

    private fun getRandomShowingMyPet() : PetControl? {
        // The pet already showing special noti views is reused when it has exclamation resources,
        // so the exclamation stays on that pet.
        val firstShowingMyPet = petControls.find {it.hasSpecialNotiViews()} ?: null
        if (firstShowingMyPet != null && firstShowingMyPet.hasExclamationRes()) {
            return firstShowingMyPet
        }
        val petCount = petControls.size
        // Scanning starts at a random index and wraps around; e.g. 4 pets starting at 2 are
        // checked in the order 2, 3, 0, 1.
        val startIndex = AppInstance.getRandomInt(petCount)
        for (index in 0 until petCount) {
            val pos = (startIndex + index) % petCount
            val pet = petControls[pos]
            // Only the user's own pets with exclamation resources qualify; pets without info and
            // visiting pets are skipped.
            if (pet.userPetInfo == null) continue
            if (pet.userPetInfo is VisitingPetInfo) continue
            if (!pet.hasExclamationRes()) continue
            return pet
        }
        return null
    }

    private fun clearDuplicateSpecialDecoViews() {
        if (petControls.size == 0) return
        val firstShowingMyPet = petControls[0]
        if (firstShowingMyPet.hasExclamationRes()) return
        firstShowingMyPet.clearAllSpecialNotiViews()
    }

    private fun showExclamation(data: ExclamationData?) {
        try {
            if (data == null) {
                val activeExs = ExclamationMngr.getActiveExclamations()
                val exCount : Int = activeExs.size
                if (exCount == 0) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Available Active Exclamations")
                    return
                }
                val pet = getRandomShowingMyPet()
                if (pet != null) {
                    clearDuplicateSpecialDecoViews()
                    // Only the first active exclamation is shown. The others are cleared and the
                    // new state is saved to file.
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

    private fun handleFriendPetLeft(pet: PetControl) {
        // Only visiting pets are handled here; any other pet returns without being removed.
        val logDetail = pet.userPetInfo as VisitingPetInfo? ?: return
        // The departure message appears only while the screen is on, but the pet is removed either
        // way.
        if (AppUtil.isScreenOn(this)) {
            val msg = String.format(this.getString(R.string.home_ui_pet_left_josa),
                    IGaFormatter.apply(logDetail.name), "")
            OnScreenNotiView.showNotiMessage(this, pet.objId, msg)
        }
        removePet(pet, false, false, false)
        pet.removeSavedData()
        VisitingPetManager.removePlayingPet(logDetail)
    }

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

    private fun handleVoiceCommand(cmdMap: HashMap<String, Any>) {
        val isForce = "1" == cmdMap["force"]
        // Without force = "1", a session starts only while SpeechSessionMngr.recordingPet is set.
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

    private fun handleSpeechCommand(cmdMap: HashMap<String, Any>) {
        val isForce = "1" == cmdMap["force"]
        if (!isForce && SpeechSessionMngr.recordingPet == null) return
        val srcObj = cmdMap["srcObj"] as PetControl? ?: return
        SpeechSessionMngr.startSession(null, srcObj as ObjSpeechControl, SpeechType.Recognizer, isForce)
    }

    private fun addHeart(srcObj: ObjControl?, cmdMap: HashMap<String, Any>) {
        val type = cmdMap["type"] as String? ?: ""
        val pet = srcObj as PetControl?
        pet?.addHeart(type)
    }

    private fun removeEventByName(eventName: String) {
        for (cmd in reservedEvent) {
            @Suppress("UNCHECKED_CAST") val data = cmd.data as HashMap<String, Any>
            if (eventName == data["name"]) {
                cmd.cancel()
                // Only one command is cancelled and removed; the break keeps the loop from
                // iterating on after the list has changed.
                reservedEvent.remove(cmd)
                break
            }
        }
    }

    private fun handleEventCommand(eventInfo: HashMap<String, Any>) {
        val event = eventInfo["name"] as String? ?: ""
        val target = eventInfo["target"] as String? ?: ""
        val params = eventInfo["param"] as String? ?: ""
        val isForce = "1" == eventInfo["force"] as String?
        val eventParams =  if (params.length > 0) params.split(",").toTypedArray() else null
        val srcObj = eventInfo["srcObj"] as PetControl?
        if ("self" == target) {
            // A source pet whose playback is stopped is left alone.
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
            // Any other target string is passed on as pet ids.
            playScenarioByPetIds(event, target, eventParams, srcObj, isForce)
        }
    }
}
