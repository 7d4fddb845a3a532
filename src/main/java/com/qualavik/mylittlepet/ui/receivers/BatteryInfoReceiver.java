/*
 * Watches ACTION_BATTERY_CHANGED broadcasts and keeps their history in static fields shared by all
 * instances. It dispatches event 14 when the level drops into a lower 10% band, with the band's
 * floor as payload. It dispatches event 13 when the level has fallen by 10 or more over a window
 * of at least 30 minutes, with the drop rounded down to tens. Both events are posted through a
 * zero-delay DelayedCommand, whose callback performs the dispatch.
 */
package com.qualavik.mylittlepet.ui.receivers;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BatteryInfoReceiver extends BroadcastReceiver {
    
    /**
     * Starts at 0, so the first broadcast never fires a level event, because no level is below 0.
     */
    public static int currentLevel;
    /**
     * A value of 0 means no baseline yet. Otherwise it holds the elapsedRealtime value of the last
     * window start.
     */
    public static long last30MinuteTime = 0;
    public static int last30MinuteLevel;
    
    void dispatchLevelEvent(int level) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_EVENT, "Battery Level Event : " + level);
        
        DelayedCommand cmd = new DelayedCommand(0L);
        // The tag carries the value to the callback, which passes it as the event payload.
        cmd.setTag(level);
        cmd.setOnCommandResult(new Command.CommandListener() {
           
            @Override
            public void onCommandCompleted(Command cmd) {
                EventDispatcher.getInstance().dispatchEvent(14, cmd.getTag());
            }
        });
        cmd.execute();
    }
    
    void dispatchUsageEvent(int usage) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_EVENT, "Battery Usage Event : " + usage);
        
        DelayedCommand cmd = new DelayedCommand(0L);
        cmd.setTag(usage);
        cmd.setOnCommandResult(new Command.CommandListener() {
           
            @Override
            public void onCommandCompleted(Command cmd) {
                EventDispatcher.getInstance().dispatchEvent(13, cmd.getTag());
            }
        });
        cmd.execute();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as 0.
            int level = intent.getIntExtra("level", 0);
            
            // 10% 단위 변경 이벤트 
            if (level < currentLevel && level / 10 != currentLevel / 10) {
                // Only drops that cross a band fire. For 31 to 29, 29 < 31 and band 2 differs from
                // band 3, so 20 is dispatched. For 35 to 31, the band stays 3 and nothing fires.
                // Rises never fire.
                dispatchLevelEvent(level / 10 * 10);
            }
            
            // 현재 배터리 %
            currentLevel = level;
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_EVENT, "Battery Level : " + currentLevel);
            
            // 배터리 소모량 체크
            long curTime = SystemClock.elapsedRealtime();
            if (last30MinuteTime == 0) {
                last30MinuteTime = curTime;
                last30MinuteLevel = currentLevel;
            }
            else {
                // 30 * 60 * 1000 = 1,800,000 ms. The check happens only when a broadcast arrives,
                // so windows can run longer.
                if (curTime - last30MinuteTime >= 30 * 60 * 1000) {
                    int usageValue = last30MinuteLevel - currentLevel;
                    // For example, 80 to 63 is a drop of 17, which dispatches 10; a drop of 5
                    // dispatches nothing. Either way, the baseline below restarts at the current
                    // level and time.
                    if (usageValue >= 10) {
                        dispatchUsageEvent(usageValue / 10 * 10);
                    }
                    
                    last30MinuteLevel = currentLevel;
                    last30MinuteTime = curTime;
                }
            }
        }
    }
}
