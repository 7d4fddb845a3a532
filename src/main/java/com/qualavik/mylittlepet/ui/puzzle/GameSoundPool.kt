/*
 * Keeps one shared SoundPool for game sounds, holding up to 10 streams. init releases any earlier
 * pool, builds a new one and loads the named raw resources on a background command, handing the
 * name-to-sound map over in the listener. playSound looks names up in that map and records each
 * new stream, which stopSound uses. Until the listener runs, playSound gets no sounds from the new
 * pool.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand

object GameSoundPool {
    private const val MAX_SOUND_COUNT = 10

    class SoundInfo {
        var soundId = 0
        var streamId = 0
    }

    var initCommand: Command? = null
    var soundPool: SoundPool? = null
    var soundMap = HashMap<String, SoundInfo>()

    fun init(preloadFiles: Array<String>?) {
        close()

        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA).build()
        soundPool = SoundPool.Builder().setMaxStreams(MAX_SOUND_COUNT)
            .setAudioAttributes(attributes).build()

        if (preloadFiles == null) return

        initCommand = ThreadCommand().threadProc {
            val context = AppInstance.context
            val soundMap = HashMap<String, SoundInfo>()
            // The pool comes from the command's data, not the field, so loading keeps using the
            // pool it started with.
            val soundPool = it.data as SoundPool
            // The map is set as the command's data and filled in place, so the listener receives
            // it.
            it.data(soundMap)
            for (name in preloadFiles) {
                if (it.isCancelled)
                    break
                var id = getResId(context, name)
                // getResId reports a missing resource as -1
                if (id == -1) continue
                id = soundPool.load(context, id, 1)
                // An id of 0 is treated as a failed load and the name is skipped.
                if (id == 0) continue
                val info = SoundInfo()
                info.soundId = id;
                info.streamId = 0;
                soundMap[name] = info
            }
        }.listener {
            @Suppress("UNCHECKED_CAST")
            soundMap = it.data as HashMap<String, SoundInfo>
        }.data(soundPool).execute()
    }

    fun playSound(filename: String, loop: Int, delay: Long) {
        if (delay > 0L) {
            DelayCommand(delay).data(filename).tag(loop)
                .listener { playSound(it.data as String, it.tag, 0L) }.execute()
            return
        }

        if (soundPool == null) return
        val info = soundMap[filename] ?: return
        // Only the newest stream id is kept, so stopSound stops only the last play of this name.
        info.streamId = soundPool!!.play(info.soundId, 1f, 1f, 0, loop, 1f)
    }

    fun getResId(context: Context, filename: String) =
        (context.resources.getIdentifier(
            "raw/$filename",
            "raw",
            context.packageName
        )).let {
            // getIdentifier returns 0 for an unknown name, which becomes -1.
            if (it == 0) -1 else it
        }

    fun stopSound(filename: String) {
        if (soundPool == null) return
        val info = soundMap[filename] ?: return
        if (info.streamId != 0)
            soundPool!!.stop(info.streamId)
    }

    fun close() {
        soundPool?.let {
            soundPool = null
            try {
                it.release()
            } catch (ex: Throwable) {
            }
        }
        initCommand?.apply {
            initCommand = null
            // Cancelling makes the loader stop before its next file.
            cancel()
        }
    }
}
