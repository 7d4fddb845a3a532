/*
 * Plays short sound effects from raw resources through one shared SoundPool, looked up by resource
 * name. init replaces the pool and loads the named sounds through a ThreadCommand. Entries are
 * gathered in a private map and only become visible to playSound and stopSound when the command
 * fires. playSound can be delayed by a DelayedCommand that calls it again with no delay.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.ThreadCommand;

import com.qualavik.mylittlepet.manager.AppState;

public class SoundManager {
    static SoundManager instance = null;
    /**
     * Creates the single instance lazily on first call, so every caller shares one pool and one
     * name-to-sound map.
     */
    public static SoundManager getInstance() {
        if (instance == null)
            instance = new SoundManager();
        return instance;
    }

    /**
     * Most streams the pool mixes at once; passed to both the Builder and the older constructor.
     */
    final int maxStreams = 10;
    /**
     * Pairs a loaded SoundPool sound id with the stream id from the last time it was played, which
     * stopSound needs.
     */
    class SoundEntry {
        int soundId;
        int streamId;
    }

    SoundPool soundPool;
    /**
     * Keys are the raw resource names given to init; a name that failed to resolve or load has no
     * entry, so playing it does nothing.
     */
    HashMap<String, SoundEntry> sounds = new HashMap<String, SoundEntry>();

    /**
     * getIdentifier returns 0 for a missing resource; that is mapped to -1, the value the loader
     * checks to skip a name.
     */
    int getRawResourceId(Context context, String name) {
        String resName = "raw/"+name;
        int resid = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        if( resid == 0 ) {
            return -1;
        }
        return resid;
    }

    public void close() {
        if( soundPool == null) {
            return;
        }

        if( soundPool != null ) {
            try {
                soundPool.release();
            }
            catch(Throwable e) {}
            soundPool = null;
        }
    }

    /**
     * Closing first releases any earlier pool, so sound ids from a previous init are never played
     * against the new pool.
     */
    public void init(String[] soundIds) {
        close();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }

        // Loads against the pool captured at call time; if close runs first and clears the field,
        // the null check ends the load early.
        ThreadCommand loadCommand = new ThreadCommand() {
            HashMap<String, SoundEntry> loadingSounds = new HashMap<>();

            @Override
            public void Fire() {
                super.Fire();
                // Swaps the whole map in one assignment rather than filling the shared one in
                // place, so readers never see a half-built set.
                sounds = loadingSounds;
            }

            @Override
            public void handleCommand() {
                Context context = AppState.getInstance().getContext();
                String[] soundIds = (String[])getData();
                SoundPool pool = soundPool;
                if( soundIds == null || pool == null)
                    return;

                for(String soundId : soundIds) {
                    int rawResId = getRawResourceId(context, soundId);
                    if( rawResId == -1 )
                        continue;

                    int idx = pool.load(AppState.getInstance().getContext(), rawResId, 1);
                    // A returned id of 0 is treated as a failed load and the name is left out.
                    if (idx == 0)
                        continue;

                    SoundEntry se = new SoundEntry();
                    se.soundId = idx;
                    se.streamId = 0;
                    loadingSounds.put(soundId, se);
                }
            }
        };

        loadCommand.setData(soundIds);
        loadCommand.execute();
    }

    /**
     * loop follows SoundPool: 0 plays once and -1 repeats forever. With delayMS 400, the id and
     * loop ride on the command's data and tag, and the callback calls playSound again with a delay
     * of 0, which then plays at once.
     */
    public void playSound(String id, int loop, long delayMS) {
        if( delayMS > 0 ) {
            DelayedCommand command = new DelayedCommand(delayMS);
            command.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // the tag carries the loop count
                    playSound((String)command.getData(), command.getTag(), 0);
                }
            });

            command.setData(id);
            command.setTag(loop);
            command.execute();
            return;
        }

        if( soundPool == null)
            return;
        SoundEntry se = sounds.get(id);

        if( se == null )
            return;

        // Full volume on both channels, priority 0, normal rate. play returns 0 on failure, and
        // stopSound treats 0 as nothing to stop.
        se.streamId = soundPool.play(se.soundId, 1, 1, 0, loop, 1);
    }

    /**
     * Only the stream of the most recent play is kept, so if a sound was started twice, only the
     * later stream is stopped.
     */
    public void stopSound(String id) {
        if( soundPool == null)
            return;
        SoundEntry se = sounds.get(id);

        if( se != null && se.streamId != 0 )
            soundPool.stop(se.streamId);
    }
}
