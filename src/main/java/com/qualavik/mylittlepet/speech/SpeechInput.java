package com.qualavik.mylittlepet.speech;

import android.content.Context;

/**
 * Common interface for the recognizer-based and recorder-based speech sources.
 */
public interface SpeechInput {
    public enum SpeechType {
        None, Recognizer, Recorder
    }
    SpeechType getSpeechType();

    void setListener( SpeechListener listener );
    void start(Context context);
    void stop();
}
