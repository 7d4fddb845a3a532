/*
 * Shows a popup where the user picks or types a chat topic for a Doctor, then moves the doctor
 * into the topic stage. createView inflates the layout, binds the annotated view fields, restores
 * any saved topic and builds tappable chips from the favorites and dislikes lines of the doctor's
 * profile. The Start button is enabled only while the trimmed input is non-empty. Pressing Start
 * and tapping a chip both lead to startTopic. Its block stores the topic and adds a chat message,
 * and the popup closes and the stage changes only in that command's listener.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.chatbot.data.CooltimeManager
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.data.StageType
import com.qualavik.mylittlepet.chatbot.db.AddChatCommand
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.db.ChatRoom
import com.qualavik.mylittlepet.chatbot.db.ResetUnreadCommand
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.util.ColorUtil

class TopicPopupView(context: Context, controller: LightPopupViewController, val doctor: Doctor): LightPopupView(context, controller) {
    @SetViewId(R.id.vScroll)
    lateinit var vScroll: View
    @SetViewId(R.id.vOverflow)
    lateinit var vOverflow: OverflowLayout
    @SetViewId(R.id.etTopic)
    lateinit var etTopic: EditText
    @SetViewId(R.id.btnStart)
    lateinit var btnStart: View

    override fun createView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.popup_topic, this, false)
        // Fills the @SetViewId lateinit fields from the inflated view, so it must run before any
        // line below touches etTopic, vOverflow, vScroll or btnStart.
        AnnotationUtil.connectViewIds(this, view)
        etTopic.filters = arrayOf(InputFilter.LengthFilter(Constants.getAdjustedTextLength(Constants.systemLang, 15)))
        etTopic.addTextChangedListener(object: SimpleTextWatcher(){
            override fun afterTextChanged(p0: Editable) {
                updateStartEnable()
            }
        })
        // An empty saved topic leaves the field blank rather than calling setText, so the watcher
        // never fires in that case.
        if (doctor.topic.isNotEmpty()) {
            etTopic.setText(doctor.topic)
        }
        initFavorites()
        // Sets the initial button state, which matters when no setText ran above and the watcher
        // never fired.
        updateStartEnable()
        return view
    }

    // Collects the comma-separated items following the Korean or English prefix up to the end of that line
    private fun extractProfileItem(profile: String, korPrefix: String, engPrefix: String, items: ArrayList<String>) {
        if (StringUtil.isEmpty(profile))
            return

        // The Korean prefix wins, and the English one is searched only when the Korean one is
        // absent.
        var startIndex = profile.indexOf(korPrefix)
        var prefixLength = korPrefix.length
        if (startIndex < 0) {
            startIndex = profile.indexOf(engPrefix)
            prefixLength = engPrefix.length
        }
        if (startIndex < 0) return

        // The newline is searched from the prefix onward, so only that one line is read, or the
        // rest of the text if it is the last line.
        var endIndex = profile.indexOf("\n", startIndex)
        if (endIndex < 0) {
            endIndex = profile.length
        }
        val favStr = profile.substring(startIndex + prefixLength, endIndex).trim().split(",").filter{it.trim().isNotEmpty()}
        items.addAll(favStr)
    }

    private fun initFavorites() {
        val profile = doctor.profile
        if (!StringUtil.isEmpty(profile)) {
            val favorites = ArrayList<String>()
            extractProfileItem(profile, "좋아하는 것:", "Favorites:", favorites)
            extractProfileItem(profile, "싫어하는 것:", "Dislikes:", favorites)

            // Chips are capped at the display width minus 80dp and are ellipsized past that.
            val widthLimit = DisplayUtil.getDisplayWidth(false) - getDp2px(80f)
            val textColor = ColorUtil.getColor(R.color.colorText)
            val height = getDp2px(40f)
            val padding = getDp2px(15f)
            val background = context.getDrawable(R.drawable.bg_topic_item)

            favorites.forEach { favorite ->
                val text = favorite.trim()
                if (text.isNotEmpty()) {
                    val frame = FrameLayout(context)
                    // Each chip gets its own copy of the background from the shared drawable's
                    // constant state, so chips do not share one drawable instance. If there is no
                    // constant state, the drawable is loaded again.
                    frame.background = background?.constantState?.newDrawable() ?: context.getDrawable(R.drawable.bg_topic_item)
                    val textView = TextView(context)
                    textView.text = text
                    textView.maxWidth = widthLimit
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
                    textView.setTextColor(textColor)
                    textView.gravity = Gravity.CENTER
                    textView.ellipsize = TextUtils.TruncateAt.END
                    textView.maxLines = 1
                    textView.setPadding(padding, 0, padding, 0)
                    frame.addView(textView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height))
                    vOverflow.addView(frame)
                    // The click sits on the TextView, not the frame, and passes the already
                    // trimmed chip text as the topic.
                    textView.setOnClickListener {
                        startTopic((it as TextView).text.toString())
                    }
                }
            }
        }
        // The chip area stays hidden when the profile is empty or yields no usable items.
        val showScrollView = vOverflow.childCount > 0
        vScroll.visibility = if (showScrollView) View.VISIBLE else View.GONE
        if (showScrollView) {
            val availableWidth = DisplayUtil.getDisplayWidth(false) - getDp2px(80f)
            val viewSize = DisplayUtil.getViewSize(vOverflow, availableWidth)
            // The chips are measured at the same width limit. Only content taller than 200dp caps
            // the scroll view at 200dp, and shorter content keeps the layout's own height.
            if (viewSize.y > getDp2px(200f)) {
                val params = vScroll.layoutParams
                params.height = getDp2px(200f)
                vScroll.layoutParams = params
            }
        }
    }

    private fun updateStartEnable() {
        val text = etTopic.text.toString().trim()
        // Whitespace-only input counts as empty, so it disables Start and dims it to half alpha.
        val enable = text.length > 0
        btnStart.isEnabled = enable
        btnStart.alpha = if (enable) 1f else 0.5f
    }

    @OnClick(R.id.btnCancel)
    fun onCancelClick(v: View) {
        closePopupView()
    }

    @OnClick(R.id.btnStart)
    fun onStartClick(v: View) {
        val topic = etTopic.text.toString().trim()
        startTopic(topic)
    }

    private fun startTopic(topic: String) {
        (baseActivity as BaseAppActivity).checkGeneralTokenAndRun({
            // The topic is written to doctor only inside the block handed to
            // checkGeneralTokenAndRun, not before it.
            doctor.topic = topic
            doSpecialChat(getString(R.string.situation_start_topic), StageType.stage_topic)
        })
    }

    private fun doSpecialChat(message: String, stageType: StageType) {
        EventDispatcher.dispatchEvent(1018, null)

        val chat = Chat(doctor.id, doctor.id, 0, message).apply {
            state = 4
            this.noHistory = true
        }

        val cmd = AddChatCommand(chat)
        // The popup is closed only in this listener on the add command. After that, unread is
        // reset, the stage changes and use time is added, in that order.
        cmd.listener {

            closePopupView()
            ResetUnreadCommand(ChatRoom(doctor.id)).execute()
            doctor.changeStage(stageType, true)
            CooltimeManager.addUseTime()
        }.execute()
    }
}
