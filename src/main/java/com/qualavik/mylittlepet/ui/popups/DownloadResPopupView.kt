/*
 * Shows a non-cancellable popup that downloads the resource zips for every object in
 * ObjResManager.updateNeededRes, with a progress readout. The constructor totals the bytes still
 * needed. createView either starts the download at once or waits for the download button. A
 * background DownloadResCommand fetches each item's zips and records successes in succeededObjs,
 * while a self-rescheduling DelayCommand refreshes the progress text and bar. Finished items are
 * reported to ObjResManager.updateDownloadedObjs both when the command completes and when the
 * popup is dismissed.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ItemDataBase
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ZipResType
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.util.NetUtil
import java.io.IOException
import java.util.zip.ZipFile

class DownloadResPopupView(context:Context, controller: LightPopupViewController, listener: OnUICommandListener): LightPopupView(context, controller) {
    @SetViewId(R.id.text_wifi_warning)
    lateinit var tvWifiWarning:View
    @SetViewId(R.id.btn_download)
    lateinit var btnDownload:View
    @SetViewId(R.id.tv_download_status)
    lateinit var tvProgress:TextView
    @SetViewId(R.id.download_progress)
    lateinit var progressBar:ProgressBar

    /**
     * Taken from ObjResManager.updateNeededRes in init, which throws if that is null.
     */
    var downloadFileObjs:List<ItemDataBase>
    /**
     * Slot 0 is read as the bytes of the file now in progress; it is passed to
     * FileUtil.downloadUrl and reset to 0 after each finished file, always under a lock on this
     * array.
     */
    var currentProgress = LongArray(2)
    var succeededObjs = ArrayList<ItemDataBase>()
    var totalDownloadSize:Long = 0
    /**
     * Sum of the declared sizes of files fully downloaded; together with slot 0 it gives the bytes
     * done so far.
     */
    var currentDownloadSize:Long = 0

    var downloadResCommand: Command? = null
    var updateCommand: Command? = null

    init {
        _isCancellable = false
        val updateNeededRes = ObjResManager.updateNeededRes!!
        downloadFileObjs = updateNeededRes
        this.listener = listener
        val resManager = ObjResManager

        // Only files that needUpdateObjResFile reports as stale are counted. For example, a stale
        // Media zip of 5 MB and a current Icon zip add 5 MB, not both sizes.
        for(item in downloadFileObjs) {
            var file = Constants.getObjResFilename(context, item.getResType(), item.objId, ZipResType.Media, false)
            if (resManager.needUpdateObjResFile(file!!))
                totalDownloadSize += item.zipSize
            file = Constants.getObjResFilename(context, item.getResType(), item.objId, ZipResType.Info, false)
            if (file!= null && resManager.needUpdateObjResFile(file))
                totalDownloadSize += item.infoSize
            file = Constants.getObjResFilename(context, item.getResType(), item.objId, ZipResType.Scenario, false)
            if (file!= null && resManager.needUpdateObjResFile(file))
                totalDownloadSize += item.scenarioSize
            file = Constants.getObjResFilename(context, item.getResType(), item.objId, ZipResType.Icon, false)
            if (file!= null && resManager.needUpdateObjResFile(file))
                totalDownloadSize += item.iconSize
        }
    }

    override fun createView(): View {
        // When NetUtil.hasNoWifi returns false, the warning and button are hidden and the download
        // starts right away; otherwise the user must press the download button.
        var noWifi = !NetUtil.hasNoWifi(context)

        val view = LayoutInflater.from(context).inflate(R.layout.popup_download_res, this as ViewGroup, false)
        AnnotationUtil.connectViewIds(this, view)

        tvWifiWarning.visibility = if(noWifi) View.GONE else View.VISIBLE
        btnDownload.visibility = if(noWifi) View.GONE else View.VISIBLE

        if (noWifi)
            startDownloadRes()
        updateProgress()

        return view
    }

    @OnClick(R.id.btn_download)
    fun onDownloadClick() {
        startDownloadRes()
    }

    @OnClick(R.id.btn_cancel)
    fun onCancelClick() {
        cancelDownloadRes()
    }

    private fun updateProgress() {
        // The lock matches the one in downloadItem, so the finished total and the in-progress
        // bytes are read as one consistent pair.
        val currentSize:Float = synchronized(currentProgress) {
            (currentDownloadSize + currentProgress[0]) / (1024f * 1024f)
        }
        val totalSize:Float = (totalDownloadSize / (1024f * 1024f))
        // The shown amount is capped at the total. For example, 3 MiB finished plus 1 MiB in
        // progress out of 8 MiB shows 4.0 of 8.0 and a 50 percent bar.
        var progress = if(currentSize > totalSize) totalSize else currentSize

        val progressInt:Int = ((100 * progress) / totalSize).toInt()
        val progressStr = String.format(context.getString(R.string.etc_ui_download_progress), progress, totalSize)
        tvProgress.text = progressStr
        progressBar.progress = progressInt
    }

    private fun startDownloadRes() {
        // A second call, from the button or from createView, is ignored while a command is
        // running.
        if (downloadResCommand != null)
            return
        btnDownload.visibility = View.GONE
        // On completion the successes are committed and the list is cleared before the popup
        // closes, and the command's errorCode is passed on through fireUICommand.
        downloadResCommand = DownloadResCommand().listener { command ->
            downloadResCommand = null
            ObjResManager.updateDownloadedObjs(succeededObjs)
            succeededObjs.clear()
            fireUICommand(38, null, command.errorCode)
            closePopupView()
        }.execute()
        startUpdateTimer()
    }

    private fun cancelDownloadRes() {
        stopUpdateTimer()
        // Clearing the reference also stops any pending timer tick from rescheduling itself.
        downloadResCommand?.let {
            it.cancel()
            downloadResCommand = null
        }
        closePopupView()
    }

    inner class DownloadResCommand: ThreadCommand() {
        var failedItems = ArrayList<ItemDataBase>()

        /**
         * A missing file counts as valid only when no update is needed for it. An existing file is
         * valid when it opens as a zip with at least one entry, and an IOException makes it
         * invalid.
         */
        private fun checkZipFileValidation(filename:String): Boolean {
            if (!FileUtil.fileExists(filename)) {
                return !ObjResManager.needUpdateObjResFile(filename)
            }
            val zipFile: ZipFile
            val result: Boolean
            try {
                zipFile = ZipFile(filename)
                result = zipFile.entries().hasMoreElements()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            FileUtil.safeCloseZipFile(zipFile)
            return result
        }
        override suspend fun handleCommandProc() {
            val context = AppInstance.context
            var index = -1
            // The first pass walks the list once by index. Each item either joins succeededObjs or
            // is queued in failedItems for a retry.
            while (!isCancelled) {
                var currentItem = synchronized(downloadFileObjs) {
                    if (++index >= downloadFileObjs.size)
                        null
                    else
                        downloadFileObjs[index]
                }
                if (isCancelled || currentItem == null)
                    break

                if (downloadItem(context, currentItem)) {
                    synchronized(succeededObjs) { succeededObjs.add(currentItem) }
                } else {
                    failedItems.add(currentItem)
                }
            }

            // try to download failed objects
            while(!isCancelled && failedItems.size > 0) {
                // Retries start from the front of the queue and stop at the first item that fails
                // again, leaving it and any later items counted as failures.
                val item = failedItems[0]
                if (!downloadItem(context, item)) {
                    break
                }
                synchronized(succeededObjs) { succeededObjs.add(item) }
                failedItems.removeAt(0)
            }
            // 1 means at least one item is still not downloaded after the retry, and 0 means all
            // succeeded.
            errorCode = if(failedItems.size > 0) 1 else 0
        }

        private fun downloadItem(context: Context, currentItem: ItemDataBase): Boolean {
            // Types are visited in reverse declaration order. A type with no URL or no local
            // filename is skipped and does not fail the item.
            for (i in ZipResType.values().size-1 downTo 0) {
                val zipResType = ZipResType.values()[i]
                val zipUrl = currentItem.getZipResUrl(zipResType)

                if (StringUtil.isEmpty(zipUrl))
                    continue
                val zipFile = Constants.getObjResFilename(context, currentItem.getResType(), currentItem.objId, zipResType, false)
                if (StringUtil.isEmpty(zipFile))
                    continue

                // Only missing or invalid zips are fetched, so files already on disk are not
                // downloaded again on a retry.
                if (!checkZipFileValidation(zipFile!!)) {
                    // if not downloaded or download failed, download again.
                    val error = FileUtil.downloadUrl(zipUrl!!, zipFile, currentProgress)
                    // A download error or a cancel stops the whole item, so its remaining types
                    // are left for the retry pass.
                    if (error != null) {
                        return false
                    }
                    if (isCancelled)
                        return false
                    synchronized(currentProgress) {
                        // The declared size of this type moves into the finished total, and slot 0
                        // is reset so the bytes are not counted twice.
                        currentDownloadSize += currentItem.getZipResTypeSize(zipResType)
                        currentProgress[0] = 0
                    }
                    Constants.clearLastResFiles(context, currentItem.getResType(), currentItem.objId, zipResType)
                }
            }
            return true
        }
    }

    private fun startUpdateTimer() {
        stopUpdateTimer()

        // Each tick redraws the progress and schedules the next one only while downloadResCommand
        // is set, so ticking ends after the first tick that follows completion or cancel.
        updateCommand = DelayCommand(20).listener {
            updateCommand = null
            updateProgress()
            if (downloadResCommand != null) {
                startUpdateTimer()
            }
        }.execute()
    }

    private fun stopUpdateTimer() {
        updateCommand?.let {
            // The field is cleared before cancelling, so a tick that is already running sees no
            // pending command.
            updateCommand = null
            it.cancel()
        }
    }

    override fun dismiss() {
        // Commits whatever has succeeded so far. After a normal completion the list was already
        // committed and cleared, so nothing is repeated.
        synchronized(succeededObjs) { ObjResManager.updateDownloadedObjs(succeededObjs) }
        super.dismiss()
    }

    // background cancel is ignored
    override fun handleBackgroundCancel() {

    }
}
