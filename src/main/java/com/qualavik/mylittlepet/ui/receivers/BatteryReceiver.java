/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into two kinds of events. A level event (14) fires when
 * the charge falls into a lower ten-percent band. A usage event (13) fires when at least ten
 * points were lost over a window of thirty minutes or more. Each event is sent through a
 * zero-delay DelayedCommand that carries the rounded value as its tag, and is dispatched when the
 * command completes. The tracking state is held in static fields shared by every receiver instance
 * in the process.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Logger;

public class BatteryReceiver extends BroadcastReceiver {

	/**
	 * Starts at 0, so the first broadcast can never report a level drop because newLevel < 0 is
	 * false.
	 */
	static public int currentLevel;
	static public long last30MinuteTime;
	static public int last30MinuteLevel;

	void handleUsageEvent(int batteryUsage30Minute) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Usage Event : " + batteryUsage30Minute);
		DelayedCommand cmd = new DelayedCommand(0);
		cmd.setTag(batteryUsage30Minute);
		cmd.setOnCommandResult(new CommandListener() {
			
			@Override
			public void onCommandCompleted(Command cmd) {
				EventDispatcher.getInstance().dispatchEvent(13, cmd.getTag());
			}
		});
		cmd.execute();
	}

	void handleLevelEvent(int batteryLevel) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Level Event : " + batteryLevel);
		DelayedCommand cmd = new DelayedCommand(0);
		cmd.setTag(batteryLevel);
		cmd.setOnCommandResult(new CommandListener() {
			
			@Override
			public void onCommandCompleted(Command cmd) {
				EventDispatcher.getInstance().dispatchEvent(14, cmd.getTag());
			}
		});
		cmd.execute();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) return;
        
        int newLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // report whenever the level drops into a lower ten-percent step
        if (newLevel < currentLevel && (newLevel / 10 != currentLevel / 10)) {
        		// Example: a drop from 41 to 39 reports 30. A drop from 45 to 41 reports nothing
        		// because both values are in the 40 band.
        		handleLevelEvent(10 * (newLevel / 10));
        }
        currentLevel = newLevel;
        if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Level : " + currentLevel);

        long currentTime = SystemClock.elapsedRealtime();
        // A zero time means no window has started yet, so the first broadcast only records the
        // starting sample.
        if (last30MinuteTime == 0) {
        	last30MinuteTime = currentTime;
        	last30MinuteLevel = currentLevel;
        } else if (currentTime - last30MinuteTime >= 1800000L) {
        	// Example: going from 80 to 65 gives a usage of 15, which is reported as 10. While
        	// charging the difference is negative, so no event fires, but the window still
        	// restarts.
        	int batteryLevelUsage30Minute = last30MinuteLevel - currentLevel;
        	if (batteryLevelUsage30Minute >= 10) handleUsageEvent(10 * (batteryLevelUsage30Minute / 10));
        	last30MinuteLevel = currentLevel;
        	last30MinuteTime = currentTime;
        }
	}
}
