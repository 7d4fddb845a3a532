/*
 * Records up to 14 seconds of 16 kHz mono 16-bit microphone audio on a background thread, keeps
 * the part from the first loud frame on, trims quiet frames at both ends and writes the samples to
 * a timestamped .dat file. startRecord first secures RECORD_AUDIO, through an activity request or
 * ReqPermissionActivity, then retries via startRecordIfPermitted. run fills preallocated 100 ms
 * frames, tracks volume to decide start and stop, saves, and posts to the static handler, whose
 * finishRecording releases the recorder and reports to RecordListener. init must supply a context
 * before recording or listing files.
 */
package com.qualavik.mylittlepet.speech;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;

import app.command.EventDispatcher;

import util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioRecorder implements Runnable, EventDispatcher.EventObserver {
    static final int E_CHECK_PERMISSION = 78;
    static final int E_REQUEST_AUDIO_PERMISSION = 25;

    public enum RecordState {
        Stopped,
        Recording;
    }

    public interface RecordListener {
        void onRecordStateChanged(RecordState newState);
        void onRecordSucceeded();
        void onRecordFailed();
    }

    static AudioRecorder instance;
    /**
     * Created when the class loads, so it runs on the Looper of the thread that loaded the class;
     * run posts what 1, so finishRecording receives discard false.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            instance.finishRecording(msg.what == 0);
        }
    };


    Context context;
    AudioRecord recorder;

    Thread thread;
    /**
     * Cleared by stopRecord to make run leave its loop; volatile because run reads it on the
     * recording thread.
     */
    volatile boolean running;
    VoiceFrame frames[];
    int recordedFrames;
    /**
     * Index of the first frame louder than 800, or -1 while there is none; saveFrames keeps frames
     * from here on and writes nothing while it is -1.
     */
    int triggerIndex;
    float averageVolume;
    /**
     * Makes finishRecording do its work once per recording, even when both stopRecord and the
     * handler message reach it.
     */
    boolean stopped;
    float minVolume, maxVolume;

    String filePath;
    RecordListener listener;
    /**
     * Set only while a request made through an activity awaits its result, so
     * onRequestPermissionsResult ignores unrelated callbacks.
     */
    boolean permissionPending;

    public static AudioRecorder getInstance() {
        if(instance == null)
            instance = new AudioRecorder();
        return instance;
    }

    /**
     * Returns true when recording may start now; before Android M the install-time grant suffices.
     * Otherwise it starts a request and returns false, and the request's outcome later calls
     * startRecordIfPermitted.
     */
    boolean ensurePermission(BaseActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context context = activity != null ? activity : AppState.getInstance().getContext();
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (activity == null) {
                // Unregistering first keeps repeated calls from adding the observer twice;
                // onEventDispatched removes it again after one event.
                EventDispatcher.getInstance().unregisterObserver(E_CHECK_PERMISSION, this);
                EventDispatcher.getInstance().registerObserver(E_CHECK_PERMISSION, this);

                Intent intent = new Intent(context, ReqPermissionActivity.class);
                intent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
                intent.putExtra("message", PetUtils.getResString(R.string.etc_permission_audio));
                // NEW_TASK is required because the context may be the application context rather
                // than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                permissionPending = true;
                activity.requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, E_REQUEST_AUDIO_PERMISSION);
            }
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    void startRecordIfPermitted() {
        // Runs after either permission path and starts recording only if the permission is now
        // granted; on denial it does nothing.
        if (AppState.getInstance().getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startRecord(null);
        }
    }

    void deleteFile() {
        if(filePath == null) return;
        File f = new File(filePath);
        f.delete();
    }

    /**
     * Estimates loudness as the average peak-to-trough swing: during each negative run it keeps
     * the lowest sample in px, during each positive run the highest in maxvol, and when a new
     * positive run begins it adds maxvol - px for the cycle just ended. For samples 5, 10, -3, -8,
     * 4 the one finished cycle gives 10 - (-8) = 18, so the result is 18. The last unfinished
     * cycle is never counted, and a frame with no finished cycle returns 0.
     */
    float measureFrameVolume(VoiceFrame frame) {
        short[] pcm = frame.samples;

        long volume = 0;
        int vcount = 0, maxvol = 0, px = 0, start = 0; // 0 - negative wave, 1 - positive wave
        for(short v : pcm) {
            if(start != 0) {
                if(v < 0) {
                    start = 0;
                } else if(v > maxvol)
                    maxvol = v;
            } else {
                if(v > 0) {
                    int vi = maxvol - px;
                    if(maxvol > 0 && vi > 0) {
                        vcount++;
                        volume += vi;
                    }
                    maxvol = v;
                    px = 0;
                    start = 1;
                } else if(v < px)
                    px = v;
            }
        }

        return vcount > 0 ? ((float)volume / vcount) : 0;
    }

    String createFilePath() {
        String path = context.getFilesDir().toString() + "/recorded";
        File folder = new File(path);
        folder.mkdirs();

        // Names are millisecond timestamps, which getRecentFiles relies on to order recordings;
        // mkdirs creates the folder on first use.
        return path + "/" + System.currentTimeMillis() + ".dat";
    }

    void saveFrames() {
        // Without a trigger frame no file is written, so finishRecording later reports failure
        // because the file is missing.
        if(triggerIndex == -1) return;
        ArrayList<VoiceFrame> frameList = new ArrayList<>();
        for(int i=triggerIndex; i<recordedFrames; i++)
            frameList.add(frames[i]);

        trimSilence(frameList);

        BinaryWriter writer = new BinaryWriter();
        // Layout is one int with the frame count, then every sample of the kept frames in order as
        // shorts; if opening fails or writing throws, the partial file is deleted.
        if(writer.open(filePath)) {
            try {
                writer.writeInt(frameList.size());      // frame count
                for(VoiceFrame frame : frameList) {
                    for(short value : frame.samples) {
                        writer.writeShort(value);
                    }
                }
            } catch(Throwable t) {
                t.printStackTrace();
                deleteFile();
            }
            writer.close();
        } else
            deleteFile();
    }

    void trimSilence(ArrayList<VoiceFrame> frameList) {
        // The threshold is the smaller of ten times the quietest and a tenth of the range of frame
        // volumes seen while recording: min 50 and max 3000 give min(500, 295) = 295.
        float volumeThreshold = Math.min(minVolume * 10, (maxVolume - minVolume) / 10);
        if(Logger.canLog) {
            Logger.writeLog(Logger.TAG_EVENT, String.format("Min Volume : %.1f, Max Volume : %.1f, Silent Volume : %.1f", minVolume, maxVolume, volumeThreshold));
        }

        // The front pass finds the first frame at or above the threshold and removes all but two
        // of the frames before it as lead-in: a first loud frame at 5 removes frames 0 to 2. If it
        // is at 0 or 1, or none passes, nothing is removed.
        int c, index=-1;
        for(c = 0; c<frameList.size(); c++) {
            VoiceFrame frame = frameList.get(c);
            float volume = measureFrameVolume(frame);
            if(volume >= volumeThreshold) {
                index = c - 2;
                break;
            }
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_EVENT, String.format("Trim front frame : %.1f - %.1f", volume, volumeThreshold));
            }
        }
        for(c = 0; c<index; c++)
            frameList.remove(0);

        // The rear pass does the same from the end, on the list already shortened by the front
        // pass, leaving two quiet frames after the last loud one.
        index = -1;
        int count = frameList.size();
        for(c = 0; c<count; c++) {
            VoiceFrame frame = frameList.get(count - c - 1);
            float volume = measureFrameVolume(frame);
            if(volume >= volumeThreshold) {
                index = c - 2;
                break;
            }
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_EVENT, String.format("Trim rear frame : %.1f - %.1f", volume, volumeThreshold));
            }

        }
        for(c = 0; c<index; c++)
            frameList.remove(frameList.size() - 1);
    }

    /**
     * Lists the .dat recordings newest first and deletes all but the five newest from disk, so
     * calling it also prunes storage. Descending string order matches recency while the timestamp
     * names have the same number of digits.
     */
    public String[] getRecentFiles() {
        String path = context.getFilesDir().toString() + "/recorded";
        File f = new File(path);
        if(!f.exists()) return new String[0];
        String[] list = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s != null && s.endsWith(".dat");
            }
        });
        if(list == null) return new String[0];

        ArrayList<String> fileList = new ArrayList<>();
        for(String s : list) {
            String fn = path + "/" + s;
            fileList.add(fn);
        }
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s2.compareTo(s1);
            }
        });
        while(fileList.size() > 5) {
            String fn = fileList.get(fileList.size() - 1);
            f = new File(fn);
            f.delete();
            fileList.remove(fn);
        }

        return (String[])fileList.toArray(new String[0]);
    }

    /**
     * Called on the handler's thread, from the message run posts or from stopRecord. Joining first
     * ensures run has finished saveFrames before the file is checked or deleted; the message run
     * posts afterwards then returns early because stopped is already set.
     */
    void finishRecording(boolean discard) {
        if(stopped) return;
        stopped = true;
        if(thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
                ignored.printStackTrace();
            }
        }
        thread = null;

        try {
            // stop can throw when recording never started, or when recorder is null after a failed
            // setup; swallowing it lets release still run.
            recorder.stop();        // ignore exception..
        } catch(Throwable ignored) {}
        if(recorder != null) recorder.release();
        recorder = null;

        if(discard) deleteFile();

        // Stopped is always reported; success or failure is reported only for kept recordings,
        // decided by whether saveFrames left a file.
        if(listener != null) {
            listener.onRecordStateChanged(RecordState.Stopped);
            if(!discard && filePath != null) {
                File f = new File(filePath);
                if(f.exists())
                    listener.onRecordSucceeded();
                else
                    listener.onRecordFailed();
            }
        }
    }

    // ================================================================================================
    // Implementations
    // ================================================================================================

    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void onEventDispatched(int e, Object param) {
        // Fired when ReqPermissionActivity reports back; removing the observer makes it act once
        // per request.
        EventDispatcher.getInstance().unregisterObserver(E_CHECK_PERMISSION, this);
        startRecordIfPermitted();
    }

    /**
     * Returns true when the callback belongs to the pending audio request, telling the caller it
     * was handled here.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == E_REQUEST_AUDIO_PERMISSION && permissionPending && permissions != null && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
            permissionPending = false;
            startRecordIfPermitted();
            return true;
        }
        return false;
    }

    // ================================================================================================
    // Runnable implementations
    // ================================================================================================

    @Override
    public void run() {
        // Runs on the recording thread: each pass fills the next preallocated frame, measures it
        // and updates the statistics, until stopRecord, 140 frames, a failed read or the
        // quiet-after-speech rule ends it.
        long startTime = SystemClock.elapsedRealtime();
        while(running && recordedFrames < 140) {		// at most 140 frames of 100ms each

            VoiceFrame frame = frames[recordedFrames];
            int totalSamples = frame.samples.length;
            int readBytes;
            int totalBytes = 0;
            // read returns the number of samples copied or a negative error code, so one frame may
            // take several reads to fill.
            while(totalBytes < totalSamples && (readBytes = recorder.read(frame.samples, totalBytes, totalSamples - totalBytes)) >= 0) {
                totalBytes += readBytes;
            }
            // A failed read ends recording, and the frames captured so far are still saved.
            if(totalBytes != totalSamples) {
                break;
            }

            frame.recorded = true;
            recordedFrames++;

            long pastTime = SystemClock.elapsedRealtime() - startTime;
            float volume = measureFrameVolume(frame);
            // Frames with no finished wave cycle measure 0 and are left out of every statistic.
            if(volume != 0) {
                if(volume < minVolume)
                    minVolume = volume;
                if(volume > maxVolume)
                    maxVolume = volume;

                // Measure average level
                averageVolume = (averageVolume * 4 + volume) / 5;
                if(Logger.canLog) {
                    Logger.writeLog(Logger.TAG_EVENT, String.format("Volume Level : %.2f, %.2f", volume, averageVolume));
                }
                // The running average weights each new frame by 1/5: from 1000, a frame of 500
                // gives (4000 + 500) / 5 = 900. Speech counts as started at the first frame above
                // 800.
                if(triggerIndex == -1) {
                    if(volume > 800)
                        triggerIndex = recordedFrames - 1;
                } else {
                    // After the start, recording ends once more than 5 seconds have passed, the
                    // average has fallen below 800 and some frame has exceeded 1600.
                    if(pastTime > 5000 && averageVolume < 800 && maxVolume > 1600)
                        break;
                }
            }
        }
        // Saving finishes on this thread before the message is posted, so the file is complete
        // when finishRecording checks it.
        saveFrames();

        Message msg = handler.obtainMessage(1);// 1 is recording finished
        handler.sendMessage(msg);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void startRecord(BaseActivity activity) {
        if(!ensurePermission(activity)) return;

        // Ends any current recording and discards it, then drops a finish message the previous run
        // may still have queued, which would otherwise end this new recording once stopped is
        // reset.
        stopRecord(true);
        handler.removeMessages(1);
        // Set before the try so that stopRecord in the catch gets past its running and stopped checks.
        running = true;
        stopped = false;
        if(listener != null)
            listener.onRecordStateChanged(RecordState.Recording);

        try {
            frames = new VoiceFrame[140];
            for(int i=0; i<frames.length; i++) {
                VoiceFrame frame = new VoiceFrame(1600);
                frames[i] = frame;
                frame.recorded = false;
            }
            recordedFrames = 0;
            triggerIndex = -1;
            // averageVolume starts above the 800 stop level so the average must really fall after
            // speech, and minVolume starts at 1000 so only quieter frames lower it.
            averageVolume = 1000;
            maxVolume = 0;
            minVolume = 1000;
            filePath = createFilePath();

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT, 800 * 4);     // get 100ms sample data.
            recorder.startRecording();

            running = true;
            stopped = false;
            thread = new Thread(this);
            thread.start();
        } catch(Throwable t) {
            // A failed setup goes through stopRecord(true), which releases the recorder, deletes
            // the file if one was written and reports Stopped.
            t.printStackTrace();
            stopRecord(true);
        }
    }

    public void stopRecord(boolean discardRecord) {
        // Returns unless a recording is running; otherwise it makes run leave its loop and
        // finishes at once, waiting for the thread inside finishRecording.
        if(!running) return;
        running = false;

        finishRecording(discardRecord);
    }
}
