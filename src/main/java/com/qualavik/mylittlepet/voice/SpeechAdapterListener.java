package com.qualavik.mylittlepet.voice;

import java.util.ArrayList;

/**
 * Receives speech events. The message passed to onFailed is empty when no display text applies.
 */
public interface SpeechAdapterListener {
    void onFailed( SpeechError error, String message );
    void onPartialRecognizedStrings( ArrayList<String> strings );
    void onRecordStarted();
    void onRecordSucceeded();
    void onResultRecognizedStrings( ArrayList<String> strings );
}
