/*
 * Callbacks reporting when voice playback starts, finishes or fails.
 */
package com.qualavik.mylittlepet.voice;

public interface VoicePlayerListener {
    void onVoicePlayStarted();
    void onVoicePlayFinished();
    void onVoicePlayFailed();
}
