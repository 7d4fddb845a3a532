/*
 * Queues hearts earned on the device, keeps per-pet, per-type daily heart counts, stores both in
 * files and uploads the queue to the server in batches. addHeart appends to the queue and raises
 * the matching daily count. syncCount then arms a delay or calls handleSyncCount at once, and that
 * sends every queued entry in one request. onCommandCompleted removes the sent entries on success
 * and checks for more; on failure, scheduleSync sets an alarm with a doubling back-off.
 * syncCommand and delayedCommand keep requests from overlapping. init must run before use, and
 * logout cancels work, deletes the files and calls init again.
 */
package com.qualavik.mylittlepet.global

import android.app.AlarmManager
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.data.TodayHeartInfo
import com.qualavik.mylittlepet.data.TAG_HEART
import com.qualavik.mylittlepet.util.TimeUtil

import org.json.JSONArray
import org.json.JSONObject

object HeartManager {

    /**
     * The index of each name is its slot in the slash-separated "heartCnt" string parsed by
     * updatePetHeartInfo. Index 0 maps to "lock", and the list holds 15 names.
     */
    private val HEART_TYPES = arrayOf(
        "lock",
        "emotion",
        "tap",
        "drop",
        "pet",
        "voice",
        "toy1",
        "toy2",
        "toy3",
        "deco1",
        "deco2",
        "feed",
        "adopt",
        "hello",
        "first"
    )
    private val HEART_TYPE_COUNT = HEART_TYPES.size

    /**
     * Hearts not yet confirmed by the server, kept in the order they were added. It is saved under
     * "pendingInfo" and is the only input to each upload.
     */
    private val pendingHeartInfo = ArrayList<AddHeartInfo>()
    /**
     * Daily counts keyed as "petUid_type", for example "p1_tap". Every reader and writer builds
     * the key this same way.
     */
    private val todayHeartInfoHashMap = HashMap<String, TodayHeartInfo>()

    /**
     * Non-null while an upload request is in flight. syncCount returns early while it is set, so
     * only one request runs at a time.
     */
    private var syncCommand: Command? = null
    /**
     * The pending delay armed by syncCount. It is cancelled on each new call, so repeated calls
     * restart the wait.
     */
    private var delayedCommand: Command? = null
    /**
     * The wait before the next retry alarm. scheduleSync doubles it, and success or init resets it
     * to the minimum.
     */
    private var syncInterval = MIN_SYNC_INTERVAL

    /**
     * Saved together with the queue. increaseCurrentHeartTime raises it, the server's "myTime"
     * overwrites it, and updateHeartTimeInfo only moves it forward.
     */
    private var currentHeartTime: Long = 0L

    /**
     * 60,000 ms, which is one minute.
     */
    private const val MIN_SYNC_INTERVAL: Long = 1 * 60 * 1000
    /**
     * 3,600,000 ms, which is one hour. It caps the retry back-off, except in the maintenance case.
     */
    private const val MAX_SYNC_INTERVAL: Long = 1 * 60 * 60 * 1000

