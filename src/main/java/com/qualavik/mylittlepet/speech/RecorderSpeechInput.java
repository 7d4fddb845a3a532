package com.qualavik.mylittlepet.speech;

import android.content.Context;

/**
 * Adapts the shared AudioRecorder singleton to SpeechInput and forwards its callbacks to the
 * listener.
 */
public class RecorderSpeechInput implements SpeechInput, AudioRecorder.RecordListener {

    SpeechListener listener;

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recorder;
    }

    @Override
    public void onRecordFailed() {
        if ( listener != null )
            listener.onFailed( SpeechListener.SpeechError.Device, null );
    }

    @Override
    public void onRecordStateChanged(AudioRecorder.RecordState state) {
        if ( listener == null ) return ;
        // Only the Recording state is passed on, as onRecordStarted; other states are ignored.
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
    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context) {
        // Any recording already in progress is stopped before this input takes over the recorder's
        // listener.
        AudioRecorder.getInstance().stopRecord(true);
        AudioRecorder.getInstance().setListener( this );
        AudioRecorder.getInstance().startRecord( null );
    }

    @Override
    public void stop() {
        AudioRecorder.getInstance().stopRecord(true);
        // The listener is cleared after stopping, so this input gets no further recorder
        // callbacks.
        AudioRecorder.getInstance().setListener( null );
    }
}
