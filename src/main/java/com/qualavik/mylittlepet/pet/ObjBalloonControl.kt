/*
 * Manages the speech balloon shown over a pet object: it decides whether a balloon may appear,
 * builds the matching decoration view, times its removal and fills text tags with live values. In
 * desktop mode only one instance at a time holds the balloon right, which is kept in the companion
 * object, while other modes grant it freely. Scenario playback feeds playScenarioActionBalloon,
 * which narrows an action's balloons by action id, move mode and hour, picks one at random and
 * rolls its chance before calling showBalloon. showBalloon may defer through a pending delay
 * command, and each balloon it shows gets a hide timer that ends in hideBalloon, which restores
 * state and releases the right. Intent-driven notification balloons set blockPetBalloon, so
 * ordinary balloons stay out until that one is hidden.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.FindContactCommand
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.VisitingPetManager
import com.qualavik.mylittlepet.receivers.BatteryInfoReceiver

abstract class ObjBalloonControl: ObjSpeechControl, IBalloonTagDecoder {
    companion object {
        /**
         * Instance that currently holds the single desktop balloon right, shared across all
         * instances; null means any instance may claim it.
         */
        var currentBalloonRight: ObjBalloonControl? = null
    }

    var currentBalloon: PetBalloon? = null; protected set
    /**
     * Multiplier on each balloon's percent chance in playScenarioActionBalloon; 1 leaves the
     * chance unchanged and 0.5 halves it.
     */
    var extBalloonPossibility: Float = 1f
    /**
     * Set while a notification balloon from an Intent is up; it keeps other balloons out and is
     * cleared by hideBalloon.
     */
    var blockPetBalloon = false
    protected var balloonDecoView: BaseBalloonDecoView? = null
    protected var hasBalloonRight = false
    protected var hideBalloonCommnad: Command? = null
    /**
     * Delay command for a balloon that is waiting out its delay; at most one is pending, because
     * showBalloon cancels any earlier one first.
     */
    protected var pendingBalloonCommand: Command? = null

    /**
     * Comma-separated weekday names from resources, indexed by the day of week when the weekday
     * tag is decoded.
     */
    var weekDays: Array<String> = AppInstance.getString(R.string.pet_ui_weekdays).split(",").toTypedArray()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, isDesktopMode: Boolean) : super(context, isDesktopMode)

    fun hasBalloonView(): Boolean = balloonDecoView != null
    fun getCurrentBalloonDecoView(): BaseDecoView? = balloonDecoView

    override fun clearAll(needDetachSubView: Boolean) {
        super.clearAll(needDetachSubView)
        // Gives up the shared right so another pet can show balloons after this one is cleared.
        releaseBalloonRight()
        balloonDecoView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if ( isDesktopMode )
            EventDispatcher.registerObserver( 39, this )
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if ( isDesktopMode )
            EventDispatcher.unregisterObserver( 39, this )
        // A temporary detach keeps the balloon; only a real detach hides it.
        if ( isTemporarilyDetached ) return
        hideBalloon( null, false )
    }

    override fun onObjResourceResult(resource: ObjResource?) {
        super.onObjResourceResult(resource)
        // Replays a balloon that showBalloon stored while resources were still missing.
        if ( resource != null && currentBalloon != null ) showBalloon(currentBalloon!!, false, false)
    }

    override fun handleApplyHiddenImage(isHidden : Boolean) {
        super.handleApplyHiddenImage(isHidden)
        // A notification balloon survives hiding the image; only ordinary balloons are removed.
        if ( balloonDecoView != null && blockPetBalloon == false )
            hideBalloon(null, false)
    }

    override fun notifyEventDecoView(decoView: BaseDecoView, event: String, eventParam: Int) {
        super.notifyEventDecoView(decoView, event, eventParam)
        if ( "hideBalloon" == event ) hideBalloon( currentBalloon, true )
    }

    protected fun releaseBalloonRight() {
        hasBalloonRight = false
        // The shared holder is cleared only if it is this instance, so a release never takes the
        // right from another pet.
        if ( currentBalloonRight != this ) return
        currentBalloonRight = null
    }

    protected fun requestBalloonRight(force: Boolean): Boolean {
        // Outside desktop mode there is no competition, so the right is always granted.
        if ( !isDesktopMode ) {
            hasBalloonRight = true
            return true
        }
        if ( blockPetBalloon ) return false

        // Force lets a caller take the right even while another instance holds it.
        if ( currentBalloonRight == null || force ) {
            currentBalloonRight = this
            hasBalloonRight = true
            return true
        }
        return false
    }

    protected fun setPendingBallon(balloon: PetBalloon) {
        // When the delay elapses, the balloon is shown with checkDelay false, so it is not delayed
        // a second time.
        pendingBalloonCommand = DelayCommand(balloon.delay).data(balloon).listener {
            pendingBalloonCommand = null
            showBalloon(it.data as PetBalloon, false, false)
        }.execute()
    }

    protected fun clearPendingBalloon(balloon: PetBalloon?) {
        pendingBalloonCommand?.let { cmd->
            if ( balloon == null || balloon == cmd.data ) {
                pendingBalloonCommand = null
                cmd.cancel()
            }
        }
    }

    fun showBalloon(balloon: PetBalloon, isForce: Boolean, checkDelay: Boolean = true)
    {
        // Any earlier pending balloon is dropped, so the latest request wins.
        clearPendingBalloon(null)
        if ( checkDelay && balloon.delay > 0 ) {
            setPendingBallon(balloon)
            return
        }
        if ( blockPetBalloon ) return

        val dataBalloon = balloon.isDataBalloon
        // An ordinary balloon never replaces one already on screen unless forced; data balloons
        // always may.
        if ( isForce == false && balloonDecoView != null && dataBalloon == false ) {
            if ( Logger.canLog ) Logger.writeLog( Logger.TAG_PET, "Balloon Ignored(2) : $balloon" )
            return
        }

        // Data balloons request the right with force, so they can take it from another pet.
        if ( !hasBalloonRight && requestBalloonRight(dataBalloon) == false ) return
        if ( objImageView.visibility != View.VISIBLE ) return
        // Stored before the resource check so that onObjResourceResult can show it once resources
        // arrive.
        currentBalloon = balloon

        if ( objResource == null ) {
            if ( Logger.canLog ) Logger.writeLog( Logger.TAG_PET, "Pending $balloon" )
            return
        }

        // The previous view is hidden before its reference is replaced.
        balloonDecoView?.hide()

        if ( balloon.isDataBalloon ) {
            // A data balloon whose view cannot be built is logged and skipped.
            try {
                balloonDecoView = InfoBalloonDecoView(context, isDesktopMode, this, balloon, this)
                if ( currentScenario != null )
                    balloonDecoView!!.scenarioStates = currentScenario!!.states
            } catch (t: Throwable) {
                if ( Logger.canLog ) Logger.writeLog( Logger.TAG_PET, "Invalid DataBalloon : $balloon" )
                return
            }
        } else {
            balloonDecoView = BalloonDecoView(context, isDesktopMode, this, balloon, this)
        }

        balloonDecoView?.show(getBGWidth(), getBGHeight())
        // A view that reports itself invalid after showing is discarded, and no hide timer is
        // started.
        if ( balloonDecoView?.isValidBaloon == false ) {
            balloonDecoView = null
            return
        }

        // The hide timer starts and showTime is stamped before observers receive event 7.
        startHideBalloonCommand(balloon)
        balloon.showTime = AppConfig.getCurrentServerTime()
        EventDispatcher.dispatchEvent(7, this)

        if ( Logger.canLog ) Logger.writeLog( Logger.TAG_PET, "$balloon" )
        // Data balloons also broadcast event 39, the id that desktop-mode instances register for
        // in onAttachedToWindow.
        if ( dataBalloon ) {
            EventDispatcher.dispatchEvent(39, this)
        }
    }

    /**
     * Shows a notification balloon built from an Intent without the right or delay checks, then
     * blocks other balloons and switches the pet to the newNoti state and scenario until
     * hideBalloon clears them.
     */
    fun showBalloon(intent: Intent) {
        hideBalloon( null, false)
        balloonDecoView = InfoBalloonDecoView(context, isDesktopMode, this, intent, this)
        balloonDecoView?.show(getBGWidth(), getBGHeight())
        if (balloonDecoView?.isValidBaloon == false) {
            balloonDecoView = null
            return
        }
        blockPetBalloon = true
        setObjState("newNoti", true)
        playNewScenarioByEvent("newNoti", true, null)
    }

    /**
     * Looks up a balloon by scenario id and indices and shows it forced; an unknown id or an
     * out-of-range index does nothing. objResource must already be loaded.
     */
    fun showBalloon(scenarioId: String, actionIndex: Int, balloonIndex: Int) {
        val resource = objResource!!
        val scenario = resource.getScenarioById(scenarioId)
        if ( scenario == null ) return
        val actions = scenario.actions
        if ( actionIndex >= actions.size ) return
        val scenarioAction = actions[actionIndex]
        val balloons = scenarioAction.balloons
        if (balloonIndex >= balloons.size) return
        showBalloon(balloons[balloonIndex], true)
    }

    fun hideBalloon(balloon: PetBalloon?, isCompleted: Boolean) {
        clearPendingBalloon(balloon)
        if ( balloonDecoView == null ) return
        // Hiding ends any notification block along with its newNoti state.
        if (blockPetBalloon) {
            setObjState("newNoti", false)
            blockPetBalloon = false
        }

        // Only a balloon that ran its full course while the pet moves freely updates the global
        // time states from the view's scenario states.
        if ( isCompleted && petMoveMode == PetMoveMode.Free ) {
            val states = balloonDecoView!!.scenarioStates
            GlobalStateManager.updateTimeStates(context, states, AppConfig.currentHourTime!!)
        }

        balloonDecoView!!.hide()
        stopHideBalloonCommand()
        releaseBalloonRight()
        currentBalloon?.hideTime = AppConfig.getCurrentServerTime()
        EventDispatcher.dispatchEvent(8, this)

        currentBalloon = null
    }

    fun startHideBalloonCommand(balloon: PetBalloon) {
        stopHideBalloonCommand()
        hideBalloonCommnad = DelayCommand(balloon.duration).data(balloon).listener {
            // The identity check stops a timer started for an older balloon from hiding a newer
            // one.
            if ( currentBalloon == it.data as PetBalloon ) hideBalloon(currentBalloon, true)
        }.execute()
    }
    fun stopHideBalloonCommand() {
        hideBalloonCommnad?.let {cmd->
            hideBalloonCommnad = null
            cmd.cancel()
        }
    }

    protected fun playScenarioActionBalloon(scenarioAction: ScenarioAction, action: ObjAction?) {
        val balloons = scenarioAction.balloons
        if (balloons.isEmpty()) return

        var actionBalloons = ArrayList<PetBalloon>()
        val actionIdStr = action!!.actionId.toString()

        var checkMode = false
        var checkTime = false
        for (balloon in balloons) {

            var actionIds = balloon.actionIds
            // The value "-1" is replaced by placeholderActionId before matching.
            if ("-1" == actionIds) {
                actionIds = placeholderActionId!!
            }
            // Null or empty actionIds match every action; otherwise the action id must appear in
            // the string.
            if (actionIds.isNullOrEmpty() || StringUtil.containsString(actionIds, actionIdStr, 0)) {
                actionBalloons.add(balloon)
                if (!checkMode && balloon.hasModesConstraints()) checkMode = true
                if (!checkTime && balloon.hasTimeRangesConstraints()) checkTime = true
            }
        }

        // Each filter runs only when at least one candidate has constraints of that kind.
        if (checkMode) actionBalloons = filterBalloonByMode(actionBalloons, Constants.getModeString(petMoveMode, canMove))
        if (checkTime) actionBalloons = filterBalloonByTimeRanges(actionBalloons, AppConfig.currentHourTime!!.hour)

        val size = actionBalloons.size
        if (size == 0) return
        val balloon = actionBalloons[AppInstance.getRandomInt(size)]

        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Selected Balloon : $balloon")

        // percent 단위 확률을 10000 기준으로 환산
        val chance = (balloon.percent * 100 * extBalloonPossibility).toInt()
        // Example: percent 25 with extBalloonPossibility 1 gives a chance of 2500, which the draw
        // bounded by 10000 must fall below; user-action events show the balloon forced.
        if (AppInstance.getRandomInt(10000) < chance) {
            showBalloon(balloon, isUserActionEvent)
        }
    }

    fun filterBalloonByMode(balloons: ArrayList<PetBalloon>, moveModeStr: String): ArrayList<PetBalloon> {
        val applyBalloons = ArrayList<PetBalloon>()
        val defaultBalloons = ArrayList<PetBalloon>()

        for (balloon in balloons) {
            if (balloon.canApplyMode(moveModeStr)) {
                applyBalloons.add(balloon)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by Mode $moveModeStr - balloon : $balloon")
            } else if (balloon.isDefaultApplyModes()) {
                defaultBalloons.add(balloon)
            }
        }

        // When no balloon matches the mode, balloons marked as mode defaults are used instead;
        // with no defaults, the empty list is returned and nothing is shown.
        if (applyBalloons.size == 0) {
            return if (defaultBalloons.size == 0) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Balloon")
                applyBalloons
            } else {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon")
                defaultBalloons
            }
        }
        return applyBalloons
    }

    fun filterBalloonByTimeRanges(balloons: ArrayList<PetBalloon>, hour: Int): ArrayList<PetBalloon> {
        val applyBalloons = ArrayList<PetBalloon>()
        val defaultBalloons = ArrayList<PetBalloon>()

        for (balloon in balloons) {
            if (balloon.canApplyTimeRanges(hour)) {
                applyBalloons.add(balloon)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by timeRanges $hour - balloon : $balloon")
            } else if (balloon.isDefaultApplyTimeRanges()) {
                defaultBalloons.add(balloon)
            }
        }

        // Same fallback as filterBalloonByMode, keyed on the hour: at hour 3, if no balloon's
        // range covers 3, the default-range balloons are returned.
        if (applyBalloons.size == 0) {
            return if (defaultBalloons.size == 0) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Balloon")
                applyBalloons
            } else {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon")
                defaultBalloons
            }
        }
        return applyBalloons
    }

    override fun playScenarioActionBehavior(scenarioAction: ScenarioAction, action: ObjAction?) {
        super.playScenarioActionBehavior(scenarioAction, action)
        // Balloon selection runs after the parent's behaviour for each scenario action.
        playScenarioActionBalloon(scenarioAction, action)
    }

    // 말풍선에 표시되는 문자열 태그 처리. ex) call_name -> 최근 통화한 연락처 이름
    override fun decodeBalloonTag(tag: String): String {
        if ("sms_name" == tag) {
            val lastContact = FindContactCommand.lastSMSContact ?: return ""
            return lastContact.displayName?:""
        } else if ("call_name" == tag) {
            val lastContact = FindContactCommand.lastCallContact ?: return ""
            return lastContact.displayName?:""
        } else if ( "pet_message" == tag ) {
            return placeholderPetMessage!!
        } else if (tag.startsWith("friend_")) {
            val lastInfo = VisitingPetManager.getLastVisitedPetInfo() ?: return ""
            val petName = lastInfo.name
            if ("friend_pet" == tag) return petName
            val friendName = lastInfo.friendName
            return if ("friend_name" == tag) friendName else ""
        } else if ( "contact" == tag ) {
            return ObjSpeechControl.currentContactName!!
        } else if ( "battery" == tag ) {
            return "${BatteryInfoReceiver.currentLevel}%"
        } else if ( "speech" == tag ) {
            val result = SpeechSessionMngr.lastRecognizedTexts
            return if (result.isNotEmpty()) result[0] else ""
        } else if ("date" == tag) {
            val time = MyTime(AppConfig.getCurrentServerTime())
            // The month is shifted by one before formatting.
            return String.format(AppInstance.getString(R.string.pet_ui_date_format), (time.month + 1).toString(), time.monthDay.toString())
        } else if ("time" == tag) {
            val time = MyTime(AppConfig.getCurrentServerTime())
            // Converts to 12-hour form: hour 0 becomes 12 and hour 13 becomes 1.
            var hour = time.hour % 12
            if (hour == 0) hour = 12
            return String.format(AppInstance.getString(R.string.pet_ui_time_format), hour, time.minute)
        } else if ("weekday" == tag) {
            val time = MyTime(AppConfig.getCurrentServerTime())
            return weekDays[time.getDayOfWeek()]
        }
        // Unknown tags decode to an empty string.
        return ""
    }

    override fun handleSingleTapScenario() {
        super.handleSingleTapScenario()
        if ( hasBalloonView() )
            // A tap on the pet is forwarded to the balloon view when one is shown.
            getCurrentBalloonDecoView()!!.handlePetClick()
    }

    override fun notifyRemoveDecoView(decoView: BaseDecoView) {
        super.notifyRemoveDecoView(decoView)
        // Forgets the view when it removes itself, so hasBalloonView and the next showBalloon see
        // no balloon.
        if ( balloonDecoView == decoView ) balloonDecoView = null
    }
}
