/*
 * Drives one pet view through scenarios. An event name picks a Scenario from objResource, and its
 * ScenarioActions are played in order. Each one resolves to an ObjAction by id or by category, and
 * that action's frames are stepped by a DelayCommand chain that also walks the view toward ptDest.
 * The call path is playNewScenarioByEvent → playNewScenario → playNextScenarioAction →
 * playActionByIds/playActionByCategories → playAction → playNextFrame, which reschedules itself
 * through startFrameCommand. A second timer, scenarioActionCommand, cuts an action short after its
 * duration, and a finished scenario chains into its goNext scenarios. Touch, overlap, voice and
 * docking callbacks only feed event names into this path; stopPlay cancels both timers and
 * startPlay restarts through resetScenario.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.Logger.TAG_PET
import com.qualavik.appframework.util.Logger.canLog
import com.qualavik.appframework.util.Logger.writeLog
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.voice.VoicePlayer
import com.qualavik.mylittlepet.voice.VoicePlayerListener
import com.qualavik.mylittlepet.voice.VoiceRecodMngr

open class ObjControl : ObjControlBase, VoicePlayerListener {
    /**
     * Companion state is shared by every ObjControl instance, so all pets broadcast through the
     * same intent and draw Near destinations against the same three remembered points.
     */
    companion object {
        /**
         * When set, broadcastEvent fills this one Intent with event, eventParams and petName
         * extras and sends it for each event any instance handles, overwriting the extras of the
         * previous send.
         */
        var trackIntent: Intent? = null

        /**
         * Ring of the last three Near destinations, used by getNearPosition to avoid picking a
         * spot too close to a recent pick; slots start null and are filled in order.
         */
        var nearPoints = arrayOfNulls<Point>(3)
        /**
         * Next slot of nearPoints to overwrite once all three are filled; always kept in 0..2 by
         * the modulo updates.
         */
        var currentNearIndex = 0
    }

    // 상태 관련
    var isPlayStopped = false
        protected set
    /**
     * Replaced only in playNewScenario, after handleScenarioEnd has cleared the states of the
     * previous scenario; stopPlay does not clear it.
     */
    var currentScenario: Scenario? = null
        protected set
    /**
     * Custom scenario queued by playNewCustomScenario while objResource is still null;
     * resetScenario consumes it once the resource is there.
     */
    private var initialScenario: Scenario? = null
    /**
     * Once a chosen scenario applies to neither start nor lock this turns false and no shown code
     * sets it back, and checkOverlappedControl ignores overlaps until then.
     */
    private var isStartScenario = true  // 처음 뽑히는 시나리오 개체는 start 이벤트에 적용되는 것
    /**
     * Set in onObjResourceResult from fixedActionCategory. While set, resetScenario plays it
     * directly, getRandomPosition keeps the pet in place and moveObjPosition keeps ptDest equal to
     * the position.
     */
    var fixedActionId = -1              // -1이 아닌 경우, 이동은 안하고 고정된 액션으로 동작을 반복한다.
    /**
     * When non-empty, onObjResourceResult resolves it through getObjActionByCategory; if no action
     * matches, fixedActionId keeps its previous value.
     */
    var fixedActionCategory = ""
    var scenarioEvent: OnObjScenarioEvent? = null
    /**
     * Event that resetScenario fires when nothing is queued; the second consecutive error forces
     * it back to "start".
     */
    var resetEvent = "start"
    var isEditingMode = false
    /**
     * Returns the current action's id as a string, or null before any action has been chosen; the
     * resource's scenario lookups receive it to filter by the running action.
     */
    private fun getCurrentActionId() : String? {
        val action = currentAction
        return if (action == null) null else ""+action.actionId
    }

    /**
     * Records the isUserAction flag of the most recent playNewScenario call, including calls with
     * no scenario.
     */
    protected var isUserActionEvent = false

    /**
     * The ScenarioAction now playing; playNextScenarioAction reads its positionMode before
     * advancing, to turn the pet after a ScreenEdge walk.
     */
    private var currentScenarioAction: ScenarioAction? = null
    /**
     * Set to -1 by startPlayCurrentScenario, so the first increment lands on 0 and triggers
     * handleScenarioStart exactly once per scenario.
     */
    private var currentScenarioActionIndex = 0
    /**
     * Zero means no timer: the action then ends when its frames and repeats run out, while a
     * non-zero value holds the last frame until the timer fires.
     */
    private var currentScenarioActionDuration = 0L  // 현재 ScenarioAction이 정해진 커멘드 수행 제한 시간 (milliseconds)

    /**
     * Used with System.currentTimeMillis to compute the play time handed to handleScenarioEnd.
     */
    protected var scenarioStartTime = 0L // 현재 시나리오 수행 시작 시간
    /**
     * Counts consecutive resetScenario(true) calls; playNewScenario sets it back to 0 whenever a
     * real scenario is about to play.
     */
    var scenarioErrorCount = 0

    /**
     * The setter links both ways: the bound control's bindTargetControl points back here, which is
     * what STATE_HASH_BIND tests on that control.
     */
    var bindControl: ObjControl? = null
        set(value) {
            field = value
            value?.let {
                it.bindTargetControl = this
            }
        }
    /**
     * Set only by another control's bindControl setter and cleared by that control's
     * releaseBindControl.
     */
    private var bindTargetControl: ObjControl? = null

    // Scenario Action 내부 처리
    var isMoveOrRunning = false
        /**
         * True while the current action is in the move or run category; playNextFrame then steps
         * the view toward ptDest on each shown frame and ends the action on arrival.
         */
        protected set
    /**
     * Twice the action speed; getNextMovePosition turns it into pixels per frame using the frame
     * scale and duration.
     */
    private var moveSpeed = 0.0f
    /**
     * Pending delay for the next frame; startFrameCommand cancels any previous one, so at most one
     * frame timer runs per control.
     */
    protected var frameCommand: Command? = null
    /**
     * Pending duration timer for the current scenario action; started after the first frame of an
     * action and cancelled by stopPlay and clearAll.
     */
    private var scenarioActionCommand: Command? = null
    /**
     * At most one delayed event exists; scheduling another through setDelayedEvent cancels the
     * earlier one.
     */
    private var delayedEvent : DelayedEvent? = null
    /**
     * Walk target. The position helpers also use it as their output argument, and
     * getNearEdgePosition keeps its x from the previous destination.
     */
    protected var ptDest = Point()
    /**
     * Swipe offset copied in playPettingScenario when the specific swipe scenario exists;
     * SwipePoint mode adds it to finalObjPosition.
     */
    private var swipePoint = Point()
    /**
     * Other pet this one reacts to, such as the source of an overlap event. The getter drops a
     * control whose play has stopped, so a stopped pet is never chased.
     */
    var recentControl: ObjControl? = null
        get() {
            if (field != null && field!!.isPlayStopped) {
                field = null
            }
            return field
        }
    /**
     * Offset from recentControl's position that Event mode aims at. It starts as that control's
     * tap point minus its position and is jittered on each getEventPosition call.
     */
    private var chasingOffset = Point()
    /**
     * -1 before the first frame of an action; the direction sub-frame is chosen only when it is
     * -1.
     */
    private var currentFrameIndex = 0
    /**
     * Repeats left for the current action; -1 is never decremented, so the action loops until the
     * duration timer or arrival ends it.
     */
    private var remainRepeatCount = 0
    /**
     * Key of the sub-frame set handed to getSubActionFrames: "t" for a turn, "d" or "u" for steep
     * vertical moves, null for the default frames.
     */
    private var subFrame: String? = null
    /**
     * Whether the previous action moved; a turn sub-frame plays only when a moving action follows
     * another moving action and the facing flips.
     */
    private var isLastActionRun = false

    /**
     * Kept mutual by checkOverlappedControl: each side adds the other, so both lists must be
     * unlinked together.
     */
    var overlappedControls = ArrayList<ObjControl>()

    /**
     * True while the current bitmap is 1 pixel wide; playAction calls handleApplyHiddenImage only
     * when this value changes.
     */
    var isHiddenAction = false

    // 이동 목적지에 이동 가능 영역 제한을 적용하지 않음
    private var ignoreWall = false

    /**
     * Both constructors only pass through to ObjControlBase; play starts later in initControls.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, desktopMode: Boolean) : super(context, desktopMode)

    /**
     * False here, so a double tap plays nothing unless a subclass overrides it.
     */
    open fun canPlayDoubleTap() : Boolean {
        return false
    }

    /**
     * Read by another control chasing this one in Event mode: when true, that control's
     * destination skips the movable-area clamp.
     */
    var isOverWall = false

    /**
     * Calls super first, then stopPlay, which clears the current scenario's states and cancels the
     * frame and action timers.
     */
    override fun destroy() {
        super.destroy()
        stopPlay()
    }

    /**
     * Clears the running scenario's states before marking the control stopped. isPlayStopped stops
     * frame rescheduling and makes many steps return early; currentScenario is kept, and startPlay
     * picks a new one.
     */
    fun stopPlay() {
        currentScenario?.let {
            val playTime = System.currentTimeMillis() - scenarioStartTime
            handleScenarioEnd(it, playTime)
        }
        isPlayStopped = true
        clearFrameCommand()
        stopScenarioActionTimer()
    }

    /**
     * True only when the stop came from the window becoming invisible, so
     * onWindowVisibilityChanged resumes only those stops.
     */
    private var visiblePause = false

    /**
     * Does nothing unless play is stopped. The destination is reset to the current position so the
     * pet does not resume an old walk, and a fresh scenario is then chosen.
     */
    fun startPlay() {
        if (!isPlayStopped) {
            return
        }

        visiblePause = false
        isPlayStopped = false
        ptDest.set(objPosition.x, objPosition.y)
        resetScenario(false)
    }


    // 강제 설정 액션
    protected var placeholderActionId: String? = null
    /**
     * placeholderActionId replaces an action id of -1 in playActionByIds and is parsed as an Int
     * there; placeholderPetMessage is only stored in the shown code.
     */
    protected var placeholderPetMessage: String? = null
    fun setPlaceholderAction(actionId: String?, message: String?) {
        placeholderActionId = actionId
        placeholderPetMessage = message
    }

    /**
     * Picks what to play, in this order: fixed action, queued custom scenario, queued initial
     * event, resetEvent. With isError the count goes 1 → retry with the current resetEvent, 2 →
     * resetEvent becomes "start", 3 or more → return false without playing, which ends the error
     * loop. It also returns false while objResource is null.
     */
    private fun resetScenario(isError:Boolean) : Boolean {
        if (isError) {
            scenarioErrorCount++
            if (scenarioErrorCount == 2) {
                resetEvent = "start"
            } else if (scenarioErrorCount > 2) {
                return false
            }
        }
        if (canLog) {
            writeLog(TAG_PET, "resetScenario")
        }
        // Without a resource nothing can be chosen; playNewScenarioByEvent queues the first event
        // as initialEvent in that state instead.
        if (objResource == null) {
            return false
        }

        if (fixedActionId != -1) {
            // Plays the fixed action with no scenario action and no duration timer, so it ends
            // when its frames and repeats run out.
            playActionById(null, fixedActionId, 0L)
        } else if (initialScenario != null) {
            val scenario = initialScenario as Scenario
            // Cleared before playing so the queued scenario runs only once.
            initialScenario = null

            playNewCustomScenario(scenario)
        } else if (initialEvent != null) {
            initialEvent?.let {event ->
                val params = initialEventParams
                // Both fields are cleared before replaying so the queued event is not replayed
                // again on a later reset.
                initialEvent = null
                initialEventParams = null

                playNewScenarioByEvent(event, params, true, null)
            }
        } else {
            playNewScenarioByEvent(resetEvent, true, null)
        }
        return true
    }

    // 단일 터치 처리
    override fun handleSingleTapScenario() {
        // Fires "tap2" and plays the tap sound only when neither noTouchSound nor noTapSound is
        // set; in editing mode nothing happens.
        if (!isEditingMode) {
            playNewScenarioByEvent("tap2", true, null)

            if (!noTouchSound && !noTapSound) {
                playTapSound()
            }
        }
    }

    /**
     * Tells the bound control "unbind" before unlinking both directions, so its scenario still
     * runs while the bond exists.
     */
    private fun releaseBindControl() {
        bindControl?.let {
            it.playNewScenarioByEvent("unbind", true, null)
            it.bindTargetControl = null
            bindControl = null
        }
    }
    /**
     * Releases the binding whenever hiding turns off.
     */
    override fun hidingChanged() {
        super.hidingChanged()

        if (!isHidingAction) {
            releaseBindControl()
        }
    }

    // 터치 트레킹 처리
    override fun handleStartPettingScenario() {
        // Maps the recognised touch type to an event name; swipe types also pass the swipe point,
        // and any other type does nothing. Editing mode ignores the gesture.
        if (!isEditingMode) {
            when (touchRecognizer.touchType) {
                TouchRecognizer.TouchType.Petting -> {
                    playPettingScenario("startPetting", null)
                }
                TouchRecognizer.TouchType.FastPetting -> {
                    playPettingScenario("fastPetting", null)
                }
                TouchRecognizer.TouchType.SlowSwipe -> {
                    playPettingScenario("swipe", touchRecognizer.swipePoint)
                }
                TouchRecognizer.TouchType.FastSwipe -> {
                    playPettingScenario("fastSwipe", touchRecognizer.swipePoint)
                }
                TouchRecognizer.TouchType.FastestSwipe -> {
                    playPettingScenario("fastestSwipe", touchRecognizer.swipePoint)
                }
                TouchRecognizer.TouchType.Tap -> {
                    handleSingleTapScenario()
                }
                TouchRecognizer.TouchType.Circle, TouchRecognizer.TouchType.Circle2, TouchRecognizer.TouchType.Circle3 -> {
                    playPettingScenario("circle", null)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Uses the specific event only if the resource has a scenario for it, otherwise falls back to
     * "startPetting"; the swipe point is stored only in the first case. Requires objResource to be
     * non-null, and the petting sound plays either way.
     */
    private fun playPettingScenario(eventName: String, pt: Point?) {
        // 시나리오에 해당 이벤트가 있는지 먼저 검사
        objResource!!.let {
            if (it.hasScenario(eventName)) {
                // 해당 이벤트가 있는 경우, 이 이벤트 적용
                pt?.let { point ->
                    swipePoint.set(point.x, point.y)
                }

                playNewScenarioByEvent(eventName, true, null)
            } else {
                // 해당 이벤트가 없으면 그냥 startPetting 이벤트 적용
                playNewScenarioByEvent("startPetting", true, null)
            }
        }

        playStartPettingSound()
    }

    /**
     * The pick sound plays even in editing mode, where no scenario is started.
     */
    override fun handleLongTapScenario() {
        if (!isEditingMode) {
            playNewScenarioByEvent("pick", true, null)
        }
        playPickSound()
    }

    /**
     * Needs canPlayDoubleTap to be true; the sound depends only on noTouchSound.
     */
    override fun handleDoubleTapScenario() {
        if (!isEditingMode) {
            if (canPlayDoubleTap()) {
                playNewScenarioByEvent("doubleTap", true, null)
                if (!noTouchSound) {
                    playDoubleTapSound()
                }
            }
        }
    }

    /**
     * The drop sound plays even in editing mode; the position fix below runs in every mode.
     */
    override fun handleDropScenario() {
        if (!isEditingMode) {
            playNewScenarioByEvent("drop", true, null)
        }
        playDropSound()

        // y is the image's top edge (centre minus half height). If it is above the screen the view
        // is pushed down by -y; e.g. finalObjPosition.y 40 with height 120 gives y = -20, so
        // objPosition.y grows by 20.
        val y = finalObjPosition.y - imageViewHeight / 2
        if (y < 0) {
            moveObjPosition(Point(objPosition.x, objPosition.y - y), true)
        }
    }

    /**
     * Unlinks overlaps, which makes each other control fire overlapOut, cancels the frame, action
     * and delayed-event timers, and drops recentControl and the listener.
     */
    override fun clearAll(isDestroy: Boolean) {
        super.clearAll(isDestroy)

        clearAllNearOverlappedControls()
        clearFrameCommand()
        stopScenarioActionTimer()
        clearDelayedEvent()

        recentControl = null

        scenarioEvent = null
    }

    /**
     * Marks the control as playing and picks the first scenario.
     */
    override fun initControls() {
        super.initControls()

        isPlayStopped = false
        resetScenario(false)
    }

    // 이벤트에 따른 시나리오 동작
    fun playNewScenarioByEvent(eventName: String, isUserAction: Boolean, srcPet: ObjControl? = null) {
        // "modeChange" is dropped when there is no current scenario or the current one applies to
        // calling or friendCall. errorEventName records the event only while no error is counted.
        if (eventName == "modeChange") {
            val scenario = currentScenario ?: return
            if (scenario.canApplyEvent("calling")) {
                return
            }
            if (scenario.canApplyEvent("friendCall")) {
                return
            }
        }

        if (scenarioErrorCount == 0) {
            errorEventName = eventName
        }

        playNewScenarioByEvent(eventName, null, isUserAction, srcPet)
    }

    fun playNewScenarioByEvent(eventName: String, params:Array<String>?, isUserAction: Boolean, srcPet: ObjControl?) {
        playNewScenarioByEvent(eventName, params, isUserAction, 0L, srcPet)
    }

    /**
     * The listener reads the delayedEvent field rather than its argument, so the field must hold
     * this event when it fires. It replays with delay 0 so the event runs at once, then clears
     * itself.
     */
    private fun setDelayedEvent(event:DelayedEvent, delay:Long) {
        clearDelayedEvent()
        event.command = DelayCommand(delay).listener {
            playNewScenarioByEvent(delayedEvent!!.eventName, delayedEvent!!.params, delayedEvent!!.isUserAction, 0L, delayedEvent!!.srcPet)
            clearDelayedEvent()
        }.execute()

        delayedEvent = event
    }

    /**
     * The field is nulled before cancelling the command.
     */
    private fun clearDelayedEvent() {
        delayedEvent?.let {
            delayedEvent = null

            it.command?.cancel()
        }
    }

    /**
     * A positive delay only schedules the event. Otherwise the event is broadcast and a scenario
     * is looked up for the current action. While a user-input scenario is running, any event that
     * is not user input is dropped, not queued.
     */
    fun playNewScenarioByEvent(eventName: String, params:Array<String>?, isUserAction: Boolean, delay: Long, srcPet: ObjControl?) {
        if (delay > 0) {
            setDelayedEvent(DelayedEvent(eventName, params, isUserAction, srcPet), delay)
            return
        }

        if (canLog) {
            if (params == null) {
                writeLog(TAG_PET, "playNewScenarioByEvent : " + eventName)
            } else {
                var msg = "playNewScenarioByEvent : " + eventName + ", params : "
                params.forEachIndexed { index, param ->
                    if (index == 0) {
                        msg += param
                    } else {
                        msg += ",$param"
                    }
                }
                writeLog(TAG_PET, msg)
            }
        }

        // Before the resource arrives only the first event is kept as initialEvent and broadcast;
        // later events are neither queued nor broadcast until then.
        if (objResource == null) {
            if (initialEvent == null) {
                initialEvent = eventName
                initialEventParams = params
                broadcastEvent(eventName, params)
            }
            return
        }
        broadcastEvent(eventName, params)

        // The listed names count as user input even when the caller passes isUserAction false.
        val isUserInputEvent =
            isUserAction || eventName == "tap" || eventName == "startPetting" || eventName == "feed" || eventName == "pick" || eventName == "drop"
        if (!isUserInputEvent && currentInputEventScenario != null) {
            // 사용자 입력 기반으로 실행 중인 시나리오의 경우, 다른 이벤트로는 시나리오가 즉시 동작하지 않도록 한다.
            if (canLog) {
                writeLog(TAG_PET, "Event ignored by current user input event scenario : " + eventName)
            }
            return
        }

        // The lookup receives the current action id and this control, so the same event can yield
        // different scenarios depending on state.
        var scenario: Scenario? =
            objResource!!.getScenarioByEvent(getCurrentActionId(), eventName, params, this)

        // Returning here ends the error chain, because handing null to playNewScenario would
        // request "eventError" once more.
        if (scenario == null && eventName == "eventError") {
            if (canLog) {
                writeLog(TAG_PET, "No eventError Scenario!!")

            }
            scenarioEvent?.onObjHasNoScenario(this, eventName)
            return
        }

        // A scenario that says it can be ignored for this control is treated as no scenario.
        if (scenario != null && scenario.canIgnore(this)) {
            scenario = null
        }

        // Called even with null: playNewScenario then resets or fires "eventError", and the
        // listener is told afterwards.
        playNewScenario(scenario, isUserAction, srcPet)

        if (scenario == null) {
            scenarioEvent?.onObjHasNoScenario(this, eventName)
            return
        }

        // A user-input scenario protects itself from non-user events until it completes; any
        // non-user event that does find a scenario clears that protection.
        if (isUserInputEvent) {
            currentInputEventScenario = scenario
            if (canLog) {
                writeLog(TAG_PET, "User input scenario applied : " + scenario)
            }
        } else {
            if (canLog) {
                writeLog(TAG_PET, "User input scenario cleared!! (1)")
            }
            currentInputEventScenario = null
        }
    }

    /**
     * First event requested before objResource existed; resetScenario replays it once the resource
     * is there.
     */
    private var initialEvent : String? = null
    private var initialEventParams : Array<String>? = null
    /**
     * Last event requested while scenarioErrorCount was 0.
     */
    var errorEventName : String? = null

    /**
     * Broadcasts nothing when trackIntent is null.
     */
    private fun broadcastEvent(eventName: String, eventParams: Array<String>?) {
        trackIntent?.let {
            it.putExtra("event", eventName)
            it.putExtra("eventParams", eventParams)

            // petName is empty while no resource is loaded.
            val petName = objResource?.let { resource ->
                resource.objInfo!!.name
            } ?: run { "" }

            it.putExtra("petName", petName)

            context.sendBroadcast(it)
        }
    }

    /**
     * Queues the scenario while no resource is loaded; otherwise plays it as a user action.
     */
    private fun playNewCustomScenario(scenario: Scenario) {
        if (objResource == null) {
            initialScenario = scenario
        } else {
            playNewScenario(scenario, true, null)
        }
    }

    /**
     * Does nothing without a resource; id must be non-null. The scenario plays as a non-user
     * action.
     */
    fun playScenarioById(id:String?) {
        objResource?.let {
            val scenario = it.getScenarioById(id!!)
            if (scenario == null) {
                if (canLog) {
                    writeLog(TAG_PET, "playScenarioById : Empty")
                }
                return
            }

            playNewScenario(scenario, false, null)
        }
    }

    /**
     * Scenario started by user input, or one containing an event-category action. While set,
     * non-user events are ignored; it is cleared when that scenario completes or a non-user event
     * starts another.
     */
    private var currentInputEventScenario : Scenario? = null

    /**
     * Index -1 makes playNextScenarioAction treat the next step as the scenario's first action.
     */
    private fun startPlayCurrentScenario() {
        currentScenarioActionIndex = -1
        playNextScenarioAction()
    }

    /**
     * With null it resets when nothing was playing, else fires "eventError". Otherwise it records
     * the source pet, closes the old scenario, installs the new one and starts its first action.
     */
    protected open fun playNewScenario(scenario: Scenario?, isUserAction: Boolean, srcPet: ObjControl?) {
        isUserActionEvent = isUserAction

        if (scenario == null) {
            if (canLog) {
                writeLog(TAG_PET, "playNewScenario : Empty")
            }

            if (currentScenario == null) {
                // 이전 시나리오가 아예 없었다면 초기화시켜서 동작을 잡아준다.
                resetScenario(true)
                return
            }

            // 이벤트에 해당하는 시나리오가 없음.
            playNewScenarioByEvent("eventError", false, srcPet)
            return
        }

        // Counting stops here because a scenario exists; action selection failures are not fed
        // back into this count.
        scenarioErrorCount = 0  // 여기까지 내려왔다는 것은 일단 에러는 없었다는 의미 (일부는 시나리오에서, 일부는 동작에서 고를 것이므로 동작 반환까지 다 검사할 수는 없음)

        // Latches: stays true only while each chosen scenario applies to start or lock, and once
        // false it stays false.
        isStartScenario = if (isStartScenario) {
            scenario.canApplyEvent("start") || scenario.canApplyEvent("lock")
        } else {
            false
        }

        // Another pet as source becomes recentControl. chasingOffset becomes its tap point minus
        // its position; e.g. a tap at (120,80) on a pet at (100,100) gives (20,-20), and no tap
        // gives (0,0).
        if (srcPet != null) {
            if (srcPet != this) {
                recentControl = srcPet
                recentControl?.let {
                    val tapPoint = it.tapPoint
                    val objPos = it.objPosition
                    if (tapPoint != null) {
                        chasingOffset.set(tapPoint.x - objPos.x, tapPoint.y - objPos.y)
                    } else {
                        chasingOffset.set(0, 0)
                    }
                }
            }
        }

        // 새 시나리오를 시작하기 전에 현재 시나리오 종료 처리
        val curTime = System.currentTimeMillis()
        // The old scenario's states are cleared before currentScenario is replaced.
        currentScenario?.let {
            handleScenarioEnd(it, curTime - scenarioStartTime)
        }

        scenarioStartTime = curTime
        currentScenario = scenario

        if (canLog) {
            writeLog(TAG_PET, "New Scenario - " + scenario)
        }

        // Bind scenarios link the source pet, which also points that pet's bindTargetControl back
        // here.
        if (srcPet != null) {
            if (scenario.isBindScenario()) {
                bindControl = srcPet
            }
        }

        // 시나리오가 뽑히면 repeatCount 등을 초기화 시켜주고 첫번째 frame에서 개체의 위치를 지정해준다.
        startPlayCurrentScenario()
    }

    /**
     * Turns on the scenario's states and notifies the listener first. The listener may stop play,
     * so the state action and UI command run only if it did not.
     */
    private fun handleScenarioStart(scenario: Scenario) {
        for (stateName in scenario.scenarioStates) {
            setObjState(stateName, true)
        }
        scenarioEvent?.onObjPlayNewScenario(this, scenario)

        if (isPlayStopped) {
            return
        }

        playScenarioStateAction(scenario.stateAction)
        executeUICommand(scenario.uICmd)
    }

    /**
     * Turns off the states of currentScenario; it must run before currentScenario is replaced.
     */
    protected fun handleScenarioEnd(scenario: Scenario, duration: Long ) {
        for (stateName in currentScenario!!.scenarioStates) {
            setObjState(stateName, false)
        }
    }

    /**
     * Comma-separated list in which the first character picks the operation: + sets and - clears a
     * state, * sets and / clears a persistent state. Empty entries and other prefixes are ignored;
     * e.g. "+happy,*fed" calls setObjState("happy", true) and setObjPersistentState("fed", true).
     */
    private fun playScenarioStateAction(stateAction: String?) {
        stateAction?.let {
            for (action in stateAction.split(",")) {
                if (action.isEmpty()) {
                    continue
                }

                when (action[0]) {
                    '+' -> {
                        setObjState(action.substring(1), true)
                    }
                    '-' -> {
                        setObjState(action.substring(1), false)
                    }
                    '*' -> {
                        setObjPersistentState(action.substring(1), true)
                    }
                    '/' -> {
                        setObjPersistentState(action.substring(1), false)
                    }
                }
            }
        }
    }

    /**
     * Reports "petName.scenarioId" under the name key; requires objResource and its objInfo to be
     * non-null.
     */
    fun reportScenarioError(scenario: Scenario?) {
        scenario?.let {// 에러 리포트
            val petInfo = objResource!!.objInfo!!
            val param = String.format("%s.%s", petInfo.name, it.scenarioId)
            val bundle = Bundle()
            bundle.putString("name", param)
            AnalyticsManager.reportEvent("scenario_error", bundle)
        }

    }
    /**
     * Plays the action's sound, then applies its state action and UI command. Recorded-voice
     * tokens pass this control as listener, so play start, end and failure come back as events.
     */
    protected open fun playScenarioActionBehavior(scenarioAction: ScenarioAction, nextAction: ObjAction?) {
        // 시나리오 액션과 개체 액션이 정해진다. 실제로 보여질 동작 등 조건처리가 필요한 부분. 조건 처리를 제외한 부분은 공통.
        val sound = scenarioAction.sound
        // "[VOICE_RECENT]" plays the first file getRecentFiles returns, and "[VOICE_RANDOM]" a
        // random one; nothing plays when there are no files.
        if (!StringUtil.isEmpty(sound)) {
            val delay = scenarioAction.soundDelay
            if (sound == "[VOICE_RECENT]") {
                val files = VoiceRecodMngr.getRecentFiles()
                if (files.isNotEmpty()) {
                    VoicePlayer.getInstance().playFile(files[0], delay, this)
                }
            } else if (sound == "[VOICE_RANDOM]") {
                val files = VoiceRecodMngr.getRecentFiles()
                if (files.isNotEmpty()) {
                    val index = AppInstance.getRandomInt(files.size)
                    VoicePlayer.getInstance().playFile(files[index], delay, this)
                }
            } else {
                // substring(8) drops the eight characters "[VOICE_0" and the closing bracket is
                // removed; e.g. "[VOICE_03]" gives index 3. An out-of-range index plays nothing
                // and a parse failure is swallowed.
                if (sound!!.startsWith("[VOICE_0")) {
                    try {
                        val number = sound.substring(8).removeSuffix("]")
                        val index = number.toInt()
                        val files = VoiceRecodMngr.getRecentFiles()
                        if (index < files.size) {
                            VoicePlayer.getInstance().playFile(files[index], delay, this)
                        }
                    } catch (t: Throwable) {
                    }
                } else {
                    // Any other sound name is played from the resource's media zip with the
                    // action's delay.
                    SoundManager.playSound(objResource!!.mediaZipFile, sound, delay)
                }
            }
        }

        // 시나리오 액션의 상태값 변경
        playScenarioStateAction(scenarioAction.stateAction)

        executeUICommand(scenarioAction.uiCmd)
    }

    /**
     * Advances to the next action of currentScenario, or on completion chains to the goNext
     * scenarios. With no scenario it falls back to resetScenario(true).
     */
    private fun playNextScenarioAction() {
        if (currentScenario == null) {
            resetScenario(true)
            return
        }

        // 방향 변경 발생 체크
        currentScenarioAction?.let {
            // After a ScreenEdge walk the pet turns to face the screen centre: Right when in the
            // left half, Left otherwise.
            if (it.positionMode == PositionMode.ScreenEdge) {
                petDirection = if (objPosition.x < getBGWidth() / 2) {
                    PetDirection.Right
                } else {
                    PetDirection.Left
                }
            }
        }

        // Index -1 becomes 0 here, so scenario start handling happens once, before the first
        // action.
        currentScenarioActionIndex++

        if (currentScenarioActionIndex == 0) {
            // 첫번째만 여기서 시나리오 관련 상태를 적용한다.
            currentScenario!!.isCompleted = false
            handleScenarioStart(currentScenario!!)
        }

        // In desktop mode the start listener may have stopped play, so nothing further is chosen.
        if (isDesktopMode) {
            if (isPlayStopped) {
                return
            }
        }

        val actionCount = currentScenario!!.actions.size
        // Past the last action the scenario is complete. The user-input lock is released so
        // ordinary events can take over.
        if (currentScenarioActionIndex >= actionCount) {
            // 현재 수행 액션이 마지막 액션일 경우

            if (canLog) {
                writeLog(TAG_PET, "Scenario Completed!!")
            }

            // 시나리오가 끝났고 사용자 인풋 시나리오가 있었다면 초기화
            if (currentInputEventScenario != null) {
                currentInputEventScenario = null
                if (canLog) {
                    writeLog(TAG_PET, "User input scenario cleared!! (2)")
                }
            }

            currentScenario!!.isCompleted = true

            if (canLog) {
                writeLog(TAG_PET, "Go to next scenario")
            }

            val goNextScenarioIds = currentScenario!!.goNext
            // A goNext of exactly ["-1"] restarts through resetScenario with resetEvent; any other
            // list is resolved by the resource, and a null result leads to the eventError path.
            if (goNextScenarioIds.size == 1 && goNextScenarioIds[0] == "-1") {
                // 시작 시나리오로 간주
                resetScenario(false)
            } else {
                // start나 sleeping 시나리오에 적용되는 false일 수 있지만 일단 일반적인 처리로 간주한다.
                val goNextScenario = objResource!!.getScenarioByIds(getCurrentActionId(), goNextScenarioIds, this)
                playNewScenario(goNextScenario, false, null)
            }
            return
        }
        // Ids are tried before categories; if neither yields an action the method returns with no
        // action chosen.
        currentScenarioAction = currentScenario!!.actions[currentScenarioActionIndex]

        if (canLog) {
            writeLog(
                TAG_PET,
                "Play Scenario Action Index : " + currentScenarioActionIndex + "(" + currentScenarioAction + ")"
            )
        }

        val actionDuration = currentScenarioAction!!.duration

        // 1순위 : 시나리오에 설정된 액션
        // 만약 하나가 설정되었어도 해당 액션들이 실패할 수 있기때문에, 하나라도 액션을 뽑아냈다면 여기서 반환한다.
        val actionIds = currentScenarioAction!!.actionIds
        // True also means play was stopped during the attempt, which is why the stop check follows
        // only the failure path.
        if (playActionByIds(currentScenarioAction!!, actionIds, actionDuration)) {
            return
        }

        if (isPlayStopped) {
            return
        }

        // 2순위 : 카테고리 타입으로 지정된 경우
        val categories = currentScenarioAction!!.category
        if (StringUtil.isEmpty(categories)) {
            if (canLog) {
                writeLog(TAG_PET, "No matching actionId or category : " + currentScenarioAction)
            }
            return
        }

        // A failure here is only logged; no further step is scheduled from this method.
        if (!playActionByCategories(currentScenarioAction!!, categories, actionDuration)) {
            if (canLog) {
                writeLog(TAG_PET, "No Action Categories : $categories")
            }
        }
    }

    /**
     * Tries the listed ids starting at a random offset and wrapping around; e.g. [5,7,9] with
     * offset 1 tries 7, 9, 5. "-1" is replaced by placeholderActionId and a non-numeric id becomes
     * -2. Returns true on the first playable id or when play stops mid-way.
     */
    private fun playActionByIds(scenarioAction: ScenarioAction, actionIds: Array<String>, duration: Long) : Boolean {
        if (canLog) {
            var msg = "playActionByIds"
            scenarioAction.position?.let {
                val posMode = scenarioAction.positionMode
                val posX = it.x
                val posY = it.y
                msg += " : $scenarioAction, posMode : $posMode, x : $posX, y : $posY"
            }?: run {
                val posMode = scenarioAction.positionMode
                msg += " : $scenarioAction, posMode : $posMode"
            }

            writeLog(TAG_PET, msg)
        }

        val length = actionIds.size
        val offset = AppInstance.getRandomInt(length)   // 정해진 순서대로 실행하려면 이 코드를 제거

        for (i in 0 until length) {
            val actionIdStr = actionIds[(i+offset) % length]    // 정해진 순서대로 실행하려면 offset을 0으로 치환한다

            var actionId = try {
                var id = actionIdStr.toInt()
                if (id == -1) {
                    placeholderActionId?.let {
                        id = it.toInt()
                    }
                }
                id
            } catch (e: Throwable) {
                -2
            }

            if (playActionById(scenarioAction, actionId, duration)) {
                return true
            }

            if (isPlayStopped) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether the resource had the action. Without a resource it returns true without
     * playing anything.
     */
    private fun playActionById(scenarioAction: ScenarioAction?, actionId: Int, scenarioDration: Long) : Boolean {
        objResource?.let { resource ->
            return resource.getObjActionById(actionId)?.let {
                playAction(scenarioAction, it, scenarioDration)
                true
            } ?: run {
                false
            }
        }

        return true
    }

    /**
     * Splits the comma-separated categories and tries them from a random offset with wrap-around,
     * like playActionByIds, stopping at the first category that yields an action.
     */
    private fun playActionByCategories(scenarioAction: ScenarioAction, categories: String, scenarioDration: Long) : Boolean {
        if (canLog) {
            writeLog(TAG_PET, "playActionByCategories : $categories")
        }

        // 카테고리의 경우 정해진 순서대로가 아닌 순서를 섞게끔 처리 (일부러)
        val cateArray = categories.split(",")
        val cateCount = cateArray.size

        val offset = AppInstance.getRandomInt(cateCount)

        for (i in 0 until cateCount) {
            val cate = cateArray.get((i + offset) % cateCount)
            if (playActionByCategory(scenarioAction, cate, scenarioDration)) {
                return true
            }
        }

        return false
    }

    /**
     * The resource picks the concrete action for the category; a null result lets the caller try
     * the next category.
     */
    private fun playActionByCategory(scenarioAction: ScenarioAction, category: String, scenarioDration: Long) : Boolean {
        if (canLog) {
            writeLog(TAG_PET, "playActionByCategory : $category")
        }

        val action = objResource!!.getObjActionByCategory(category)
        if (action != null) {
            playAction(scenarioAction, action, scenarioDration)
            return true
        }
        return false
    }

    /**
     * Move and run actions are refused only when the control cannot move and no fixed action is
     * set; every other action is allowed.
     */
    private fun canPlayAction(action: ObjAction) : Boolean {
        if (canMove) {
            return true
        }

        // 움직임이 없는 버전이라도 고정 액션을 설정한 경우에는 해당 액션이 뽑히면 동작시킨다.
        if (fixedActionId != -1) {
            return true
        }

        // move 개체는 고정액션을 갖지 않는 경우에는 움직이지 않는다.
        return !(action.isCategory("move") || action.isCategory("run"))
    }

    override fun setPetMoveMode(moveMode: PetMoveMode, initialSet: Boolean) {
        super.setPetMoveMode(moveMode, initialSet)

        if (canLog) {
            writeLog(TAG_PET, "setPetMoveMode : $moveMode, $currentAction")
        }
    }

    /**
     * Installs the action, applies direction, scale, sound and states from the scenario action,
     * prepares walking, then plays the first frame and starts the duration timer. The frame is
     * played before the timer so that the timer measures from the visible start.
     */
    private fun playAction(scenarioAction: ScenarioAction?, nextAction: ObjAction, scenarioDration: Long) {
        currentScenarioActionDuration = scenarioDration
        currentAction = nextAction
        needTurnSubFrames = false


        if (canLog) {
            writeLog(TAG_PET, "New Action : " + currentAction)
        }

        // A refused action skips straight to the next scenario action without drawing anything.
        if (!canPlayAction(nextAction)) {
            if (canLog) {
                writeLog(TAG_PET, "Ignore Action : $nextAction")
            }
            // 움직이지 않는 버전의 경우, 동작을 제대로 뽑아내지 못한 경우에는 다음 동작을 바로 수행한다
            playNextScenarioAction()
            return
        }

        // 방향 지정이 있는경우에는 해당 방향을 바라보고 해당 방향으로만 움직이게 한 후 움직이는 방향 체크도 거기 맞춰서...
        if (scenarioAction != null) {
            val dir = scenarioAction.direction
            if (!dir.isEmpty()) {
                // Direction is "l" or "r", compared without case; any other value keeps the
                // current facing.
                if ("l".compareTo(dir, true) == 0) {
                    petDirection = PetDirection.Left
                } else if ("r".compareTo(dir, true) == 0) {
                    petDirection = PetDirection.Right
                }
            }

            etcScaleX = scenarioAction.scaleX
            etcScaleY = scenarioAction.scaleY

            // 이벤트 동작 지정
            isEventAction = currentAction!!.isCategory("event")

            // External scaling is ignored for event actions and for scenarios that apply to
            // "visit".
            ignoreExternalScale = isEventAction || currentScenario!!.canApplyEvent("visit")

            // An event-category action locks out non-user events even when its scenario was not
            // started by user input.
            if (isEventAction) {
                // 시나리오가 아닌 개별 동작으로 뽑혔다 하더라도 이벤트 동작이면 전부 여기서 적용
                if (currentInputEventScenario == null) {
                    currentInputEventScenario = currentScenario

                    if (canLog) {
                        writeLog(
                            TAG_PET,
                            "User input scenario applied(2) : $currentScenario"
                        )
                    }
                }
            }

            // The sound, state and UI handling may stop play, so the move setup is skipped in that
            // case.
            playScenarioActionBehavior(scenarioAction, nextAction);

            if (isPlayStopped) {
                return
            }
        } else {
            // 혹시 모를 경우를 대비해서
            ignoreExternalScale = false
            isEventAction = false
        }

        // The destination is chosen once per action; later frames only step toward it, except
        // Event mode, which re-aims each time the direction sub-frame is chosen.
        isMoveOrRunning = currentAction!!.isCategory("move") || currentAction!!.isCategory("run")
        if (isMoveOrRunning) {
            // e.g. an action speed of 30 gives moveSpeed 60.
            moveSpeed = 2 * currentAction!!.getActionSpeed()

            // 액션 최초 뽑힐 때 한번 목적지 설정
            setMoveSideDestination()

            // x 목적지가 달라야 좌우 방향 체크한다.
            if (ptDest.x != objPosition.x) {
                // Facing changes only when the x target differs from the current x, so purely
                // vertical walks keep the old facing.
                val newDirection =
                    if (ptDest.x > objPosition.x) PetDirection.Right else PetDirection.Left
                if (newDirection != petDirection) {
                    // A turn sub-frame plays only when the previous action also moved and the
                    // action has "t" frames.
                    if (isLastActionRun) {
                        // 서브 프레임이 있는 경우에만 sub frame turn action을 적용시킨다.
                        if (currentAction!!.hasSubFrames("t")) {
                            needTurnSubFrames = true
                        }
                    }
                    petDirection = newDirection
                }
            }
        }
        isLastActionRun = isMoveOrRunning

        // The repeat count is copied and the frame index reset so playNextFrame starts the action
        // from its first frame.
        remainRepeatCount = currentAction!!.repeatCount
        currentFrameIndex = -1
        playNextFrame()

        when (currentAction!!.animationType) {
            ObjAction.AnimationType.None, ObjAction.AnimationType.Breathing -> {
            }
            else -> {
            }
        }
        // The listener may stop play, so the duration timer is started only if it did not.
        scenarioEvent?.onObjPlayNewAction(this, currentAction!!)

        if (isPlayStopped) {
            return
        }

        startScenarioActionTimer()

        // hidden action
        var needHideImage = currentBitmap?.let {
            it.width == 1
        } ?: run {
            false
        }
        // A 1-pixel-wide bitmap marks a hidden action; the hook gets isHidingAction, not the new
        // isHiddenAction value.
        if (needHideImage != isHiddenAction) {
            isHiddenAction = needHideImage

            handleApplyHiddenImage(isHidingAction)
        }
    }

    /**
     * Empty hook for subclasses; called only when isHiddenAction changes.
     */
    protected open fun handleApplyHiddenImage(isHiding: Boolean) {

    }

    /**
     * Re-applies the current frame without advancing the index, e.g. after the bitmap or scale
     * changed.
     */
    fun reloadCurrentFrame() {
        currentAction?.let { action ->
            currentFrame?.let { frame ->
                applyCurrentFrame(action, frame)
            }
        }
    }

    /**
     * A zero duration starts no timer. When it fires, the field is cleared and the next scenario
     * action starts even if the frames are mid-loop.
     */
    private fun startScenarioActionTimer() {
        stopScenarioActionTimer()
        if (currentScenarioActionDuration == 0L) {
            return
        }

        if (canLog) {
            writeLog(TAG_PET, "Start Action Scenario Timer : $currentScenarioActionDuration")
        }

        scenarioActionCommand = DelayCommand(currentScenarioActionDuration).listener {
            scenarioActionCommand = null
            handleScenarioActionTimer()
        }.execute()
    }

    /**
     * The field is nulled before cancelling the command.
     */
    private fun stopScenarioActionTimer() {
        scenarioActionCommand?.let { command ->
            scenarioActionCommand  = null
            command.cancel()
        }
    }

    /**
     * Squashes the view to 0.99 height over 800 ms, anchored at the bottom centre above the
     * padding, then restores it over the next 800 ms. The end of the second half restarts the
     * loop, which ends once isPlayStopped is true at restart.
     */
    fun doBreathingAnim() {
        if (isPlayStopped) {
            return
        }
        val width = objImageView.width
        val height = objImageView.height
        val scale1 = ScaleAnimation(
            1f,
            1f,
            1f,
            0.99f,
            (width / 2).toFloat(),
            (height - objImageView.paddingBottom).toFloat()
        )
        scale1.duration = 800L
        val scale2 = ScaleAnimation(
            1f,
            1f,
            .99f,
            1f,
            (width / 2).toFloat(),
            (height - objImageView.paddingBottom).toFloat()
        )
        scale2.duration = 800L
        scale2.startOffset = 800L
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(scale1)
        animationSet.addAnimation(scale2)
        scale2.setAnimationListener(object : AnimUtil.SimpleAnimListener() {
            override fun onAnimationEnd(animation: Animation) {
                doBreathingAnim()
            }
        })
        objImageView.startAnimation(animationSet)
    }

    /**
     * Fills ptDest from the scenario action's position mode, or randomly before any scenario
     * exists. It then clamps the point to movableRect unless ignoreWall is set and lets the
     * listener limit it further. Leaves ptDest untouched while the background has zero size.
     */
    private fun setMoveSideDestination() {
        val controlWidth = getBGWidth()
        val controlHeight = getBGHeight()

        if (controlWidth == 0 || controlHeight == 0) {
            return
        }

        // Reset on every call; only getEventPosition sets it, from the chased control's
        // isOverWall.
        ignoreWall = false

        var posMode = PositionMode.Random
        if (currentScenario == null) {
            // 처음 시작할때 currentScenario == null일때가 있는데, 위치 적용을 위해서만 호출하는 뜻에서 이 조건을 넣어주어야 한다.
            getRandomPosition(ptDest)
        } else {
            val action = currentScenarioAction!!

            posMode = action.positionMode
            when (posMode) {
                PositionMode.ScreenBase -> getScreenBasePosition(ptDest, controlWidth, controlHeight, action)
                PositionMode.ObjBase -> getObjBasePosition(ptDest, action)
                PositionMode.Random -> getRandomPosition(ptDest)
                PositionMode.ScreenEdge -> getScreenEdgePosition(ptDest, controlWidth, controlHeight, action, false)
                PositionMode.ScreenEdgePlus -> getScreenEdgePosition(ptDest, controlWidth, controlHeight, action, true)
                PositionMode.Side -> getSidePosition(ptDest, controlWidth, controlHeight)
                PositionMode.Near -> getNearPosition(ptDest, controlWidth, controlHeight, action, 0)
                PositionMode.Top, PositionMode.Bottom, PositionMode.Left, PositionMode.Right -> {
                    getScreenSidePosition(ptDest, controlWidth, controlHeight, posMode)
                }
                PositionMode.Inner -> {
                    getInnerPosition(ptDest, controlWidth, controlHeight, action)
                }
                PositionMode.Event -> getEventPosition(ptDest, action)
                PositionMode.SwipePoint -> getSwipePointPosition(ptDest)
                PositionMode.NearEdge -> getNearEdgePosition(ptDest, controlWidth, controlHeight)
            }
        }

        if (!ignoreWall) {
            // Each axis is clamped on its own; e.g. x 20 with a left edge of 50 becomes 50.
            movableRect?.let {
                if (ptDest.x < it.left) {
                    ptDest.x = it.left
                } else if (ptDest.x > it.right) {
                    ptDest.x = it.right
                }

                if (ptDest.y < it.top) {
                    ptDest.y = it.top
                } else if (ptDest.y > it.bottom) {
                    ptDest.y = it.bottom
                }
            }
            // The listener may change ptDest in place after the clamp.
            controlEvent?.onObjNeedLimitPosition(this, PositionType.Move, posMode, ptDest, controlWidth, controlHeight)
        }

        if (canLog) {
            writeLog(TAG_PET, "Final Destination : ${ptDest.x},${ptDest.y}")
        }
    }

    /**
     * Changes only y, based on the previous destination's y: a point in the upper half moves to
     * 55% of the height plus a random amount bounded by 25%, and a lower point to 20% plus the
     * same. x keeps the previous destination's value.
     */
    private fun getNearEdgePosition(pt: Point, controlWidth: Int, controlHeight: Int) {
        val posRate: Int
        if (pt.y < controlHeight / 2) {
            // 위쪽이면 아래쪽 .55 ~ .80
            posRate = AppInstance.getRandomInt((controlHeight * 0.25f).toInt())
            pt.y = (controlHeight * 0.55f + posRate).toInt()
        } else {
            // 아래쪽이면 위쪽 .20 ~ .45
            posRate = AppInstance.getRandomInt((controlHeight * 0.25f).toInt())
            pt.y = (controlHeight * 0.2f + posRate).toInt()
        }
    }

    /**
     * The swipe offset is taken relative to the final position, not to objPosition.
     */
    private fun getSwipePointPosition(pt: Point) {
        pt.set(finalObjPosition.x + swipePoint.x, finalObjPosition.y + swipePoint.y)
    }

    /**
     * Aims at recentControl plus chasingOffset, or stays in place when there is none. The offset
     * is then jittered by a random draw bounded by position.x or position.y minus half that width,
     * so the shift is centred on zero and affects later re-aims.
     */
    private fun getEventPosition(pt: Point, action: ScenarioAction) {
        // 기본적으로 그 근처로 가도록 처리
        recentControl?.let {
            // 위치 제한을 무시하도록 지정되어있을 수 있다.
            ignoreWall = it.isOverWall

            val objPos = it.objPosition
            pt.set(objPos.x + chasingOffset.x, objPos.y + chasingOffset.y)

            val scaleX = action.position!!.x
            val scaleY = action.position!!.y
            if (scaleX > 0) {
                val scaledOffset = AppInstance.getRandomInt((scaleX).toInt())
                chasingOffset.x += (scaledOffset - scaleX / 2)
            }

            if (scaleY > 0) {
                val scaledOffset = AppInstance.getRandomInt((scaleY).toInt())
                chasingOffset.y += (scaledOffset - scaleY / 2)
            }
        } ?: run {
            pt.set(objPosition.x, objPosition.y)
        }
    }

    /**
     * Targets a quarter of the width on the pet's own side and a quarter of the height, plus
     * centred jitter sized by position; e.g. width 800 gives x 200 when the pet is at 300 and 600
     * when it is at 500.
     */
    private fun getInnerPosition(pt: Point, controlWidth: Int, controlHeight: Int, action: ScenarioAction) {
        pt.x = if (objPosition.x < controlWidth / 2) {
            controlWidth / 4
        } else {
            controlWidth * 3 / 4
        }
        pt.y = controlHeight / 4

        val scaleX = action.position!!.x
        val scaleY = action.position!!.y
        if (scaleX > 0) {
            val scaledOffset = AppInstance.getRandomInt((scaleX).toInt())
            pt.x += (scaledOffset - scaleX / 2)
        }

        if (scaleY > 0) {
            val scaledOffset = AppInstance.getRandomInt((scaleY).toInt())
            pt.y += (scaledOffset - scaleY / 2)
        }
    }

    /**
     * Drops a one-eighth margin on each side, then keeps one half of the rest for Top, Bottom,
     * Left or Right and draws a random point inside it. E.g. 800x1600 gives offsets 100,200 and an
     * area of 600x1200; Bottom makes that 600 high starting at y 800.
     */
    private fun getScreenSidePosition(pt: Point, controlWidth: Int, controlHeight: Int, posMode: PositionMode?) {
        var offsetX = controlWidth / 8
        var offsetY = controlHeight / 8
        var controlWidth = controlWidth - (offsetX * 2)
        var controlHeight = controlHeight - (offsetY * 2)

        when(posMode) {
            PositionMode.Top -> {
                controlHeight /= 2
            }
            PositionMode.Bottom -> {
                controlHeight /= 2
                offsetY += controlHeight
            }
            PositionMode.Left -> {
                controlWidth /= 2
            }
            PositionMode.Right -> {
                controlWidth /= 2
                offsetX += controlWidth
            }
            else -> {

            }
        }

        pt.x = offsetX + AppInstance.getRandomInt(controlWidth)
        pt.y = offsetY + AppInstance.getRandomInt(controlHeight)
    }

    /**
     * Steps horizontally toward the screen centre by a third of half the width plus a random
     * amount bounded by a quarter of it, and vertically toward the centre by a random amount
     * bounded by a sixth of that step plus 1. E.g. width 720 gives 120 plus a draw bounded by 180.
     */
    private fun getSidePosition(pt: Point, controlWidth: Int, controlHeight: Int) {
        val baseOffset = controlWidth / 2
        val isLeftSide = objPosition.x < baseOffset
        val offsetX = baseOffset / 3 + AppInstance.getRandomInt(baseOffset / 2)
        val unitY = Math.abs(offsetX) / 6 + 1
        val offsetY = AppInstance.getRandomInt(unitY)

        pt.x = if (isLeftSide) {
            objPosition.x + offsetX
        } else {
            objPosition.x - offsetX
        }
        pt.y = if (objPosition.y < controlHeight / 2) {
            objPosition.y + offsetY
        } else {
            objPosition.y - offsetY
        }
    }

    /**
     * Answers position, facing, overlap, bind and day/night states from live values; any other key
     * goes to super. Left/right and top/bottom split at half the background size.
     */
    override fun checkRealtimeState(keyHash:Int): Boolean? {
        var isTrue = when(keyHash) {
            Constants.STATE_HASH_LEFT -> {
                finalObjPosition.x < (getBGWidth() / 2)
            }
            Constants.STATE_HASH_RIGHT -> {
                finalObjPosition.x >= (getBGWidth() / 2)
            }
            Constants.STATE_HASH_TOP -> {
                finalObjPosition.y < (getBGHeight() / 2)
            }
            Constants.STATE_HASH_BOTTOM -> {
                finalObjPosition.y >= (getBGHeight() / 2)
            }
            Constants.STATE_HASH_TURN_LEFT -> {
                petDirection == PetDirection.Left
            }
            Constants.STATE_HASH_TURN_RIGHT -> {
                petDirection == PetDirection.Right
            }
            Constants.STATE_HASH_OVERLAP -> {
                overlappedControls.size > 0
            }
            Constants.STATE_HASH_BIND -> {
                // True on the control that another control has bound through its bindControl
                // setter.
                bindTargetControl != null
            }
            Constants.STATE_HASH_DAY -> {
                return isDay()
            }
            Constants.STATE_HASH_NIGHT -> {
                return isDay().not()
            }
            else -> {
                return super.checkRealtimeState(keyHash)
            }
        }

        return isTrue
    }

    /**
     * Day is 6:00 up to but not including 18:00 local time.
     */
    private fun isDay() : Boolean {
        val hour = MyTime().setToNow().hour
        return  6 <= hour && hour < 18
    }

    /**
     * Offset from the pet's position, scaled by baseImageScale; e.g. position (10,-5) at scale 2
     * moves by (20,-10).
     */
    private fun getObjBasePosition(pt: Point, action: ScenarioAction) {
        pt.x = (objPosition.x + action.position!!.x * baseImageScale).toInt()
        pt.y = (objPosition.y + action.position!!.y * baseImageScale).toInt()
    }

    /**
     * Same scaled offset, taken from the screen centre instead of the pet.
     */
    private fun getScreenBasePosition(pt: Point, controlWidth: Int, controlHeight: Int, action: ScenarioAction) {
        pt.x = (controlWidth / 2 + action.position!!.x * baseImageScale).toInt()
        pt.y = (controlHeight / 2 + action.position!!.y * baseImageScale).toInt()
    }

    /**
     * Picks the left or right edge by coin flip; ScreenEdgePlus insets it by the scaled
     * position.x. Vertical drift is bounded by a fifth of the horizontal distance, in a random
     * direction, plus the scaled position.y for ScreenEdgePlus. The result is kept between 75 dp
     * from the top and 100 dp from the bottom.
     */
    private fun getScreenEdgePosition(pt: Point, controlWidth: Int, controlHeight: Int, action: ScenarioAction, hasOffset: Boolean) {
        var addY = 0
        var rand = AppInstance.getRandomInt(2)
        if (rand == 0) {
            pt.x = if (hasOffset) (action.position!!.x * baseImageScale).toInt() else 0
        } else {
            pt.x = controlWidth - if (hasOffset) (action.position!!.x * baseImageScale).toInt() else 0
        }

        // e.g. a pet at x 100 heading for an edge at 1000 allows a drift bounded by 180 pixels.
        var rangeY = Math.abs(objPosition.x - pt.x) / 5
        if (rangeY > 0) {
            rand = AppInstance.getRandomInt(rangeY)
            addY = rand
        }
        rand = AppInstance.getRandomInt(2)
        pt.y = objPosition.y + if (rand != 0) -addY else addY

        if (hasOffset) {
            pt.y += (action.position!!.y * baseImageScale).toInt()
        }

        val edgeSpaceTop = getDp2px(75f)
        val edgeSpaceBottom = getDp2px(100f)
        // 너무 위나 너무 아래인 경우에는 특정 위치로 고정되도록 처리
        if (pt.y < edgeSpaceTop) {
            pt.y = edgeSpaceTop
        } else if (pt.y > controlHeight - edgeSpaceBottom) {
            pt.y = controlHeight - edgeSpaceBottom
        }
    }

    /**
     * Draws around the screen centre plus the scaled position: horizontally spread by 500/720 of
     * the width and upward by up to 426/1280 of the height, then clamped to margins of 80 and 100
     * scaled pixels. A point within spaceX of any remembered near point is redrawn, at most 5
     * times, after which it overwrites the slot at currentNearIndex.
     */
    private fun getNearPosition(ptDest: Point, controlWidth: Int, controlHeight: Int, action: ScenarioAction, tryCount: Int) {
        val randX = controlWidth * 500 / 720
        val randY = controlHeight * 426 / 1280

        var rand = AppInstance.getRandomInt(randX) - randX / 2
        var rand2 = AppInstance.getRandomInt(randY)

        ptDest.x = (controlWidth / 2 + action.position!!.x * baseImageScale).toInt() + rand
        ptDest.y = (controlHeight / 2 + action.position!!.y * baseImageScale).toInt() - rand2

        // 너무 가장자리인 경우 가운데쪽으로 보정
        val spaceX = (80 * baseImageScale).toInt()
        val spaceY = (100 * baseImageScale).toInt()
        val rightEdge = controlWidth - spaceX
        val bottomEdge = controlHeight - spaceY
        if (ptDest.x < spaceX) {
            ptDest.x = spaceX
        } else if (ptDest.x > rightEdge) {
            ptDest.x = rightEdge
        }
        if (ptDest.y < spaceY) {
            ptDest.y = spaceY
        } else if (ptDest.y > bottomEdge) {
            ptDest.y = bottomEdge
        }

        // 뽑힌 위치가 최근 3회의 near 위치와 지정된 거리 이하로 가깝다면 다시 뽑고, 그 결과가 5회 이상 되면 하는 수 없이 그냥 위치를 지정한다.
        if (tryCount < 5) {
            // E.g. at scale 1 spaceX is 80, so a point 50 pixels from a stored one (2500 < 6400
            // squared) is redrawn.
            for (i in 0..2) {
                nearPoints[i]?.let {
                    var squareDist = (ptDest.x - it.x) * (ptDest.x - it.x) + (ptDest.y - it.y) * (ptDest.y - it.y)
                    val squareMinDist = spaceX*spaceX

                    if (squareDist < squareMinDist) {
                        getNearPosition(ptDest, controlWidth, controlHeight, action, tryCount+1)  // 그 좌푯값이 너무 기존 값과 가깝다면 다시 한번 구해본다.
                        return
                    }
                } ?: run {
                    // 해당 index가 비어있다면 현재꺼 지정
                    nearPoints[i] = Point(ptDest.x, ptDest.y)

                    // An empty slot stores the point and moves the ring index past it, ending the
                    // search.
                    currentNearIndex = (i + 1) % 3
                    return
                }
            }
        }

        nearPoints[currentNearIndex]?.let {
            it.set(ptDest.x, ptDest.y)
        }
        currentNearIndex = (currentNearIndex+1) % 3
    }
    /**
     * Keeps the pet in place for a fixed action. Otherwise it steps horizontally between a third
     * of the movable width and the full width, and vertically up to half that step. Limited move
     * mode uses only half the movable height. The result is kept one image size inside the movable
     * edges.
     */
    private fun getRandomPosition(ptDest: Point) {
        if (fixedActionId != -1) {
            ptDest.set(objPosition.x, objPosition.y)
            return
        }

        val isImmobile = petMoveMode == PetMoveMode.Limited

        val controlWidth = getMovableRight() - getMovableLeft()
        val controlHeight = if (isImmobile) (getMovableBottom() - getMovableTop()) / 2 else (getMovableBottom() - getMovableTop())

        var rand = AppInstance.getRandomInt(controlWidth * 2 / 3) + (controlWidth / 3)
        val rand2 = AppInstance.getRandomInt((rand / 2))

        var rand3 = AppInstance.getRandomInt(controlWidth)
        // The direction compares a random draw with the current x, so a pet near the left edge
        // tends to head right and one near the right edge tends to head left.
        val dirX = if (rand3 > objPosition.x) 1 else -1
        rand3 = AppInstance.getRandomInt(controlHeight)
        val dirY = if (rand3 > objPosition.y) 1 else -1

        ptDest.x = objPosition.x
        ptDest.y = objPosition.y
        ptDest.x += rand * dirX
        ptDest.y += rand2 * dirY

        if (ptDest.x < getMovableLeft() + imageViewWidth) {
            ptDest.x = getMovableLeft() + imageViewWidth
        } else if (ptDest.x > getMovableRight() - imageViewWidth) {
            ptDest.x = getMovableRight() - imageViewWidth
        }

        if (ptDest.y < getMovableTop() + imageViewHeight) {
            ptDest.y = getMovableTop() + imageViewHeight
        } else if (ptDest.y > getMovableBottom() / (if(isImmobile) 2 else 1) - imageViewHeight) {
            ptDest.y = getMovableBottom() / (if(isImmobile) 2 else 1) - imageViewHeight
        }
    }

    /**
     * Advances one frame. For moving actions it first ends the action on arrival, or picks the
     * turn or direction sub-frame at the start. On running out of frames it handles repeats, then
     * draws the frame, moves the view and schedules the next tick with the frame's duration.
     */
    private fun playNextFrame() {
        // 이동 타입의 액션인 경우에는 제한 시간이 끝나지 않았어도 거리 만큼 이동했다면 멈추게 한다.
        if (isMoveOrRunning) {
            if (currentFrameIndex != -1) {
                // After the first frame, arrival or a zero speed ends the action even with time
                // left on the duration timer, except while a fixed action is playing.
                if (fixedActionId == -1 && ((objPosition.x == ptDest.x && objPosition.y == ptDest.y) || moveSpeed == 0.0f)) {
                    if (canLog) {
                        writeLog(
                            TAG_PET, String.format(
                                "Move Finished : %d,%d(%d,%d) - %.1f",
                                objPosition.x,
                                objPosition.y,
                                ptDest.x,
                                ptDest.y,
                                moveSpeed
                            )
                        )
                    }

                    playNextScenarioAction()
                    return
                }
            } else if (needTurnSubFrames) {
                if (canLog) {
                    writeLog(TAG_PET, "Play Turn Action");
                }

                subFrame = "t"
            } else {
                // Event mode re-aims at the chased control each time the frame index is back at
                // -1, then re-applies the listener's limits unless ignoreWall is set.
                currentScenarioAction?.let {
                    if (it.positionMode == PositionMode.Event) {
                        recentControl?.let { overlappedControl ->
                            val pos = overlappedControl.objPosition
                            ptDest.set(pos.x + chasingOffset.x, pos.y + chasingOffset.y)

                            controlEvent?.let { event ->
                                if (!ignoreWall) {
                                    event.onObjNeedLimitPosition(
                                        this,
                                        PositionType.Move,
                                        PositionMode.Event,
                                        ptDest,
                                        getBGWidth(),
                                        getBGHeight()
                                    )
                                }
                            }
                        }
                    }
                }

                val diffX = Math.abs(ptDest.x - objPosition.x)
                val diffY = Math.abs(ptDest.y - objPosition.y)
                // Steep walks use the down or up frames; e.g. diffX 20 and diffY 10 gives 20 < 30,
                // so "d" or "u" is chosen.
                subFrame = if (diffX == 0 || diffX < diffY * 3) {
                    // 거의 수직으로 이동할 경우에만 상하로 보이게 처리한다.
                    if (ptDest.y > objPosition.y) "d" else "u"
                } else {
                    null
                }
            }
        }

        var subActionFrames = currentAction!!.getSubActionFrames(subFrame)
        currentFrameIndex++

        if (currentFrameIndex >= subActionFrames.size) {
            // 지정된 액션의 제한 시간이 0인 경우엔 해당 액션을 벗어난다.
            if (remainRepeatCount == 0) {
                // With no repeats left, a zero duration moves on at once, while a non-zero
                // duration keeps the index on the last frame until the timer fires.
                if (currentScenarioActionDuration == 0L) {
                    playNextScenarioAction()
                } else {
                    // 남은 시간이 0이면서 repeat 조건을 만나지 않은 경우에는 마지막 프레임에서 기다린다.
                    currentFrameIndex--
                    if (canLog) {
                        writeLog(TAG_PET, "Wait Scenario Action Timer");
                    }
                }
                return
            }

            // 전체 액션의 제한 시간이 0이거나 0이 아닌경우에는 지정된 반복 횟수 만큼만 재생되도록 한다.
            if (remainRepeatCount != -1) {
                // E.g. a repeat count of 2 plays the frames three times, counting 2→1→0 before the
                // last pass ends the action.
                remainRepeatCount--
            }
            if (needTurnSubFrames) {
                // subframe turn 액션이 끝난 경우, 이 액션을 없앤 후 다시 한번 다음 프레임을 호출한다.
                needTurnSubFrames = false
                // After a turn the index goes back to -1, so the next call picks the walking
                // sub-frame for the direction.
                currentFrameIndex = -1
            } else {
                // 전체 프레임이 재시작되는 시작 인덱스를 찾도록 하는 로직을 찾아낸다.
                currentFrameIndex = currentAction!!.returnFrame - 1
            }
            // returnFrame - 1 is used because the recursive call increments the index first, so
            // playback resumes at returnFrame.
            playNextFrame()
            return
        }

        currentFrame = subActionFrames[currentFrameIndex]
        // The last frame of a set is never skipped so its alpha and rotation always land.
        var needSkip = checkSkipFrame()
        if (needSkip) {
            skippedFrameCount++
            if (currentFrameIndex == subActionFrames.size - 1) {
                // 마지막 프래임은 알파값이나 회전 값 등이 반영되어야 하므로 skip을 풀어준다.
                needSkip = false
            }
        }

        if (!needSkip) {
            playedFrameCount++
            if (ignoreFirstFrame) {
                // 첫번째 프레임은 투명하게 처리
                ignoreFirstFrame = false
                // The first frame after ignoreFirstFrame is set is drawn fully transparent, then
                // the flag clears.
                objImageView.alpha = 0f
            } else {
                objImageView.alpha = viewAlpha * currentFrame!!.alpha
            }

            // Pivot values are fractions of the view size; rotation turns around that pivot.
            objImageView.pivotX = imageViewWidth * currentFrame!!.pivot!!.x
            objImageView.pivotY = imageViewHeight * currentFrame!!.pivot!!.y
            objImageView.rotation = currentFrame!!.rotateAngle

            applyCurrentFrame(currentAction!!, currentFrame!!)

            // 회전 프레임인 경우에는 회전을 끝낸 후 움직임을 수행해야 closed-loop가 형성된다.
            // 실제 애니메이션 액션 처리 부분
            if (isMoveOrRunning && !needTurnSubFrames) {
                // Movement happens only on drawn frames and never during a turn, so skipped frames
                // do not move the pet.
                var movePos = getNextMovePosition()
                moveObjPosition(movePos, true)
            }
        }

        // Each drawn or skipped frame schedules the next one after its own duration unless play
        // has stopped.
        if (!isPlayStopped) {
            startFrameCommand(currentFrame!!.duration)
        }
    }

    /**
     * Re-applies the combined alpha without advancing the frame.
     */
    fun refreshViewAlpha() {
        if (currentFrame == null) {
            return
        }

        objImageView.alpha = viewAlpha * currentFrame!!.alpha
    }

    /**
     * Recomputes the view size from the bitmap and the current frame's scale, then re-places the
     * view at the same position so the new size takes effect.
     */
    fun refreshViewScale() {
        currentBitmap?.let {
            if (currentFrame == null) {
                return@let
            }
            Log.d("XXX", "refreshViewScale")

            imageViewWidth = (it.width * getFinalScaleX(currentFrame!!.scaleX)).toInt()
            imageViewHeight = (it.height * getFinalScaleY(currentFrame!!.scaleY)).toInt()
            moveObjPosition(objPosition, true)
        }
    }

    /**
     * Skips while the skipped share is below frameSkipRate percent; e.g. rate 30 with 7 played and
     * 2 skipped gives 22.2%, so the frame is skipped. The first frame of the counts is never
     * skipped.
     */
    private fun checkSkipFrame() : Boolean {
        if (frameSkipRate > 0f) {
            val totalFrameCount = playedFrameCount + skippedFrameCount
            if (totalFrameCount > 0) {
                val rate = skippedFrameCount * 100 / totalFrameCount.toFloat()
                if (rate < frameSkipRate) {
                    return true
                }
            }
        }
        return false
    }

    private fun getNextMovePosition() : Point {
        // Step length in pixels is moveSpeed × scale × duration / 1000; it is squared so it can be
        // compared with the squared distance without a square root.
        var remainSquareDistance = moveSpeed * getFinalScaleX(currentFrame!!.scaleX) * currentFrame!!.duration / 1000
        remainSquareDistance = remainSquareDistance * remainSquareDistance

        val xDiff = ptDest.x - objPosition.x
        val yDiff = ptDest.y - objPosition.y
        val minStep = 1
        val squareDistance = (xDiff * xDiff + yDiff * yDiff).toFloat()

        // When one step covers the remaining distance the pet snaps onto ptDest, which is what
        // lets playNextFrame detect arrival.
        if (remainSquareDistance >= squareDistance) {
            return ptDest
        }

        // 0인 경우에는 나눗셈 등에서 문제가 되므로 minStep(1)로 보정한다. 나중에 sqrt(1)로 나누어도 1로 돌아간다.
        if (remainSquareDistance == 0f) {
            // A zero step is raised to 1 pixel squared so the pet still creeps forward.
            remainSquareDistance = minStep.toFloat()
        }

        val distance = Math.sqrt(squareDistance.toDouble()).toFloat()
        val remainDistance = Math.sqrt(remainSquareDistance.toDouble()).toFloat()
        val pt = Point(objPosition)
        // Moves along the direction by the step length, truncated toward zero; e.g. a 6-pixel step
        // toward a point (30,40) away moves by (3,4).
        pt.x += (xDiff * remainDistance / distance).toInt()
        pt.y += (yDiff * remainDistance / distance).toInt()

        return pt
    }

    /**
     * Cancels any pending frame tick before scheduling a new one.
     */
    private fun startFrameCommand(duration: Long) {
        clearFrameCommand()

        frameCommand = DelayCommand(duration).listener {
            frameCommand = null
            handleFrameCommand()
        }.execute()
    }

    private fun clearFrameCommand() {
        frameCommand?.let { command ->
            frameCommand  = null
            command.cancel()
        }
    }

    /**
     * A detached view clears everything and stops ticking; otherwise it advances a frame.
     */
    private fun handleFrameCommand() {
        if (!isAttached) {
            // 이미 페어런트에서 제거된 개체라면 타이머를 제거해주고 끝
            this.clearAll(true)
            return
        }

        playNextFrame()
    }

    /**
     * Timer path that ends the current scenario action early.
     */
    private fun handleScenarioActionTimer() {
        if (canLog) {
            writeLog(TAG_PET, "handleScenarioActionTimer!!");
        }

        playNextScenarioAction()
    }

    protected val isLeftSide: Boolean
        protected get() = finalObjPosition.x < getBGWidth() / 2

    protected val isTopSide: Boolean
        protected get() = finalObjPosition.y < getBGHeight() / 2

    /**
     * For a fixed action ptDest follows every move, so the walk never registers arrival and the
     * action keeps looping.
     */
    override fun moveObjPosition(pt: Point, force: Boolean) {
        super.moveObjPosition(pt, force)
        if (fixedActionId != -1) {
            // 고정 액션이라면 계속 재수행하기 위해 계속 이동 목적지를 현재 위치 그대로 수신
            ptDest.set(objPosition.x, objPosition.y)
        }
    }

    /**
     * Hiding the window stops play and marks it as a visibility pause; showing it resumes only a
     * pause made that way.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        if (visibility == View.VISIBLE) {
            if (visiblePause && isPlayStopped) {
                startPlay()
            }
        } else {
            if (!isPlayStopped) {
                stopPlay()
                visiblePause = true
            }
        }
    }

    /**
     * Called by VoicePlayer because playScenarioActionBehavior passes this control as its
     * listener.
     */
    override fun onVoicePlayStarted() {                 // MyVoice 재생 시작됨
        playNewScenarioByEvent("playStart", true, null)
    }

    override fun onVoicePlayFinished() {                   // MyVoice 재생 완료됨
        playNewScenarioByEvent("playEnd", true, null)
    }

    override fun onVoicePlayFailed() {                   // MyVoice 재생 실패
        playNewScenarioByEvent("playError", true, null)
    }


    /**
     * The getter returns super's value while the setter compares with and stores this backing
     * field; fenceIn or fenceOut fires only when the stored value changes.
     */
    override var inDockingArea: Boolean = false
        get() = super.inDockingArea
        set(value) {
            if (field == value) {
                return
            }
            field = value

            if (value) {
                // 컨트롤 영역에 들어옴
                playNewScenarioByEvent("fenceIn", true, null)
            } else {
                // 컨트롤 영역에서 나감
                playNewScenarioByEvent("fenceOut", true, null)
            }
        }

    // UI command
    private fun executeUICommand(uiCommand:String) {
        // Parses "cmd?key=value&k2=v2" into a map with uiCmd=cmd plus each key; items that do not
        // split into exactly two parts, such as "a=b=c" or "flag", are dropped. The map also
        // carries this control as srcObj. An empty command dispatches nothing.
        if (uiCommand.isEmpty()) {
            return
        }

        val param = HashMap<String, Any>()
        val paramStart = uiCommand.indexOf('?')
        if (paramStart == -1) {
            param.put("uiCmd", uiCommand)
        } else {
            val cmd = uiCommand.substring(0, paramStart)
            param.put("uiCmd", cmd)

            val paramStr = uiCommand.substring(paramStart + 1)
            val paramArray = paramStr.split("&")
            for (paramItem in paramArray) {
                val pair = paramItem.split("=")
                if (pair.isNotEmpty() && pair.size == 2) {
                    param.put(pair[0], pair[1])
                }
            }
        }

        param.put("srcObj", this)
        EventDispatcher.dispatchEvent(31, param)
    }

    // 근접 개체 관련 처리
    private fun isOverlappedControl(otherControl: ObjControl): Boolean {
        // 겹쳤거나 바로 붙은 경우
        var myLeft = finalObjPosition.x - imageViewWidth/2
        // Boxes are centred on finalObjPosition; strict comparisons mean edges that exactly touch
        // still count as overlapping. The second test compares this box's right edge with the
        // other's left edge, the other's centre minus half its width.
        if (myLeft > otherControl.finalObjPosition.x + otherControl.imageViewWidth/2) {
            return false
        }
        if (myLeft + imageViewWidth < otherControl.finalObjPosition.x + otherControl.imageViewWidth/2 - otherControl.imageViewWidth) {
            return false
        }

        var myTop = finalObjPosition.y - imageViewHeight/2
        if (myTop > otherControl.finalObjPosition.y + otherControl.imageViewHeight/2) {
            return false
        }
        if (myTop + imageViewHeight < otherControl.finalObjPosition.y + otherControl.imageViewHeight/2 - otherControl.imageViewHeight) {
            return false
        }
        return true
    }

    /**
     * Does nothing until a non-start scenario has run, or in editing mode. On entering, this side
     * adds quietly while the other side adds and fires pickIn or overlapIn; leaving mirrors that
     * with overlapOut.
     */
    fun checkOverlappedControl(otherControl: ObjControl, userAction:Boolean) {
        if (currentScenario == null || isStartScenario || isEditingMode) {
            return
        }

        if (isOverlappedControl(otherControl)) {
            if (overlappedControls.indexOf(otherControl) != -1) {
                return
            }

            addOverlappedControl(otherControl, false, userAction)
            otherControl.addOverlappedControl(this, true, userAction)
        } else {
            if (overlappedControls.indexOf(otherControl) == -1) {
                return
            }
            removeOverlappedControl(otherControl, false)
            otherControl.removeOverlappedControl(this, true)
        }
    }

    /**
     * With conjunction the event goes to this control with the other as source, so it becomes
     * recentControl and the chase target.
     */
    private fun addOverlappedControl(otherControl: ObjControl, conjunction:Boolean, userAction:Boolean) {
        if (isEditingMode) {
            return
        }

        overlappedControls.add(otherControl)

        if (conjunction) {
            val eventName = if (userAction) "pickIn" else "overlapIn"
            playNewScenarioByEvent(eventName, arrayOf<String>(otherControl.objId!!), false, otherControl)
        }
    }

    /**
     * overlapOut is sent as a user action, so it is not dropped by a running user-input scenario.
     */
    private fun removeOverlappedControl(otherControl: ObjControl, conjunction:Boolean) {
        if (isEditingMode) {
            return
        }

        overlappedControls.remove(otherControl)
        if (conjunction) {
            playNewScenarioByEvent("overlapOut", arrayOf<String>(otherControl.objId!!), true, otherControl)
        }
    }

    fun getOverlappedControlCount() : Int {
        return overlappedControls.size
    }

    fun getOverlappedControl(index: Int) : ObjControl {
        return overlappedControls[index]
    }

    /**
     * Empties the list one entry at a time; each other control drops this one and fires
     * overlapOut.
     */
    private fun clearAllNearOverlappedControls() {
        while (overlappedControls.size > 0) {
            val otherControl = overlappedControls.removeAt(0)
            otherControl.removeOverlappedControl(this, true)
        }
    }


    /**
     * Outside desktop mode, while the background has no width yet, it retries shortly after for as
     * long as the view is attached and still shows the same object. In that case super is not
     * called yet. Once sized it resolves fixedActionCategory to fixedActionId before super applies
     * the resource.
     */
    override fun onObjResourceResult(resource: ObjResource?) {
        // 개체 크기 정보 체크용
        resource?.let { res ->
            if (!isDesktopMode && getBGWidth() == 0) {
                DelayCommand(2).listener {
                    if (isAttached && objId == res.objId) {
                        onObjResourceResult(res)
                    } else if (!isAttached) {
                        // not attached yet (a list's header): the request is made again on attaching
                        clearObjResource()
                    }
                }.execute()
                return
            }

            if (fixedActionCategory != "") {
                // 고정 카테고리 지정 체크
                res.getObjActionByCategory(fixedActionCategory)?.apply {
                    fixedActionId = actionId
                }
            }
        }

        super.onObjResourceResult(resource)
    }
}
