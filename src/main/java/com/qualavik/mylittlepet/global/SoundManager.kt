/*
 * Plays short pet and effect sounds through a SoundPool that is created on demand and released
 * after 10 seconds without activity. playSound resolves each request on an IO thread: a bundled
 * raw resource when the path is bracketed, otherwise a file extracted from the zip to a temp path.
 * playSoundRequest then loads the sound, and onLoadComplete plays it. The release delay held in
 * command is cancelled when a new sound starts and rearmed after each load call and each completed
 * load. soundOn, seeded from config, gates every play.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioManager.STREAM_ALARM
import android.media.AudioManager.STREAM_MUSIC
import android.media.AudioManager.STREAM_SYSTEM
import android.media.SoundPool
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetInfo
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers

@Suppress("DEPRECATION")
object SoundManager : SoundPool.OnLoadCompleteListener {
    /**
     * Upper limit of streams the pool plays at once.
     */
    const val MAX_SOUND_COUNT = 10

    /**
     * Carries input to the worker thread and results back: resId stays -1 unless a bundled
     * resource matches, and realPath is set only after extraction succeeds.
     */
    class SoundRequest(var zipFile: ZipFile?, var soundPath:String, var delay:Long) {
        var resId = 0
        var realPath:String? = null
    }

    var soundOn = true
    var soundPool: SoundPool? = null
    val audioManager: AudioManager
    var lastVolume = 0
    var command: Command? = null

    init {
        // The config value "1", which is also the default, means sound is on.
        soundOn = ("1"==PrefUtil.getConfigString("setting.noti.pet_sound", "1"))
        audioManager = AppInstance.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun updateSoundSetting(isSoundOn: Boolean) {
        soundOn = isSoundOn
    }

    fun playPetSoundWithId(petId: String) {
        if (!soundOn) return
        if (petId.isEmpty()) return

        val petRes = ObjResManager.loadObjResource(AppInstance.context, "pet", petId)
        if (petRes == null) return

        // A resource whose info isn't a PetInfo, or whose species isn't numeric, ends the call
        // silently.
        val species = try {
            val petInfo = petRes.objInfo as PetInfo
            petInfo.species.toInt()
        } catch (e2: Throwable) {
            return
        }

        // Species codes other than 1, 2, 3, 5 and 6 play nothing; the bracketed names select
        // bundled raw resources.
        when(species) {
            1, 5, 6 -> playSound(null, "[dog.ogg]", 0)
            2 -> playSound(null, "[cat.ogg]", 0)
            3 -> playSound(null, "[songsong.ogg]", 0)
        }

    }

    fun playPetSoundWithInfo(petInfo: UserPetInfo) {
        if (!soundOn) return
        playPetSoundWithId(petId = petInfo.petId)
    }

    fun playSound(zipFile: ZipFile?, soundPath: String?, delay: Long): Boolean {
        if (soundPath == null || !soundOn) return false

        // Sound is scheduled only when the system, alarm and music streams are all above zero;
        // otherwise the call returns false without touching the pool.
        if (audioManager.getStreamVolume(STREAM_SYSTEM) > 0 &&
            audioManager.getStreamVolume(STREAM_ALARM) > 0 &&
            audioManager.getStreamVolume(STREAM_MUSIC) > 0) {

            try {
                // The pool is built once and reused until the release delay clears it.
                if (soundPool == null) {
                    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()

                    soundPool = SoundPool.Builder()
                        .setMaxStreams(MAX_SOUND_COUNT)
                        .setAudioAttributes(audioAttributes)
                        .build()

                    soundPool?.apply {
                        setOnLoadCompleteListener(this@SoundManager)
                    }
                }
                // The pool is kept until this request loads; playSoundRequest restarts the delay.
                stopReleaseCommand()

                ThreadCommand()
                    .threadProc { command: Command ->
                        try {
                            val request = command.data as SoundRequest
                            val delay1 = request.delay
                            // The worker sleeps for the requested delay before resolving, so the
                            // delay postpones the load itself.
                            Thread.sleep(delay1)
                            request.resId = getResIdFromPath(request.soundPath)
                            // Without a bundled resource, the file is extracted from the zip's
                            // "sounds/" folder. With a null zipFile the !! throws, the catch
                            // leaves both results unset, and nothing loads.
                            if (request.resId == -1) {
                                val path: String = Constants.getTempSoundFilename(request.soundPath)
                                if (FileUtil.extractFileFromZip(
                                        request.zipFile!!,
                                        "sounds/" + request.soundPath,
                                        path,
                                        false
                                    )
                                ) {
                                    request.realPath = path
                                }
                            }
                        } catch (e2: Throwable) {
                        }
                    }
                    .dispatcher(Dispatchers.IO)
                    .data(SoundRequest(zipFile, soundPath, delay))
                    .listener { c -> // Thread end
                        val request = c.data as SoundRequest
                        try {
                            playSoundRequest(request)
                        } catch (e2: Throwable) {
                        }
                    }
                    .execute()
            } catch (e: Throwable) {
            }
            // True means the request was scheduled, not that it played; errors inside are
            // swallowed.
            return true
        }
        return false
    }

    fun getResIdFromPath(path: String): Int {
        var resId = -1
        // Only bracketed paths are looked up as resources.
        if (path.startsWith("[")) {
            // Example: "[dog.ogg]" gives substring(1, 4) = "dog", then "raw/dog". getIdentifier
            // returns 0 when nothing matches, and that is mapped to -1.
            var resName = path.substring(1, path.lastIndexOf('.'))
            resName = "raw/$resName"
            val context = AppInstance.context
            resId = context.resources.getIdentifier(resName, "raw", context.packageName)
            if (resId == 0x0) resId = -1
        }
        return resId
    }

    /**
     * 준비된 요청의 사운드를 SoundPool에 로딩한다.
     */
    fun playSoundRequest(request: SoundRequest) {
        // If the pool was released while the worker ran, the request is dropped. Otherwise the
        // release delay is armed after the load call, so the pool is freed even when no load
        // completes.
        soundPool?.let { sp: SoundPool ->
            if (request.resId != -1) {
                // 내장된 리소스 사용
                sp.load(AppInstance.context, request.resId, 1)
            } else if (request.realPath != null) {
                // temp 폴더에 추출된 파일 사용
                sp.load(request.realPath, 1)
            }
            // 실제 파일이 로딩될때는 onLoad 이벤트를 통해서 실행시켜 주어야 함.
            startReleaseCommand()
        }
    }

    fun startReleaseCommand() {
        stopReleaseCommand()
        // Each call replaces the pending 10-second delay. Its completion releases the pool and
        // clears the fields.
        command = DelayCommand(10000).listener {
            command = null
            soundPool?.release()
            soundPool = null
        }.execute()
        if (Logger.canLog) Logger.writeLog("SoundPool startReleaseCommand")
    }

    /**
     * The field is cleared before cancelling so it never refers to a cancelled delay.
     */
    fun stopReleaseCommand() {
        if (command != null) {
            if (Logger.canLog) Logger.writeLog("SoundPool stopReleaseCommand")
            val tempCmd = command
            command = null
            tempCmd?.cancel()
        }
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // Status 0 means the load succeeded; the sample plays at full left and right volume,
        // priority 0, no loop, normal rate.
        if (status == 0) soundPool.play(sampleId, 1f, 1f, 0, 0, 1f)

        // Rearming here keeps the pool alive for 10 seconds after the last finished load.
        startReleaseCommand()
    }


    /**
     * Steps the music stream up by one and returns false when it is already at maximum; flag 0
     * shows no volume UI.
     */
    fun volumeUp(): Boolean {
        val audioManager = AppInstance.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val value = audioManager.getStreamVolume(STREAM_MUSIC) + 1
        if (value > audioManager.getStreamMaxVolume(STREAM_MUSIC)) return false
        audioManager.setStreamVolume(STREAM_MUSIC, value, 0)
        return true
    }

    /**
     * Steps the music stream down by one and returns false when it is already at zero.
     */
    fun volumeDown(): Boolean {
        val audioManager = AppInstance.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val value = audioManager.getStreamVolume(STREAM_MUSIC) - 1
        if (value < 0) return false
        audioManager.setStreamVolume(STREAM_MUSIC, value, 0)
        return true
    }

    fun muteVolume(delay: Int) {
    }

    fun restoreVolume(delay: Int) {
    }
}
