/*
 * Builds and sends one chat request for a doctor, then turns the model's reply into love points.
 * The stage is read once when the command is created, and that stored value decides the header,
 * the footer's length rules, whether history is sent and whether points are parsed.
 * getMessagePrompt joins the header, footer and history through PromptBuilder. handleGPTCommand
 * applies any parsed point before handing the command back to the base class.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.data.PromptBuilder
import com.qualavik.mylittlepet.chatbot.data.StageType
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.chatbot.ui.DoctorChatListAdapter

class HellopetChatCommand(adapter : DoctorChatListAdapter, message: String? , private val chatTag : String?)
    : BaseGPTChatCommand(adapter , message) {

    /**
     * The doctor's stage, captured once at construction. Prompt building and point parsing both
     * use this value even if doctor.curStage changes while the request is running.
     */
    private val thisStage = doctor.curStage

    override fun initGPTCommand(command: CallGPTCommand) {
        super.initGPTCommand(command)
        // Points are parsed only in the plain chat stage and only when no chat tag is set; a "k"
        // or "o" tag turns parsing off.
        command.parsePoint = thisStage == StageType.stage_chat && chatTag == null
    }

    override fun handleGPTCommand(command: CallGPTCommand) {

        if(command.isSucceeded && command.isHasPoint) {
            // addLovePoint returns the value it actually applied. Only a non-zero result is
            // written onto aiChat, so a zero leaves the chat's existing point untouched.
            val point = doctor.addLovePoint(command.point , command.chat)

            if(Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "K : $point")

            if(point != 0) {
                aiChat?.point = point
            }
        }
        super.handleGPTCommand(command)
    }

    override fun getMessagePrompt(): String {
        return PromptBuilder(doctor)
            .header(getHeader(doctor))
            .footer(getFooter(doctor))
            .history(getHistory(doctor))
            .build()
    }


    private fun getHeader(doctor: Doctor) : String {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "This Stage : $thisStage")
        return doctor.doctorPrompt.makeHeaderPrompt(thisStage , true , chatTag)
    }
    private fun getFooter(doctor: Doctor) : String {
        val lang = ChatbotRawData.getLangTypeString(doctor.selectedLangAnswer)
        var prompt = "${doctor.tone}.\n"

        prompt += "With no emoticons.\n"

        // When emoticons are enabled and getRandomInt(100) returns below 50, the prompt is
        // rebuilt. This replaces "With no emoticons." rather than adding a second, contradicting
        // line.
        if(doctor.useEmoticon && AppInstance.getRandomInt(100) < 50) {
            prompt = "${doctor.tone}.\n"
            prompt += "With emoticons.\n"
        }

        // A chat tag overrides the per-stage length rule. For example, tone T with tag "o" gives
        // "T.\nWith no emoticons.\nAnswer very briefly.\n Answer in <lang>."
        if("k" == chatTag) {
            prompt += "Answer in two sentences.\n"
        } else if("o" == chatTag) {
            prompt += "Answer very briefly.\n"
        } else {
            // The game and ichatbot stages drop the tone/emoticon lines entirely
            when (thisStage) {
                StageType.stage_start -> prompt += "Answer in one sentence.\n"
                StageType.stage_intro -> prompt += "Answer in 2 sentences or less.\n"
                StageType.stage_longtimenosee -> prompt += "Answer in 2 sentences or less.\n"
                StageType.stage_game -> prompt = "\n"
                StageType.stage_situation -> prompt += "Answer in 1 sentence.\n"
                StageType.stage_study -> prompt += "Please keep your answer very brief.\n"
                StageType.stage_consult -> prompt += "Please keep your answer brief.\n"
                StageType.stage_praise -> prompt += "Please keep your answer brief.\n"
                StageType.stage_chat -> prompt += "Answer in one sentence.\n"
                StageType.stage_sayfirst -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change1 -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change2 -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change3 -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change4 -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic_change5 -> prompt += "Answer in one sentence.\n"
                StageType.stage_topic -> prompt += "Answer in one sentence.\n"
                StageType.stage_ichatbot -> prompt = ""
                else -> prompt += "Answer in one sentence.\n"
            }
        }
        // The language line is appended in every case. For stage_ichatbot the whole footer is just
        // " Answer in <lang>.", and for stage_game it is "\n" followed by that line.
        prompt += " Answer in $lang."
        return prompt
    }
    private fun getHistory(doctor: Doctor) : List<Chat>? {

        if(adapter.items.size == 0) return null
        // History goes only to the chat and ichatbot stages or to a special stage. It also needs
        // at least one adapter item; otherwise null is passed to the builder.
        if(thisStage != StageType.stage_chat && thisStage != StageType.stage_ichatbot && !doctor.isSpecialStage) return null

        val items = adapter.items
        // Keeps only messages from the current session that are not marked noHistory. With
        // newSessionId 40 and ids 38, 40 and 41, only 40 and 41 are kept.
        return items.filter { it.msgId >= adapter.newSessionId && !it.noHistory  }
    }

}
