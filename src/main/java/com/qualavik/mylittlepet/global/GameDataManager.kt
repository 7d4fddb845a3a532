/*
 * Holds the player's game state in one singleton: rank and high score, item levels, daily play
 * counters, server item definitions, missions and today's pet and puzzle plan. init loads it at
 * startup, either migrating the old Bundle file into the new PersistentBundle file or reading the
 * new file, and calls logout to wipe everything when loading fails. Server responses flow through
 * updateData and the smaller update methods, which overwrite fields, persist them with saveToFile
 * and notify listeners through EventDispatcher. Today's pet and puzzle set come from a Random
 * seeded with the member uid and the date, so they stay fixed within one day.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.GameItemInfo
import com.qualavik.mylittlepet.data.GameMission
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so every caller shares these fields; no method here synchronizes access.
 */
object GameDataManager
{
    // Indexed by level minus one in getGameMission. saveToFile refuses to write while this list is
    // empty.
    var missions = arrayListOf<GameMission>()
    // Reads the missions field on each access, so it follows the reassignments done in init and
    // loadFromOldData.
    val gameMissions : ArrayList<GameMission> get() = missions

    // 랭킹 정보 : 내 기록
    var lastRankDate = 0
    var myHighScore = 0
    var myRank = 0
    // Indexed by GameItemType ordinal and filled from a comma list in updateMyItems; null makes
    // every non-Master item level 0.
    var myItemCounts : IntArray? = null

    // 연속 실패 회수
    var succesiveFailCount = 0

    // 일일 통계
    var today = 0
    var clear = 0
    var totalToday = 0
    var totalClear = 0
    var lastPlayedLevel = 0 // 사용자가 마지막으로 플레이한 레벨

    // Only loaded, saved, updated from the server and reset here; nothing in this object reads it
    // otherwise.
    var defaultTotal = 0

    // 오늘의 미션 정보
    var lastDay = 0L
    // An empty value means no plan exists yet: the getter then runs reloadTodayPlan, which sets
    // this field and saves. logout sets it to empty, so the next read plans again.
    var todayPetId = ""
        get()
        {
            if (field.length == 0)
            {
                val curTime = AppConfig.getCurrentServerTime()
                this.reloadTodayPlan(curTime)
            }
            return field
        }
    // Loaded from resources once, when the object is first used; reloadTodayPlan calls
    // nextInt(size) on it, which requires at least one entry.
    private val availPetIds = AppInstance.context.resources.getStringArray(R.array.avail_game_pets)

    // Stays null until a plan is made; getPuzzleImageList plans on demand when it is null.
    var puzzleIds : Array<String>? = null
    // Four groups of five ids. An id can sit in more than one group ("1004" is in the first and
    // third), and getPuzzleIds uses the first group that holds it.
    private val availPuzzleIds = arrayOf(arrayOf("1004", "1010", "1015", "1017", "2002"),
        arrayOf("1005", "1013", "1015", "1016", "2004"),
        arrayOf("1004", "1017", "1021", "2002", "2005"),
        arrayOf("1010", "1013", "1015", "1016", "2003"))

    // 서버에서 받은 게임 아이템 정보
    var itemInfos = arrayListOf<GameItemInfo>()

    // 날자가 바뀌었는지 여부
    var isDayChanged = false

    // 하트 보상 처리 요청이 필요한지 여부
    var procHeartReward = false

    // Becomes true after a successful load or updateData and false at the start of init and in
    // logout; getUpdateDate reports 0 while it is false.
    var isGameDataReady = false

