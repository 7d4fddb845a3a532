/*
 * Lets the speech flow use plain recording in place of recognition: start and stop drive the
 * shared recorder, and this object registers itself as the recorder's listener only while active.
 * Failure always reaches the listener as SpeechError.Device with an empty message, and of the
 * state changes only Recording is passed on.
 */
package com.qualavik.mylittlepet.voice;

import android.content.Context;

/**
 * Adapts the shared VoiceRecodMngr singleton to BaseSpeechAdapter and forwards its callbacks to the
 * listener.
 */
public class AudioSpeechAdapter implements BaseSpeechAdapter, VoiceRecordListener {

    SpeechAdapterListener listener;

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recorder;
    }

    @Override
    public void onRecordFailed() {
        if ( listener != null )
            listener.onFailed( SpeechError.Device, "" );
    }

    @Override
    public void onRecordStateChanged(VoiceRecordState state) {
        if ( listener == null ) return ;
        switch ( state ) {
            case Recording :
                listener.onRecordStarted();
                break;
            default :
                break;
        }
    }

    @Override
    public void onRecordSucceeded() {
        if ( listener != null )
            listener.onRecordSucceeded();
    }

    @Override
    public void setListener(SpeechAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context) {
        // Any recording in progress is stopped before this object takes over as listener and a new
        // one begins.
        VoiceRecodMngr.INSTANCE.stopRecord(true);
        VoiceRecodMngr.INSTANCE.setListener( this );
        VoiceRecodMngr.INSTANCE.startRecord( null );
    }

    @Override
    public void stop() {
        VoiceRecodMngr.INSTANCE.stopRecord(true);
        VoiceRecodMngr.INSTANCE.setListener( null );
    }
}
