/*
 * Reacts to connectivity broadcasts. When Wi-Fi is present, it starts a background resource
 * download if the "hasResUpdate" config flag is set, dispatches event 22 with true, and schedules
 * a deferred locale check. Without Wi-Fi, it only dispatches event 22 with false. The downloadTask
 * field keeps a second download from starting while one is still running on this receiver object.
 */
package com.qualavik.mylittlepet.ui.receivers;

import lib.command.BackgroundTask;
import lib.command.Command;
import lib.command.EventDispatcher;
import lib.util.AppLog;
import lib.util.NetworkUtil;
import lib.util.Preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.core.AppContextHolder;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RawDataPet;

public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * Cleared in the task's completion callback. The guard covers only broadcasts delivered to
     * this same receiver object.
     */
    DownloadResourcesTask downloadTask = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "WifiStateReceiver!! : " + intent.toString());

        if ( ! NetworkUtil.hasNoWifi(context)) {
            // WIFI 연결 시, pet/item 리소스 업데이트가 필요한 것들에 대한 다운로드 시작
            boolean hasUpdate = Preferences.getConfigBool(context, "hasResUpdate", false);
            // Both conditions are needed: an update must be flagged, and no download from this
            // receiver may be in progress.
            if (hasUpdate && this.downloadTask == null) {
                this.downloadTask = new DownloadResourcesTask();
                this.downloadTask.setOnCommandResult(new Command.CommandListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        downloadTask = null;
                    }
                });
                this.downloadTask.execute();
            }

            EventDispatcher.getInstance().dispatchEvent(22, true);
            // true defers the locale check through a DelayedCommand instead of running it now.
            TimeChangeReceiver.checkLocalChange(true);
        }
        else {
            EventDispatcher.getInstance().dispatchEvent(22, false);
        }
    }

    /**
     * Runs off the calling thread. It waits about 3 seconds, then calls checkAndDownload for every
     * pet entry with type "pet" and every item entry with type "item".
     */
    class DownloadResourcesTask extends BackgroundTask {

        @Override
        public void handleCommand() {
            // 3초 대기
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // The interruption is only printed; the downloads still go ahead.
                e.printStackTrace();
            }

            // 동물 목록 순회
            RawDataPet[] petRawData = RawDataManager.getInstance().getPetRawData();
            // Because the item loop sits inside this block, a null pet array skips the items as
            // well.
            if (petRawData != null) {
                int petCount = petRawData.length;
                Context context = AppContextHolder.getInstance().getContext();
                for (int idx = 0; idx < petCount; ++idx) {
                    // pet/item 데이터 다운로드
                    RawDataPet rawpet = petRawData[idx];
                    RawDataManager.getInstance().checkAndDownload(context, rawpet, "pet", false);
                }

                // 아이템 데이터 순회
                RawDataItem[] itemRawData = RawDataManager.getInstance().getItemRawData();
                // A null item array counts as zero, so the loop runs no times.
                int itemCount = itemRawData != null ? itemRawData.length : 0;
                for (int idx = 0; idx < itemCount; ++idx) {
                    // pet/item 데이터 다운로드
                    RawDataItem rawitem = itemRawData[idx];
                    RawDataManager.getInstance().checkAndDownload(context, rawitem, "item", false);
                }

            }
        }
    }
}
