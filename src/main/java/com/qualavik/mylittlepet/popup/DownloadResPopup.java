/*
 * Downloads the missing zip resources for a list of items and shows the progress. The constructor
 * adds up the sizes of every resource file that still needs an update. On Wi-Fi, getContentView
 * starts the download at once; otherwise it shows a warning and a download button. DownloadTask
 * runs on a ThreadCommand worker and adds finished items to finishedItems. Its byte counts go into
 * downloadedBytes and progressHolder, so both are locked across threads. A DelayedCommand loop
 * redraws the progress while the task lives. On completion, the caches are cleared, the task's
 * error code is sent as command 38 and the popup dismisses.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.ThreadCommand;
import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.global.ZipResType;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import util.FileUtils;
import com.qualavik.mylittlepet.util.NetUtil;
import util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class DownloadResPopup extends BasePopup {
    ArrayList<ItemDataBase> items;
    TextView statusText;
    ProgressBar progressBar;
    DownloadTask downloadTask;
    DelayedCommand delayCommand;
    ArrayList<ItemDataBase> finishedItems = new ArrayList<>();

    long totalSize;
    long downloadedBytes;
    /**
     * This single-slot array is handed to FileUtils.downloadUrl for the file being fetched. It is
     * locked on itself, added to downloadedBytes for display, and zeroed after each file
     * completes.
     */
    long[] progressHolder = new long[1];

    public DownloadResPopup(Context context, PopupHost parent, ArrayList<ItemDataBase> items) {
        super(context, parent);
        this.items = items;

        ObjResourceManager resManager = ObjResourceManager.getInstance();

        // Only files that the resource manager reports as needing an update count toward
        // totalSize. Files already present add nothing, so the bar measures only what is left to
        // fetch.
        for (ItemDataBase item : items) {
            String mediaZipFile = PetUtils.getObjResFilename(context, item.getResType(), item.getObjId(), RawDataCache.ResourceType.Media, false);
            if (resManager.needUpdateObjResFile(mediaZipFile)) {
                totalSize += item.getZipSize();
            }

            String scenarioZipFile = PetUtils.getObjResFilename(context, item.getResType(), item.getObjId(), RawDataCache.ResourceType.Info, false);
            if (scenarioZipFile != null && resManager.needUpdateObjResFile(scenarioZipFile)) {
                totalSize += item.getInfoSize();
            }

            scenarioZipFile = PetUtils.getObjResFilename(context, item.getResType(), item.getObjId(), RawDataCache.ResourceType.Scenario, false);
            if (scenarioZipFile != null && resManager.needUpdateObjResFile(scenarioZipFile)) {
                totalSize += item.getScenarioSize();
            }

            String iconZipFile = PetUtils.getObjResFilename(context, item.getResType(), item.getObjId(), RawDataCache.ResourceType.Icon, false);
            if (iconZipFile != null && resManager.needUpdateObjResFile(iconZipFile)) {
                totalSize += item.getIconSize();
            }
        }
    }

    @Override
    public void dismiss() {
        ObjResourceManager resManager = ObjResourceManager.getInstance();
        // Clearing the caches under the lock keeps the worker thread from adding to finishedItems
        // during the clear.
        synchronized (finishedItems) {
            resManager.clearCaches(finishedItems);
        }

        super.dismiss();
    }

    @Override
    protected View getContentView() {
        boolean isWifi = !NetUtil.INSTANCE.hasNoWifi(getContext());
        contentView = inflateView(isWifi);

        // if currently is wifi, start download from the beginning
        if (isWifi) startDownload();

        updateProgress();

        return contentView;
    }

    View inflateView(boolean isWifi) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.popup_download_res, this, false);

        view.findViewById(R.id.text_wifi_warning).setVisibility(isWifi ? View.GONE:View.VISIBLE);
        view.findViewById(R.id.btn_download).setVisibility(isWifi ? View.GONE:View.VISIBLE);

        view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });

        progressBar = view.findViewById(R.id.download_progress);
        statusText = view.findViewById(R.id.tv_download_status);

        return view;
    }

    void startDownload() {
        // startDownload can be reached both from the automatic Wi-Fi start and from the download
        // button. This guard keeps a second task from starting.
        if (downloadTask != null) return;

        contentView.findViewById(R.id.btn_download).setVisibility(View.GONE);

        downloadTask = new DownloadTask();
        downloadTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Ignores completions from a task that is no longer current. After cancelDownload
                // sets downloadTask to null, a late completion from the cancelled worker returns
                // here.
                if (downloadTask != command) return;
                downloadTask = null;
                cancelDelay();

                ObjResourceManager resManager = ObjResourceManager.getInstance();
                resManager.clearCaches(finishedItems);
                finishedItems.clear();

                // The error code is 1 when some items still failed after the retry pass, and 0
                // otherwise.
                sendCommand(38, command.getErrorCode());
                dismiss();
            }
        });
        downloadTask.execute();

        // Starts the progress refresh loop. The loop keeps rescheduling itself only while
        // downloadTask is non-null.
        scheduleRetry();
    }

    void cancelDownload() {
        cancelDelay();

        if (downloadTask != null) {
            // Cancelling only sets a flag. The worker notices it at its next isCancelled check,
            // not at once.
            downloadTask.cancel();
            downloadTask = null;
        }

        dismiss();
    }

    // refreshes the progress display periodically while the download runs
    void scheduleRetry() {
        cancelDelay();

        delayCommand = new DelayedCommand(20);
        delayCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                delayCommand = null;
                updateProgress();

                if (downloadTask != null) {
                    // The loop ends by itself once the completion handler or cancelDownload has
                    // cleared downloadTask.
                    scheduleRetry();
                }
            }
        });
        delayCommand.execute();
    }

    void cancelDelay() {
        if (delayCommand != null) {
            delayCommand.cancel();
            delayCommand = null;
        }
    }

    void updateProgress() {
        if (contentView == null) return;

        float downloaded;
        synchronized(progressHolder) {
            // Bytes are shown in MiB. For example, with 3 MiB done, 1 MiB in progress and a 10 MiB
            // total, the display shows 4.00 of 10.00 and the bar is at 40.
            downloaded = (float)(downloadedBytes + progressHolder[0])/(1024 * 1024);
        }
        float total = (float)totalSize/(1024 * 1024);
        // Clamped because sizes are counted from the items' declared values, so the running sum
        // could pass the total.
        if (downloaded > total) downloaded = total;

        int perc = (int)(100 * downloaded/total);

        String statusMsg = String.format(PetUtils.getResString(R.string.etc_ui_download_progress), downloaded, total);
        statusText.setText(statusMsg);
        progressBar.setProgress(perc);
    }

    @Override
    public boolean isCancellable() {
        // The popup cannot be cancelled from outside. handleBackgroundCancel is empty too, so a
        // back-style cancel from the host leaves it open; only the cancel button or completion
        // closes it.
        return false;
    }

    @Override
    public void handleBackgroundCancel() {}

    class DownloadTask extends ThreadCommand {
        ArrayList<ItemDataBase> pendingItems = new ArrayList<>();

        @Override
        public void cancel() {
            // Does nothing when the thread never started or the task is already cancelled.
            if (thread == null || cancelled) return;

            synchronized(this) {
                cancelled = true;
            }
        }

        /**
         * A missing file counts as valid only if the resource manager says it needs no update. An
         * existing file counts as valid only if it opens as a zip with at least one entry; an
         * IOException makes it invalid, so it is downloaded again.
         */
        boolean isValidResFile(String filename) {
            if (!FileUtils.fileExists(filename)) {
                ObjResourceManager resManager = ObjResourceManager.getInstance();
                return !resManager.needUpdateObjResFile(filename);
            }

            ZipFile zipFile = null;
            boolean result = false;
            try {
                zipFile = new ZipFile(filename);
                result = zipFile.entries().hasMoreElements();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            FileUtils.safeCloseZipFile(zipFile);

            return result;
        }

        boolean downloadItemRes(Context context, ItemDataBase item) {
            RawDataCache.ResourceType[] resTypes = RawDataCache.ResourceType.values();
            // Walks the resource types in reverse declaration order. ZipResType.valueOf needs a
            // constant with the same name as each resource type, or it throws
            // IllegalArgumentException.
            for (int i=resTypes.length-1; i>=0; i--) {
                RawDataCache.ResourceType resType = resTypes[i];
                String srcFile = item.getZipResUrl(ZipResType.valueOf(resType.name()));
                if (StringHelper.isEmpty(srcFile)) continue;

                String destFile = PetUtils.getObjResFilename(context, item.getResType(), item.getObjId(), resType, false);
                if (StringHelper.isEmpty(destFile)) continue;
                // Skips files that are already usable, so resuming after a partial run fetches
                // only what is missing.
                if (isValidResFile(destFile)) continue;

                // A failed download stops the item at once. The caller then queues it for the
                // retry pass.
                if (!FileUtils.downloadUrl(srcFile, destFile, progressHolder)) {
                    return false;
                }
                if (isCancelled()) return false;

                synchronized(progressHolder) {
                    // Adds the item's declared size for this type rather than a measured byte
                    // count, then zeroes the in-progress counter for the next file.
                    downloadedBytes += item.getZipResTypeSize(ZipResType.valueOf(resType.name()));
                    progressHolder[0] = 0;
                }

                // Called only after this resource type has downloaded successfully.
                PetUtils.clearLastResFiles(context, item.getResType(), item.getObjId(), resType);
            }

            return true;
        }

        @Override
        public void handleCommand() {
            boolean isOk;
            Context context = AppState.getInstance().getContext();
            int idx = -1;

            while(true) {
                if (isCancelled()) break;

                ItemDataBase item;
                // Reads from items under its lock, because the list is shared with the UI side.
                synchronized (items) {
                    idx++;
                    if (idx >= items.size()) break;
                    item = items.get(idx);
                }

                isOk = downloadItemRes(context, item);
                if (isCancelled()) break;

                if (!isOk) {
                    // Failed items are not retried at once. They wait until every other item has
                    // been tried.
                    pendingItems.add(item);
                } else {
                    synchronized (finishedItems) {
                        if (!isCancelled()) finishedItems.add(item);
                    }
                }
            }

            // The retry pass goes through the pending items in order and stops at the first one
            // that fails again. That item and all after it stay pending, which makes errorCode 1.
            while(!isCancelled() && pendingItems.size() > 0) {
                ItemDataBase item = pendingItems.get(0);
                isOk = downloadItemRes(context, item);
                if (!isOk) break;

                synchronized (finishedItems) {
                    if (!isCancelled()) finishedItems.add(item);
                }
                pendingItems.remove(0);
            }

            errorCode = (pendingItems.size() > 0 ? 1:0);
        }
    }
}
