/*
 * Plays short sounds through a SoundPool that is created on demand. playSound resolves the name
 * inside a ThreadCommand, either to a bundled raw resource or to a temp file extracted from the
 * given zip's "sounds/" entry. loadSound then hands the result to the pool, and onLoadComplete
 * plays it. A 10-second DelayedCommand, restarted after each load and play, releases the pool when
 * it is idle. The class also mutes the music stream and later restores the saved level, steps
 * music volume up or down, and gates all playback on soundEnabled.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetInfo;

import java.util.zip.ZipFile;

import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.ThreadCommand;
import util.FileUtils;
import util.Logger;
import util.PrefStore;

public class SoundManager implements SoundPool.OnLoadCompleteListener, CommandListener {
	final int maxStreams = 10;
	
	SoundPool soundPool;
	DelayedCommand releaseCommand;
	int savedVolume;
	AudioManager audioManager;
	
	static SoundManager instance;
	
	boolean soundEnabled = true;
	
	SoundManager() {
		// Sound defaults to on when the setting is absent; any value other than "1" turns it off.
		soundEnabled = "1".equals(PrefStore.getConfigString(AppState.getInstance().getContext(), "setting.noti.pet_sound", "1"));
	}
	
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}
	
	void startReleaseTimer() {
		// Cancelling first means the timers never stack, so the pool is freed 10 seconds after the
		// last load or play.
		stopReleaseTimer();
		
		releaseCommand = new DelayedCommand(10000L);
		releaseCommand.setOnCommandResult(this);
		releaseCommand.execute();
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool startReleaseCommand");
	}
	
	void stopReleaseTimer() {
		if (releaseCommand != null) {
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool stopReleaseCommand");
			releaseCommand.cancel();
			releaseCommand = null;
		}
	}
	
	public void muteVolume(int delay) {
		// audioManager doubles as the muted flag: while it is set, further calls return, so
		// savedVolume keeps the level from before muting.
		if (this.audioManager != null)
			return;
		
		// A positive delay only schedules a later muteVolume(0), which checks the flag again when
		// it runs.
		if (delay > 0) {
			DelayedCommand restoreCommand = new DelayedCommand(delay);
			restoreCommand.setOnCommandResult(new CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					SoundManager.getInstance().muteVolume(0);
				}
			});
			restoreCommand.execute();
		} else {
			audioManager = (AudioManager) AppState.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  0, 0);
			
		}
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		// Only the release timer reports here, so completion means the pool has been idle for 10
		// seconds; the next playSound builds a new pool.
		stopReleaseTimer();

		if (soundPool != null) {
			try {
				soundPool.release();
			} catch (Throwable e) {
			}
			soundPool = null;
			
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool Released");
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
		// Status 0 means the load succeeded; the sound then plays once, at volume 1.0 on both
		// channels, with no loop and at normal rate.
		if (status == 0)
			soundPool.play(soundId, 1, 1, 0, 0, 1);

		startReleaseTimer();
	}
	
	// Names in brackets, e.g. "[cat.ogg]", refer to bundled raw resources
	int resolveRawResourceId(String soundName) {
		
		// For example, "[cat.ogg]" yields "raw/cat", which is looked up as a raw resource in this
		// package; a missing resource or an unbracketed name gives -1.
		if (soundName.startsWith("[")) {
			int endIdx = soundName.lastIndexOf('.');
			String resName = "raw/" + soundName.substring(1, endIdx);
			
			Context ctx = AppState.getInstance().getContext();
			int resId = ctx.getResources().getIdentifier(resName, "raw", ctx.getPackageName());
			if (resId == 0)
				return -1;
			return resId;
		}
		return -1;
	}
	
	class SoundRequest {
		public SoundRequest(ZipFile zipFile, String soundName, long delayMillis) {
			this.zipFile = zipFile;
			this.soundName = soundName;
			this.delayMillis = delayMillis;
		}
		
		/**
		 * Holds -1 when the name is not a raw resource; loadedFilename is set only when zip
		 * extraction succeeded.
		 */
		int resourceId;
		String loadedFilename;
		ZipFile zipFile;
		String soundName;
		long delayMillis;
	}
	
	void loadSound(SoundRequest request) {
		if (soundPool == null)
			return;
		
		// A raw resource takes precedence; with neither a resource nor an extracted file nothing
		// is loaded, though the release timer still restarts.
		if (request.resourceId != -1) {
			soundPool.load(AppState.getInstance().getContext(), request.resourceId, 1);
		} else {
			if (request.loadedFilename != null) {
				soundPool.load(request.loadedFilename, 1);
			}
		}
		
		startReleaseTimer();
	}
	
	public boolean playSound(ZipFile zipFile, String soundName, long delayMillis) {
		if (soundName == null || !soundEnabled)
			return false;
		
		AudioManager audioMgr = (AudioManager)AppState.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);
		int systemVolume  = audioMgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int alarmVolume  = audioMgr.getStreamVolume(AudioManager.STREAM_ALARM);		
		
		int mediaStatus = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Refuses when the system, alarm or music stream is silent; past this check the method
		// returns true even if resolving or loading fails later.
		if (systemVolume <= 0 || alarmVolume <= 0 || mediaStatus <= 0)
			return false;

		
		try {
			if (soundPool == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AudioAttributes attr = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.build();
					soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
				} else if (Build.VERSION.SDK_INT >= 21) {
					AudioAttributes attr = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
					soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
				} else {
					soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
				}
				soundPool.setOnLoadCompleteListener(this);
			}
			
			ThreadCommand cmd = new ThreadCommand() {
				@Override
				public void handleCommand() {
					try {
						SoundRequest request = (SoundRequest) getData();
						// The requested delay is spent here, before the name is resolved, rather
						// than in playSound itself.
						Thread.sleep(request.delayMillis);
						int resId = resolveRawResourceId(request.soundName);
						request.resourceId = resId;
						if (resId == -1) {
							String destFilename = PetUtils.getTempSoundFilename(request.soundName);
							if (FileUtils.extractFileFromZip(request.zipFile, "sounds/" + request.soundName, destFilename, false))
								request.loadedFilename = destFilename;
						}
					} catch (Throwable e) {
					}
				}
			};
			
			cmd.setData(new SoundRequest(zipFile, soundName, delayMillis));
			cmd.setOnCommandResult(new CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					// Loading happens in the completion callback, using the same SoundRequest that
					// handleCommand filled in.
					SoundRequest request = (SoundRequest) cmd.getData();
					try {
						loadSound(request);
					} catch (Throwable e) {
					}
				}
			});
			cmd.execute();
		} catch (Throwable e) {
		}
		return true;
	}
	
	public void playPetSoundWithInfo(UserPetInfo info) {
		if (!soundEnabled)
			return;

		// A null info reaches playPetSoundWithId as null, which plays nothing.
		if (info == null) {
			playPetSoundWithId(null);
		} else {
			String objectId = info.getPetId();
			playPetSoundWithId(objectId);
		}
	}
	
	public void playPetSoundWithId(String objectId) {
		if (!soundEnabled)
			return;

		if (objectId == null)
			return;
		ObjResourceManager resMgr = ObjResourceManager.getInstance();
		
		ObjResource res = resMgr.loadObjResource(AppState.getInstance().getContext(), "pet", objectId);
		if (res == null)
			return;
		
		int species;
		try {
			// A species that does not parse as an integer plays nothing.
			species = Integer.valueOf(((PetInfo)res.getObjInfo()).getSpecies());
		} catch (Throwable e) {
			return;
		}
		// Species 1, 5 and 6 share the dog sound; species with no case here play nothing.
		if (species == 1 || species == 5 || species == 6) {
			playSound(null, "[dog.ogg]", 0);
		} else if (species == 2) {
			playSound(null, "[cat.ogg]", 0);	
		} else if (species == 3) {
			playSound(null, "[songsong.ogg]", 0);
		}
	}
	
	public void updateSoundSetting(boolean needSound) {
		soundEnabled = needSound;
	}
	
	public boolean volumeUp() {
		AudioManager audioMgr = (AudioManager) AppState.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int volume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume++;
		// Returns false, changing nothing, when music volume is already at its maximum.
		if (volume > maxVolume)
			return false;
		
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		return true;
	}
	
	public boolean volumeDown() {
		AudioManager audioMgr = (AudioManager) AppState.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		int volume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		--volume;
		// Returns false, changing nothing, when music volume is already 0.
		if (volume < 0)
			return false;
		
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		return true;
	}
	
	public void restoreVolume(int delay) {
		// Does nothing unless muteVolume saved a level; restoring clears audioManager so that a
		// later mute can save again.
		if (audioManager == null)
			return;
		
		if (delay > 0) {
			DelayedCommand restoreCommand = new DelayedCommand(delay);
			restoreCommand.setOnCommandResult(new CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					SoundManager.getInstance().restoreVolume(0);
				}
			});
			restoreCommand.execute();
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  savedVolume, 0);
			audioManager = null;
		}
	}
}
