package com.qualavik.mylittlepet.speech;

import java.util.ArrayList;

/**
 * Receives speech events. The message passed to onFailed may be null when no display text applies.
 */
public interface SpeechListener {
    public enum SpeechError {
        Success, Unknown, Network,
        Timeout, Device, Permission, NoMatch
    }

    void onFailed( SpeechError error, String message );
    void onPartialRecognizedStrings( ArrayList<String> strings );
    void onRecordStarted();
    void onRecordSucceeded();
    void onResultRecognizedStrings( ArrayList<String> strings );
}