    /**
     * When true, onCommandCompleted takes the failure path even if the request succeeded. The
     * toast appears only when the value actually changes.
     */
    var isNetworkTesting: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            Toast.makeText(
                AppInstance.context,
                "Heart Test : ${if (value) "ON" else "OFF"}",
                Toast.LENGTH_SHORT
            ).show()
        }

    /**
     * Consecutive failed uploads. It is used as the exponent in scheduleSync and reset to 0 on
     * success and in init.
     */
    private var retryCount = 0

    /**
     * The old file name holds the earlier Parcelable format, and the new name holds the
     * PersistentBundle format.
     */
    private fun getAddHeartInfoFilename(context: Context, isOld: Boolean): String {
        return context.filesDir.toString() + (if (isOld) "/AddHeartInfos.dat" else "/AddHeartInfos2.dat")
    }

    private fun getTodayHeartInfoFilename(context: Context, isOld: Boolean): String {
        return context.filesDir.toString() + (if (isOld) "/TDHeartInfo.dat" else "/TDHeartInfo2.dat")
    }

    /**
     * Clears each command field before cancelling it, so syncCount no longer sees a request in
     * flight or a pending delay. It then deletes both new-format files and lets init reload, which
     * now finds nothing.
     */
    fun logout() {
        syncCommand?.also {
            syncCommand = null
            it.cancel()
        }
        delayedCommand?.also {
            delayedCommand = null
            it.cancel()
        }
        val context = AppInstance.context

        val filename = getAddHeartInfoFilename(context, false)
        FileUtil.deleteFileWthBackup(filename)
        val todayFilename = getTodayHeartInfoFilename(context, false)
        FileUtil.deleteFileWthBackup(todayFilename)
        init()
    }

    /**
     * Resets every piece of in-memory state before loading from the files. Calling it twice
     * therefore leaves no duplicate entries.
     */
    fun init() {
        pendingHeartInfo.clear()
        todayHeartInfoHashMap.clear()

        syncInterval = MIN_SYNC_INTERVAL
        currentHeartTime = 0L
        retryCount = 0

        loadAddHeartInfo()
        loadTodayHeartInfo()

        // 이전에 저장해둔 데이터가 있을수 있으므로, 변경된 데이터가 있으면 서버에 보낸다.
        syncCount(false)
    }

    /**
     * If the old-format file exists, its entries are copied in, written out at once in the new
     * format and the old file is deleted. The new-format file is read only when no old file is
     * present.
     */
    private fun loadAddHeartInfo() {
        val context = AppInstance.context

        var filename = getAddHeartInfoFilename(context, true)
        if (FileUtil.fileExists(filename)) {
            // A throw inside the try ends the copy loop, but entries added before it stay in the
            // queue. The old file is deleted either way.
            FileUtil.readBundleFromFile(AddHeartInfo::class.java.classLoader!!, filename)?.also {
                try {
                    val addHeartArray = it.getParcelableArray("pendingInfo")
                    addHeartArray?.apply {
                        for (parcel in this) {
                            pendingHeartInfo.add(parcel as AddHeartInfo)
                            if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Loaded Heart : $parcel")
                        }
                    }
                    currentHeartTime = it.getLong("myHeartTime", 0L)
                    // Writes synchronously, so the new-format file exists before the old one is
                    // deleted just below.
                    saveAddHeartInfo(true)
                } catch (e: Throwable) {
                }
            }
            FileUtil.deleteFileWthBackup(filename)
        } else {
            filename = getAddHeartInfoFilename(context, false)
            PersistentMngr.readFromFile(filename)?.also {
                try {
                    val persistentArray = it.getPersistentArray("pendingInfo")
                    persistentArray?.also { addHeartArray ->
                        for (parcel in addHeartArray) {
                            pendingHeartInfo.add(parcel as AddHeartInfo)
                            if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Loaded Heart : $parcel")
                        }
                    }
                    currentHeartTime = it.getLong("myHeartTime", 0L)
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Uses the same migration pattern as loadAddHeartInfo, but for daily counts. Entries with the
     * same pet and type collapse to the last one read.
     */
    private fun loadTodayHeartInfo() {
        val context = AppInstance.context

        var filename = getTodayHeartInfoFilename(context, true)
        if (FileUtil.fileExists(filename)) {
            FileUtil.readBundleFromFile(TodayHeartInfo::class.java.classLoader!!, filename)?.also {
                try {
                    val todayHeartArray = it.getParcelableArray("todayHeartInfo")
                    todayHeartArray?.apply {
                        for (parcel in this) {
                            val heartInfo = parcel as TodayHeartInfo
                            todayHeartInfoHashMap["${heartInfo.petUid}_${heartInfo.heartType}"] = heartInfo
                        }
                    }
                    saveTodayHeartInfo(true)
                } catch (e: Throwable) {
                }
            }
            FileUtil.deleteFileWthBackup(filename)
        } else {
            filename = getTodayHeartInfoFilename(context, false)
            PersistentMngr.readFromFile(filename)?.also {
                try {
                    val persistentArray = it.getPersistentArray("todayHeartInfo")
                    persistentArray?.also { todayHeartArray ->
                        for (parcel in todayHeartArray) {
                            val heartInfo = parcel as TodayHeartInfo
                            todayHeartInfoHashMap["${heartInfo.petUid}_${heartInfo.heartType}"] = heartInfo
                        }
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Pre-increments and returns the new value, so starting from 0 the first call returns 1. The
     * new value is not saved here.
     */
    fun increaseCurrentHeartTime() : Long {
        currentHeartTime++
        return currentHeartTime
    }

    /**
     * With isSyncMode set, PersistentMngr writes the file right away. Otherwise a
     * WriteBundleCommand is executed with the bundle. Either way the whole queue and the heart
     * time are written to the new-format file.
     */
    private fun saveAddHeartInfo(isSyncMode: Boolean) {
        val context = AppInstance.context
        val bundle = PersistentBundle().apply {
            val addHeartArray = pendingHeartInfo.toTypedArray()
            putPersistentArray("pendingInfo", addHeartArray)
            putLong("myHeartTime", currentHeartTime)
        }
        val filename = getAddHeartInfoFilename(context, false)
        if (isSyncMode) {
            PersistentMngr.writeToFile(filename, bundle)
        } else {
            WriteBundleCommand(bundle, filename).execute()
        }
    }

    /**
     * Writes every daily-count value as one array. Keys are rebuilt from each value's fields when
     * the file is loaded.
     */
    private fun saveTodayHeartInfo(isSyncMode: Boolean) {
        val context = AppInstance.context
        val bundle = PersistentBundle().apply {
            val todayHeartArray = todayHeartInfoHashMap.values.toTypedArray()
            putPersistentArray("todayHeartInfo", todayHeartArray)
        }
        val filename = getTodayHeartInfoFilename(context, false)
        if (isSyncMode) {
            PersistentMngr.writeToFile(filename, bundle)
        } else {
            WriteBundleCommand(bundle, filename).execute()
        }
    }

    /**
     * When sync is false, the entry and the count change live only in memory until a later save,
     * and no upload is armed. The event is dispatched in both cases.
     */
    fun addHeart(info: AddHeartInfo, sync: Boolean) {
        pendingHeartInfo.add(info)
        // getTodayHeartInfo creates a zero entry if none exists, so this block always runs.
        getTodayHeartInfo(info.targetUid, info.type)?.also {
            it.addTodayCount(info.heart)
        }
        if (sync) {
            saveAddHeartInfo(false)
            syncCount(false)
        }

        EventDispatcher.dispatchEvent(48, info)

        if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Heart Added : $info")
    }

    /**
     * Does nothing while a request is in flight or the queue is empty. Otherwise force sends at
     * once, and the default waits for the configured interval after the most recent call.
     */
    fun syncCount(force: Boolean) {
        if (syncCommand != null || pendingHeartInfo.size == 0) return
        delayedCommand?.also {
            delayedCommand = null
            it.cancel()
        }
        if (force) {
            handleSyncCount()
        } else {
            delayedCommand = DelayCommand(RawData.current.heartReqInterval)
                .listener {
                    delayedCommand = null
                    handleSyncCount()
                }.execute()
        }
    }

    private fun handleSyncCount() {
        // The queue is checked again because the delay may end after another request has already
        // emptied it.
        if (pendingHeartInfo.size == 0) return
        if (ApplepieProtocolHandler.isNeedAppUpdate()) return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Sync Heart")

        val cmd = JSONCommand(AppInstance.getAPIUrl("SetHeart"))
        syncCommand = cmd

        MyProfile.addUserDataSerial(cmd, 191, false)

        // A snapshot of exactly what is sent. Entries added while the request is in flight are not
        // in it and stay queued after a success.
        val dataList = ArrayList<AddHeartInfo>()
        for (i in 0 until pendingHeartInfo.size) {
            val heartInfo = pendingHeartInfo[i]

            // Parameters are indexed by position. With two entries the request carries heart[0],
            // heart[1], type[0], type[1] and so on.
            cmd.param("heart[$i]", heartInfo.heart.toString())
            cmd.param("type[$i]", heartInfo.type)
            cmd.param("targetId[$i]", heartInfo.targetId)
            cmd.param("targetUid[$i]", heartInfo.targetUid)
            cmd.param("time[$i]", "${heartInfo.time}")
            if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Send Heart : $heartInfo")
            dataList.add(heartInfo)
        }
        cmd.param("total", MyProfile.mpProfile.heart.toString())

        cmd.data(dataList).listener(this::onCommandCompleted).execute()
    }

    private fun onCommandCompleted(command: Command) {
        syncCommand = null
        val cmd = command as JSONCommand

        if (!isNetworkTesting && command.errorCode == 0) {
            val body = cmd.getBody()

            val oldHeart = MyProfile.mpProfile.heart

            // If the body lacks "myHeart", the current profile value is kept.
            val newHeart = JSONUtil.getJsonLong(body, "myHeart", MyProfile.mpProfile.heart)

            retryCount = 0
            syncInterval = MIN_SYNC_INTERVAL

            val dataList = cmd.data as ArrayList<AddHeartInfo>
            // Removes only the entries in the sent snapshot and leaves any that were added during
            // the request.
            pendingHeartInfo.removeAll(dataList)

            MyProfile.mpProfile.myHeart = newHeart

            currentHeartTime = JSONUtil.getJsonLong(body, "myTime", currentHeartTime)

            MyProfile.setLoginData(body, false)

            // Saves the shrunken queue and the server's heart time.
            saveAddHeartInfo(false)

            if (Logger.canLog) Logger.writeLog(
                Logger.TAG_HEART,
                "Sync Succeeded - OldCount : $oldHeart, New Count : ${MyProfile.mpProfile.heart}"
            )

            // Sends anything queued while the request was in flight. If nothing is left, it
            // returns at once.
            syncCount(false)
        } else {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Sync Failed")
            scheduleSync()
        }
    }

    /**
     * Never returns null even though the return type allows it. A missing pair gets a zero-count
     * entry stamped with the current server time, and that entry is stored.
     */
    fun getTodayHeartInfo(petUid: String, type: String): TodayHeartInfo? {
        val key = "${petUid}_${type}"
        var item = todayHeartInfoHashMap[key]
        if (item == null) {
            item = TodayHeartInfo(petUid, type, 0, AppConfig.getCurrentServerTime())
            todayHeartInfoHashMap[key] = item
        }
        return item
    }

    /**
     * Adds up the heart field of every queued entry, for example 2 + 3 = 5. It returns 0 for an
     * empty queue.
     */
    fun getPendingHeartCount() : Int {
        var count = 0
        for (item in pendingHeartInfo) {
            count += item.heart
        }
        return count
    }

    /**
     * Entries whose time is at or below the server's "heartTime" count as already applied and are
     * dropped. With heartTime 10 and queued times 8 and 11, only 11 remains.
     */
    fun updateHeartTimeInfo(loginData: JSONObject) {
        val heartTime = JSONUtil.getJsonLong(loginData, "heartTime", 0)

        var needSave = false
        // Walks backwards so that removeAt does not shift the indices still to be visited.
        for (i in pendingHeartInfo.size-1 downTo 0) {
            val heart = pendingHeartInfo[i]
            if (heart.time <= heartTime) {
                pendingHeartInfo.removeAt(i)
                needSave = true
                if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Ignore already applied heart : $heart")
            }
        }
        // The file is saved when hearts were dropped or the server's time is ahead. The local
        // heart time only moves forward to the server's value, never back.
        if (needSave || (currentHeartTime < heartTime)) {
            currentHeartTime = maxOf(currentHeartTime, heartTime)
            if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "New Heart Time : $currentHeartTime")
            saveAddHeartInfo(false)
        }
    }

    /**
     * Replaces the daily counts for each listed pet. "3/1/0" sets lock=3, emotion=1 and tap=0 and
     * leaves the other types as they were. Slots beyond the 15 known types are ignored.
     */
    fun updatePetHeartInfo(pets: JSONArray) {
        for (i in 0 until pets.length()) {
            val pet = JSONUtil.getJsonObject(pets, i)!!

            val petUid = JSONUtil.getJsonString(pet, "petUid") ?: ""
            var heartCnt = JSONUtil.getJsonString(pet, "heartCnt") ?: ""
            // An empty or missing string becomes fifteen zeros, "0/0/…/0", which resets every type
            // to 0.
            if (heartCnt.isEmpty()) {
                heartCnt = "0"
                for (i in 1 until HEART_TYPE_COUNT) {
                    heartCnt += "/0"
                }
            }
            val heartArr = heartCnt.split("/")
            val cnt = heartArr.size
            // "lastModDate" is read in seconds and converted to milliseconds.
            val modTime = JSONUtil.getJsonLong(pet, "lastModDate", 0L) * 1000L
            for (i in 0 until cnt) {
                if (i >= HEART_TYPE_COUNT) break
                val heartType = HEART_TYPES[i]
                val heartCount = heartArr[i].toInt()
                val heartInfo = TodayHeartInfo(petUid, heartType, heartCount, modTime)
                todayHeartInfoHashMap["${petUid}_${heartType}"] = heartInfo
            }
        }

        saveTodayHeartInfo(false)
    }

    /**
     * Parses the "pets" array of the given object the same way as updatePetHeartInfo. Saving is
     * left to the caller through save.
     */
    fun updateBestFriendTodayHeartInfo(bf: JSONObject, save: Boolean) {
        val pets = JSONUtil.getJsonArray(bf, "pets")!!
        for (i in 0 until pets.length()) {
            val pet = JSONUtil.getJsonObject(pets, i)!!

            val petUid = JSONUtil.getJsonString(pet, "petUid") ?: ""
            var heartCnt = JSONUtil.getJsonString(pet, "heartCnt") ?: ""
            if (heartCnt.isEmpty()) {
                heartCnt = "0"
                for (i in 1 until HEART_TYPE_COUNT) {
                    heartCnt += "/0"
                }
            }
            val heartArr = heartCnt.split("/")
            val cnt = heartArr.size
            val modTime = JSONUtil.getJsonLong(pet, "lastModDate", 0L) * 1000L
            for (i in 0 until cnt) {
                if (i >= HEART_TYPE_COUNT) break
                val heartType = HEART_TYPES[i]
                val heartCount = heartArr[i].toInt()
                val heartInfo = TodayHeartInfo(petUid, heartType, heartCount, modTime)
                todayHeartInfoHashMap["${petUid}_${heartType}"] = heartInfo
            }
        }
        if (save) saveTodayHeartInfo(false)
    }

    /**
     * The alarm uses the interval from before this failure, and only the following retry uses the
     * doubled one. On the first failure the retry comes after 1 minute and the next interval is 2
     * minutes. It doubles through 4 and 32 minutes; at retryCount 6, 2^6 = 64 minutes exceeds the
     * cap, so 60 is used.
     */
    private fun scheduleSync() {
        val startTime = System.currentTimeMillis()
        var reservedTime = startTime + syncInterval
        if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "Sync Reserved Time : ${TimeUtil.getDateTimeString(reservedTime)}")

        retryCount++
        syncInterval = (Math.pow(2.0, retryCount.toDouble()).toInt() * MIN_SYNC_INTERVAL)
        if (syncInterval > MAX_SYNC_INTERVAL) {
            syncInterval = MAX_SYNC_INTERVAL
        }

        // While the endpoint is reported as under maintenance, the interval becomes 2 hours and
        // the alarm time is recomputed from now.
        if (ApplepieProtocolHandler.isMaintenanceAPI(AppInstance.getAPIUrl("SetHeart"))) {
            syncInterval = 2 * MAX_SYNC_INTERVAL
            reservedTime = System.currentTimeMillis() + syncInterval
        }

        val context = AppInstance.context
        val intent = Intent(AppInstance.context, HelloPetAlarmReceiver::class.java)
        intent.action = "com.qualavik.mylittlepet.ALARM"
        intent.putExtra("cmd", "syncHeart")
        // The fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent each time,
        // so setting the alarm replaces any earlier retry rather than adding another.
        // FLAG_IMMUTABLE is added only on API 23 and later, where it exists.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            16, intent, PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        val systemService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC fires at wall-clock time and does not wake a sleeping device.
        systemService.set(AlarmManager.RTC, reservedTime, pendingIntent)
    }
}
