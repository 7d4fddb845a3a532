/*
 * Callbacks through which VoiceRecodMngr reports state changes and each take's outcome.
 */
package com.qualavik.mylittlepet.voice

interface VoiceRecordListener
{
    fun onRecordStateChanged(state: VoiceRecordState)
    fun onRecordSucceeded()
    fun onRecordFailed()
}
