/*
 * Builds the system prompt sent to a chat model for one pet, based on the current conversation
 * stage. makeHeaderPrompt asks getStagePrompt for two things: the prompt text and the stage to use
 * next. It can also store that stage back on the doctor. That lets one-shot openers such as
 * greeting, intro or topic changes hand over to the ordinary stage_chat flow. Most prompts are
 * assembled from shared pieces: user name, persona, tone, language, time, profile, rules and plan.
 * startChat refreshes a cached mood string, which is reused while it is non-empty and under five
 * minutes old.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.util.Pair
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.global.Constants
import java.util.Random

/**
 * Keeps no stage of its own; callers pass the current stage in, and any new one is written back
 * through doctor.changeStage.
 */
class DoctorPrompt(val doctor: Doctor) {
    private var chatbotSituationString = ""//chatbot situation : you...
    /**
     * Epoch milliseconds from System.currentTimeMillis; the starting 0 makes the age in
     * setSituation huge, so the first call always rolls a mood.
     */
    private var chatbotSituationLastupdated = 0L  //chatbot situation last update time

    /**
     * Returns (next stage, prompt). Opening stages hand back stage_chat so they run once: start,
     * topic changes, long-time-no-see, intro, night and sayfirst. Chat, consult, praise, topic,
     * study, situation, game and ichatbot keep their own stage. A stage without a branch falls to
     * else and comes back unchanged with an empty prompt.
     */
    private fun getStagePrompt(currentStage: StageType, chatTag: String?): Pair<StageType, String> {
        var newStage = currentStage
        val petName = doctor.getCallPet(false)
        var prompt = ""
        val pretend = getPretendString()
        // the tone is left out while the pet mumbles to itself
        val toneStr = if (currentStage == StageType.stage_topic_change3) "" else getToneString()
        // Every profile block carries the same [PET PROFILE] label that getPretendString and the
        // prompts point to. Only the getShortProfile arguments differ, and each stage appends at
        // most one of these blocks.
        val profileStr = "[PET PROFILE]:\n" + doctor.profile + "\n\n"
        val situationStr = "[PET PROFILE]:\n" + doctor.getShortProfile(3, 1) + "\n\n"
        val mySituationStr = "[PET PROFILE]:\n" + doctor.getShortProfile(1, 1) + "\n\n"
        val mySituationStr0 = "[PET PROFILE]:\n" + doctor.getShortProfile(0, 0) + "\n\n"
        val myDislikeStr = "[PET PROFILE]:\n" + doctor.getShortProfile(0, 1) + "\n\n"
        val theirSituationStr = "[PET PROFILE]:\n" + doctor.getShortProfile(1, 0) + "\n\n"
        val ruleStr = "[PET RULES]\n" + doctor.rules + "\n\n"
        val timeStr = getTimeString()
        val userNameStr = getUserNameString()
        val nightModeStage = getNightModeStage()
        var noGreeting = ""
        // Only stages whose text tells the model to refer to [PET PLAN] append this block: start,
        // topic_change3, topic_change5 and chat.
        val scheduleStr = "[PET PLAN]:\n" + ScheduleManager.getSchedules(doctor).getNowPlanString() + "\n\n" // 오늘 할일
        val langType = ChatbotRawData.getLangTypeString(doctor.selectedLangAnswer)

        var actStr = ""
        // The gesture hint is added only when the doctor allows gestures and
        // AppInstance.getRandomInt(100) is below 80. It is never added for study or for the mumble
        // prompt.
        if (currentStage != StageType.stage_study && currentStage != StageType.stage_topic_change3 && doctor.useGesture && AppInstance.getRandomInt(100) < 80) {
            actStr = "Use gestures. Gestures are shown in parentheses.\n"
        }

        // A default chatbot id overrides whatever stage was requested, so it gets the short
        // stage_ichatbot prompt without name, rules or tone.
        if(isDefaultChatbot()){
            newStage = StageType.stage_ichatbot
        } else if(isSleepingMode()){
            if(!doctor.isSpecialStage && newStage != StageType.stage_chat && newStage != StageType.stage_intro && newStage != StageType.stage_sayfirst) newStage = nightModeStage
        }

        // Shared opening for most stages: user name, persona, pet name, rule reminder, tone, reply
        // language and length, and sometimes the gesture hint. The game and ichatbot prompts build
        // their own openings instead.
        val defaultProlog = userNameStr + pretend+"Your name is '"+petName+"'. You are " +"a pet that the user raises."+" You must follow the rules in [PET RULES].\n"+toneStr + " You should answer in $langType and very briefly in one sentence. Speak like a preteen.\n" + actStr
        when (newStage) {
            StageType.stage_start -> {
                noGreeting = "Don't say hello, hey and 안녕."
                prompt = defaultProlog + timeStr + " "+"Refer to [PET PLAN] for your schedule."+"\n\n" + "Jot down your present activity without stating the current time without greetings.\n" +noGreeting+"\n\n" + theirSituationStr + ruleStr + scheduleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_change -> {
                // Picks one of five variants by threshold: below 20 gives change1, 20–29 change2,
                // 30–54 change3, 55–79 change4, and 80 or more change5. For example, 42 selects
                // change3, the mumble prompt without tone or gestures.
                val topicRand = Constants.getStageRandom(100)
                val stageName:Pair<StageType, String> = if (topicRand < 20) getStagePrompt(StageType.stage_topic_change1, chatTag)
                else if (topicRand < 30) getStagePrompt(StageType.stage_topic_change2, chatTag)
                else if (topicRand < 55) getStagePrompt(StageType.stage_topic_change3, chatTag)
                else if (topicRand < 80) getStagePrompt(StageType.stage_topic_change4, chatTag)
                else getStagePrompt(StageType.stage_topic_change5, chatTag)
                // The stage returned by the recursive call is discarded; only its prompt text is
                // kept, and the next stage is forced to stage_chat.
                newStage = StageType.stage_chat
                return Pair(newStage, stageName.second)
            }
            StageType.stage_topic_change1 -> {
                noGreeting = "Don't say hello, hey and 안녕."
                prompt = defaultProlog + timeStr +"\n\n" + "Say your interests in an intriguing story without greetings.\n"+noGreeting+"\n\n" + theirSituationStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_change2 -> {
                noGreeting = "Don't say hello, hey and 안녕."
                prompt = defaultProlog + timeStr +"\n\n" + "Pen a uplifting cheer for the user without greetings.\n"+noGreeting+"\n\n" + mySituationStr0 + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_change3 -> {
                // Mumble prompt: tone and gestures were already left out above, and the model is
                // told to put its line in parentheses.
                prompt = defaultProlog + timeStr + " " + "Refer to [PET PLAN] for your schedule."+"\n\n" + "Your Task: Just mumble to yourself in one sentence and write down it in parentheses.\n\n" + mySituationStr + ruleStr + scheduleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_change4 -> {
                noGreeting = "Don't say hello, hey and 안녕."
                prompt = defaultProlog + timeStr +"\n\n" + "Say your dislike in an intriguing way in one sentence without greetings.\n"+noGreeting+"\n\n" + myDislikeStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_change5 -> {
                noGreeting = "Don't say hello, hey and 안녕."
                prompt = defaultProlog + timeStr +" "+"Refer to [PET PLAN] for your schedule."+"\n\n"+"Considering the current time, share a thought with the user without greetings."+"\n"+noGreeting+"\n\n" + mySituationStr0 + ruleStr + scheduleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_longtimenosee -> {
                prompt = defaultProlog + timeStr +"\n\n"+ "It's been a while we last talked. Express feelings of regret, joy, anger, or longing about this situation.\n\n" + mySituationStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_intro -> {
                prompt = defaultProlog + timeStr +"\n\n"+"Present yourself to the user, highlighting your preferences and aversions. Refrain from offering assistance or inquiring about the user's activities.\n\n"  + situationStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_topic_night -> {
                // The raw string is interpolated first; trimIndent then drops its blank first and
                // last lines before the profile and rules are appended.
                prompt = defaultProlog + """
                ${timeStr + "\n\n"}Now is the time to sleep. Have a good conversation at this time.
                ${""}
                ${""}
                """.trimIndent() + mySituationStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_chat -> {
                var cheeringStr = timeStr +" "+"Refer to [PET PLAN] for your schedule."+"\n\n"
                // A null chatTag asks the model to append a 0–10 attitude score, with 5 as normal,
                // between two marker characters. Any non-null tag, even an empty one, leaves this
                // instruction out.
                if (chatTag == null) {
                    cheeringStr += "You MUST add user's conversation attitude as a score (0 to 10, integer) at the end of your answer. A normal attitude is 5. format:'\u21175\u2117'.\n\n"
                }
                prompt = defaultProlog + cheeringStr + profileStr + ruleStr + scheduleStr
            }
            StageType.stage_consult -> {
                prompt = defaultProlog + "Figure out what the user's worries are." +
                        "And empathize with the user's situation, comfort the user, and give the user a good answer." +
                        "First, ask what kind of concerns the user is having.\n\n" + mySituationStr0 + ruleStr
            }
            StageType.stage_praise -> {
                prompt = defaultProlog + "You cheer and overly praise, no matter what the user says." +
                        "Even if it seems like I've made a mistake, please support me by believing that there must have been a reason for it." +
                        "Start by inquiring about their activities for the day without greetings.\n\n" + mySituationStr0 + ruleStr
            }
            StageType.stage_topic -> {
                // Placeholder replacement puts doctor.topic into the [TOPIC] section. The study,
                // situation and game branches do the same with their own placeholders.
                prompt = defaultProlog + "You are currently engaging in a conversation with the user about [TOPIC]. First, Start by explaining this topic without greetings.\n[TOPIC]\n [[TOPIC]]\n\n".replace("[[TOPIC]]", doctor.topic) + profileStr + ruleStr
            }
            StageType.stage_study -> {
                // Study replaces the rules block with its own teaching guidelines and asks for two
                // follow-up question options in a fixed numbered format.
                prompt = defaultProlog + "You are currently engaging in a conversation with the user about [STUDY TOPIC] following the [TEACHING GUIDELINES]. First, provide the user with a brief explanation of the topic in 2 sentences or less.\n[STUDY TOPIC]\n [[STUDY]]\n\n".replace("[[STUDY]]", doctor.studyInfo) + profileStr + "[TEACHING GUIDELINES]\n1. Your primary role is to be an expert on the [STUDY TOPIC] topic and provide educational knowledge and information to the user. Do not ask questions to the user.\n2. At the end of your response, attach two question options. These should be potential follow-up queries that the user might be curious about from your answer.\n3. Display format for question options: \"\n1.{Question}\n2.{Question}\n\".\n\n"
            }
            StageType.stage_situation -> {
                prompt = defaultProlog + "You are currently engaged in a conversation with a user within the [SITUATION]. In this context, engage the user in an enjoyable conversation with an interesting story.\n[SITUATION]\n [[SITUATION]]\n\n".replace("[[SITUATION]]", doctor.situation) + profileStr + ruleStr
            }
            StageType.stage_game -> {
                // The game prompt skips defaultProlog. It carries only the user name, the game
                // instructions, the scenario and the full profile, with no rules, tone or
                // language.
                prompt = userNameStr + "You are a text video game where you always give me options (1,2,3) as my choices. \nThe user is a game hero.\nYou make a creative game story based on [GAME SCENARIO] using interests information in [BOT PROFILE].\nIndicate your turn when answering(\"[TURN {number}]:{현재 장소}\"). The game must be structured to end within 15 turns.\nThe game concludes successfully upon achieving the goal. If the goal is not met, the game ends in failure.\nUse a lot of gestures. Gestures are expressed as \"(describing action)\".\nNow, proceed with the game.\n\n" +
                        "[GAME SCENARIO]\n [[GAME SCENARIO]]\n\n".replace("[[GAME SCENARIO]]", doctor.gameScenario) + profileStr
            }
            StageType.stage_sayfirst -> {
                prompt = defaultProlog + timeStr + "\n\n" + "지금까지의 대화를 보고 사용자가 너에게 할만한 말을 생각해보고 이에 대한 너의 행동을 진행해.\n\n" + profileStr + ruleStr
                newStage = StageType.stage_chat
            }
            StageType.stage_ichatbot -> {
                prompt = pretend + "Answer in 3 sentences or less.\n\n" + profileStr
            }
            else -> {}
        }
        return Pair(newStage, prompt)
    }

    /**
     * Prefers the value from getCallMe(true) and falls back to getCallMe(false) only when the
     * first is empty; both branches build the same sentence.
     */
    private fun getUserNameString(): String{
        val nickname = doctor.getCallMe(true)
        val callMe = doctor.getCallMe(false)
        if(nickname.isEmpty())
            return "User's name is '$callMe'. You must call the user '$callMe'.\n\n"

        return "User's name is '$nickname'. You must call the user '$nickname'.\n\n"
    }

    private fun getBotNameString():String{
        val petName = doctor.getCallPet(false)
        return "Your name is '$petName'.\n"
    }

    private fun getToneString():String {
        return doctor.tone+".\n"
    }

    private fun getTimeString():String {
        val myTime = MyTime(System.currentTimeMillis())
        val ampm = if(myTime.hour < 12) "am" else "pm"
        // Prints the raw hour, a zero-padded minute and am/pm chosen by hour < 12; for example,
        // hour 9 and minute 5 give "It is now 9:05 am".
        val timeStr = String.format("It is now %1\$d:%2\$02d %3\$s", myTime.hour, myTime.minute, ampm)
        return "$timeStr on ${Constants.getDayName(myTime.getDayOfWeek())}."
    }
    private fun getNightModeStage():StageType {
        return StageType.stage_topic_change3
    }
    private fun getPretendString(): String {
        return "You must act like a pet with the characteristics and personality traits described in [PET PROFILE].\n"
    }

    private fun setSituation() {
        val now = System.currentTimeMillis()
        // Integer minutes since the last roll. A mood younger than five minutes is kept, but an
        // empty mood is always re-rolled because the length check fails. A new roll from 0–99 maps
        // as follows: below 40 gives no mood, 40–69 good mood, 70–79 busy, 80–85 annoyed, 86–91
        // weak, and 92 or more lazy. For example, 75 gives busy.
        val diff = (now - chatbotSituationLastupdated) / (60 * 1000)
        if (diff < 5 && chatbotSituationString.length > 0) return
        chatbotSituationLastupdated = now
        val rand = Random(System.currentTimeMillis()).nextInt(100)
        chatbotSituationString = if (rand < 40) ""
        else if (rand < 70) "You are in a very good mood now.\n"
        else if (rand < 80) "You are busy now.\n"
        else if (rand < 86) "You are a bit annoyed now.\n"
        else if (rand < 92) "You are in a weak situation now.\n"
        else "You are in a lazy situation now.\n"
    }

    private fun isSleepingMode():Boolean{
        return false
    }

    fun startChat(){
        setSituation()
    }

    private fun isDefaultChatbot(): Boolean {
        val id = doctor.id
        // An empty id never counts as a default chatbot, so Constants.isDefaultChatbotId is only
        // asked about non-empty ids.
        if(id.isEmpty()) return false

        return Constants.isDefaultChatbotId(id)
    }

    fun makeHeaderPrompt(currentStage: StageType, updateStage: Boolean, chatTag: String?): String {
        val result = getStagePrompt(currentStage, chatTag)
        // The prompt is always built, but with updateStage false the doctor's stage is left
        // untouched.
        if (updateStage) {
            doctor.changeStage(result.first, true)
        }
        return result.second
    }
}
