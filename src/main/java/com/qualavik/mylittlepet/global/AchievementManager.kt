/*
 * Keeps achievement progress and per-goal reward definitions in memory and in files under the
 * app's files directory. init first loads progress, pairing each line of the achievements string
 * resource with a stored Achievement by position, and then loads reward info keyed by goal. A file
 * found in the older Parcelable bundle format is converted to the persistent format and deleted.
 * JSON input arrives through updateAchievementInfo and updateRawData, which change the in-memory
 * state and write it back with WriteBundleCommand.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.os.Bundle
import android.os.Parcelable

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.Achievement
import com.qualavik.mylittlepet.data.AchievementRewardInfo

import org.json.JSONException
import org.json.JSONObject

/**
 * Only accesses to rewardInfoMap are wrapped in synchronized blocks; the other fields are read and
 * written without locking.
 */
object AchievementManager {
    var achievementMap = HashMap<String, Achievement>()
    var rewardInfoMap = HashMap<String, AchievementRewardInfo>()
    /**
     * achievements and achievementNames are parallel arrays in resource order, and achievementMap
     * maps each resource key to the same Achievement objects.
     */
    var achievements = arrayOf<Achievement>()
    var achievementNames = arrayOf<String>()
    /**
     * Holds the "txno" value and is saved under that key.
     */
    var serial = 0
    var accountRewardReceived = false
    var accountRewardConfirmed = false

    fun init(context: Context) {
        initAchievementFile(context)
        initInfoFile()
    }

    private fun initAchievementFile(context: Context) {
        achievementMap.clear()
        achievements = arrayOf()
        achievementNames = arrayOf()
        // Both flags start true, matching resetAchievementData, and are replaced only once a
        // stored bundle is read.
        accountRewardReceived = true
        accountRewardConfirmed = true
        val filename = getDataFilename(true)
        // Old parcel-based file is converted to the persistent format and then removed
        if (FileUtil.fileExists(filename)) {
            try {
                val classLoader = Achievement::class.java.classLoader!!
                // A null bundle is turned into an exception so the catch block below discards the
                // old file and resets progress.
                val bundle = FileUtil.readBundleFromFile(classLoader, filename) ?: throw Exception("invalid file")
                val achievements = bundle.getParcelableArray("avm")!!
                val data = context.resources.getStringArray(R.array.achievements)
                val n = data.size
                val achievementList = mutableListOf<Achievement>()
                val nameList = mutableListOf<String>()
                // Each resource line is split on commas, with column 0 as the key and column 1 as
                // the name. Stored entries are matched by index, so 10 lines with 8 stored entries
                // give 2 fresh Achievement(1, 0) items. Stored entries beyond the resource length
                // are dropped.
                for (i in 0 until n) {
                    val line = data[i]
                    val col = line.split(",")
                    nameList.add(col[1])
                    val item = if (i < achievements.size) (achievements[i] as Achievement) else Achievement(1, 0)
                    achievementList.add(item)
                    achievementMap[col[0]] = item
                }
                this.achievements = achievementList.toTypedArray()
                achievementNames = nameList.toTypedArray()
                accountRewardReceived = bundle.getBoolean("accountRewardReceived")
                accountRewardConfirmed = bundle.getBoolean("accountRewardConfirmed")
                serial = bundle.getInt("txno")
                // The data is saved in the new format before the old file is removed.
                saveDataToFile()
                FileUtil.deleteFileWthBackup(filename)
            } catch (ex: Throwable) {
                FileUtil.deleteFileWthBackup(filename)
                resetAchievementData()
            }
        } else {
            try {
                val bundle = PersistentMngr.readFromFile(getDataFilename(false))
                if (bundle == null) {
                    resetAchievementData()
                } else {
                    // A missing "avm" array gives an empty array, so every resource line gets a
                    // fresh Achievement.
                    val achievements = bundle.getPersistentArray("avm") ?: arrayOf<Persistent>()
                    val data = context.resources.getStringArray(R.array.achievements)
                    val n = data.size
                    val achievementList = mutableListOf<Achievement>()
                    val nameList = mutableListOf<String>()
                    for (i in 0 until n) {
                        val line = data[i]
                        val col = line.split(",")
                        nameList.add(col[1])
                        val item = if (i < achievements.size) (achievements[i] as Achievement) else Achievement(1, 0)
                        achievementList.add(item)
                        achievementMap[col[0]] = item
                    }
                    this.achievements = achievementList.toTypedArray()
                    achievementNames = nameList.toTypedArray()
                    accountRewardReceived = bundle.getBoolean("accountRewardReceived")
                    accountRewardConfirmed = bundle.getBoolean("accountRewardConfirmed")
                    serial = bundle.getInt("txno")
                }
            } catch (ex: Throwable) {
                FileUtil.deleteFile(getDataFilename(false))
                initAchievementFile(context)
            }
        }
    }
    private fun initInfoFile() {
        rewardInfoMap.clear()
        val filename = getInfoFilename(true)

        if (FileUtil.fileExists(filename)) {
            try {
                val classLoader = Achievement::class.java.classLoader!!
                // A null bundle deletes the old file and returns with rewardInfoMap empty, without
                // writing a new info file.
                val bundle: Bundle = FileUtil.readBundleFromFile(classLoader, filename) ?: let {
                    FileUtil.deleteFileWthBackup(filename)
                    return
                }
                val rewards = bundle.getParcelableArray("reward") ?: arrayOf<Parcelable>()
                for(item in rewards) {
                    val rewardInfo = item as AchievementRewardInfo
                    // When two entries share a goal, the later one replaces the earlier.
                    rewardInfoMap[rewardInfo.goal] = rewardInfo
                }
                saveInfoFile()
                FileUtil.deleteFileWthBackup(filename)
            } catch (ex: Throwable) {
                // On failure the old file is deleted, entries already added stay in the map, and
                // no new file is written.
                FileUtil.deleteFileWthBackup(filename)
            }
        } else {
            try {
                val bundle = PersistentMngr.readFromFile(getInfoFilename(false))
                if (bundle != null) {
                    val rewards = bundle.getPersistentArray("reward") ?: arrayOf<Persistent>()
                    for (item in rewards) {
                        val rewardInfo = item as AchievementRewardInfo
                        rewardInfoMap[rewardInfo.goal] = rewardInfo
                    }
                }
            } catch (ex: Throwable) {
                // A file that fails to load is deleted without a retry, and any entries added
                // before the failure remain.
                FileUtil.deleteFile(getInfoFilename(false))
            }
        }
    }

