/*
 * Lists the chatbot's stage identifiers. The constants are lowercase, so name() and valueOf() use
 * exactly these spellings.
 */
package com.qualavik.mylittlepet.chatbot.data

enum class StageType {
    stage_start,
    stage_intro,
    stage_chat,
    stage_topic_change,
    stage_topic_change1,
    stage_topic_change2,
    stage_topic_change3,
    stage_topic_change4,
    stage_topic_change5,
    stage_ichatbot,
    stage_topic_night,
    stage_game,
    stage_situation,
    stage_study,
    stage_topic,
    stage_praise,
    stage_consult,
    stage_sayfirst,
    stage_longtimenosee
}
