/*
 * Records one voice take at a time from the microphone, once RECORD_AUDIO is granted, and saves
 * only the spoken part to a .dat file under filesDir/recorded. startRecord checks permission,
 * resets the shared state and starts a worker thread. The worker's run loop reads frames in turn,
 * tracks their loudness, marks where speech begins and stops when speech falls quiet. The worker
 * then trims silent frames at both ends and writes the rest. waitTerminate, reached from
 * stopRecord or posted by the worker, joins the thread, releases AudioRecord and reports the
 * outcome to listener.
 */
package com.qualavik.mylittlepet.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.qualavik.appframework.base.ActivityEventHandler
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.base.SimpleActivityEventHandler
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity
import java.io.File
import kotlin.math.min

object VoiceRecodMngr : Runnable, OnEventDispatchedListener
{
    // Holds the permission-result handler of each activity, so it is added once and removed when
    // the code 33 result arrives or the activity is destroyed.
    internal val activityEventMap = HashMap<Activity, ActivityEventHandler>()
    var listener: VoiceRecordListener? = null

    // A take can end on silence only after this many milliseconds since run began.
    private const val MIN_RECORD_TIME = 5000L
    private const val MAX_RECENT_COUNT = 5
    // Starting value of recentVolume and minVolume, so the moving average begins above MIN_VOLUME
    // and minVolume can only go down from it.
    private const val INITIAL_VOLUME_LEVEL = 1000f
    // Frame level above which speech is taken to begin; twice this is the peak a take must reach
    // before silence can end it.
    private const val MIN_VOLUME = 800f

    private val frames = ArrayList<AudioFrame>()
    private var audioRecord: AudioRecord? = null
    // Written by the calling thread and read by run on the worker, so the worker sees stopRecord
    // clear it.
    @Volatile private var isStarted = false
    // Set once waitTerminate starts, so later calls for the same take return at once; startRecord
    // clears it.
    private var isWaiting = false
    private var filename : String? = null
    private var thread: Thread? = null

    private var recentVolume : Float = 0f
    private var maxVolume : Float = 0f
    private var minVolume : Float = 0f
    private var currentFrame = 0
    // Index of the first frame louder than MIN_VOLUME, or -1 until one is heard; nothing is saved
    // while it is -1.
    private var startFrame = 0

    // Called when event 78 is dispatched after the permission activity; the observer is dropped
    // first, so it fires once per request.
    override fun onEventDispatched(eventId: Int, param: Any?) {
        EventDispatcher.unregisterObserver(78, this)
        checkPermissionResult()
    }

