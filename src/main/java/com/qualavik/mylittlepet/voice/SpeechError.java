/*
 * Categories that speech sources report to listeners, mostly through onFailed.
 */
package com.qualavik.mylittlepet.voice;

public enum SpeechError {
    Success, Unknown, Network,
    Timeout, Device, Permission, NoMatch
}