    fun init(context: Context)
    {
        // Cleared first, so any failed or empty load leaves the data marked as not ready.
        this.isGameDataReady = false
        val oldFilename = getFilename(context, true)
        if(FileUtil.fileExists(oldFilename)) {
            try {
                val bundle = FileUtil.readBundleFromFile(this.javaClass.classLoader, oldFilename)
                if (bundle != null) {
                    // loadFromOldData either returns true or throws, so failures always end in the
                    // catch block.
                    if (loadFromOldData(context, bundle)) {
                        // Writes the migrated state in the new format at once, before the old file
                        // is deleted below.
                        saveToFile(context)
                        this.isGameDataReady = true
                    }
                }
            }
            catch(e:Throwable)
            {
                e.printStackTrace()
                // Wipes the partly loaded fields and deletes the new-format file, so the state
                // matches a fresh install.
                logout(context)
                AnalyticsManager.reportEvent("game_data_migration_failed")
            }
            // Runs after both success and failure, so migration is tried only once; a null bundle
            // also ends here with the data left not ready.
            FileUtil.deleteFileWthBackup(oldFilename)
        }
        else {
            try {

                // A missing or unreadable file yields null here, which leaves the defaults in
                // place and the data not ready, without an error.
                val bundle = PersistentMngr.readFromFile(getFilename(context, false))
                if (bundle != null) {
                    lastRankDate = bundle.getInt("lastRankDate")
                    myHighScore = bundle.getInt("myHighScore")
                    myRank = bundle.getInt("myRank")
                    myItemCounts = bundle.getIntArray("myItemCounts")
                    // A missing list becomes empty, which the check below then treats as corrupt
                    // data.
                    itemInfos =
                        bundle.getPersistentArrayList("itemInfos") as ArrayList<GameItemInfo>? ?: arrayListOf<GameItemInfo>()
                    missions = bundle.getPersistentArrayList("missions") as ArrayList<GameMission>? ?: arrayListOf<GameMission>()

                    // Empty item or mission lists count as corrupt; the catch block resets
                    // everything through logout.
                    if (itemInfos.size == 0 || missions.size == 0) throw Exception("invalid game data")

                    today = bundle.getInt("today")
                    clear = bundle.getInt("clear")
                    totalToday = bundle.getInt("totalToday")
                    totalClear = bundle.getInt("totalClear")
                    // Every key must match the one written in saveToFile; this key is spelled
                    // differently from the field.
                    succesiveFailCount = bundle.getInt("successiveFailCount")
                    lastDay = bundle.getLong("lastDay")
                    // A missing key gives "", which makes the todayPetId getter plan the day on
                    // its first read.
                    todayPetId = bundle.getString("todayPetId").orEmpty()
                    puzzleIds = bundle.getStringArray("puzzleIds")
                    isDayChanged = bundle.getBoolean("isDayChanged")
                    procHeartReward = bundle.getBoolean("procHeartReward")
                    lastPlayedLevel = bundle.getInt("lastPlayedLevel")
                    defaultTotal = bundle.getInt("defaultTotal")

                    isGameDataReady = true
                }
            }
            catch(e:Throwable)
            {
                e.printStackTrace()
                logout(context)
                AnalyticsManager.reportEvent("game_data_crashed")
            }
        }
    }

    // Reads the same keys as the new format, but through the Android Bundle API with parcelable
    // lists.
    private fun loadFromOldData(context: Context, bundle:Bundle) : Boolean
    {
        lastRankDate = bundle.getInt("lastRankDate")
        myHighScore = bundle.getInt("myHighScore")
        myRank = bundle.getInt("myRank")
        myItemCounts = bundle.getIntArray("myItemCounts")
        itemInfos = bundle.getParcelableArrayList<GameItemInfo>("itemInfos") ?: arrayListOf<GameItemInfo>()
        missions = bundle.getParcelableArrayList<GameMission>("missions") ?: arrayListOf<GameMission>()

        // Throws rather than returning false, so init's catch block does the cleanup.
        if( itemInfos.size == 0 || missions.size == 0 ) throw Exception("invalid game data")

        today = bundle.getInt("today")
        clear = bundle.getInt("clear")
        totalToday = bundle.getInt("totalToday")
        totalClear = bundle.getInt("totalClear")
        succesiveFailCount = bundle.getInt("successiveFailCount")
        lastDay = bundle.getLong("lastDay")
        todayPetId = bundle.getString("todayPetId").orEmpty()
        puzzleIds = bundle.getStringArray("puzzleIds")
        isDayChanged = bundle.getBoolean("isDayChanged")
        procHeartReward = bundle.getBoolean("procHeartReward")
        lastPlayedLevel = bundle.getInt("lastPlayedLevel")
        defaultTotal = bundle.getInt("defaultTotal")

        return true
    }

