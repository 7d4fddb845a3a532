package com.qualavik.mylittlepet.ui.home

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.BirthdayCheckCommand
import com.qualavik.mylittlepet.commands.EventContact
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.data.ScenarioHistory
import com.qualavik.mylittlepet.global.BalloonManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PackageChecker
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.PetSensorManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjSpeechControl
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetMoveMode
import com.qualavik.mylittlepet.pet.Scenario

class PetService : Service(), OnObjControlEvent, OnEventDispatchedListener {

    private var scenarioHistoryView: FrameLayout? = null
    private var isScenarioHistoryExpanded = false
    private var scenarioHistoryListView: ListView? = null
    private var adapter: ArrayAdapter<ScenarioHistory>? = null

    private var hasScreenOnEvent = false

    private var eventContacts: ArrayList<EventContact>? = null

    private var hasMissedCallEvent = false

    private var lastScreenOnTime = 0L

    private var tLastContactEventCheck: MyTime? = null

    private var isPetShowing = false

    private var useSensor = false

    private var petControls = ArrayList<PetControl>()

    private fun showScenarioHistory() {
        // This guard keeps a second overlay window from being added and observer 37 from being
        // registered twice.
        if (scenarioHistoryView != null) {
            return
        }
        scenarioHistoryView = ControlUtil.safeInflate(this, R.layout.view_scenario_history, null) as FrameLayout
        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        wmgr.addView(scenarioHistoryView, getScenarioHistoryPanelParams(isScenarioHistoryExpanded))

        scenarioHistoryView!!.findViewById<View>(R.id.sh_toggle_button).setOnClickListener {
            isScenarioHistoryExpanded = !isScenarioHistoryExpanded
            val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
            wmgr.updateViewLayout(scenarioHistoryView, getScenarioHistoryPanelParams(isScenarioHistoryExpanded))
        }
        adapter = object : ArrayAdapter<ScenarioHistory>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: ControlUtil.safeInflate(context, R.layout.row_scenario_history, null)!!
                updateScenarioHistoryRow(view, getItem(position)!!)
                return view
            }
        }
        scenarioHistoryListView = scenarioHistoryView!!.findViewById(R.id.sh_list_view)
        scenarioHistoryListView!!.adapter = adapter
        // This registration is paired with the unregister in hideScenarioHistory.
        EventDispatcher.registerObserver(37, this)
    }

    private fun handleScenarioHistoryEvent(hisInfo: ScenarioHistory) {
        val adapter = this.adapter ?: return
        val listView = scenarioHistoryListView

        // Auto-scroll only if the last row was already visible before the add. With 10 rows and
        // lastVisiblePosition 9, lastPos is 10, which is not below the count, so the list jumps to
        // index 10, the new row. With lastVisiblePosition 5, lastPos is 6 and the user's scroll
        // position is kept.
        val lastPos = listView!!.lastVisiblePosition + 1
        val countNot = if (lastPos < adapter.count) 0 else 1

        adapter.add(hisInfo)
        adapter.notifyDataSetChanged()

        if (countNot != 0) {
            scenarioHistoryListView!!.setSelection(lastPos)
        }
    }

    fun updateScenarioHistoryRow(convertView: View, history: ScenarioHistory) {

        val myTime = MyTime(history.time)

        // Produces text like "[09:05:03, petId] scenarioId.name", with the time fields zero-padded
        // to two digits.
        val title = String.format(
            "[%02d:%02d:%02d, %s] %s.%s",
            myTime.hour, myTime.minute, myTime.second,
            history.petInfo.objId,
            history.scenario.scenarioId, history.scenario.name
        )
        convertView.findViewById<TextView>(R.id.tv_row_title).text = title
    }

    private fun getScenarioHistoryPanelParams(isShow: Boolean): WindowManager.LayoutParams {
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or //
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or //
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS

        val width = getDp2px(250f)
        val pfl =
            WindowManager.LayoutParams(width, WindowManager.LayoutParams.MATCH_PARENT, ControlUtil.getLayoutFlag(true), flags, PixelFormat.TRANSLUCENT)
        // With the 250dp width, collapsed x is -225dp. Under right gravity, x is measured leftward
        // from the right edge, so 225dp sits off screen and 25dp stays visible.
        val invisibleWidth = getDp2px(25f)
        // When collapsed, only a narrow strip of the panel stays on screen.
        pfl.x = if(isShow) 0 else invisibleWidth - width
        pfl.y = 0
        pfl.gravity = Gravity.RIGHT or Gravity.FILL_VERTICAL

        return pfl
    }


    private fun hideScenarioHistory() {
        if (scenarioHistoryView == null) {
            return
        }

        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        // Exceptions are swallowed so the fields below are always reset, letting
        // showScenarioHistory run again.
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

    private fun handleHungryTest(intent: Intent) {
        // A missing extra means 0. A non-numeric value makes toLong throw NumberFormatException.
        var time = (intent.getStringExtra("time") ?: "0").toLong()

        for (userPet in MyProfile.mpPets.myPetInfos) {
            userPet.updateFeedTime(time)
        }
    }

    private fun handleClearNoTouch() {
        // 86,400,000 ms is 24 hours.
        MyProfile.mpUserActionData.updateTouchPetTime(-86400000L)
    }

    private fun handleShowPetBalloon(intent: Intent) {
        val scenarioId = intent.getStringExtra("scenarioId") ?: ""
        // Missing extras default to 0. Non-numeric ones make toInt throw.
        val actionIndex = (intent.getStringExtra("actionIndex") ?: "0").toInt()
        val balloonIndex = (intent.getStringExtra("balloonIndex") ?: "0").toInt()

        for (petControl in petControls) {
            petControl.showBalloon(scenarioId, actionIndex, balloonIndex)
        }
    }

    private fun handleSearchScenario(intent: Intent) {
        val petId = intent.getStringExtra("petId") ?: ""
        val pattern = intent.getStringExtra("event") ?: ""
        val scenarioIds = intent.getStringExtra("no") ?: ""
        val retIntent = Intent()
        retIntent.action = intent.getStringExtra("action")

        val objResource = ObjResManager.loadObjResource(this, "pet", petId)
        if (objResource != null) {
            // Explicit ids take precedence over the search pattern. Ids not found in the resource
            // are skipped silently.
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
                    // Each action gets a line numbered from 0, e.g. "\n[0] ..." and "\n[1] ...".
                    sb.append("\n[").append(actionIndex++).append("] ").append(action.getDetails(objResource))
                }
                textList.add(sb.toString())
            }
            retIntent.putExtra("result", textList.toTypedArray())
        }
        // A reply is always broadcast. When the pet resource fails to load, it carries no "result"
        // extra.
        sendBroadcast(retIntent)
    }

    private fun sendCurrentSnapshot(action: String) {
        val intent = Intent()
        intent.setAction(action)
        intent.putExtra("logOn", if(Logger.getCanLog()) "1" else "0")
        intent.putExtra("broadcastOn", if(Logger.getCanBroadcast()) "1" else "0")
        intent.putExtra("speechVolumeType", Constants.SPEECH_VOLUME_TYPE.toString())
        intent.putExtra("rawDataSerial", RawData.getCurrent().currentDataVersion.toString())
        intent.putExtra("lastPackageName", lastPackageName)
        intent.putExtra("currentMode", getCurrentPetMoveMode().toString())
        intent.putExtra("hasMissedCallEvent", if(hasMissedCallEvent) "1" else "0")
        // Contacts are joined with ", ". The extra is left out entirely when the list is null or
        // empty.
        if (eventContacts != null && eventContacts!!.size > 0) {
            val count = eventContacts!!.size
            var sEventContact = ""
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
        intent.putExtra("nextPetDate", StreetPetManager.getReservedTime().toString())
        intent.putExtra("reservedPet", "")
        intent.putExtra("nextCondExclamation", ExclamationMngr.getSnapshotInfo())
        intent.putExtra("nextTimeExclamation", InteractiveBalloonMngr.getSnapshotInfo())

        // Keys run pet_0, pet_1 and so on. With no pets the range is empty and no pet extras are
        // added.
        for (idx in 0..petControls.size - 1) {
            intent.putExtra("pet_$idx", petControls[idx].snapshot)
        }

        intent.putExtra("gameConfig", GameConfig.getConfigBundle())

        sendBroadcast(intent)
    }

    private fun handleUpdateSensorConfig() {
        val useSensor = PrefUtil.getConfigString("setting.sensor.use_sensor", "0")

        this.useSensor = (useSensor == "1")
        if (!this.useSensor) {
            PetSensorManager.stop(this)
        }
        else {
            // Turning the sensor off always stops it. Turning it on starts it only while the
            // launcher is in front and pets are showing.
            if (isCurrentPackageIsLauncher && isPetShowing) {
                PetSensorManager.start(this)
            }
        }
    }

    private fun handleMissedSound() {
        // The sound plays only while the screen is off, and only if there is a first home pet.
        if (!AppUtil.isScreenOn(this)) {
            val userPet = MyProfile.mpPets.getFirstHomePetInfo(true) ?: return
            SoundManager.playPetSoundWithInfo(userPet)
            PetAlarmManager.reserveMissedSoundAlarm(0)
        }
    }

    private fun updatePetScale(val_: Float) {
        PrefUtil.setConfigFloat("setting.home.pet.scale", val_)
        for (petControl in petControls) {
            petControl.setViewScale(val_)
        }
        updateNotification(true)
    }

    private fun updatePetAlpha(val_: Float) {
        PrefUtil.setConfigFloat("setting.home.pet.alpha", val_)
        for (petControl in petControls) {
            petControl.setViewAlpha(val_)
        }
        updateNotification(true)
    }

    private fun removePet(petControl: PetControl, isHiding: Boolean, savePosition: Boolean, moveSide: Boolean) {
        if (petControl.isDragging()) {
            closeDockPopupView()
        }

        // A pet in the "fence" state never has its position saved.
        if (savePosition && !petControl.getObjState("fence")) {
            petControl.saveHomePetSetting(moveSide, false, false)
        }

        petControl.destroy()

        val wmgr = getSystemService(WINDOW_SERVICE) as WindowManager
        // A removeView failure, such as a view not attached, is swallowed so that list and balloon
        // cleanup still run.
        try {
            wmgr.removeView(petControl)
        }
        catch (e: Throwable) {
        }
        // The pet leaves the list before a new current control is picked, so the removed pet can
        // never be chosen.
        petControls.remove(petControl)
        // When hiding, or when no other pet qualifies, the current balloon control is cleared to
        // null. This happens even if the removed pet was not the current one.
        if (isHiding == false && BalloonManager.getCurrentPetControl() == petControl) {
            val nextControl = petControls.firstOrNull { it.userPetInfo == null || it.isMyPet() }
            if (nextControl != null) {
                BalloonManager.setCurrentPetControl(nextControl)
                return
            }
        }
        BalloonManager.setCurrentPetControl(null)
    }

    private fun checkScreenOn(tCurrent : Long): Boolean
    {
        val isScreenOn = AppUtil.isScreenOn(this)

        // hasScreenOnEvent is true only on the first call after the screen turns on.
        // lastScreenOnTime of 0 marks the screen as off, so the next on-state records the time
        // once.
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

    private fun updatePetModeChange() {

        val mode = getCurrentPetMoveMode()

        var delay = 0L
        val countPet = petControls.size
        if (Logger.getCanLog()) {
            Logger.writeLog(Logger.TAG_PET, "Try to change move mode : $countPet")
        }
        for (petControl in petControls) {
            val curMode = petControl.getPetMoveMode()
            if (curMode != mode) {
                petControl.setPetMoveMode(mode, false)

                // The event key joins the old and new mode strings with "_", in from_to order.
                petControl.playNewScenarioByEvent(
                    "modeChange", arrayOf(
                        Constants.getModeString(curMode, true) + "_"
                                + Constants.getModeString(mode, true)
                    ), true, delay, null
                )
                // Only pets whose mode really changes advance the delay, so their scenarios start
                // 0, 500, 1000 ms apart instead of all at once.
                delay += 500;
            }
        }
    }


    private fun startWithModeChangeToLimited() {
        val limited = PetMoveMode.Limited

        var delay = 0L

        for (petControl in petControls) {
            petControl.setPetMoveMode(limited, false)

            // The scenario always names Free as the old mode, whatever mode each pet was actually
            // in.
            petControl.playNewScenarioByEvent(
                "modeChange", arrayOf(
                    Constants.getModeString(PetMoveMode.Free, true) + "_"
                            + Constants.getModeString(limited, true)
                ), true, delay, null
            )
            delay += 500
        }
    }

    private fun handleScreenOnEvent(tCurrent : Long, tNow: MyTime) {
        // Only one screen-on event plays per call, in this priority: contact event, missed call,
        // new notification, noTouch, then unlock for all pets.
        if (eventContacts != null && eventContacts!!.size > 0) {
            val eventContact = eventContacts!![0]
            ObjSpeechControl.setCurrentContactName(eventContact.name)
            val eventName = if(eventContact.eventType==3)
                "birthday"
            else
                "anniversary"
            if (playScenarioOnePet(eventName, false)) {
                // The contact is dropped only if its scenario actually played, so a failed attempt
                // is retried on the next screen-on.
                eventContacts!!.removeAt(0)
            }
        } else if (hasMissedCallEvent) {
            // The flag is cleared before the contact check, so the missed-call event is used up
            // even when there is no last call contact.
            hasMissedCallEvent = false;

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

    private fun checkBirthdayEvent(tCurrent: Long, tNow: MyTime) {

        // 1일 한번만으로 조정
        val lastT = tLastContactEventCheck
        // Only the day of the month is compared, so the contact check runs at most once per day
        // number.
        if(lastT!=null && lastT.monthDay==tNow.monthDay) {
            return
        }
        tLastContactEventCheck = tNow
        // eventContacts is replaced only when the command reports back, so a screen-on before then
        // still sees the old list.
        BirthdayCheckCommand().listener{ aCmd ->
            val cmd = aCmd as BirthdayCheckCommand
            eventContacts = cmd.eventContacts
        }.execute()
    }

    private var lastPackageName : String? = null
    private val packageChecker: PackageChecker

    private fun getCurrentForgroundPackage(now: Long): String {
        // A test package name, when set, overrides real foreground detection.
        testPackageName?.let {
            return it
        }
        // While the keyguard is on, "KG" is returned instead of a package name.
        return if(AppUtil.isKeyguardOn(this)) "KG" else packageChecker.getCurPackage()
    }


    companion object {
        private var testPackageName: String? = null
        private var isCurrentPackageIsLauncher = false
    }

}
