/*
 * A slide-in side menu overlay that shows a Doctor's profile, love points, call names and
 * gesture/emoticon switches, and reports each menu action as event 1014 with a string tag through
 * EventDispatcher. The first assignment of doctor inflates the layout and binds views by
 * annotation; later assignments only rebind data. show() and hide() move the body panel's
 * translationX and the background alpha together. The background alpha doubles as the "open
 * fraction" that the animations start from and that drags update. While showing,
 * dispatchTouchEvent can take over a leftward gesture and settle the panel on release, and
 * observers registered while open trigger a rebind on any dispatched event.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.global.Constants

import kotlin.math.abs

class ChatMenuView : FrameLayout, OnEventDispatchedListener {

    /**
     * None means no gesture is tracked, Checking means a down was seen but the direction is still
     * undecided, and Dragging means this view owns the rest of the gesture.
     */
    enum class TouchState {
        None,
        Checking,
        Dragging
    }

    var isDragging = false
    /**
     * Guards registerObservers and clearObservers so each set of five registrations is added or
     * removed once per open/close cycle.
     */
    var isObserving = false

    /**
     * True when the down landed right of the panel's width; a release there without dragging
     * closes the menu.
     */
    var touchOutside = false
    var touchState = TouchState.None
    /**
     * Distance in pixels that a move must exceed before the gesture is classified.
     */
    var threshold = 20f.dp2px
    /**
     * Smoothed horizontal speed in pixels per second, where negative means leftward.
     */
    var dragSpeed = 0f
    var lastDragTime = 0L
    var lastDragX = 0f

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    /**
     * Stays null until the first doctor assignment, and the doctor setter uses that to decide
     * whether to inflate.
     */
    var contentView: ViewGroup? = null
    var isShowing:Boolean = false
    /**
     * Kept so show() can stop a running close before its end listener sets GONE and sends
     * onCloseMenu.
     */
    private var hideAnimator: ValueAnimator? = null

    @SetViewId(R.id.vBG)
    lateinit var vBG: View

    @SetViewId(R.id.flBodyPanel)
    lateinit var flBodyPanel: FrameLayout

    @SetViewId(R.id.ivProfile)
    lateinit var ivProfile: ImageView

    @SetViewId(R.id.tvNickname)
    lateinit var tvNickname: TextView

    @SetViewId(R.id.tvLovePoint)
    lateinit var tvLovePoint: TextView

    @SetViewId(R.id.tvPointDesc)
    lateinit var tvPointDesc: TextView

    @SetViewId(R.id.tvCallMe)
    lateinit var tvCallMe: TextView

    @SetViewId(R.id.tvCallPet)
    lateinit var tvCallPet: TextView

    @SetViewId(R.id.llRecharge)
    lateinit var llRecharge: LinearLayout

    @SetViewId(R.id.switchGesture)
    lateinit var switchGesture: SwitchCompat

    @SetViewId(R.id.switchEmoticon)
    lateinit var switchEmoticon: SwitchCompat

    var doctor: Doctor? = null
        set(v) {
            field = v
            if (contentView == null) {
                initControls(context)
            } else {
                updateData()
            }

        }

    var ptDownX = 0f
    var ptDownY = 0f

    /**
     * The layout is inflated without attaching and then added at full size; connectViewIds must
     * run before updateData, because the lateinit views would throw if read unbound.
     */
    fun initControls(context: Context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_chat_menu, this, false) as ViewGroup
        addView(contentView!!, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        AnnotationUtil.connectViewIds(this, contentView!!)

        updateData()
    }

    private fun updateData() {
        // When doctor is null nothing is rebound.
        doctor?.let {doctor ->
            val chatbotName = doctor.nickname
            val userName = doctor.userName
            val color = doctor.pastelColor
            val imageUrl = doctor.imageUrl

            flBodyPanel.setBackgroundColor(color)
            Constants.setChatbotImage(ivProfile, imageUrl)
            tvNickname.text = chatbotName
            tvLovePoint.text = doctor.heartStr + " " + doctor.lovePointStr

            // Each [[...]] placeholder in the string resource is swapped for a doctor value, with
            // case-sensitive matching.
            tvPointDesc.text = context.getString(R.string.chat_point_status)
                .replace("[[CHATBOT_NAME]]", chatbotName, false)
                .replace("[[USER_NAME]]", userName, false)
                .replace("[[LOVE_POINT]]", doctor.lovePoint.toString(), false)
                .replace("[[NICKNAME]]", doctor.getCallMe(false), false)

            // The hint shows when the call-name text is empty.
            tvCallMe.hint = userName
            tvCallMe.text = doctor.getCallMe(true)

            tvCallPet.hint = doctor.nickname
            tvCallPet.text = doctor.getCallPet(true)

            switchGesture.isChecked = doctor.useGesture
            // The listener is reattached on every rebind; toggling writes the value back into the
            // doctor and rebinds the whole view.
            switchGesture.setOnCheckedChangeListener { _, isChecked ->
                doctor.useGesture = isChecked
                updateData()
            }

            switchEmoticon.isChecked = doctor.useEmoticon
            switchEmoticon.setOnCheckedChangeListener { _, isChecked ->
                doctor.useEmoticon = isChecked
                updateData()
            }
        }
    }

    /**
     * Listeners are removed before cancel so the pending hide's end callback cannot set GONE after
     * reopening. Resetting alpha to 0 makes the show animation start from closed and run its full
     * 400 ms.
     */
    fun show() {
        hideAnimator?.removeAllListeners()
        hideAnimator?.cancel()
        vBG.alpha = 0f
        flBodyPanel.translationX = -DisplayUtil.getDisplayWidth(false).toFloat()

        startShowAnimation()
        registerObservers()
    }

    private fun startShowAnimation() {
        isShowing = true
        EventDispatcher.dispatchEvent(1014, "onOpenMenu")

        val alpha = getDragOffset()
        // Duration scales with the distance left to open, so starting at an open fraction of 0.3
        // gives (1 - 0.3) * 400 = 280 ms.
        val duration = (((1f - alpha) * 400).toLong())

        val animator = ValueAnimator.ofFloat(alpha, 1f)
        animator.duration = duration
        animator.interpolator = DecelerateInterpolator()

        animator.setTarget(flBodyPanel)
        animator.addUpdateListener(object: AnimUtil.SimpleValueAnimationUpdateListener(null) {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val w = flBodyPanel.width
                // Frames are skipped before the panel is laid out, since a zero width would leave
                // it at translationX 0 regardless of progress.
                if (w == 0) return

                val viewAlpha = animation.animatedValue as Float
                // Progress 0.5 with width 800 puts the panel at -400, half hidden to the left.
                flBodyPanel.translationX = (-1f + viewAlpha) * w
                vBG.alpha = viewAlpha
            }
        })
        animator.start()
    }

    fun hide() {
        isShowing = false

        // Duration is proportional to how open the menu is: fully open gives 400 ms, and an open
        // fraction of 0.25 gives 100 ms.
        val duration = (getDragOffset() * 400).toLong()
        val alphaAnimation = AlphaAnimation(getDragOffset(), 0f).apply {
            this.duration = duration
        }
        vBG.startAnimation(alphaAnimation)

        val animator = ValueAnimator.ofFloat(getDragOffset(), 0f)
        hideAnimator = animator
        // The ValueAnimator runs 5 ms longer than the AlphaAnimation on the background.
        animator.duration = duration+5
        animator.interpolator = DecelerateInterpolator()

        animator.setTarget(flBodyPanel)
        animator.addUpdateListener(object: AnimUtil.SimpleValueAnimationUpdateListener(null) {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val alpha = animation.animatedValue as Float
                flBodyPanel.translationX = (-1f + alpha) * flBodyPanel.width
                vBG.alpha = alpha
            }
        })
        animator.addListener(object: AnimUtil.SimpleValueAnimationListener(null) {
            override fun onAnimationEnd(animation: Animator) {
                // Runs only if the animator finishes without show() having stripped this listener.
                visibility = GONE
                EventDispatcher.dispatchEvent(1014, "onCloseMenu")
            }
        })

        animator.start()

        // Observers are dropped as soon as the close starts, not when its animation ends.
        clearObservers()
    }


    /**
     * Unregistering here stops the dispatcher from calling updateData on a view that is off the
     * window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearObservers()
    }

    private fun registerObservers() {
        if (isObserving) return
        isObserving = true

        EventDispatcher.registerObserver(1009, this)
        EventDispatcher.registerObserver(1013, this)
        EventDispatcher.registerObserver(1011, this)
        EventDispatcher.registerObserver(1012, this)
        EventDispatcher.registerObserver(1024, this)
    }

    private fun clearObservers() {
        if (!isObserving) return
        isObserving = false

        EventDispatcher.unregisterObserver(1009, this)
        EventDispatcher.unregisterObserver(1013, this)
        EventDispatcher.unregisterObserver(1011, this)
        EventDispatcher.unregisterObserver(1012, this)
        EventDispatcher.unregisterObserver(1024, this)
    }

    /**
     * Background alpha is the open fraction from 0 to 1, kept in step with translationX by both
     * animators and dragBodyPanel.
     */
    private fun getDragOffset(): Float {
        return vBG.alpha
    }

    /**
     * 메뉴 slide-in/slide-out 제스처 처리.
     *
     * 처리 순서:
     * 1) ACTION_DOWN 에서 touchState 를 Checking 으로 변경
     * 2) ACTION_MOVE 로 이동 방향을 검사하여
     *    좌측 이동은 drag 처리 / 우측이나 상하 이동은 하위 view 에 전달
     * 3) drag 를 채택한 경우 touchState = Dragging 으로 변경, drag 시작
     * 4) dragging 중 touch 이동에 따라 body panel 의 translationX 를 변경
     * 5) ACTION_UP, ACTION_CANCEL 시 body panel 을 닫거나 연다
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While hidden, every touch passes straight through, so gestures are only intercepted on
        // an open menu.
        if (!isShowing) return super.dispatchTouchEvent(ev)

        var processed = true

        // Masking drops the pointer index so multi-touch actions compare as their base action.
        val action = ev.action and MotionEvent.ACTION_MASK

        // Ends both Checking and Dragging gestures; finishDrag settles the panel only after a
        // drag.
        if (touchState != TouchState.None && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            val dragging = (touchState == TouchState.Dragging)
            touchState = TouchState.None

            if (dragging) finishDrag(ev)

            // After a drag the release is consumed, because the children already received a
            // cancel.
            if (dragging) return true

            // A tap whose down and up both land right of the panel closes the menu; any other
            // release goes to the children.
            if (touchOutside && ev.rawX > flBodyPanel.width) {
                hide()
                return true
            }
            return super.dispatchTouchEvent(ev)
        }

        when (touchState) {
            TouchState.None -> {
                if (action == MotionEvent.ACTION_DOWN) {
                    dragSpeed = 0f

                    touchState = TouchState.Checking
                    ptDownX = ev.rawX
                    ptDownY = ev.rawY

                    touchOutside = (ptDownX > flBodyPanel.width)
                }

                // The down always reaches the children so ordinary taps on menu items still work.
                processed = super.dispatchTouchEvent(ev)
            }
            TouchState.Checking -> {
                if (action == MotionEvent.ACTION_MOVE) {
                    updateTouchState(ev)
                }
                processed = super.dispatchTouchEvent(ev)
                // The move that starts the drag is delivered first, and then a cancel copy is sent
                // so the children drop pressed or scroll states; the copy is recycled because
                // obtain allocates it.
                if (touchState == TouchState.Dragging) {
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                }
            }
            TouchState.Dragging -> {
                // While dragging, children get no events and the gesture reports itself handled.
                if (action == MotionEvent.ACTION_MOVE) {
                    updateDrag(ev)
                }
            }
        }

        return processed
    }

    /**
     * Vertical or rightward movement beyond the threshold returns the gesture to None, which hands
     * it to the children for good. With a 60 px threshold, a move of (-70, 10) starts a drag,
     * while (-70, 65) is released because the vertical check comes first.
     */
    private fun updateTouchState(ev: MotionEvent) {
        val diffX = ev.rawX - ptDownX
        val diffY = ev.rawY - ptDownY

        if (diffX > threshold || abs(diffY) > threshold) {
            touchState = TouchState.None
            return
        }

        if (diffX < -threshold) {
            touchState = TouchState.Dragging
            startDrag(ev)
            return
        }
    }

    /**
     * When called while showing, the panel is snapped to fully open; otherwise it is placed
     * off-screen by the display width minus its left margin, with the background transparent.
     */
    fun startDrag(ev: MotionEvent) {
        registerObservers()

        isDragging = true

        lastDragX = ev.rawX
        lastDragTime = ev.eventTime
        dragSpeed = 0f

        if (!isShowing) {
            vBG.alpha = 0f

            val params = flBodyPanel.layoutParams as LayoutParams
            val left = params.leftMargin

            val w = DisplayUtil.getDisplayWidth(false) - left
            flBodyPanel.translationX = (-w).toFloat()
        } else {
            vBG.alpha = 1f
            flBodyPanel.translationX = 0f
        }
    }

    fun updateDrag(ev: MotionEvent) {
        val deltaX = (ev.rawX - lastDragX)
        // A move with no horizontal change leaves the time and position samples untouched.
        if (deltaX == 0f) return

        val intv = ev.eventTime - lastDragTime

        val speed = if (intv == 0L) 0f else deltaX * 1000 / intv
        // Each new sample is weighted 3:1 against the running value, so -600 followed by a -1000
        // sample gives (-600 - 3000) / 4 = -900. A value of exactly 0 is replaced rather than
        // averaged.
        dragSpeed = if (dragSpeed != 0.0f) (dragSpeed + speed * 3) / 4 else speed

        dragBodyPanel(deltaX)

        lastDragX = ev.rawX
        lastDragTime = ev.eventTime
    }

    private fun dragBodyPanel(dx: Float) {
        val w = flBodyPanel.width
        if (w == 0) return
        // Position is clamped between fully hidden (-width) and fully open (0). The background
        // alpha follows it, so with width 800 and -200 the alpha is 0.75.
        val translationX = Math.min(0f, Math.max(-w.toFloat(), (flBodyPanel.translationX + dx)))

        flBodyPanel.translationX = translationX
        vBG.alpha = (w + translationX) / w
    }

    fun finishDrag(ev: MotionEvent) {
        val dragOffset = getDragOffset()

        // Choice uses the open fraction plus the smoothed speed. In the showing branch, a fraction
        // of 0.9 closes over 360 ms, while 0.97 at -300 px/s reopens.
        if (!isShowing) {
            if (dragOffset > 0.1f || dragSpeed < (-200f).dp2px) {
                startShowAnimation()
            } else {
                hide()
            }
        } else {
            if (dragOffset < 0.95f || dragSpeed > 200f.dp2px) {
                hide()
            } else {
                startShowAnimation()
            }
        }
    }

    /**
     * observer pattern 의 event handler
     */
    override fun onEventDispatched(eventId: Int, tag: Any?) {
        // Every registered event id rebinds the same way, and the tag is ignored.
        updateData()
    }

    /**
     * Each menu click sends event 1014 with its own tag; only selectBG also closes the menu.
     */
    @OnClick(R.id.llOpenChat)
    fun onOpenChatClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "openChat")
    }

    @OnClick(R.id.llSelectBG)
    fun onSelectBGClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "selectBG")
        hide()
    }

    @OnClick(R.id.llChatInfo)
    fun onChatInfoClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "chatInfo")
    }

    @OnClick(R.id.llCallMe)
    fun onCallMeClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "changeCallMe")
    }

    @OnClick(R.id.llCallPet)
    fun onCallPetClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "changeCallPet")
    }

    @OnClick(R.id.llRecharge)
    fun onRechargeClick(v: View) {
        EventDispatcher.dispatchEvent(1014, "recharge")
    }
}