    // Deletes only the new-format file, then returns every field to the value it holds before any
    // load.
    fun logout(context: Context)
    {
        FileUtil.deleteFileWthBackup(getFilename(context, false))

        isDayChanged = false
        lastDay = 0
        todayPetId = ""
        puzzleIds = null
        lastRankDate = 0
        myHighScore = 0
        myRank = 0
        myItemCounts = null
        succesiveFailCount = 0
        today = 0
        clear = 0
        totalToday = 0
        totalClear = 0
        lastPlayedLevel = 0
        defaultTotal = 0
        // Clears the lists in place, so a list obtained earlier through gameMissions is emptied
        // too.
        itemInfos.clear()
        missions.clear()
        procHeartReward = false

        isGameDataReady = false
    }

    // Writes every field under the keys that init reads back, then hands the bundle to
    // WriteBundleCommand.
    fun saveToFile(context: Context)
    {
        // Nothing is written while missions is empty, so the state left by logout or a failed load
        // never replaces a saved file; init would reject such a file anyway.
        if( missions.isEmpty() ) return

        val bundle = PersistentBundle()
        bundle.putInt("lastRankDate", lastRankDate)
        bundle.putInt("myHighScore", myHighScore)
        bundle.putInt("myRank", myRank)
        bundle.putIntArray("myItemCounts", myItemCounts)
        bundle.putPersistentArrayList("itemInfos", itemInfos)
        bundle.putPersistentArrayList("missions", missions)

        bundle.putInt("today", today)
        bundle.putInt("clear", clear)
        bundle.putInt("totalToday", totalToday)
        bundle.putInt("totalClear", totalClear)
        bundle.putInt("successiveFailCount", succesiveFailCount)
        bundle.putString("todayPetId", todayPetId)
        bundle.putLong("lastDay", lastDay)
        bundle.putStringArray("puzzleIds", puzzleIds)
        bundle.putBoolean("isDayChanged", isDayChanged)
        bundle.putBoolean("procHeartReward", procHeartReward)
        bundle.putInt("lastPlayedLevel", lastPlayedLevel)
        bundle.putInt("defaultTotal", defaultTotal)

        val cmd = WriteBundleCommand(bundle, getFilename(context, false))
        cmd.execute()
    }

    // For example, with isOld true this gives filesDir followed by "/MyGameData.dat"; otherwise it
    // gives "/MyGameData2.dat".
    fun getFilename(context : Context, isOld:Boolean) : String
    {
        return context.filesDir.toString() + if(isOld) "/MyGameData.dat" else "/MyGameData2.dat"
    }

    fun getUpdateDate() : Int
    {
        // Returns 0 until data is loaded, so GameConfig's stored date is reported only once the
        // data is usable.
        return if(isGameDataReady) GameConfig.updateDate else 0
    }

    fun applyCompleteResult(data: JSONObject?, isComplete: Boolean)
    {
        // For example, two failures in a row leave 2, and the next completion brings it back to 0.
        this.succesiveFailCount = if(isComplete) 0 else this.succesiveFailCount + 1

        // Without data the counter is still saved directly; updateData saves at its own end.
        if( data != null ) updateData(data)
        else saveToFile(AppInstance.context)
    }

