/*
 * Renders one doctor-bot chat row in a view holder: message text, time, date header, new-session
 * divider, profile image, numbered reply buttons and floating heart animations for point changes.
 * bindData stores the message and flags, then runs updateMessageText, updateNumbers and
 * updatePoint, and event 1001 reruns those same three steps when a chat with the same msgId
 * arrives. The animators list is state shared by startAnimate, its end listener and stopAnimate,
 * which empties it before a new burst or when the layout stops being ready. Clicks and selections
 * leave the holder only as EventDispatcher events.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.clicks
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.LayoutViewHolder
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.util.ColorUtil
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs

class DoctorChatViewHolder (parent: ViewGroup, layoutId: Int, var doctor: Doctor) : LayoutViewHolder(parent, layoutId) {
    /**
     * One floating heart and its animator. If getRandomInt(100) yields 0 to 99, each offset factor
     * lies from -1 to 0.98; for example 75 gives (75-50)/50 = 0.5.
     */
    class AnimItem(var tvPoint: TextView, var animator: ValueAnimator, var isPlus: Boolean) {
        var offsetX = (AppInstance.getRandomInt(100)-50)/50f
        var offsetY = (AppInstance.getRandomInt(100)-50)/50f
    }

    @SetViewId(R.id.tvNewSession)       lateinit var tvNewSession: TextView
    @SetViewId(R.id.flChatDate)         lateinit var flChatDate: FrameLayout
    @SetViewId(R.id.tvMessage)          lateinit var tvMessage: TextView
    @SetViewId(R.id.tvTime)             lateinit var tvTime: TextView
    /**
     * This view and the other nullable views may be absent, so every use is guarded and the
     * matching step is skipped.
     */
    @SetViewId(R.id.ivProfile)          var ivProfile: ImageView? = null
    @SetViewId(R.id.tvNickname)         var tvNickname: TextView? = null
    @SetViewId(R.id.tvDate)             lateinit var tvDate: TextView
    @SetViewId(R.id.flContainer)        var flContainer: FrameLayout? = null
    @SetViewId(R.id.btnSelect)          lateinit var btnSelect: View

    @SetViewId(R.id.llNumbers)          var llNumbers: LinearLayout? = null

    var invert = false
    var newSessionId = 0
    var message: Chat? = null
    /**
     * isLast gates the numbered buttons and the animated profile image; isCapturing forces the
     * static image even for the last row.
     */
    var isLast = false
    var isCapturing = false
    var captureMode = false
    /**
     * Hearts still running; stopAnimate and the end listener both remove entries from it, so an
     * entry present here means its view is not yet removed.
     */
    var animators = arrayListOf<AnimItem>()
    /**
     * 1001 carries an updated Chat, and 1004 clears the message highlight set by onMessageClick.
     */
    override fun getObservingEventIds(): IntArray? = intArrayOf(1001, 1004)

    override fun handleObservingEvent(eventId: Int, param: Any?) {
        when (eventId) {
            1001 -> {
                handleChatUpdated(param)
            }
            1004 -> {
                if (tvMessage.isSelected) tvMessage.isSelected = false
            }
        }
    }

    /**
     * Updates arriving before any bind, or for another msgId, are ignored; a param that is not a
     * Chat throws on the cast.
     */
    private fun handleChatUpdated(param: Any?) {
        message?.let { item->
            val chat = param as Chat
            if (chat.msgId != item.msgId) return
            message = chat

            val context = itemView.context

            updateMessageText(context)
            updateNumbers(chat.message)
            updatePoint(chat)
        }
    }

    /**
     * The select button stays hidden until bindData sees captureMode. A click before any bind
     * dispatches a null message.
     */
    init {
        btnSelect.visibility = View.GONE
        btnSelect.clicks {
            EventDispatcher.dispatchEvent(1015, message)
        }
    }
    fun bindData(position: Int, nextMessage: Chat?, message: Chat, captureMode: Boolean, invert: Boolean, newSessionId: Int) {
        this.message = message
        val time = MyTime(message.time)

        val context = itemView.context
        this.captureMode = captureMode
        this.invert = invert
        this.newSessionId = newSessionId

        tvTime.text = Constants.getEpisodeTime(message.time)
        tvTime.setTextColor(if (invert) 0xfff5f5f5.toInt() else 0xff333333.toInt())

        updateMessageText(context)
        updateNumbers(message.message)
        // A long press reuses the click path and returns true so the press is consumed.
        tvMessage.setOnLongClickListener {
            onMessageClick(it)
            true
        }

        // The date header shows when there is no next message or the next one falls on another
        // calendar day; 23:50 followed by 00:10 of the next day shows it.
        val isFirstMessage = if (nextMessage == null) true else {
            val nextTime = MyTime(nextMessage.time)

            if (time.monthDay != nextTime.monthDay || time.month != nextTime.month || time.year != nextTime.year)
                true
            else
                false
        }
        if (isFirstMessage) {
            flChatDate.visibility = View.VISIBLE
            // The month is printed plus one, treating it as zero-based.
            tvDate.text = String.format(context.getString(R.string.format_chat_date), time.month + 1, time.monthDay)
        } else {
            flChatDate.visibility = View.GONE
        }

        ivProfile?.let {
            if (!isCapturing) {
                if (isLast)
                    Constants.setChatbotListGifImage(it, doctor.imageUrl, this.doctor, false)
                else
                    Constants.setChatbotImage(it, doctor.imageUrl)
            }
            else
                Constants.setChatbotImage(it, doctor.imageUrl)
        }

        tvNickname?.let {
            it.text = doctor.nickname.replace("\n", " ")
            it.setTextColor(if (invert) 0xfff5f5f5.toInt() else 0xff333333.toInt())
        }

        // The divider shows only at the boundary: with newSessionId 40, message 40 and next 39
        // show it, while message 41 and next 40 hide it, as does newSessionId 0.
        val isInvisible =
            if (newSessionId == 0 || nextMessage == null || message.msgId < newSessionId || nextMessage.msgId >= newSessionId)
                true
            else
                false

        tvNewSession.visibility = if (isInvisible) View.GONE else View.VISIBLE

        btnSelect.visibility = if (captureMode) View.VISIBLE else View.GONE

        updatePoint(message)
    }

    @OnClick(ids = [R.id.ivProfile, R.id.tvNickname])
    fun onProfileClick(v: View) {
        EventDispatcher.dispatchEvent(1026, doctor)
    }

    /**
     * Requires a bound message. Empty text shows the animated dot drawable instead of words. Any
     * drawable set earlier is cleared once text exists.
     */
    private fun updateMessageText(context: Context) {
        val chat = message!!
        val msgStr = getAIChatMessage(context, chat)
        if (msgStr.isEmpty()) {
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = ""
            ControlUtil.setTextViewDrawable(context, tvMessage, R.drawable.anim_dot, true)
        } else {
            // Debug text goes on a new line below the message.
            if (!chat.debugMsg.isNullOrEmpty()) {
                tvMessage.text = "$msgStr\n${chat.debugMsg}"
            }
            else
                tvMessage.text = msgStr

            // Gravity is judged on the message alone, so "OK" is centred even with debug text
            // appended.
            tvMessage.gravity = if (msgStr.length <= 2) Gravity.CENTER else Gravity.CENTER_VERTICAL
            ControlUtil.setTextViewDrawable(context, tvMessage, 0, true)
            tvMessage.visibility = View.VISIBLE
        }
    }
    /**
     * States 5 and 6 replace the text with error strings; every other state shows the stored
     * message.
     */
    private fun getAIChatMessage(context: Context, chat: Chat): String {
        return when (chat.state) {
            5 -> context.getString(R.string.json_err_server_error)
            6 -> context.getString(R.string.gpt_error)
            else -> { chat.message }
        }
    }

    @OnClick(value = R.id.tvMessage, isSingle = true)
    fun onMessageClick(v: View) {
        tvMessage.isSelected = true
        EventDispatcher.dispatchEvent(1005, message)
    }

    /**
     * Matches one digit at the start of any line followed by '.', ',' or ')'. "1. a\n2) b" gives
     * "1" and "2", while "10." fails because '0' follows the digit.
     */
    fun getMatcher(message: String): Matcher {
        val pattern = Pattern.compile("^([0-9])[.,)]", Pattern.MULTILINE)
        return pattern.matcher(message)
    }
    /**
     * Only the last row shows buttons. Each distinct digit becomes one 30dp circle, at most five,
     * and a click dispatches 1016 with that digit.
     */
    private fun updateNumbers(message: String) {
        val llNumber = llNumbers ?: return
        if (!isLast) {
            llNumber.visibility = View.GONE
            return
        }

        var matcher = getMatcher(message)

        if (matcher.find()) {
            llNumber.visibility = View.VISIBLE
            llNumber.removeAllViews()

            var addedIds = HashMap<String, Boolean>()
            val context = llNumber.context
            val sizePx = getDp2px(30f)
            val lenTextSize = 15f
            do {
                val strId = matcher.group(1)

                if (addedIds.containsKey(strId))
                    // In a do-while, continue jumps to the loop condition, so the matcher still
                    // advances; "1. a\n2. b\n1. c" yields buttons 1 and 2.
                    continue

                addedIds[strId] = true

                val tvNumber = TextView(context)
                tvNumber.text = "$strId"
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lenTextSize)
                tvNumber.setTextColor(ColorUtil.getColor(R.color.colorText))
                tvNumber.gravity = Gravity.CENTER
                tvNumber.setBackgroundResource(R.drawable.bg_number_circle)
                tvNumber.setOnClickListener {
                    EventDispatcher.dispatchEvent(1016, tvNumber.text.toString())
                }
                val lp = LinearLayout.LayoutParams(sizePx, sizePx)
                // The first button sits flush and later ones get a 10dp left gap.
                if (addedIds.size == 1)
                    lp.setMargins(0, 0, 0, 0)
                else
                    lp.setMargins(getDp2px(10f), 0, 0, 0)

                llNumber.addView(tvNumber, lp)

            } while (matcher.find() && addedIds.size < 5)
        }
        else {
            llNumber.visibility = View.GONE
        }
    }

    private fun updatePoint(chat: Chat) {
        val container = flContainer ?: return
        val pointNum = chat.point

        // Zero leaves any hearts already running untouched.
        if (pointNum == 0) return

        val context = container.context
        if (Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "updatePoint : $pointNum")

        // Stopping first keeps a new burst from stacking on hearts from the previous bind.
        stopAnimate()
        val isPlus = pointNum > 0
        val ptNum = abs(pointNum)

        val size = (context.resources.displayMetrics.density * 15f).toInt()
        val margin = (40 * context.resources.displayMetrics.density).toInt()
        // When the date header is visible, the hearts start 70dp lower, below it.
        val dtOffset = if (flChatDate.visibility == View.VISIBLE) (70 * context.resources.displayMetrics.density).toInt() else 0
        val startOffset = (50 * context.resources.displayMetrics.density).toInt()+dtOffset

        // Hearts are staggered by 160 ms; a point of -3 gives three minus hearts starting at 0,
        // 160 and 320 ms.
        for (ii in 0 until ptNum) {
            val tvPoint = TextView(context)
            val lp = FrameLayout.LayoutParams(size, size)
            lp.setMargins(margin, startOffset, 0, 0)
            tvPoint.layoutParams = lp
            tvPoint.setBackgroundResource(R.drawable.img_heart_selector)
            tvPoint.isSelected = isPlus
            tvPoint.alpha = 0f
            container.addView(tvPoint)

            val startDelay = ii * 160L
            startAnimate(tvPoint, isPlus, startDelay)
        }
    }
    /**
     * Runs 0 to 1 over one second.
     */
    private fun startAnimate(tvPoint: TextView, isPlus: Boolean, startDelay: Long) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        val animItem = AnimItem(tvPoint, animator, isPlus)

        animators.add(animItem)

        animator.startDelay = startDelay

        animator.addUpdateListener(object: AnimUtil.SimpleValueAnimationUpdateListener(animItem) {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val progress = animation.animatedValue as Float
                // Once past 5% the point is reset to 0, so a later bindData or 1001 update hits
                // the zero check in updatePoint and does not replay the burst.
                if (progress > 0.05) {
                    val msg = message!!
                    if (msg.point != 0) {
                        msg.point = 0
                    }
                }
                updateAnimation(progress, data as AnimItem)
            }
        })
        animator.setTarget(tvPoint)
        animator.duration = 1000
        animator.addListener(object: AnimUtil.SimpleValueAnimationListener(animItem) {
            override fun onAnimationEnd(animation: Animator) {
                val animInfo = data as AnimItem

                // Cancel also ends the animator; stopAnimate has then already removed the entry,
                // so this check keeps removal from happening twice.
                if (!animators.contains(animInfo)) return

                animators.remove(animInfo)
                try {
                    // A view with no parent fails the cast and is swallowed by the catch.
                    val parent = animInfo.tvPoint.parent as ViewGroup
                    parent.removeView(animInfo.tvPoint)
                }
                catch (_: Throwable) {}
                message!!.point = 0
            }
        })
        animator.start()
    }
    /**
     * The list is copied and cleared before cancelling, so the end listeners fired by cancel find
     * nothing and return.
     */
    private fun stopAnimate() {
        val animInfos = ArrayList<AnimItem>(animators)

        animators.clear()
        for (item in animInfos) {
            item.animator.cancel()
            try {
                val parent = item.tvPoint.parent as ViewGroup
                parent.removeView(item.tvPoint)
            }
            catch (_: Throwable) {}
        }
    }

    /**
     * Hearts start at alpha 0 in updatePoint and stay hidden at progress 0. Plus hearts drift
     * right and up, grow to 1.5x, flip about Y and fade to 0.2 alpha. At 0.5 the scale is 1.25,
     * the alpha 0.6 and the rise 10dp plus the random offset.
     */
    internal fun updateAnimation(progress: Float, item: AnimItem) {
        val tvPoint = item.tvPoint
        if (progress == 0f) {
            tvPoint.alpha = 0f
            return
        }
        val fromOffset = getDp2px(10f)
        val baseOffsetX = fromOffset * item.offsetX * progress
        val baseOffsetY = getDp2px(5f) * item.offsetY * progress

        if (item.isPlus) {
            tvPoint.translationX = baseOffsetX + getDp2px(5f) * progress
            tvPoint.translationY = baseOffsetY - getDp2px(20f) * progress
            tvPoint.rotationY = 180f * progress
            val scale = 1f + progress * 0.5f
            tvPoint.scaleX = scale
            tvPoint.scaleY = scale
            tvPoint.alpha = 1f - progress * 0.8f
        } else {
            // Minus hearts sink instead, with vertical travel damped to 30%, and shrink to 0.7x.
            tvPoint.translationX = baseOffsetX + getDp2px(5f) * progress
            tvPoint.translationY = (baseOffsetY + getDp2px(15f) * progress) * 0.3f
            tvPoint.rotationY = 180f * progress
            val scale = 1f - progress * 0.3f
            tvPoint.scaleX = scale
            tvPoint.scaleY = scale
            tvPoint.alpha = 1f - progress * 0.8f
        }
    }

    override fun handleOnLayoutReadyChanged(isReady: Boolean) {
        super.handleOnLayoutReadyChanged(isReady)
        // Ending the hearts when the layout stops being ready keeps them from running on a row
        // that is not shown.
        if (!isReady) {
            stopAnimate()
        }
    }

    /**
     * On each side where isTopSide or isBottomSide is false, a -2dp margin pulls the select button
     * past its row edge.
     */
    fun updateCaptureInfo(isSelected: Boolean, isTopSide: Boolean, isBottomSide: Boolean) {
        btnSelect.isSelected = isSelected
        var paddingTop = if (isTopSide) 0 else getDp2px(-2f)
        var paddingBottom = if (isBottomSide) 0 else getDp2px(-2f)

        val lp = btnSelect.layoutParams as FrameLayout.LayoutParams
        lp.setMargins(0, paddingTop, 0, paddingBottom)
        btnSelect.layoutParams = lp
    }
}
