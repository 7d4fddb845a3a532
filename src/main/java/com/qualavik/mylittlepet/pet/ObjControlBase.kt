/*
 * Provides an abstract FrameLayout that shows one animated object image, either inside an ordinary
 * parent view or as a desktop overlay window, and turns raw touches into single taps, double taps,
 * long-tap drags and petting. Resources come from ObjResManager: setResInfo or window attachment
 * requests them, onObjResourceResult stores them, and the objResource setter rebuilds the
 * controls. Subclasses feed frames to applyCurrentFrame, which sizes the image and calls
 * moveObjPosition; that applies frame offsets and clamps, then updateObjPosition writes margins or
 * window layout params. Touch handling shares the isTouchDown, isDragging and isPetting flags with
 * DelayCommand timers that are cleared on touch up, cancel and detach. Subclasses supply the
 * scenario hooks and may override the object-kind checks.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.pet.ObjImageView.OnNeedObjImageBitmap

import ly.persona.sdk.R

import kotlin.math.abs

abstract class ObjControlBase : FrameLayout, ObjResRequestListener, OnEventDispatchedListener, OnNeedObjImageBitmap {
    companion object {
        /**
         * Evaluated once, when the class loads. On API 31 and above, desktop mode keeps the image
         * inside this view and shifts it by translation; below that, it uses a separate overlay
         * container.
         */
        protected var isAboveSDK31 : Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        const val USE_FULLSCREEN_MODE : Boolean = true
        /**
         * When true, createViews gives this view a background colour so its extent on screen can
         * be seen.
         */
        var SHOW_TOUCH_REGION : Boolean = false
    }

    var resType : String? = null
        protected set
    var objId : String? = null
        protected set
    /**
     * createViews sets this to density / 2. For example, density 3.0 gives 1.5. It multiplies into
     * every final scale.
     */
    var baseImageScale : Float = 0f
        protected set
    /**
     * While a drag is in progress, moveObjPosition pins x to the nearer side edge. At drag end,
     * handleTouchUp snaps there and resets this flag.
     */
    open var inDockingArea : Boolean = false

    /**
     * Records whether the overlay window uses the phone-type layout flag. updateObjPosition
     * compares it with !PetService.lastKeyguardOn and reattaches the overlay when the two differ.
     */
    var isTypePhone : Boolean = false

    var objResource : ObjResource? = null
        set(value) {
            // Every assignment clears and re-runs control setup. initControls does nothing while
            // the value is null, so assigning null leaves the controls uninitialised.
            field = value
            clearControls()
            initControls()
        }
    var resourceEvent : OnObjResourceReadyEvent? = null
    var controlEvent : OnObjControlEvent? = null
    /**
     * When true, moveObjPosition skips the frame's positionMode and offset and places the object
     * exactly at the requested point.
     */
    var ignorePositionOffset = false
    /**
     * When true, getFinalScaleX and getFinalScaleY use 1 instead of the frame's own scale.
     */
    var ignoreFrameScale = false
    protected var noTapSound = false
    var noTouchSound = false
    /**
     * When true, a drag moves the object by the finger's delta from its current center. When
     * false, the center jumps to the finger.
     */
    var relativeDrag = false
    /**
     * Scaled width of the current bitmap, or the background width for floor and background
     * controls. Positions are stored as centers, and this is used to derive the left edge.
     */
    var imageViewWidth = 0
        protected set
    var imageViewHeight = 0
        protected set
    /**
     * 50dp in pixels, set in createViews. It is a lower bound for the touch area in non-desktop
     * mode only.
     */
    protected var minTouchSize : Int = 0
    /**
     * Size of the touch area. In desktop mode it is also the size of the overlay window centred on
     * the object.
     */
    protected var touchWidth : Int = 0
    protected var touchHeight : Int = 0
    /**
     * Largest touch size seen on API 31 and above, so the window does not shrink between frames of
     * a non-event action. It is reset by hiding or event actions.
     */
    protected var maxViewWidth : Int = 0
    protected var maxViewHeight : Int = 0
    var blockTouch = false
    protected var isPreview = false
    var isInitialCenter : Boolean = false
        set(v) {
            field = v
            // Offsets are zeroed on every assignment, so setInitialCenter must assign its offsets
            // after setting this flag.
            initialOffsetX = 0
            initialOffsetY = 0
        }
    /**
     * Bounds that handleTouchMoveDragging clamps the dragged center into. null means no bounds,
     * and the getMovable* helpers then fall back to 0 and the background size.
     */
    protected var movableRect : Rect? = null
    protected var setBoundsTime : Long = 0
    /**
     * When true, a single tap, a double tap or the start of a drag drops movableRect.
     */
    protected var releaseBoundsOnTouch : Boolean = false
    protected var initialOffsetX : Int = 0
    protected var initialOffsetY : Int = 0
    var supportDoubleTap : Boolean = false
    /**
     * Set from ptDragging at the moment a single or double tap is handled.
     */
    var tapPoint : Point? = null
        protected set

    var canMove = false
    var isDraggable = false
    /**
     * When true, the first move after touch down goes straight to handleLongTapAction instead of
     * waiting for the long-press timer, and touch up then skips tap recognition.
     */
    var immediateDraggingEnabled : Boolean = false
    var isDragging : Boolean = false
        protected set
    var isFixedPosition : Boolean = false
    /**
     * Makes ScreenBase frames centre on the display instead of the parent's width; see
     * moveObjPosition.
     */
    var supportScrollContainer : Boolean = false

    /**
     * While true, the attach and detach callbacks return early. handleOverlayModeChange sets it
     * around re-creating the overlay so the object is not torn down.
     */
    var isTemporaryDetach : Boolean = false
    protected var blockPetting : Boolean = false
    var isTouchable = true
    /**
     * Inverts which direction mirrors the bitmap. When false, Right is mirrored; when true, Left
     * is mirrored.
     */
    protected var needTurnSubFrames : Boolean = false

    /**
     * Pairs each request with one release. A second request is ignored while one is outstanding,
     * and clearObjResource releases only while this is true.
     */
    protected var isResourceRequesting = false
    protected var isControlInitialized : Boolean = false
    var needCache : Boolean = true
    protected var isTouchDown : Boolean = false
    protected var rtHit : Rect = Rect()
    protected var ignoreExternalScale : Boolean = false
    protected var isPetting : Boolean = false
    protected var longTapCommand : Command? = null
    protected var doubleTapCommand : Command? = null

    /**
     * Logical center asked for by callers or by dragging, before any frame offset is applied.
     */
    var objPosition = Point()
        protected set
    /**
     * Last final position that was pushed to layout. moveObjPosition skips the update when nothing
     * changed.
     */
    protected var lastObjPosition : Point = Point()
    /**
     * Actual center after frame offsets, screen modes and drag clamps are applied.
     */
    var finalObjPosition : Point = Point()
        protected set

    var viewScale = 1f
    var viewAlpha = 1f
    /**
     * Extra per-axis factor. It is dropped for event actions but kept when ignoreExternalScale is
     * set.
     */
    protected var etcScaleX = 1f
    protected var etcScaleY = 1f
    var distanceScale = 1f

    var petMoveMode : PetMoveMode = PetMoveMode.Free
        protected set
    /**
     * Starts Left or Right at random. The setter returns early on the same value, so a log entry
     * is written only when the direction really changes.
     */
    var petDirection : PetDirection = if (AppInstance.getRandomInt(2) == 0) PetDirection.Left else PetDirection.Right
        set(v) {
            if (field == v) return
            field = v
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Change Pet Direction : $v")
        }
    /**
     * Set in initControls: AppConfig.frameSkipRate in desktop mode, otherwise 0.
     */
    protected var frameSkipRate : Float  = 0f
    protected var skippedFrameCount : Int = 0
    protected var playedFrameCount : Int = 0
    protected var isEventAction : Boolean = false
    protected var currentAction : ObjAction? = null
    protected var currentFrame : ActionFrame? = null
    protected var currentBitmap : Bitmap? = null

    /**
     * Last left, top and size written to layout. updateObjPosition skips unchanged rects unless
     * forced.
     */
    protected var lastUpdateRect : Rect = Rect()
    /**
     * Used in desktop mode below API 31 only: a full-screen overlay that holds objImageView apart
     * from this view, which then acts only as the touch window.
     */
    protected var objImageContainer : FrameLayout? = null
    protected lateinit var objImageView: ObjImageView
    protected lateinit var windowManager: WindowManager
    /**
     * Tracks whether objImageContainer is currently added to the WindowManager; detach and
     * overlay-mode handling check it.
     */
    protected var objImageViewAttached = false
    protected var isHidingAction = false

    var isDesktopMode = false
        protected set
    protected var ignoreFirstFrame : Boolean = false

    /**
     * In dp. initControls converts it to pixels, so density 2 gives minPettingDistance 40.
     */
    protected val MIN_PETTING_DISTANCE = 20.0f
    /**
     * True from touch down (when petting is not blocked) until up or cancel. It keeps onTouchEvent
     * returning true.
     */
    protected var eventIntercepted : Boolean = false
    protected var minPettingDistance : Float = 0f
    /**
     * Position used for dragging, taps and the controlEvent callbacks. In relative drag it starts
     * at the object center; otherwise it follows the finger in parent or screen coordinates.
     */
    protected lateinit var ptDragging : Point
    /**
     * Last raw screen coordinate of the finger, used to compute deltas in relative drag.
     */
    protected lateinit var ptAbsDragging : Point
    /**
     * A key's presence means the state is on. The value false marks a temporary state and true a
     * persistent one; getObjState ignores the value.
     */
    protected lateinit var state : HashMap<String, Boolean>
    protected lateinit var touchRecognizer : TouchRecognizer
    /**
     * Set when a new frame changes the scaled size. It forces the next moveObjPosition to update
     * layout even if the center did not move.
     */
    protected var petSizeChanged : Boolean = false

    /**
     * object화면의 히트영역 얻기
     */
    fun getObjHitRect(rt : Rect) {
        // Converts the center to a top-left rect. For example, center (200,300) with size 100x80
        // gives (150,260,250,340).
        val l = finalObjPosition.x - (imageViewWidth / 2)
        val t = finalObjPosition.y - (imageViewHeight / 2)
        rt.set(l, t, l + imageViewWidth, t + imageViewHeight)
    }

    /**
     * tap 포인트 지정
     *
     */
    fun setTapPoint(x : Int, y : Int) {
        tapPoint = Point(x, y)
    }

    protected var setBoundsCommand : Command? = null

    /**
     * 펫상태 지정 ("g_"로 시작하면 전역상태)
     *
     * @param stateKey 상태키 ex) "touch"
     */
    fun setObjState(stateKey : String, value : Boolean) {
        // Keys starting with g_ go to GlobalStateManager. Other keys are stored locally with false
        // to mark them temporary, and false for value removes the key even if it was stored as
        // persistent.
        if (stateKey.startsWith("g_")) {
            GlobalStateManager.setGlobalState(stateKey, value)
        } else {
            if (value) {
                state[stateKey] = false
                if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Added : $stateKey")
            } else {
                state.remove(stateKey)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Removed : $stateKey")
            }
        }
    }

    /**
     * 프리뷰모드 설정
     */
    fun setIsPreview(bPreview : Boolean) {
        isPreview = bPreview
    }

    /**
     * 영구 펫상태 지정 ("g_"로 시작하면 전역상태)
     *
     * @param stateKey 상태키
     */
    open fun setObjPersistentState(stateKey : String, value : Boolean) {
        // Same routing as setObjState, but local keys are stored with true to mark them
        // persistent.
        if (stateKey.startsWith("g_")) {
            GlobalStateManager.setGlobalPersistentState(stateKey, value)
        } else {
            if (value) {
                state[stateKey] = true
                if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Added : $stateKey")
            } else {
                state.remove(stateKey)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Removed : $stateKey")
            }
        }
    }

    /**
     * 현재 펫상태 가져오기 (트리거키용)
     *
     * @param stateKey 펫상태키 ("g_"로 시작하면 전역상태)
     * @return true = ON, false = OFF
     */
    fun getObjState(stateKey : String) : Boolean {
        if (stateKey.startsWith("g_")) {
            return GlobalStateManager.getGlobalState(stateKey)
        } else {
            // Any local key that is present counts as on, whatever its stored value. Otherwise the
            // key's hash is checked against realtime states, and an unknown key (null) reads as
            // false.
            val hash = stateKey.hashCode()
            if (state.containsKey(stateKey)) {
                return true
            } else {
                return checkRealtimeState(hash) ?: false
            }
        }
    }

    /**
     * Returns null when the hash is not a realtime state. Subclasses can add cases and fall back
     * to this.
     */
    protected open fun checkRealtimeState(hash : Int) : Boolean? {
        when (hash) {
            Constants.STATE_HASH_NO_TOUCH -> return MyProfile.mpUserActionData.hasNoPetTouchToday()
        }
        return null
    }

    fun changeBaseImageScale(scale : Float) {
        baseImageScale = scale
    }

    fun getFinalScaleX(frameScale : Float) : Float {
        // The result depends on the mode. Event actions use only the base and frame scale;
        // ignoreExternalScale adds etcScaleX; otherwise viewScale and distanceScale are also
        // applied. For example, base 1.5, frame 2, etc 1, view 0.8, distance 0.5 gives 1.2, while
        // an event action gives 3.0.
        var fs = if (ignoreFrameScale) 1f else frameScale
        if (isEventAction) {
            return baseImageScale * fs
        } else if (ignoreExternalScale) {
            return baseImageScale * etcScaleX * fs
        }
        return baseImageScale * etcScaleX * fs * viewScale * distanceScale
    }

    fun getFinalScaleY(frameScale : Float) : Float {
        // Vertical counterpart of getFinalScaleX, using etcScaleY.
        var fs = if (ignoreFrameScale) 1f else frameScale
        if (isEventAction) {
            return baseImageScale * fs
        } else if (ignoreExternalScale) {
            return baseImageScale * etcScaleY * fs
        }
        return baseImageScale * etcScaleY * fs * viewScale * distanceScale
    }

    private fun detachObjImageView() {
        // Only desktop mode below API 31 has a separate image container to remove.
        if (!isDesktopMode || isAboveSDK31) {
            return
        }
        if (!objImageViewAttached) {
            return
        }

        try {
            windowManager.removeView(objImageContainer)
        } catch (err : Throwable) {
            err.printStackTrace()
            if (Logger.canLog) Logger.writeLog("detachObjImageView - Exception : $err")
        }
        // The flag is cleared even if removal threw, so the next updateObjPosition attaches a
        // fresh container.
        objImageViewAttached = false
        if (Logger.canLog) Logger.writeLog( "detachObjImageView - Detached")
    }

    private fun attachObjImageView() {
        if (isAboveSDK31) {
            return
        }
        // Builds full-screen overlay params through ControlUtil. isTypePhone is then updated from
        // the window type actually chosen.
        val params = ControlUtil.getSystemWindowLayoutParams(0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager
                .LayoutParams.MATCH_PARENT, true, isTypePhone)
        isTypePhone = (params.type == ControlUtil.getLayoutFlag(true))

        params.gravity = Gravity.LEFT or Gravity.TOP
        // Set before addView and reset if adding the window fails.
        objImageViewAttached = true

        // objImageView is first taken out of any previous container, since a view can have only
        // one parent.
        objImageContainer?.removeView(objImageView)
        objImageContainer = FrameLayout(context)
        // Added at zero size; updateObjPosition later sets the real size and margins.
        objImageContainer?.addView(objImageView, FrameLayout.LayoutParams(0, 0));
        try {
            windowManager.addView(objImageContainer, params)
        } catch (err : Throwable) {
            objImageViewAttached = false
            if (Logger.canLog) Logger.writeLog("attachObjImageView - Exception : $err")
        }
        if (Logger.canLog) Logger.writeLog( "attachObjImageView - isTypePhone : $isTypePhone")
    }

    /**
     * Inflation constructor, always non-desktop. createViews must run last because it reads
     * isDesktopMode.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        needCache = true
        objPosition = Point()
        lastObjPosition = Point()
        finalObjPosition = Point()
        viewScale = 1f
        viewAlpha = 1f
        etcScaleX = 1f
        etcScaleY = 1f
        distanceScale = 1f
        petMoveMode = PetMoveMode.Free

        lastUpdateRect = Rect()
        isTouchable = true

        ptDragging = Point()
        ptAbsDragging = Point()
        state = HashMap()
        touchRecognizer = TouchRecognizer()
        isDesktopMode = false

        createViews()
    }

    /**
     * Programmatic constructor. desktopMode true turns this view into an overlay window positioned
     * through WindowManager.
     */
    constructor(context : Context, desktopMode : Boolean) : super(context) {
        needCache = true
        objPosition = Point()
        lastObjPosition = Point()
        finalObjPosition = Point()
        viewScale = 1f
        viewAlpha = 1f
        etcScaleX = 1f
        etcScaleY = 1f
        petMoveMode = PetMoveMode.Free

        lastUpdateRect = Rect()
        isTouchable = true

        ptDragging = Point()
        ptAbsDragging = Point()
        state = HashMap()
        touchRecognizer = TouchRecognizer()
        isDesktopMode = desktopMode
        ignoreFirstFrame = desktopMode

        createViews()
    }

    /**
     * 리소스정보를 설정하여 해당 객체를 생성
     * @param resType 리소스타입 ( ex) RES_KIND_PET)
     * @param objId 리소스id ( ex) gen_var1_b1_hat1)
     */
    open fun setResInfo(resType : String, objId : String) {
        // Stores the ids before requesting, so clearObjResource and onAttachedToWindow can reuse
        // them. The request is ignored if one is already outstanding.
        this.resType = resType
        this.objId = objId
        requestObjResource(resType, objId)
    }

    fun setInitialCenter(bCenter : Boolean, offsetX : Int, offsetY : Int) {
        // isInitialCenter is assigned first because its setter zeroes the offsets.
        isInitialCenter = bCenter
        initialOffsetX = offsetX
        initialOffsetY = offsetY
    }

    open fun setPetMoveMode(moveMode : PetMoveMode, bForceCenter : Boolean) {
        // When the mode is unchanged, the method returns early and isInitialCenter is left as it
        // was.
        if (petMoveMode == moveMode) return
        petMoveMode = moveMode
        isInitialCenter = bForceCenter
    }

    fun setMovableRect(rect: Rect?, time : Long, releaseOnTouch : Boolean) {
        movableRect = rect
        setBoundsTime = time
        releaseBoundsOnTouch = releaseOnTouch
        // Any running release timer is cancelled first. A new one starts only for a non-null rect
        // with a positive time; for example, time 3000 drops the bounds about 3 seconds later.
        clearSetBoundsTimer()
        if (movableRect != null && time > 0) {
            startSetBoundsTimer()
        }
    }

    protected fun startSetBoundsTimer() {
        clearSetBoundsTimer()
        // When the delay expires, the listener calls setMovableRect(null, 0, false), which clears
        // the bounds and the timer.
        setBoundsCommand = DelayCommand(setBoundsTime).listener { setMovableRect(null, 0, false) }.execute()
    }

    protected fun clearSetBoundsTimer() {
        // The field is nulled before cancel so that the cancel path sees no pending command.
        setBoundsCommand?.let {
            setBoundsCommand = null
            it.cancel()
        }
    }

    protected fun clearObjResource() {
        // Releases only an outstanding request. It relies on resType and objId having been set, as
        // setResInfo does before requesting.
        if (!isResourceRequesting) return
        ObjResManager.releaseObjResource(resType!!, objId!!, this)
        // Assigning null runs the objResource setter, which clears the controls.
        objResource = null
        isResourceRequesting = false
        currentBitmap = null
    }

    protected fun requestObjResource(resType: String, objId: String) {
        if (isResourceRequesting) return
        isResourceRequesting = true
        // The result arrives asynchronously or synchronously through onObjResourceResult.
        ObjResManager.requestObjResource(context, resType, objId, this)
    }

    override fun onTouchEvent(event: MotionEvent) : Boolean {
        // Masking strips the pointer index bits, so only the basic action is compared.
        val action = event.action and MotionEvent.ACTION_MASK
        if (Logger.canLog) Logger.writeLog(Logger.TAG_TOUCH, "onTouchEvent : $event")

        try {
            when(action) {
                MotionEvent.ACTION_DOWN -> {
                    handleTouchDown(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    handleTouchMove(event)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                    handleTouchUp(event)
                }
                MotionEvent.ACTION_CANCEL -> {
                    handleTouchCancel(event)
                }
            }
        } catch (err : Throwable) {
        }
        // While a touch is in progress, this returns true so the rest of the gesture keeps
        // arriving here. A touchable view otherwise returns false; super handles the event only
        // when touch is disabled.
        if (eventIntercepted || isTouchDown) {
            return true
        }
        if (isTouchable) {
            return false
        }
        return super.onTouchEvent(event)
    }

    private fun startPetting(touchType: TouchRecognizer.TouchType) {
        // petting 모드 진입

        if (isPetting) return

        // When petting is blocked, the whole touch is cancelled instead of entering petting.
        if (blockPetting) {
            handleTouchCancel(null)
            return
        }

        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Petting!!")

        // Pending long-tap and double-tap timers are cancelled so neither can fire during petting.
        clearLongTapCommand()
        clearDoubleTapCommand()
        isPetting = true
        handleStartPettingScenario()
        controlEvent?.onObjStartPetting(this, ptDragging)
    }

    private fun stopPetting() {
        // petting 모드 해제

        if (!isPetting) return
        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Stop Petting!!")
        // The flag is cleared before the callback, so a callback that calls stopPetting again
        // returns early.
        isPetting = false
        controlEvent?.onObjEndPetting(this, ptDragging)
    }

    private fun getEventPosX(event : MotionEvent, asRaw : Boolean) : Float {
        // In desktop mode the window itself moves, so raw screen coordinates are used. Otherwise
        // view-local x plus this view's left gives parent coordinates.
        return if (asRaw) event.rawX else event.x + left
    }

    private fun getEventPosY(event : MotionEvent, asRaw : Boolean) : Float {
        return if (asRaw) event.rawY else event.y + top
    }

    private fun handleTouchDown(event: MotionEvent) {
        // 터치다운 처리
        // 펫 터치 상태 설정("touch" 상태 true로 설정)
        // Stop Petting
        // 터치인식기에 터치시작 기록
        // 터치시작 위치 기록(드래깅용)
        // 드래그 가능하면 길게터치 타이머 설정 -> handleLongTapAction으로 연결

        if (!isTouchable) return
        // Marks the object as touched through the local state map; up and cancel remove the key.
        state["touch"] = true
        stopPetting()
        val eventX = getEventPosX(event, isDesktopMode)
        val eventY = getEventPosY(event, isDesktopMode)

        // Parents are told not to intercept only when petting is allowed.
        if (!blockPetting) {
            interceptTouchEvent(true)
        }
        isTouchDown = true
        // The recognizer always works in raw screen coordinates with event timestamps.
        touchRecognizer.touchStart(event.rawX.toInt(), event.rawY.toInt(), event.eventTime)
        ptAbsDragging.set(getEventPosX(event, true).toInt(), getEventPosY(event, true).toInt())
        val actualX = if (relativeDrag) objPosition.x else eventX.toInt()
        val actualY = if (relativeDrag) objPosition.y else eventY.toInt()
        ptDragging.set(actualX, actualY)

        // The long-press timer is armed only for draggable objects without immediate dragging.
        if (isDraggable && !immediateDraggingEnabled) {
            startLongTapCommand()
        }
        // Forced update while isTouchDown is true. In desktop mode below API 31, this makes the
        // touch window cover the whole background so moves outside the object are still received.
        updateObjPosition(finalObjPosition.x, finalObjPosition.y, true)
        requestLayout()
    }

    protected open fun handleSingleTapAction() {
        // 펫 싱글텝 처리 : 시작점기록, clearSetBounds, 시나리오실행, controlEvent 전송
        setTapPoint(ptDragging.x, ptDragging.y)
        // A pending double-tap timer is cancelled because it would otherwise call this method a
        // second time.
        clearDoubleTapCommand()
        if (releaseBoundsOnTouch) {
            setMovableRect(null, 0, false)
        }
        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Single Tap!!")
        handleSingleTapScenario()

        controlEvent?.onObjSingleTapped(this, ptDragging)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) : Boolean {
        // Claims every down and every event while a touch is active, so child views never receive
        // them.
        return if ((ev.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || isTouchDown) true else super.onInterceptTouchEvent(ev)
    }

    private fun interceptTouchEvent(bIntercept : Boolean) {
        // Asks ancestors not to intercept the gesture and records the choice for onTouchEvent.
        requestDisallowInterceptTouchEvent(bIntercept)
        eventIntercepted = bIntercept
    }

    private fun handleLongTapAction() {
        // 펫 길게터치(드래깅 시작) 처리 : 터치종류 체크, dragging 플래그 설정, 시나리오 실행, controlEvent 전송
        val touchType = touchRecognizer.analyzeTouchList(true, false)

        if (touchType == TouchRecognizer.TouchType.Tap) {
            if (Logger.canLog) Logger.writeLog( Logger.TAG_PET, "Start Dragging!!")
            isDragging = true
            clearLongTapCommand()
            handleLongTapScenario()
            if (releaseBoundsOnTouch) {
                setMovableRect(null, 0, false)
            }
            interceptTouchEvent(true)
            controlEvent?.onObjStartDragging(this, objPosition)
            // Moves straight to the drag point, so in absolute drag the object jumps under the
            // finger at once.
            moveObjPosition(ptDragging, false)
        } else {
            clearLongTapCommand()
        }
    }

    protected open fun handleDoubleTapAction() {
        // 펫 더블탭 처리 : 시작점기록, 시나리오실행, controlEvent 전송
        setTapPoint(ptDragging.x, ptDragging.y)
        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Double Tap!!")
        clearDoubleTapCommand()
        if (releaseBoundsOnTouch) {
            setMovableRect(null, 0, false)
        }
        handleDoubleTapScenario()
        controlEvent?.onObjDoubleTapped(this, ptDragging)
    }

    private fun handleTouchMoveDragging(event: MotionEvent) {
        // Relative drag adds the raw delta. For example, a previous raw point (100,200) and a new
        // one (110,195) shift ptDragging by (10,-5).
        if (relativeDrag) {
            val eventX = getEventPosX(event, true).toInt()
            val eventY = getEventPosY(event, true).toInt()
            ptDragging.offset(eventX - ptAbsDragging.x, eventY - ptAbsDragging.y)
            ptAbsDragging.set(eventX, eventY)
        } else {
            val eventX = getEventPosX(event, isDesktopMode).toInt()
            val eventY = getEventPosY(event, isDesktopMode).toInt()
            ptDragging.set(eventX, eventY)
        }

        // Clamps the center into the bounds. For example, with a rect spanning x 0..500, x 520
        // becomes 500.
        val rect = movableRect
        if (rect != null) {
            if (ptDragging.x < rect.left) {
                ptDragging.x = rect.left
            } else if (ptDragging.x > rect.right) {
                ptDragging.x = rect.right
            }
            if (ptDragging.y < rect.top) {
                ptDragging.y = rect.top
            } else if (ptDragging.y > rect.bottom) {
                ptDragging.y = rect.bottom
            }
        }
        // The listener may further adjust ptDragging in place before the move is applied.
        controlEvent?.onObjNeedLimitPosition(this, PositionType.Dragging, PositionMode.ObjBase, ptDragging, getBGWidth(), getBGHeight())
        moveObjPosition(ptDragging, false)
    }

    private fun handleTouchMove(event: MotionEvent) {
        // 펫 드래깅 처리 : 현재위치 갱신 및 위치보정, 드래깅 상태 갱신
        if (!isTouchDown) return

        // Moves are ignored unless this view saw the down. Dragging takes priority, then immediate
        // drag start, then the petting check.
        if (isDragging) {
            handleTouchMoveDragging(event)
        } else if (immediateDraggingEnabled) {
            handleLongTapAction()
        } else {
            // 펫 터치 -> 펫팅 처리
            checkStartPetting(event)
        }
    }

    private fun checkStartPetting(event: MotionEvent) {
        // 펫팅처리
        //  터치인식기에 move 노드 추가
        //  터치인식기 분석 -> startPetting 처리

        if (!isPetting) {
            // Each move is fed to the recognizer; any result other than None starts petting.
            val touchType = touchRecognizer.touchMove(event.rawX.toInt(), event.rawY.toInt(), event.eventTime)
            if (touchType != TouchRecognizer.TouchType.None) {
                startPetting(touchType)
            }
        }
    }

    private fun handleTouchCancel(event : MotionEvent?) {
        // 터치 캔슬처리 (터치업처리와 비슷)
        if (isDragging) {
            handleTouchUp(event)
        } else {
            if (!isTouchDown) return
            // Cleans up like touch up, but fires no tap, petting or drop events.
            isTouchDown = false

            state.remove("touch")
            clearLongTapCommand()
            clearDoubleTapCommand()
            interceptTouchEvent(false)
            updateObjPosition(finalObjPosition.x, finalObjPosition.y, true)

            requestLayout()
        }
    }

    private fun handleTouchUp(event : MotionEvent?) {
        // The guard prevents double processing when stopDragging, cancel and up overlap.
        if (!isTouchDown) return
        isTouchDown = false

        // Forced re-layout after isTouchDown is already false, so a desktop touch window shrinks
        // back to the object's touch size.
        moveObjPosition(objPosition, true)

        requestLayout()

        interceptTouchEvent(false)

        state.remove("touch")
        clearLongTapCommand()
        // Taps and petting are recognised only when no drag happened and immediate dragging is
        // off.
        if (!isDragging && !immediateDraggingEnabled) {
            if (isPetting) {
                stopPetting()
            } else {
                val touchType = touchRecognizer.touchEnd()

                if (touchType == TouchRecognizer.TouchType.Tap) {
                    // A pending double-tap timer means this is the second tap within the timeout.
                    if (doubleTapCommand != null) {
                        // 더블 클릭을 기다리던 중 클릭발생
                        handleDoubleTapAction()
                    } else if (supportDoubleTap) {
                        // 더블 클릭 시간만큼 기다려본다
                        startDoubleTapCommand()
                    } else {
                        // 일반 싱글터치를 처리
                        handleSingleTapAction()
                    }
                } else {
                    // A non-tap gesture that never started petting is reported as a short petting
                    // session, so both start and end events fire.
                    startPetting(touchType)
                    stopPetting()
                }
            }
        } else {
            // 펫 드래깅모드 해제
            if (Logger.canLog) Logger.writeLog( Logger.TAG_PET, "Eng Dragging!!")
            isDragging = false
            // Snaps to the nearer side. For example, with background width 1080 and image width
            // 200, x 400 goes to 100 and x 700 goes to 980.
            if (inDockingArea) {
                if (objPosition.x < getBGWidth() / 2) {
                    moveObjPosition(Point(imageViewWidth / 2, objPosition.y), true)
                } else {
                    moveObjPosition(Point(getBGWidth() - imageViewWidth / 2, objPosition.y), true)
                }
                inDockingArea = false
            }
            handleDropScenario()
            controlEvent?.onObjEndDragging(this, ptDragging)
        }
    }

    private fun startLongTapCommand() {
        clearLongTapCommand()
        // Uses the system long-press timeout. The listener nulls the field before acting, so
        // clearLongTapCommand inside handleLongTapAction does not cancel the running command.
        val longTime = ViewConfiguration.getLongPressTimeout().toLong()
        longTapCommand = DelayCommand(longTime).listener {
            longTapCommand = null
            handleLongTapAction()
        }.execute()
    }

    private fun clearLongTapCommand() {
        longTapCommand?.let {
            longTapCommand = null
            it.cancel()
        }
    }

    private fun startDoubleTapCommand() {
        clearDoubleTapCommand()
        // If no second tap arrives within the system double-tap timeout, the listener reports a
        // single tap.
        val doubleTime = ViewConfiguration.getDoubleTapTimeout().toLong()
        doubleTapCommand = DelayCommand(doubleTime).listener {
            doubleTapCommand = null
            handleSingleTapAction()
        }.execute()
    }

    private fun clearDoubleTapCommand() {
        doubleTapCommand?.let {
            doubleTapCommand = null
            it.cancel()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A temporary detach keeps everything alive. Otherwise the resource released on detach is
        // requested again.
        if (isTemporaryDetach) return

        isAttached = true
        if (objId != null) {
            requestObjResource(resType!!, objId!!)
        }
        // Registers for the same event id that onEventDispatched checks; handleRemoveFromParent
        // unregisters it.
        EventDispatcher.registerObserver(23, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handleRemoveFromParent()
    }

    protected var isAttached = false

    private fun handleRemoveFromParent() {
        // 해당 객체가 더 이상 필요없을 경우 object를 해제하기 위해 제거된다.
        if (isTemporaryDetach) return
        // Removes the separate image overlay before clearing timers, resources and listeners.
        detachObjImageView()
        isAttached = false
        clearAll(false)
        EventDispatcher.unregisterObserver(23, this)
    }

    open fun clearAll(bRemoveChild : Boolean) {
        // 해당 객체가 더 이상 필요없이 제거되야 할 때 호출
        // 이미지리소스 해제
        // 리스너 해제

        clearLongTapCommand()
        clearDoubleTapCommand()
        clearSetBoundsTimer()
        clearControls()
        clearObjResource()
        if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Clear All")
        resourceEvent = null
        controlEvent = null
        interceptTouchEvent(false)
    }

    open fun destroy() {
        // Drops the shown bitmap before releasing everything else.
        objImageView.setImageBitmap(null, false, false, false)
        clearAll(true)
    }

    fun stopDragging() {
        // Runs the touch-up path, which does nothing unless a touch is in progress.
        handleTouchUp(null)
    }

    protected open fun initControls() {
        // Runs once per resource and only when one is set. clearControls re-enables it.
        if (isControlInitialized) return
        if (objResource != null) {
            checkFleeState()
            isControlInitialized = true
            // minPettingDistance is computed from MIN_PETTING_DISTANCE here, once a resource is
            // present.
            minPettingDistance = getDp2px(MIN_PETTING_DISTANCE).toFloat()
            frameSkipRate = if (isDesktopMode) AppConfig.frameSkipRate else 0f
        }
    }

    fun checkFleeState() {
        // An unset value defaults to "1". The method leaves exactly one of "stay" or "not_stay"
        // present, both stored as persistent.
        val strFlee = PrefUtil.getConfigString("setting.home.flee", "1")!!
        if ("1" == strFlee) {
            state.remove("stay")
            state["not_stay"] = true
        } else {
            state["stay"] = true
            state.remove("not_stay")
        }
    }

    protected open fun clearControls() {
        // Only resets the flag, so the next initControls call runs again.
        isControlInitialized = false
    }

    protected fun getMovableLeft() : Int {
        // Without bounds, left and top are 0 and right and bottom are the background size.
        return movableRect?.let {
            return it.left
        } ?: 0
    }

    protected fun getMovableTop() : Int {
        return movableRect?.let {
            return it.top
        } ?: 0
    }

    protected fun getMovableRight() : Int {
        return movableRect?.let {
            return it.right
        } ?: getBGWidth()
    }

    protected fun getMovableBottom() : Int {
        return movableRect?.let {
            return it.bottom
        } ?: getBGHeight()
    }

    protected fun getBGWidth(): Int {
        // Desktop mode uses the last display size. Otherwise it uses the parent's layout width if
        // positive (a fixed size), else its measured width, and 0 without a parent.
        if (isDesktopMode) {
            return PetService.lastDisplaySize.x
        }
        return (parent as View?)?.let {
            val w = it.layoutParams.width
            if (w > 0) w else it.width
        } ?: 0
    }

    protected fun getBGHeight(): Int {
        if (isDesktopMode) {
            return PetService.lastDisplaySize.y
        }
        // Unlike getBGWidth, it uses only the measured height of the parent in non-desktop mode.
        return (parent as View?)?.height ?: 0
    }

    open fun moveObjPosition(point: Point, bForceUpdate: Boolean) {
        // 객체의 중심점이 point인 위치에 가도록 화면위치 조정
        objPosition.set(point.x, point.y)
        finalObjPosition.set(point.x, point.y)

        if (!ignorePositionOffset) {
            val frame = currentFrame
            if (frame != null) {
                // ScreenBase frames ignore the point and centre on the background. Random frames
                // pick any position inside it.
                when (frame.positionMode) {
                    PositionMode.ScreenBase -> {
                        var cx = getBGWidth() / 2
                        if (supportScrollContainer) {
                            // object가 배경의 중앙표시
                            (parent as View?)?.let { p ->
                                val lcXY = intArrayOf(0, 0)
                                p.getLocationInWindow(lcXY)
                                // Converts the display centre into parent coordinates. For
                                // example, display width 1080 with the parent at x -300 gives cx
                                // 840.
                                cx = DisplayUtil.getDisplayWidth(false) / 2 - lcXY[0]
                            }
                        }
                        finalObjPosition.x = cx
                        finalObjPosition.y = getBGHeight() / 2
                    }
                    PositionMode.Random -> {
                        finalObjPosition.x = AppInstance.getRandomInt(getBGWidth())
                        finalObjPosition.y = AppInstance.getRandomInt(getBGHeight())
                    }
                    else -> {}
                }
                val position = frame.position
                if (position != null) {	// 오브젝트중심점의 오프셋
                    // The offset is scaled like the image and mirrored with the bitmap. For
                    // example, offset 10 at scale 1.5 gives 15 px.
                    val dx = position.x * getFinalScaleX(frame.scaleX)
                    val bTurn = if (needTurnSubFrames) {
                        petDirection == PetDirection.Left
                    } else {
                        petDirection == PetDirection.Right
                    }
                    // On API 31 and above, non-event desktop frames apply the offset as an image
                    // translation inside the window, leaving the window centred on the logical
                    // point.
                    if (isDesktopMode && isAboveSDK31 && !isEventAction) {
                        objImageView.translationX = if (bTurn) -dx else dx
                        objImageView.translationY = position.y * getFinalScaleY(frame.scaleY)
                    } else {
                        if (bTurn) {
                            finalObjPosition.x -= dx.toInt()
                        } else {
                            finalObjPosition.x += dx.toInt()
                        }
                        finalObjPosition.y += (position.y * getFinalScaleY(frame.scaleY)).toInt()
                        if (isDesktopMode && isAboveSDK31) {
                            // Translation is reset so an offset from an earlier frame does not
                            // stay applied.
                            objImageView.translationX = 0F
                            objImageView.translationY = 0F
                        }
                    }
                } else if (isDesktopMode && isAboveSDK31) {
                    objImageView.translationX = 0F
                    objImageView.translationY = 0F
                }
            }
        }

        // While dragging, the object is kept from going above the top edge by at least half its
        // height, and docking pins x to an edge.
        if (isDragging) {
            if (inDockingArea) {
                if ((objPosition.x < (getBGWidth() / 2))) {
                    finalObjPosition.x = imageViewWidth / 2
                } else {
                    finalObjPosition.x = getBGWidth() - imageViewWidth / 2
                }
            }
            if ((finalObjPosition.y < imageViewHeight / 2)) {
                finalObjPosition.y = imageViewHeight / 2
            }
        }
        // Skips layout when the final position is unchanged, unless forced or the size changed.
        if (!(bForceUpdate || petSizeChanged) && finalObjPosition.x == lastObjPosition.x && finalObjPosition.y == lastObjPosition.y) {
            return // 위치 변화가 없으면 갱신하지 않음
        }

        updateObjPosition(finalObjPosition.x, finalObjPosition.y, true)
        requestLayout()
        petSizeChanged = false
        lastObjPosition.set(finalObjPosition.x, finalObjPosition.y)
        // Reports the requested point, not the offset final position.
        controlEvent?.onObjMoved(this, point)
    }

    protected fun applyCurrentFrame(action : ObjAction, frame : ActionFrame) {
        // 액션의 프레임을 적용
        // 펫 방향전환 처리 (needTurnSubFrames, isFloorControl(), isBGControl())

        val useCache = needCache && action.frames.size != 1 && !action.isCategory("event")
        var bitmap = objResource!!.getBitmapForFrame(frame, useCache)
        // If the load fails, the previous bitmap is reused so the object keeps showing its last
        // image.
        if (bitmap == null) {
            bitmap = currentBitmap
        }
        if (bitmap == null) {
            Logger.writeLog(Logger.TAG_RES, "Can't load bitmap : actionId-" + action.actionId + ", Filename : " + frame.filename)
            return
        }

        // The first bitmap ever shown forces a layout update below.
        val bFirst = (currentBitmap == null)
        currentBitmap = bitmap

        // Same mirroring rule as moveObjPosition: needTurnSubFrames selects which direction is
        // mirrored.
        val bTurn = needTurnSubFrames && petDirection == PetDirection.Left ||
                !needTurnSubFrames && petDirection == PetDirection.Right
        // Floor and background controls get floor handling except in preview.
        val bFloor = !isPreview && (isFloorControl() || isBGControl())

        objImageView.patternScale = baseImageScale
        objImageView.setImageBitmap(bitmap, bTurn, bFloor, !useCache)
        // For example, a 100x80 bitmap at final scale 1.5 gives 150x120.
        var w = (bitmap.width * getFinalScaleX(frame.scaleX)).toInt()
        var h = (bitmap.height * getFinalScaleY(frame.scaleY)).toInt()

        petSizeChanged = (w != imageViewWidth || h != imageViewHeight)

        // actionId 0 is treated as a hiding action; hidingChanged runs only on a transition.
        val bHiding = (action.actionId == 0)
        if (bHiding != isHidingAction) {
            isHidingAction = bHiding
            hidingChanged()
        }
        setImageViewSize(w, h, isHidingAction)

        // Re-applies the current frame's offset at the logical position.
        moveObjPosition(objPosition, bFirst)
    }

    protected open fun hidingChanged() {
        if (isDesktopMode && objImageContainer != null) {
            // Resizes the overlay container to 1x1 while hiding and to MATCH_PARENT (-1)
            // otherwise.
            val sz = if (isHidingAction) 1 else -1
            val params = ControlUtil.getSystemWindowLayoutParams(0, 0, sz, sz, true, isTypePhone)
            params.gravity = Gravity.LEFT or Gravity.TOP
            windowManager.updateViewLayout(objImageContainer, params)
        }
    }

    fun setImageViewSize(w : Int, h : Int, isHideAction : Boolean) {
        var newW = w
        // Floor and background controls span the background width outside preview; other objects
        // keep the scaled bitmap width.
        if (isPreview || !isBGControl() && !isFloorControl()) {
            newW = w
        } else {
            newW = getBGWidth()
        }
        imageViewWidth = newW
        imageViewHeight = h

        // A hiding action leaves no touch area and resets the remembered maximum.
        if (isHideAction) {
            maxViewWidth = 0
            maxViewHeight = 0
            touchWidth = 0
            touchHeight = 0
            return
        }

        if (isDesktopMode) {
            if (isAboveSDK31) {
                touchWidth = newW
                touchHeight = h
                if (!isEventAction) {
                    // Requires currentFrame to be set whenever a non-event frame is sized.
                    val frame = currentFrame!!
                    frame.position?.let { p ->
                        val fx = p.x * getFinalScaleX(frame.scaleX)
                        val fy = p.y * getFinalScaleY(frame.scaleY)
                        // The window is widened by twice the offset so the translated image fits
                        // either way. For example, width 150 with offset 20 gives 190.
                        touchWidth += (abs(fx) * 2).toInt()
                        touchHeight += (abs(fy) * 2).toInt()
                    }
                    // The touch size only grows during a non-event action.
                    maxViewWidth = kotlin.math.max(touchWidth, maxViewWidth)
                    maxViewHeight = kotlin.math.max(touchHeight, maxViewHeight)
                    touchWidth = maxViewWidth
                    touchHeight = maxViewHeight
                } else {
                    maxViewWidth = 0
                    maxViewHeight = 0
                }
            } else {
                touchWidth = newW
                touchHeight = h
            }
        } else {
            // For example, a 60 px wide image with minTouchSize 150 gets a 150 px touch width.
            touchWidth = if (newW < minTouchSize) minTouchSize else newW
            touchHeight = if (h < minTouchSize) minTouchSize else h
        }
    }

    fun recalcImageViewSize() {
        // Does nothing before the first bitmap is shown. It re-derives the size from current
        // scales and forces a move.
        val bitmap = currentBitmap ?: return

        val frame = currentFrame!!
        val w = (bitmap.width * getFinalScaleX(frame.scaleX)).toInt()
        val h = (bitmap.height * getFinalScaleY(frame.scaleY)).toInt()
        setImageViewSize(w, h, isHidingAction)
        moveObjPosition(objPosition, true)
    }


    override fun onObjResourceResult(resource: ObjResource?) {
        // Assigning the resource initialises controls before listeners hear it is ready, and the
        // position is then refreshed.
        if (resource != null) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Object Resource Ready - resType : ${resource.resType}, objId : ${resource.objInfo!!.objId}")
            objResource = resource
            resourceEvent?.onObjResourceReady(this)
            moveObjPosition(objPosition, false)
        } else {
            if (Logger.canLog) Logger.writeLog( Logger.TAG_PET, "Object Resource Load Failed - resType : $resType, objId : $objId")
            // On failure the resource stays null, and only the listener is told.
            resourceEvent?.onObjResourceFailed(this)
        }
    }

    protected open fun handleOverlayModeChange() {
        // 오버레이 창 타입이 바뀌면 이미지뷰 창을 다시 붙인다
        if (!objImageViewAttached) return
        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "handleOverlayModeChange")
        // Holds isTemporaryDetach so the detach and reattach do not tear down the object.
        isTemporaryDetach = true
        detachObjImageView()
        attachObjImageView()
        isTemporaryDetach = false
    }

    protected fun updateObjPosition(x : Int, y : Int, forceUpdate : Boolean = false) : Boolean {
        var bForceUpdate = forceUpdate
        // The keyguard state decides the overlay type. A change recreates the overlay and forces
        // this update.
        val typePhone = !PetService.lastKeyguardOn
        if (isDesktopMode && isTypePhone != typePhone) {
            isTypePhone = typePhone
            handleOverlayModeChange()
            bForceUpdate = true
        }

        // Converts the center to a top-left corner.
        var l = x - imageViewWidth / 2
        var t = y - imageViewHeight / 2
        if (!isPreview) {
            // Background controls sit at the origin, and floor controls at the bottom. For
            // example, background height 1920 and image height 300 give t 1620.
            if (isBGControl()) {
                l = 0
                t = 0
            }
            if (isFloorControl()) {
                t = getBGHeight() - imageViewHeight
                l = 0
            }
        }
        // Skips when left, top and size all match the last update.
        if (!bForceUpdate && lastUpdateRect.left == l && lastUpdateRect.top == t
                && lastUpdateRect.width() == imageViewWidth && lastUpdateRect.height() == imageViewHeight) {
            return false
        }
        lastUpdateRect.set(l, t, l + imageViewWidth, t + imageViewHeight)

        if (isDesktopMode) {
            val params : WindowManager.LayoutParams
            if (isAboveSDK31) {
                // On API 31 and above, the window is the touch rect centred on (x,y), and the
                // image is centred inside it.
                params = ControlUtil.getSystemWindowLayoutParams(x - touchWidth / 2, y - touchHeight / 2, touchWidth,
                        touchHeight, blockTouch, true)
                val imageParams = FrameLayout.LayoutParams(imageViewWidth, imageViewHeight)
                imageParams.gravity = Gravity.CENTER
                objImageView.layoutParams = imageParams
            } else {
                // Below API 31, the image lives in the separate container, placed by margins. This
                // window only takes touches and covers the whole background while a finger is
                // down.
                if (!objImageViewAttached) {
                    attachObjImageView()
                }
                val imageParams = FrameLayout.LayoutParams(imageViewWidth, imageViewHeight)
                imageParams.setMargins(l, t, 0, 0)
                objImageView.layoutParams = imageParams
                params = if (isTouchDown) {
                    ControlUtil.getSystemWindowLayoutParams(0, 0, getBGWidth(), getBGHeight(), blockTouch, true)
                } else {
                    ControlUtil.getSystemWindowLayoutParams(x - touchWidth / 2, y - touchHeight / 2, touchWidth,
                            touchHeight, blockTouch, true)
                }
            }
            try {
                // In desktop mode this view is itself a WindowManager window, so its params are
                // updated there.
                windowManager.updateViewLayout(this, params)
            } catch (err : Throwable) {
            }
        } else {
            // In a normal parent, margins place the image's top-left.
            val params = FrameLayout.LayoutParams(imageViewWidth, imageViewHeight)
            params.setMargins(l, t, 0, 0)
            // A fixed position keeps the existing margins and gravity, so only the size changes.
            if (isFixedPosition) {
                (layoutParams as FrameLayout.LayoutParams?)?.let {
                    params.setMargins(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
                    params.gravity = it.gravity
                }
            }
            layoutParams = params
        }
        return true
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 23) {
            // 환경설정 적용 이벤트이면 도망 설정을 다시 확인한다.
            checkFleeState()
        }
    }

    override fun onNeedObjImageBitmap(): Bitmap? {
        // Rebuilds the current frame's bitmap for the image view. Unlike applyCurrentFrame, the
        // cache choice here does not consider frame count.
        currentFrame ?: return null
        currentAction?.let {
            objResource?.let { res ->
                val useCache = needCache && !it.isCategory("event")
                return res.getBitmapForFrame(currentFrame!!, useCache)
            }
        }
        return null
    }

    // 시나리오 run 함수 전방 선언
    protected abstract fun handleSingleTapScenario()
    /**
     * Called from handleLongTapAction when a drag starts.
     */
    protected abstract fun handleLongTapScenario()
    /**
     * Called from startPetting once petting mode is entered.
     */
    protected abstract fun handleStartPettingScenario()
    /**
     * Called from handleTouchUp when a drag ends, after any docking snap.
     */
    protected abstract fun handleDropScenario()
    /**
     * Called from handleDoubleTapAction after the tap point is recorded.
     */
    protected abstract fun handleDoubleTapScenario()

    // object종류별 체크
    protected open fun isFloorControl() : Boolean {
        // When true outside preview, the image spans the background width and sits on its bottom
        // edge.
        return false
    }

    /**
     * When true outside preview, the image spans the background width at the top-left origin.
     */
    protected open fun isBGControl() : Boolean {
        return false
    }

    // 사운드 이펙트 전방 선언
    protected open fun playTapSound() {
        return
    }

    protected open fun playDoubleTapSound() {
        return
    }

    protected open fun playPickSound() {
        return
    }

    protected open fun playStartPettingSound() {
        return
    }

    protected open fun playDropSound() {
        return
    }

    protected fun createViews() {
        // The touch area floor is 50dp, and the base scale is density / 2, so density 3.0 gives
        // 1.5.
        minTouchSize = getDp2px(50f).toInt()
        windowManager = getContext()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        baseImageScale = resources.displayMetrics.density / 2.0f

        objImageView = ObjImageView(context)
        objImageView.setListener(this)

        // In non-desktop mode the image fills this view. On desktop API 31 and above, it is
        // centred at zero size until updateObjPosition sizes it. Below API 31 it is not added
        // here; attachObjImageView places it in the overlay container.
        if (!isDesktopMode) {
            addView(objImageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        } else {
            if (isAboveSDK31) {
                val params = FrameLayout.LayoutParams(0, 0)
                params.gravity = Gravity.CENTER
                addView(objImageView, params)
            }

        }
        if (SHOW_TOUCH_REGION) {
            setBackgroundColor(-R.anim.abc_fade_in)
        }
    }
}