    // Only keys present in the JSON change state. The order is user fields, then items, missions
    // and the heart reward, then the ready flag, config, save, and finally the event.
    fun updateData(data: JSONObject)
    {
        // Read first but only used later, when it is passed with the config object to
        // GameConfig.updateConfig.
        val updateDate = JSONUtil.getJsonInt(data, "updateDate", 0)

        if (data.has("lastRankDate"))
            this.lastRankDate = JSONUtil.getJsonInt(data, "lastRankDate", 0)

        // 유저 정보 업데이트
        val user = JSONUtil.getJsonObject(data, "user")
        if (user != null)
        {
            // The has() checks and the defaults both keep the current value when a key is absent.
            if (user.has("rank")) this.myRank = JSONUtil.getJsonInt(user, "rank", this.myRank)
            if (user.has("score")) this.myHighScore = JSONUtil.getJsonInt(user, "score", this.myHighScore)
            if( user.has("level")) MyProfile.mpProfile.gameLevel = JSONUtil.getJsonInt(user, "level", MyProfile.mpProfile.gameLevel)
            if( user.has("heart")) MyProfile.mpProfile.myHeart = JSONUtil.getJsonLong(user, "heart", MyProfile.mpProfile.myHeart)
            // A user object without "items" keeps myItemCounts. The save is skipped here
            // because updateData saves at the end.
            if( user.has("items")) this.updateMyItems(JSONUtil.getJsonString(user, "items"), false)

            if( user.has("today")) this.today = JSONUtil.getJsonInt(user, "today", 0)
            if( user.has("clear")) this.clear = JSONUtil.getJsonInt(user, "clear", 0)
            if( user.has("totalToday")) this.totalToday = JSONUtil.getJsonInt(user, "totalToday", 0)
            if( user.has("totalClear")) this.totalClear = JSONUtil.getJsonInt(user, "totalClear", 0)

        }

        if( data.has("defaultTotal")) this.defaultTotal = JSONUtil.getJsonInt(data, "defaultTotal", 0)

        // 아이템 정보 업데이트(items가 없으면 갱신하지 않는다.)
        val itemsValue = JSONUtil.getJsonArray(data, "items")
        if (itemsValue != null)
        {
            val itemCount = itemsValue.length()
            this.itemInfos.clear()
            for (i in 0 until itemCount)
            {
                val item = JSONUtil.getJsonObject(itemsValue, i)
                // Rebuilds the list from scratch, so the server's order becomes the lookup order
                // used by getItemInfo.
                val itemInfo = GameItemInfo(item!!)
                this.itemInfos.add(itemInfo)
            }
        }

        // 미션 정보 업데이트(missions가 없으면 갱신하지 않는다.)
        val missionsValue = JSONUtil.getJsonArray(data, "missions")
        if (missionsValue != null) {
            val missionCount = missionsValue.length()
            this.missions.clear()
            for (i in 0 until missionCount) {
                val item = JSONUtil.getJsonObject(missionsValue, i)
                val mission = GameMission(item!!);
                this.missions.add(mission)
            }
        }

        val heartReward = JSONUtil.getJsonString(data, "procHeartReward")
        if (heartReward != null)
        {
            // Only the string "Y" sets the flag; any other value clears it. The request below does
            // nothing unless the flag is set.
            this.procHeartReward = "Y" == heartReward
            this.requestProcHeartReward(false)
        }

        // Marked ready before GameConfig is updated and the data saved, so both see the loaded
        // state.
        this.isGameDataReady = true

        GameConfig.updateConfig(JSONUtil.getJsonObject(data, "config"), updateDate)
        this.saveToFile(AppInstance.context)

        // Listeners are notified after the save; updateMyItems, updateMyRank and addUnlimitedItem
        // send the same event.
        EventDispatcher.dispatchEvent(85, null)
    }

