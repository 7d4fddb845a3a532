/*
 * Identifies a speech source: recognizer-based, recorder-based, or none.
 */
package com.qualavik.mylittlepet.voice;

public enum SpeechType {
    None, Recognizer, Recorder
}
