/*
 * The two states that VoiceRecodMngr reports through onRecordStateChanged.
 */
package com.qualavik.mylittlepet.voice

enum class VoiceRecordState
{
    Stopped,
    Recording
}