    // Sends the ProcHeartReward request only while the flag is set. Success clears the flag and
    // saves it. When a retry request fails, another retry is scheduled 10 seconds later, and this
    // repeats until one succeeds. A failed first attempt leaves the flag set and saved for a later
    // call.
    fun requestProcHeartReward(isRetry: Boolean)
    {
        if( !this.procHeartReward) return

        val cmd = JSONCommand(AppInstance.getAPIUrl("ProcHeartReward"))
        cmd.tag(if(isRetry) 1 else 0).listener { cmd ->
            if( cmd.isSucceeded )
            {
                this.procHeartReward = false
                this.saveToFile(AppInstance.context)
            }
            else if( cmd.tag != 0 )
            {
                // 재시도 요청이었던 경우에만 10초 후 다시 요청한다.
                val cmd2 = DelayCommand(10 * 1000)
                cmd2.listener { requestProcHeartReward(true) }.execute()
            }
        }.execute()
    }

    fun getMyItemCount(type: GameItemType): Int
    {
        // Item counts are item levels, so this returns the same value as getMyItemLevel.
        return this.getMyItemLevel(type)
    }

    fun getMyItemEffect(type: GameItemType): Float
    {
        // Gives 0 for Master and for items missing from itemInfos.
        val info = this.getItemInfo(type)
        if (info == null) return 0.0f

        return info.getEffect(this.getMyItemLevel(type))
    }

    fun getMyItemLevel(type: GameItemType): Int
    {
        // The Master level comes from the profile, not from myItemCounts.
        if( type == GameItemType.Master ) return MyProfile.mpProfile.masterGrade

        if (this.myItemCounts == null) return 0

        var count = 0
        val idx = type.ordinal
        // For example, with items "2,0,5" an item whose ordinal is 2 gets level 5, and ordinals
        // past the array end get 0. The comma list must follow the enum's declaration order.
        if (idx < this.myItemCounts!!.size) count = this.myItemCounts!![idx]

        return count
    }

    fun hasItemLevel(type: GameItemType): Boolean
    {
        if( type == GameItemType.Master ) return false

        val info = this.getItemInfo(type) ?: return false
        // True only for items with more than one level; Master and unknown items give false.
        return info.getMaxLevel() > 1
    }

    fun isMyItemMaxLevel(type: GameItemType): Boolean
    {
        val myLevel = this.getMyItemLevel(type)
        val info = this.getItemInfo(type) ?: return false

        // For example, level 3 against a maximum of 3 gives true. With no info the answer is
        // false.
        return myLevel >= info.getMaxLevel()
    }

    fun getGameMission(level: Int): GameMission?
    {
        val idx = level - 1
        // Levels start at 1, so level 1 maps to missions[0]; 0 or a level past the list gives
        // null.
        return if (idx < 0 || idx >= this.missions.size) null else this.missions[idx]
    }

    fun getItemInfo(itemType: GameItemType): GameItemInfo?
    {
        // Master has no server item entry, so the search is skipped.
        if( itemType == GameItemType.Master ) return null

        val itemId = GameDataManager.getItemId(itemType)
        for (item in this.itemInfos)
        {
            // A linear search that returns the first entry whose id matches getItemId.
            if (itemId == item.itemId) return item
        }

        return null
    }

    fun getItemId(itemType: GameItemType): String
    {
        // The when covers every GameItemType, so a new enum value needs its own branch here before
        // this code compiles.
        return when (itemType)
        {
            GameItemType.Master -> ""
            GameItemType.Timer -> "TM"
            GameItemType.Cross -> "CR"
            GameItemType.Combo -> "CB"
            GameItemType.MagicPortion -> "MP"
            GameItemType.Pig -> "KK"
            GameItemType.Unlimited -> "UN"
        }
    }

    fun canPlayGame(): Boolean
    {
        // A totalToday of -1 means no daily limit. Otherwise, with today 3 and totalToday 5 play
        // is allowed, and at today 5 it is not.
        return this.totalToday == -1 || this.today < this.totalToday
    }