    /**
     * Builds progress from the resource alone, giving every key Achievement(1, 0) and a serial of
     * 0.
     */
    private fun resetAchievementData() {
        achievementMap.clear()
        val data = AppInstance.context.resources.getStringArray(R.array.achievements)
        val n = data.size
        val achievementList = mutableListOf<Achievement>()
        val nameList = mutableListOf<String>()
        for (i in 0 until n) {
            val line = data[i]
            val col = line.split(",")
            nameList.add(col[1])
            val item = Achievement(1, 0)
            achievementList.add(item)
            achievementMap[col[0]] = item
        }

        serial = 0
        achievements = achievementList.toTypedArray()
        achievementNames = nameList.toTypedArray()
        accountRewardReceived = true
        accountRewardConfirmed = true
    }

    fun getSectionKey() = "achievements"
    /**
     * If an old-format file is still present, the reload converts it rather than starting empty.
     */
    fun clear() {
        val basePath = getDataFilename(false)
        FileUtil.deleteFileWthBackup(basePath)

        initAchievementFile(AppInstance.context)
    }

    @Throws(JSONException::class)
    fun updateRawData(rawData: JSONObject) {
        // A missing "achievementRewards" array throws a plain Exception, not a JSONException.
        val infoArray = JSONUtil.getJsonArray(rawData, "achievementRewards") ?: throw Exception("Invalid Format")

        val n = infoArray.length()
        val infoList = mutableListOf<AchievementRewardInfo>()
        for (i in 0 until n) {
            val jsonRewardInfo = infoArray.getJSONObject(i)
            try {
                // getConstructor finds only a public constructor taking a JSONObject; any failure
                // to find or call it falls back to JSONUtil.parseDataObject.
                val ctor = AchievementRewardInfo::class.java.getConstructor(JSONObject::class.java)
                ctor.isAccessible = true
                infoList.add(ctor.newInstance(jsonRewardInfo) as AchievementRewardInfo)
            } catch (ex: Throwable) {
                val rewardInfo = JSONUtil.parseDataObject(AchievementRewardInfo::class.java, jsonRewardInfo) as AchievementRewardInfo
                infoList.add(rewardInfo)
            }
        }

        val newRewardInfos = infoList.toTypedArray()
        // The whole list is parsed before the lock is taken, so a parse failure leaves the map
        // untouched. Under the lock the entries are replaced as a whole and saved.
        synchronized(rewardInfoMap) {
            rewardInfoMap.clear()
            for(rewardInfo in newRewardInfos) {
                rewardInfoMap[rewardInfo.goal] = rewardInfo
            }
            saveInfoFile()
        }
    }

