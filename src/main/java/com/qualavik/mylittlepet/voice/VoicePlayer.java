/*
 * Plays frame files laid out as an int count followed by that many blocks of 1600 shorts, through
 * one shared instance. playFile stops any current playback and then chains commands: an optional
 * delay, a load into frames, and a write of each frame to a streaming AudioTrack. Each command
 * reports completion to onCommandCompleted, whose tag picks the next stage while the PlayRequest
 * rides along as command data. stop cancels the current command, drops the frames and releases the
 * track; the active flag makes it return at once when nothing was started.
 */
package com.qualavik.mylittlepet.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayCommand;
import com.qualavik.appframework.pattern.OnCommandCompletedListener;
import com.qualavik.appframework.pattern.ThreadCommand;
import com.qualavik.appframework.util.Logger;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;

public class VoicePlayer implements OnCommandCompletedListener {

    static VoicePlayer instance;
    /**
     * Tags let onCommandCompleted tell which stage just finished.
     */
    final int delayTag = 1, playTag = 2, loadTag = 3;
    AudioTrack audioTrack;
    boolean active = false;

    Command command;
    AudioFrame[] frames;

    /**
     * Against the track's 16000 Hz source rate, the default 19200 plays 1.2 times faster and
     * higher.
     */
    int playbackRate = 19200;

    public static VoicePlayer getInstance() {
        // Created on first call; later calls return the same object.
        if ( instance == null )
            instance = new VoicePlayer();
        return instance;
    }

    class PlayRequest {
        String path;
        long delay;
        VoicePlayerListener listener;
    }

    void startDelayed( final PlayRequest request ) {
        command = new DelayCommand( request.delay ).tag( delayTag ).data( request ).listener( this ).execute();
    }

    void loadFrames( final PlayRequest request ) {
        // Reported before loading, so a failed load yields started followed by failed.
        if ( request.listener != null )
            request.listener.onVoicePlayStarted();

        command = new ThreadCommand().threadProc( ( cmd, continuation ) -> {
            BinaryReader br = new BinaryReader();
            if ( ! br.open( request.path ) ) {
                if ( request.listener != null )
                    request.listener.onVoicePlayFailed();
                return Unit.INSTANCE;
            }
            try {
                int count = br.readInt();
                // Frames fill a local array and reach the field only after all count blocks are
                // read, so a short file leaves frames null rather than partly filled.
                AudioFrame[] loaded = new AudioFrame[count];
                for ( int i = 0; i < count; i ++ ) {
                    // 1600 samples are 3200 bytes, a tenth of a second at 16000 Hz.
                    AudioFrame frame = new AudioFrame( 1600 );
                    loaded[i] = frame;
                    for ( int j = 0; j < 1600; j ++ ) {
                        frame.samples[j] = br.readShort();
                    }
                    frame.recorded = true;
                }
                frames = loaded;
            } catch (IOException e) {
                e.printStackTrace();
                frames = null;
                if ( request.listener != null )
                    request.listener.onVoicePlayFailed();
            }
            br.close();
            return Unit.INSTANCE;
        }).tag( loadTag ).data( request ).listener( this ).execute();
    }
    void playFrames( final PlayRequest request ) {
        // With no frames, after a failed load or a stop, nothing plays and onVoicePlayFinished is
        // never sent.
        if ( frames == null ) return ;

        // The 3200-byte buffer holds exactly one frame; in MODE_STREAM each write blocks until its
        // data fits, which paces the loop.
        audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM );
        audioTrack.setPlaybackRate( playbackRate );
        // Local copies keep the loop working on this track and these frames after stop clears the
        // fields.
        final AudioTrack track = audioTrack;
        final AudioFrame[] playing = frames;
        command = new ThreadCommand().threadProc( ( cmd, continuation ) -> {
            try {
                track.play();
            } catch ( Throwable t ) {
                if ( Logger.INSTANCE.getCanLog() ) {
                    Logger.INSTANCE.writeLog( Logger.INSTANCE.getTAG_EVENT(), "Play Audio Error : " + t.toString() );
                }
                return Unit.INSTANCE;
            }
            for ( AudioFrame frame : playing ) {
                // Cancellation is checked only between frames, so stop takes effect at the next
                // frame boundary.
                if ( cmd.isCancelled() )
                    break;
                track.write( frame.samples, 0, frame.samples.length );
                if ( Logger.INSTANCE.getCanLog() ) {
                    Logger.INSTANCE.writeLog( Logger.INSTANCE.getTAG_EVENT(), "Play Audio Frame" );
                }
            }
            return Unit.INSTANCE;
        }).tag( playTag ).data( request ).listener( this ).execute();
    }

    @Override
    public void onCommandCompleted(Command sender) {
        switch ( sender.getTag() ) {
            case delayTag :
                loadFrames((PlayRequest) sender.getData());
                break;
            case loadTag :
                playFrames((PlayRequest) sender.getData());
                break;
            case playTag :
                if ( Logger.INSTANCE.getCanLog() ) {
                    Logger.INSTANCE.writeLog( Logger.INSTANCE.getTAG_EVENT(), "Play Audio Frame Stopped" );
                }
                // The track is released and active cleared before the listener hears the finish,
                // so it can start another play from that callback.
                stop();
                if ( ((PlayRequest) sender.getData()).listener != null ) ((PlayRequest) sender.getData()).listener.onVoicePlayFinished();
                break;
        }
    }

    public boolean playFile( String path, long delay, VoicePlayerListener listener ) {
        // Any earlier playback is cancelled first; a missing file then returns false without
        // calling the listener.
        stop();
        File file = new File( path );
        if ( ! file.exists() ) {
            return false;
        }
        active = true;
        PlayRequest request = new PlayRequest();
        request.path = path;
        request.delay = delay;
        request.listener = listener;
        // A zero delay skips the delay command, so onVoicePlayStarted fires during this call.
        if ( delay == 0 ) {
            loadFrames( request );
        } else {
            startDelayed( request );
        }
        return true;
    }

    public void setPlaybackRate( int playbackRate ) {
        // Only tracks created after this call use the new rate.
        this.playbackRate = playbackRate;
    }

    public void stop() {
        if ( ! active ) return ;
        active = false;
        frames = null;
        if ( command != null ) {
            command.cancel();
            command = null;
        }
        if ( audioTrack != null ) {
            try {
                audioTrack.release();
            } catch ( Throwable t ) {
            }
            audioTrack = null;
        }
    }
}