    fun startRecord(activity: BaseActivity?) {
        // When permission is missing, a request is made and false is returned; recording then
        // starts later from checkPermissionResult.
        if (!checkPermission(activity)) return

        // Ends any running take as a cancel, so its file is deleted before the shared state below
        // is reset.
        stopRecord(true)
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_SPEECH, "startRecord")
        }
        isStarted = true
        isWaiting = false
        listener?.onRecordStateChanged(VoiceRecordState.Recording)

        try {
            frames.clear()
            // 140 frame slots cap a take; run stops once all of them are filled.
            for (i in 0..139) {
                val frame = AudioFrame(1600)
                frames.add(frame)
                frame.recorded = false
            }
            currentFrame = 0
            startFrame = -1
            recentVolume = INITIAL_VOLUME_LEVEL
            maxVolume = 0f
            minVolume = INITIAL_VOLUME_LEVEL
            filename = getNewAudioPath()
            // The 1600*2-byte buffer holds 1600 16-bit samples.
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1600*2)
            audioRecord!!.startRecording()
            isStarted = true
            isWaiting = false
            thread = Thread(this)
            thread!!.start()
        } catch (err: Throwable)
        {
            err.printStackTrace()
            // On any failure here, the half-started take is torn down and its file deleted.
            stopRecord(true)
        }
    }

    fun stopRecord(isCancel : Boolean) {
        // Only a running take is stopped; clearing isStarted makes run leave its loop, and
        // waitTerminate then waits for it.
        if (!isStarted) return
        isStarted = false
        waitTerminate(isCancel)
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_SPEECH, "stopRecord")
        }
    }

    private fun checkPermission(activity: BaseActivity?): Boolean {
        // Runtime permission checks apply from API 23; earlier levels grant permissions at
        // install.
        if (Build.VERSION.SDK_INT < 23) return true

        val context = activity ?: AppInstance.context

        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true

        // Without an activity, the request goes through ReqPermissionActivity in a new task and
        // its answer arrives as event 78; unregistering first keeps the observer from being added
        // twice.
        if (activity == null) {
            EventDispatcher.unregisterObserver(78, this)
            EventDispatcher.registerObserver(78, this)
            val intent = Intent(context, ReqPermissionActivity::class.java)
            intent.putExtra("permission", Manifest.permission.RECORD_AUDIO)
            intent.putExtra("message", context.getString(R.string.etc_permission_audio))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
        else {
            // Activity에 PermissionResult Handler 등록
            if (activityEventMap[activity] == null) {
                val handler = object: SimpleActivityEventHandler() {
                    override fun handleOnRequestPermissionsResult(activity: BaseActivity, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
                        // Only results for request code 33, the code used below, are consumed;
                        // other results are left to other handlers.
                        if (requestCode == 33) {
                            val obj = activityEventMap.remove(activity)
                            if (obj != null) activity.unregisterActivityEventHandler(obj)
                            checkPermissionResult()
                            return true
                        }
                        return false
                    }
                    // A destroyed activity drops its handler, so the map keeps no reference to it.
                    override fun handleOnDestroy(activity: BaseActivity) {
                        val obj = activityEventMap.remove(activity)
                        if (obj != null) activity.unregisterActivityEventHandler(obj)
                    }
                }
                activityEventMap[activity] = handler
                activity.registerActivityEventHandler(handler)
            }
            activity.requestPermissions(33, arrayOf(Manifest.permission.RECORD_AUDIO))
        }
        return false
    }

    // Restarts recording with no activity once permission is granted; a denial does nothing.
    internal fun checkPermissionResult() {
        if (AppInstance.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecord(null)
        }
    }

    // Joins the worker, so run has saved its frames before AudioRecord is stopped and released.
    private fun waitTerminate(isCancel: Boolean) {
        if (isWaiting) return
        isWaiting = true

        if (thread != null) {
            try
            {
                thread!!.join()
            }
            catch (err: InterruptedException)
            {
                err.printStackTrace()
            }
        }
        thread = null
        try {
            // stop can throw if recording never started; release still runs.
            audioRecord?.stop()
        } catch (err: Throwable) {}
        audioRecord?.release()
        audioRecord = null
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_SPEECH, "Record Finished : $filename")
        }

        // A cancelled take's file is deleted, and only the Stopped state is reported, with neither
        // success nor failure.
        if (isCancel) deleteTempFile()
        listener?.let {
            it.onRecordStateChanged(VoiceRecordState.Stopped)
            val name = filename
            if (!isCancel && name != null) {
                val file = File(name)
                // The file exists only if run saved frames, so a take with no speech or a failed
                // write reports failure.
                if (file.exists()) {
                    it.onRecordSucceeded()
                } else {
                    it.onRecordFailed()
                }
            }
        }
    }

    // Lists saved takes newest first and deletes all but the newest MAX_RECENT_COUNT of them.
    fun getRecentFiles(): Array<String> {
        val path = AppInstance.context.filesDir.toString() + "/recorded"
        val dir = File(path)
        if (!dir.exists()) return emptyArray()

        val files = dir.list{ _, filename ->
            filename != null && filename.endsWith(".dat")
        } ?: return emptyArray()

        // 파일이름(Time)순으로 정렬
        val pathList = ArrayList<String>()
        for (i in files.indices) {
            pathList.add(path + "/" + files[i])
        }

        // Descending string order of the full paths; the names are millisecond timestamps, so
        // among names of equal length the larger timestamp comes first.
        pathList.sortWith { lhs, rhs ->
            rhs.compareTo(lhs)
        }

        // 5개를 초과하는 파일은 삭제
        while (pathList.size > MAX_RECENT_COUNT) {
            // After the descending sort, the last entry is the oldest.
            val last = pathList[pathList.size - 1]
            val file = File(last)
            file.delete()
            pathList.remove(last)
        }

        return pathList.toTypedArray()
    }

    private fun getNewAudioPath(): String {
        val dir = AppInstance.context.filesDir.toString() + "/recorded"
        File(dir).mkdirs()
        // Named by the current time in milliseconds, which is the name getRecentFiles sorts on.
        return dir + "/" + System.currentTimeMillis() + ".dat"
    }

    // Worker loop that fills frames in order until the take is stopped, the slots are full, a read
    // fails or speech is followed by silence.
    override fun run() {
        val startTime = SystemClock.elapsedRealtime()

        while (isStarted && currentFrame < 140) {
            val frame = frames[currentFrame]
            val size = frame.samples.size
            var index = 0
            while (index < size) {
                // read can return fewer samples than asked, so it repeats until the frame is full.
                val readSize = audioRecord!!.read(frame.samples, index, size - index)
                if (readSize < 0) break
                index += readSize
            }
            // A failed read ends the take; the partial frame is not used.
            if (index != size) break

            frame.recorded = true
            currentFrame++

            val elapsedTime = SystemClock.elapsedRealtime() - startTime
            // A level of 0 means no full peak-to-trough swing was found, and such frames leave the
            // statistics unchanged.
            val volume = getFrameVolumeLevel(frame)
            if (volume != 0f) {
                if (volume < minVolume) {
                    minVolume = volume
                }
                if (volume > maxVolume) {
                    maxVolume = volume
                }
                // Moving average that gives the new frame one fifth of the weight: from 1000, a
                // frame at 500 gives (4000+500)/5 = 900.
                recentVolume = (recentVolume*4 + volume) / 5
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_SPEECH, String.format("Volume Level : %.2f, %.2f", volume, recentVolume))
                }
                if (startFrame == -1) {
                    if (volume > MIN_VOLUME) {
                        // currentFrame was already advanced, so minus one is this frame's index.
                        startFrame = currentFrame - 1
                    }
                } else {
                    // 5초 경과 후에는 최근 평균 소음이 MIN_VOLUME 미만이고,
                    // 최대 소음이 1600 초과이면 녹음 종료
                    if (elapsedTime > MIN_RECORD_TIME && recentVolume < MIN_VOLUME && maxVolume > MIN_VOLUME*2) break
                }
            }
        }
        // Runs both when the take ends by itself and after stopRecord, before waitTerminate's join
        // returns.
        saveRecoredFrames()
        val self = Thread.currentThread()
        DelayCommand(0L).listener {
            // Deferred through DelayCommand because waitTerminate joins this thread, and joining
            // from inside it would never return.
            // A take started since then has its own thread, and this one is already joined.
            if (thread === self) waitTerminate(false)
        }.execute()
    }

    // Saves the frames from the first loud one to the last one read, trimmed, as an Int count
    // followed by every sample as a Short.
    private fun saveRecoredFrames() {
        if (startFrame == -1) return
        val recordedFrames = ArrayList<AudioFrame>()
        for (i in startFrame until currentFrame) {
            recordedFrames.add(frames[i])
        }
        trimAudioFrames(recordedFrames)

        val writer = RawDataWriter()
        if (writer.open(filename!!)) {
            try {
                writer.writeInt(recordedFrames.size)
                for (frame in recordedFrames) {
                    val samples = frame.samples
                    for (i in samples.indices) {
                        writer.writeShort(samples[i])
                    }
                }
                // close flushes the file, and a failed flush throws; the take then fails.
                writer.close()
            } catch (err: Throwable) {
                err.printStackTrace()
                deleteTempFile()
            }
            writer.close()
        } else {
            deleteTempFile()
        }
    }

    private fun trimAudioFrames(recordedFrames: ArrayList<AudioFrame>) {
        var volume: Float
        // Example: min 100 and max 5000 give min(1000, 490) = 490.
        val silentLevel = min(minVolume*10, (maxVolume - minVolume)/10)
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_SPEECH, String.format("Min Volume : %.1f, Max Volume : %.1f, Silent Volume : %.1f", minVolume, maxVolume, silentLevel))
        }
        val frameCount = recordedFrames.size
        var frontSkipCount = -1
        var rearSkipCount = -1

        for (i in 0 until frameCount) {
            volume = getFrameVolumeLevel(recordedFrames[i])
            if (volume < silentLevel) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_SPEECH, String.format("Trim front frame : %.1f - %.1f", volume, silentLevel))
                }
            } else {
                // Keeps two quiet frames before the first loud one; a loud frame at index 5
                // removes 3 frames. At index 0 or 1 nothing is removed, and if every frame is
                // quiet the count stays -1 and none are removed.
                frontSkipCount = i - 2
                break
            }
        }
        for (i in 0 until frontSkipCount) {
            recordedFrames.removeAt(0)
        }

        val remainCount = recordedFrames.size
        for (i in 0 until remainCount) {
            volume = getFrameVolumeLevel(recordedFrames[remainCount - i - 1])
            if (volume < silentLevel) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_SPEECH, String.format("Trim rear frame : %.1f - %.1f", volume, silentLevel))
                }
            }
            else {
                // Same rule from the end, keeping two quiet frames after the last loud one.
                rearSkipCount = i - 2
                break
            }
        }
        for (i in 0 until rearSkipCount) {
            recordedFrames.removeAt(recordedFrames.size - 1)
        }
    }

    private fun deleteTempFile() {
        val name = filename ?: return
        val file = File(name)
        file.delete()
    }

    // Averages peak-to-trough swings: each positive run's peak minus the lowest negative sample
    // after it, before the next positive run starts. The sample that turns negative only ends the
    // run, and troughs come from the samples after it; 100, -80, -90, 30 gives one swing of
    // 100-(-90) = 190.
    private fun getFrameVolumeLevel(frame: AudioFrame): Float
    {
        var sum = 0L
        var totalCount = 0
        var previousSample: Short = 0
        var maxSample: Short = 0
        var gotMax = false
        val samples = frame.samples
        for (sample in samples) {
            if (gotMax) // maxSample을 구한 상태
            {
                if (sample < 0) // 음수로 변경되었으면 maxSample 구함.
                {
                    gotMax = false
                } else if (sample > maxSample) // maxSample 갱신
                {
                    maxSample = sample
                }
            } else {
                if (sample > 0) // 양수로 변경되었으면 
                { 
                    val diff = (maxSample - previousSample).toInt()
                    if (maxSample > 0 && diff > 0) // 0보다 크면 sum에 더해줌.
                    {
                        sum += diff.toLong()
                        totalCount++
                    }
                    maxSample = sample
                    previousSample = 0
                    gotMax = true
                } else if (sample < previousSample) // 더 작아졌으면 previousSample 갱신
                {
                    previousSample = sample
                }
            }
        }
        // Returns 0 when no swing was completed, as in a frame without two positive runs.
        return if (totalCount == 0) 0f else sum.toFloat()/totalCount.toFloat()
    }
}
