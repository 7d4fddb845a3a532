/*
 * Runs Android's SpeechRecognizer against a fixed recognition service component and reports
 * through SpeechAdapterListener. start records the time, clears earlier results, creates a fresh
 * recognizer and arms a 7-second final timeout. Each new distinct partial result is forwarded and
 * re-arms a 1-second partial timeout; when either timeout fires or onResults arrives, the
 * recognizer is destroyed and reportResult sends the last text, or a Timeout failure if none came.
 * An error within 1.5 seconds of start restarts listening once; later errors are mapped to a
 * SpeechError with a localized message.
 */
package com.qualavik.mylittlepet.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayCommand;
import com.qualavik.appframework.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.SoundManager;

import java.util.ArrayList;

public class TextSpeechAdapter implements BaseSpeechAdapter, RecognitionListener {
    /**
     * Caps a whole session at 7 seconds from start, surviving the one retry.
     */
    Command finalTimeout;
    /**
     * Ends recognition 1 second after the latest changed partial result.
     */
    Command partialTimeout;

    /**
     * Set once a session has used its single restart.
     */
    boolean retried;
    SpeechRecognizer recognizer;
    SpeechAdapterListener listener;
    /**
     * Start of the session in elapsedRealtime milliseconds, or 0 when no retry is allowed.
     */
    long startTime;
    /**
     * Latest non-empty result list; null means nothing recognized yet, which reportResult turns
     * into a Timeout failure.
     */
    ArrayList<String> partialResults;

    void destroyRecognizer() {
        // Both timers are cancelled along with the recognizer so neither fires a second report
        // after recognition ends; with no recognizer it returns before touching the timers.
        if ( recognizer == null ) return ;
        recognizer.destroy();
        recognizer = null;
        cancelPartialTimeout();
        cancelFinalTimeout();
    }
    void reportResult() {
        if ( listener == null ) return ;
        if ( partialResults == null ) {
            listener.onFailed( SpeechError.Timeout, "" );
        } else {
            listener.onResultRecognizedStrings( partialResults );
            // The strings arrive before onRecordSucceeded, so the listener holds the text when it
            // learns recognition is done.
            listener.onRecordSucceeded();
        }
    }

    void startListening() {
        // Destroying the old recognizer here also cancels both timeouts, which is why onError
        // saves and restores finalTimeout around this call.
        destroyRecognizer();

        ComponentName componentName = ComponentName.unflattenFromString( "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService" );

        // Uses the application context, not the context passed to start.
        Context context = AppInstance.INSTANCE.getContext();
        recognizer = SpeechRecognizer.createSpeechRecognizer( context, componentName );
        recognizer.setRecognitionListener( this );

        final Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, context.getString( R.string.speech_lang ));
        // Partial results feed onPartialResults and its 1-second timeout.
        intent.putExtra( RecognizerIntent.EXTRA_PARTIAL_RESULTS, true );

        recognizer.startListening( intent );
    }
    void schedulePartialTimeout() {
        cancelPartialTimeout();
        partialTimeout = new DelayCommand( 1000L ).listener( sender -> {
            destroyRecognizer();
            reportResult();
        }).execute();
    }
    void scheduleFinalTimeout() {
        cancelFinalTimeout();
        finalTimeout = new DelayCommand( 7000L ).listener( sender -> {
            destroyRecognizer();
            reportResult();
        }).execute();
    }
    void cancelPartialTimeout() {
        if ( partialTimeout == null ) return ;
        partialTimeout.cancel();
        partialTimeout = null;
    }
    void cancelFinalTimeout() {
        if ( finalTimeout == null ) return ;
        finalTimeout.cancel();
        finalTimeout = null;
    }

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recognizer;
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        if ( Logger.INSTANCE.getCanLog() ) {
            Logger.INSTANCE.writeLog(Logger.INSTANCE.getTAG_SPEECH(), "Speech Error : " + error);
        }
        // Restart happens at most once per start and only within 1.5 s of it: an error at 900 ms
        // restarts, and a second error finds retried set and is reported.
        if ( ! retried && SystemClock.elapsedRealtime() - startTime < 1500 ) {
            if ( Logger.INSTANCE.getCanLog() ) Logger.INSTANCE.writeLog(Logger.INSTANCE.getTAG_SPEECH(), "Retry Speech");
            retried = true;
            // finalTimeout is detached so startListening's destroyRecognizer can't cancel it, then
            // put back, keeping the original 7-second deadline.
            Command keepFinalTimeout = finalTimeout;
            finalTimeout = null;
            startListening();
            finalTimeout = keepFinalTimeout;
            return ;
        }
        // Codes not listed stay Unknown; msgId 0 stands for no message and sends an empty string,
        // as for Timeout and NoMatch.
        SpeechError err = SpeechError.Unknown;
        int msgId = 0;
        switch ( error ) {
            case SpeechRecognizer.ERROR_AUDIO:
                err = SpeechError.Device;
                msgId = R.string.voice_error_in_use_audio;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                err = SpeechError.Device;
                msgId = R.string.voice_error_client;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                err = SpeechError.Permission;
                msgId = R.string.voice_error_permission;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                err = SpeechError.Network;
                msgId = R.string.voice_error_network;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                err = SpeechError.Timeout;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                err = SpeechError.NoMatch;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                err = SpeechError.Device;
                msgId = R.string.voice_error_busy;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                err = SpeechError.Network;
                msgId = R.string.voice_error_server;
                break;
        }
        // The recognizer and timers go first so no timeout reports after this failure.
        destroyRecognizer();
        if ( listener != null ) {
            listener.onFailed( err, msgId != 0 ? AppInstance.INSTANCE.getContext().getString( msgId ) : "" );
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> result = partialResults.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
        // An empty list or empty top candidate is ignored, so it neither replaces stored text nor
        // re-arms the timer.
        if ( result == null || result.size() == 0 || result.get( 0 ).length() == 0 )
            return ;

        // Only the top candidate is compared; the same text again does not re-arm the timer, so
        // the 1 second counts from the last change.
        if ( this.partialResults != null && this.partialResults.get( 0 ).equals( result.get( 0 ) ) )
            return ;
        this.partialResults = result;
        if ( listener != null ) {
            listener.onPartialRecognizedStrings( result );
        }
        schedulePartialTimeout();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if ( listener != null )
            listener.onRecordStarted();
        if ( Constants.INSTANCE.getSPEECH_VOLUME_TYPE() == 2 ) {
            SoundManager.INSTANCE.muteVolume( 500 );
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> result = results.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
        // A null or empty final list keeps the last partial result, which is what gets reported.
        if ( result != null && result.size() != 0 )
            partialResults = result;
        destroyRecognizer();
        reportResult();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void setListener(SpeechAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context) {
        // 1.5초 이내에 onError()가 호출되면 한 번 더 인식을 시작한다.
        startTime = retried ? 0 : SystemClock.elapsedRealtime();
        // startTime above is 0 when the previous session used its retry, so the elapsed time then
        // exceeds 1.5 s and this session gets none; retried is reset only after that check.
        retried = false;
        partialResults = null;
        startListening();
        scheduleFinalTimeout();
    }

    @Override
    public void stop() {
        destroyRecognizer();
        // With the listener gone, any report that still runs returns without calling anyone; a
        // listener must be set again before the next start.
        listener = null;
    }
}
