/*
 * Shows a popup of ready-made texts for a doctor and turns a tapped text into a special chat
 * stage. createView picks the title and question by situationType, then collects items and builds
 * one TextView per item. Study takes every question of the doctor's fields, and the other types
 * take the doctor's prompts. A tap goes through the activity's checkGeneralTokenAndRun and then to
 * a handler that stores the text on the doctor in a type-specific field. doSpecialChat then adds a
 * chat message, and only when that command reports back does it close the popup, reset unread,
 * change the doctor's stage and record a use time.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.pattern.EventDispatcher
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

class SituationPopupView(context: Context, controller: LightPopupViewController, val doctor: Doctor, val situationType: SituationType) : LightPopupView(context, controller) {
    /**
     * Topic has no branch of its own anywhere in this class, so it behaves exactly like General:
     * same title, same message, prompts as items, and doSituation on click.
     */
    enum class SituationType{
        General,
        Game,
        Study,
        Topic
    }
    @SetViewId(R.id.llItems)
    lateinit var llItems: LinearLayout

    @SetViewId(R.id.tvMessage)
    lateinit var tvMessage: TextView

    @SetViewId(R.id.tvTitle)
    lateinit var tvTitle: TextView

    private var items = ArrayList<String>()

    private var bgDrawable: Drawable

    init {
        // The color value is shifted down by one and clamped at zero: a raw value of 3 gives index
        // 2, and 0 or 1 both give index 0.
        val typeIndex = doctor.getRawIntColor() -1
        bgDrawable = Constants.getPastelDrawable(typeIndex.coerceAtLeast(0), 10f, 128)
    }

    override fun createView(): View {
        val ctx = context
        val mainView = LayoutInflater.from(ctx).inflate(R.layout.popup_situation, this, false)
        AnnotationUtil.connectViewIds(this, mainView)

        tvTitle.text = getTitle()
        tvMessage.text = getMessage()

        initItems()
        updateList()

        return mainView
    }

    /**
     * Only Game and Study get their own title. General and Topic share situation_situation, and
     * getMessage below splits the cases the same way.
     */
    fun getTitle(): String{
        return when (situationType){
            SituationType.Game -> getString(R.string.situation_game)
            SituationType.Study -> getString(R.string.situation_study)
            else -> getString(R.string.situation_situation)
        }
    }

    fun getMessage(): String{
        return when (situationType){
            SituationType.Game -> getString(R.string.situation_game_question)
            SituationType.Study -> getString(R.string.situation_study_question)
            else -> getString(R.string.situation_general_question)
        }
    }

    private fun initItems(){
        when (situationType){
            // Only Study reads questions from fields. Game shares the prompt list with General and
            // Topic.
            SituationType.Study -> initFromFields()
            else -> initFromPrompts()
        }
    }

    private fun initFromFields(){
        // A null field list leaves items empty, and a field with null questions is skipped.
        // Questions are added in field order, and duplicates are kept.
        doctor.fields ?: return

        for (f in doctor.fields!!){
            f.questions ?: continue
            for (question in f.questions!!){
                items.add(question)
            }
        }
    }

    private fun initFromPrompts(){
        doctor.prompts ?: return

        for (p in doctor.prompts!!){
            // A null prompt still adds a row, with empty text, so the row count always equals the
            // number of prompts.
            items.add(p.prompt ?: "")
        }
    }

    private fun updateList(){
        llItems.visibility = LinearLayout.VISIBLE
        // Old rows are removed before adding new ones, so the layout shows items exactly once per
        // call.
        llItems.removeAllViews()

        val ctx = context
        val hp = getDp2px(15f)
        val vp = getDp2px(10f)
        items.forEach {
            val tv = TextView(ctx)
            tv.text = it
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            tv.setTextColor(0xff333333.toInt())
            tv.setPadding(hp, vp, hp, vp)
            tv.setBackgroundResource(R.drawable.bg_round_box)
            tv.maxLines = 15
            tv.ellipsize = TextUtils.TruncateAt.END

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Each row gets 15dp horizontal and 10dp vertical padding plus a 10dp top margin, and
            // long text is cut after 15 lines with an ellipsis.
            params.setMargins(0, vp, 0, 0)
            tv.layoutParams = params

            tv.setOnClickListener {
                // The cast requires the host activity to be a BaseAppActivity; any other activity
                // throws ClassCastException on tap.
                val activity = baseActivity as BaseAppActivity

                activity.checkGeneralTokenAndRun {
                    val text = (it as TextView).text.toString()
                    // The handler is chosen by situationType, with General and Topic both going to
                    // doSituation.
                    when(situationType){
                        SituationType.Game -> doGame(text)
                        SituationType.Study -> doStudy(text)
                        else -> doSituation(text)
                    }
                }
            }
            llItems.addView(tv)
        }
    }

    private fun doSituation(text: String){
        // Each handler writes the text to its own doctor field (situation, gameScenario or
        // studyInfo) before the shared doSpecialChat, so the field is already set when the stage
        // changes.
        doctor.situation = text
        doSpecialChat(getString(R.string.situation_start_situation), StageType.stage_situation)
    }

    private fun doGame(text: String){
        doctor.gameScenario = text
        doSpecialChat(getString(R.string.situation_start_game), StageType.stage_game)
    }

    private fun doStudy(text: String){
        doctor.studyInfo = text
        doSpecialChat(getString(R.string.situation_start_study), StageType.stage_study)
    }

    private fun doSpecialChat(message: String, stageType: StageType){
        // The event is dispatched before the chat is built. The chat is marked with state 4 and
        // noHistory before AddChatCommand runs.
        EventDispatcher.dispatchEvent(1018, null)
        val chat = Chat(doctor.id, doctor.id, 0, message )
        chat.state = 4
        chat.noHistory = true
        AddChatCommand(chat)
            .listener {
                // Everything in this listener waits for the add command's callback: if it never
                // fires, the popup stays open and the stage is not changed.
                closePopupView()

                ResetUnreadCommand(ChatRoom(doctor.id)).execute()

                // The stage change comes after the unread reset and before CooltimeManager records
                // the use, in that fixed order.
                doctor.changeStage(stageType, true)
                CooltimeManager.addUseTime()
            }
            .execute()
    }

    @OnClick(R.id.btnCancel)
    fun onCancelClick(v: View){
        // Cancelling only closes the popup; no doctor field, chat or stage is touched.
        closePopupView()
    }


}
