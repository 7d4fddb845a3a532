/*
 * Common contract for speech sources: report a type, take a listener, start and stop.
 */
package com.qualavik.mylittlepet.voice;

import android.content.Context;

public interface BaseSpeechAdapter {
    SpeechType getSpeechType();

    void setListener( SpeechAdapterListener listener );
    void start(Context context);
    void stop();
}