    fun updateMyItems(items: String?, bSave: Boolean)
    {
        if (items == null)
        {
            myItemCounts = null
        } else
        {
            // For example, "2,0,5" becomes [2, 0, 5]. Any non-numeric entry, including an empty
            // string, makes Integer.parseInt throw.
            val arItems = items.split(",").toTypedArray()
            myItemCounts = IntArray(arItems.size)
            for (i in arItems.indices) myItemCounts!![i] = Integer.parseInt(arItems[i])
        }

        // updateData passes false because it saves and notifies once at its end.
        if( bSave )
        {
            GameDataManager.saveToFile(AppInstance.context)
            EventDispatcher.dispatchEvent(85, null)
        }
    }

    fun updateMyRank(rank: Int)
    {
        this.myRank = rank
        GameDataManager.saveToFile(AppInstance.context)
        EventDispatcher.dispatchEvent(85, null)
    }

    fun checkDayChange()
    {
        val curTime = AppConfig.getCurrentServerTime()
        // Returns on the same server day as the last plan. Otherwise the flag stays set until
        // resetDayChanged clears it.
        if (MyTime.isSameDay(curTime, this.lastDay)) return

        this.isDayChanged = true
        this.reloadTodayPlan(curTime)
    }

    fun reloadTodayPlan(now: Long)
    {
        this.lastDay = now

        // 오늘 플레이할 갯을 랜덤으로 정한다. 하루에 한번만 바뀌도록 시드를 고정시킨다.
        val myTime = MyTime(this.lastDay)
        val random = Random()

        // The seed depends only on the member uid and the date parts, so planning again on the
        // same day picks the same pet.
        val seed = (MyProfile.memberUid + myTime.year + myTime.month + myTime.monthDay).hashCode()
        random.setSeed(seed.toLong())

        // nextInt(size) picks an index from 0 to size minus one.
        val petIdx = random.nextInt(this.availPetIds.size)
        this.todayPetId = this.availPetIds[petIdx]

        this.puzzleIds = getPuzzleIds(this.todayPetId)

        // Saved at once, so the plan survives a restart without planning again.
        this.saveToFile(AppInstance.context)
    }

    // Puts the pet's own id first, then the rest of its group in group order. For example, "1013"
    // gives g_1013, g_1005, g_1015, g_1016, g_2004. An id in no group gives null.
    fun getPuzzleIds(petId: String): Array<String>?
    {
        for (petIds in this.availPuzzleIds)
        {
            for (petId2 in petIds)
            {
                if (petId == petId2)
                {
                    val ids = arrayListOf<String>()
                    ids.add("g_$petId")
                    for (petId3 in petIds) if (petId != petId3) ids.add("g_$petId3")

                    return ids.toTypedArray()
                }
            }
        }

        return null
    }

    fun getPuzzleImageList(): Array<String>
    {
        // Plans on demand when no puzzle set exists yet, which also sets todayPetId and saves.
        if (this.puzzleIds == null) this.reloadTodayPlan(AppConfig.getCurrentServerTime())

        return this.puzzleIds!!
    }

    fun resetDayChanged()
    {
        isDayChanged = false

        GameDataManager.saveToFile(AppInstance.context)
    }

    // Only totalToday comes from the result, keeping the current value when the key is absent; the
    // change is saved and listeners are notified.
    fun addUnlimitedItem(result: JSONObject)
    {
        this.totalToday = JSONUtil.getJsonInt(result, "totalToday", this.totalToday)
        GameDataManager.saveToFile(AppInstance.context)
        EventDispatcher.dispatchEvent(85, null)
    }

    fun updateStartMissionResult(body: JSONObject)
    {
        this.today = JSONUtil.getJsonInt(body, "today", this.today)

        // Only the items branch saves and notifies; a body without items updates today in memory
        // only.
        val items = JSONUtil.getJsonString(body, "items")
        if (items != null) updateMyItems(items, true)
    }

    fun setLastPlayedLevel(level: Int, bSave: Boolean)
    {
        // Returns early when the level is unchanged, so no file is written for it.
        if( this.lastPlayedLevel == level) return

        this.lastPlayedLevel = level
        if (bSave) GameDataManager.saveToFile(AppInstance.context)
    }
}