    fun updateAchievementInfo(info: JSONObject?) {
        if (info == null) return
        val keys = info.keys()
        while(keys.hasNext()) {
            val key = keys.next()
            // Keys with no entry in achievementMap are skipped.
            val achievement = achievementMap[key] ?: continue
            val value = JSONUtil.getJsonString(info, key)!!

            // "Y" and "N", in any case, become updatePoint(1, 1) and updatePoint(1, 0). Any other
            // value is read as two comma-separated integers, so "3,5" becomes updatePoint(3, 5). A
            // value without two numeric parts throws.
            if (value.compareTo("Y", ignoreCase = true) == 0) {
                achievement.updatePoint(1, 1)
            } else if (value.compareTo("N", ignoreCase = true) == 0) {
                achievement.updatePoint(1, 0)
            } else {
                val param = value.split(",")
                achievement.updatePoint(Integer.parseInt(param[0]), Integer.parseInt(param[1]))
            }
        }

        // A missing "txno" sets serial to 0.
        serial = JSONUtil.getJsonInt(info, "txno", 0)
        // The reward flags follow the "sync" achievement. Losing it clears both flags. Gaining it
        // sets received and leaves confirmed false until setAccountRewardConfirmed is called.
        // Otherwise the flags are unchanged.
        val accountAchieved = isAchieved("sync")
        if (accountRewardReceived) {
            if (!accountAchieved) {
                accountRewardReceived = false
                accountRewardConfirmed = false
            }
        } else if (accountAchieved) {
            accountRewardReceived = true
            accountRewardConfirmed = false
        }
        saveDataToFile()
    }
    fun setAccountRewardConfirmed() {
        accountRewardConfirmed = true
        saveDataToFile()
    }

    /**
     * True only between gaining the "sync" achievement and confirming the reward.
     */
    fun isAccountRewardReceived() = accountRewardReceived && accountRewardConfirmed == false

    fun getAchievement(key: String) = achievementMap[key]

    fun isAchieved(key: String): Boolean {
        val achievement = achievementMap[key] ?: return false
        return achievement.isCompleted
    }

    fun getAchievementReward(key: String): AchievementRewardInfo? {
        synchronized(rewardInfoMap) {
            return rewardInfoMap[key]
        }
    }

    /**
     * Finds the index of the mapped Achievement in achievements and returns the name at that same
     * index.
     */
    fun getAchievementName(key: String): String? {
        val achievement = achievementMap[key] ?: return null
        val n = achievements.size
        for (i in 0 until n) {
            val itr = achievements[i]
            if (achievement == itr) return achievementNames[i]
        }
        return null
    }

    private fun getDataFilename(isOld: Boolean): String {
        // true selects the old Parcelable file and false the persistent one.
        return AppInstance.context.filesDir.toString() + if (isOld) "/AVM.dat" else "/AVM2.dat"
    }

    private fun getInfoFilename(isOld: Boolean): String {
        return AppInstance.context.filesDir.toString() + if (isOld) "/AVMInfo.dat" else "/AVMInfo2.dat"
    }

    private fun saveDataToFile() {
        val filename = getDataFilename(false)
        val bundle = PersistentBundle()
        // The array is written in resource order, so the next load can pair entries by index
        // again.
        bundle.putPersistentArray("avm", achievements)
        bundle.putBoolean("accountRewardReceived", accountRewardReceived)
        bundle.putBoolean("accountRewardConfirmed", accountRewardConfirmed)
        bundle.putInt("txno", serial)
        WriteBundleCommand(bundle, filename).execute()
    }

    private fun saveInfoFile() {
        val filename = getInfoFilename(false)
        val bundle = PersistentBundle()
        // HashMap value order is unspecified, but loading re-keys entries by goal, so the order
        // does not matter.
        bundle.putPersistentArray("reward", rewardInfoMap.values.toTypedArray())
        WriteBundleCommand(bundle, filename).execute()
    }
}
