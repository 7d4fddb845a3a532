/*
 * Decides when each timed entry (fortune, weather, news, saying, pet_info) may fire, and keeps
 * named on/off flags, saving both to files in the app's files directory. init must run first. It
 * fills timeStateMap, reads each entry's enable setting, loads last-event times and then the
 * flags, and moves data from the older .dat files to the current ones. getTimeState answers per
 * entry, and updateTimeStates records firings and saves them. Flags mapped to true are persistent
 * and written to file, while those mapped to false are temporary.
 */
package com.qualavik.mylittlepet.global

import android.content.Context

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.MString

object GlobalStateManager {
    /**
     * Array order matters: checkRealtimeState gives earlier entries priority over later ones.
     */
    var timeStates:Array<TimeState> = arrayOf(
        TimeState("fortune", arrayOf(HourRange(5, 24)), "f"),
        TimeState("weather", arrayOf(HourRange(7, 10), HourRange(21, 24)), "w"),
        TimeState("news", arrayOf(HourRange(8, 10), HourRange(12, 14), HourRange(20, 22)), "n"),
        TimeState("saying", arrayOf(HourRange(14, 17)), "s"),
        TimeState("pet_info", arrayOf(HourRange(17, 22)), "p")
    )

    /**
     * Filled only by init; before that every lookup misses, so getTimeState returns false.
     */
    var timeStateMap:HashMap<String, TimeState> = HashMap()
    /**
     * A present key means the flag is set; true marks it persistent (saved), false marks it
     * temporary (never saved).
     */
    var globalStateMap:HashMap<String, Boolean> = HashMap()

    /**
     * isOld selects the legacy file, which init reads once and then deletes.
     */
    fun getTimeStateFilename(context: Context, isOld:Boolean):String {
        return context.filesDir.toString() + if (isOld) "/TimeState.dat" else "/TimeState2.dat"
    }
    fun getGlobalStateFilename(context: Context, isOld:Boolean):String {
        return context.filesDir.toString() + if (isOld) "/GlobalState.dat" else "/GlobalState2.dat"
    }

    fun init(context: Context) {
        for (state in timeStates) {
            timeStateMap[state.name] = state
            state.isEnabled = getTimeStateEnable(state)
        }

        // Migration path: the old file's times are written synchronously to the new file, and the
        // old file is deleted even when it could not be read.
        val filename = getTimeStateFilename(context, true)
        if (FileUtil.fileExists(filename)) {
            val bundle = FileUtil.readBundleFromFile(context.classLoader, filename)
            if (bundle != null) {
                for (state in timeStates) {
                    // A stored 0 or a missing key leaves tLastEvent unset.
                    val t = bundle.getLong(state.name, 0)
                    if (t != 0L) state.tLastEvent = MyTime(t)
                }
                saveTimeStates(true)
            }
            FileUtil.deleteFileWthBackup(filename)
        } else {
            val fileName = getTimeStateFilename(context, false)
            val bundle = PersistentMngr.readFromFile(fileName)
            if (bundle != null) {
                for (state in timeStates) {
                    val t = bundle.getLong(state.name, 0)
                    if (t != 0L) state.tLastEvent = MyTime(t)
                }
            }
        }

        initGlobalState(context)
    }

    private fun getTimeStateEnable(state: TimeState):Boolean {
        // Outside the English locale, the "n" and "p" entries are always disabled, whatever the
        // setting says.
        if (!MString.isEnglishLocale && ("n" == state.prefValueName || "p" == state.prefValueName)) {
            return false
        }
        // The setting is a letter list such as the default "f,w,n,s,p", and the check is a plain
        // substring match; the !! throws if the setting comes back null.
        val timeStates = PrefUtil.getConfigString("setting.balloon.interest", "f,w,n,s,p")!!
        return timeStates.contains(state.prefValueName)
    }
    /**
     * Refreshes only isEnabled, so call it after the interest setting or locale changes.
     */
    fun updateTimeStateEnable() {
        for (state in timeStates) {
            state.isEnabled = getTimeStateEnable(state)
        }
    }

    fun initGlobalState(context: Context) {
        // Clearing first drops temporary flags, which is how removeAllTempState discards them.
        globalStateMap.clear()
        val filename = getGlobalStateFilename(context, true)

        if (FileUtil.fileExists(filename)) {
            val bundle = FileUtil.readBundleFromFile(context.classLoader, filename)
            try {
                if (bundle != null) {
                    // Every key in the file comes back as a persistent flag; the stored values are
                    // ignored.
                    for (key in bundle.keySet()) {
                        globalStateMap[key] = true
                        if (Logger.canLog) {
                            Logger.writeLog(Logger.TAG_STATE, "Initial Global State : $key")
                        }
                    }
                    saveGlobalPersistentState(true)
                }
            } catch (e:Throwable) {}
            FileUtil.deleteFileWthBackup(filename)
        } else {
            val fileName = getGlobalStateFilename(context, false)
            val bundle = PersistentMngr.readFromFile(fileName)

            try {
                if (bundle != null) {
                    for (key in bundle.getKeys()) {
                        globalStateMap[key] = true
                        if (Logger.canLog) {
                            Logger.writeLog(Logger.TAG_STATE, "Initial Global State : $key")
                        }
                    }
                }
            } catch (e:Throwable) {}
        }
    }

    /**
     * True when the entry is enabled, the hour lies in one of its ranges and no event was recorded
     * in that range today. Example for weather: with the last event at 7:30 today, 8:00 falls in
     * 7–10 and so does 7, giving false; at 21:00 the 21–24 range holds no event, giving true.
     */
    fun getTimeState(stateName:String, tNow: MyTime):Boolean {
        val state = timeStateMap[stateName]?: return false
        if (!state.isEnabled) return false

        // 날짜가 바뀌면 마지막 이벤트 시간을 초기화한다.
        if (state.tLastEvent != null) {
            // The year, month and day of the month are compared.
            if (state.tLastEvent!!.monthDay != tNow.monthDay || state.tLastEvent!!.month != tNow.month || state.tLastEvent!!.year != tNow.year) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_STATE, "State - DailyReset : $stateName")
                }

                // This reset happens only in memory; the file changes on the next saveTimeStates.
                state.tLastEvent = null
            }
        }

        // 현재 시간대 안에 있고 그 시간대에 아직 이벤트가 없었던 경우만
        var ret = false
        for (range in state.timeRanges) {
            // Ranges are half-open: startHour <= hour < endHour.
            if (tNow.hour < range.startHour || tNow.hour >= range.endHour) continue
            // Only the first range containing the current hour is checked; an event already in it
            // ends the search with false.
            if (state.tLastEvent != null && state.tLastEvent!!.monthDay == tNow.monthDay && state.tLastEvent!!.hour >= range.startHour && state.tLastEvent!!.hour < range.endHour) {
                break
            }
            ret = true
            break
        }

        if (Logger.canLog && ret) {
            Logger.writeLog(Logger.TAG_STATE, "State - OnState : $stateName")
        }
        return ret
    }

    fun updateTimeStates(context: Context, stateNames:Array<String>?, tNow: MyTime) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_STATE, "State - updateTimeStates")
        }

        if (stateNames == null) return

        var needSave = false
        for (stateName in stateNames) {
            val state = timeStateMap[stateName]
            if (state != null) {
                // Every named entry gets the same time; unknown names are skipped and trigger no
                // save.
                state.tLastEvent = tNow
                needSave = true

                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_STATE, "State - Updated : " + state.name)
                }
            }
        }

        if (needSave) {
            saveTimeStates(false)
        }
    }

    /**
     * Writes only entries that have a last-event time. Sync mode writes through PersistentMngr
     * directly; otherwise the bundle goes to WriteBundleCommand.
     */
    fun saveTimeStates(isSyncMode:Boolean) {
        val bundle = PersistentBundle()
        for (state in timeStates) {
            if (state.tLastEvent != null) {
                bundle.putLong(state.name, state.tLastEvent!!.toMillis(true))
            }
        }

        val fileName = getTimeStateFilename(AppInstance.context,  false)
        if (isSyncMode) {
            PersistentMngr.writeToFile(fileName, bundle)
        } else {
            WriteBundleCommand(bundle, fileName).execute()
        }
    }

    /**
     * Walks entries in array order. An earlier active entry makes it return false, and reaching
     * the entry with a matching hashCode returns that entry's getTimeState result; null means none
     * matched. For example, while fortune is active a query for weather gives false.
     * currentHourTime must be non-null, and each check may reset a stale tLastEvent.
     */
    fun checkRealtimeState(hashCode:Int):Boolean? {
        val tNow = AppConfig.currentHourTime!!

        for (state in timeStates) {
            if (state.hashCode == hashCode) {
                return getTimeState(state.name, tNow)
            }
            if (getTimeState(state.name, tNow)) {
                return false
            }
        }

        return null
    }

    fun getGlobalState(stateKey:String):Boolean {
        return globalStateMap.contains(stateKey)
    }

    fun setGlobalState(stateKey:String, value:Boolean) {
        // Temporary flags are stored as false so saveGlobalPersistentState skips them; passing
        // false removes even a persistent key, without saving.
        if (value) {
            globalStateMap[stateKey] = false
        } else {
            globalStateMap.remove(stateKey)
        }
    }

    fun setGlobalPersistentState(stateKey:String, value:Boolean) {
        if (value) {
            globalStateMap[stateKey] = true
        } else {
            globalStateMap.remove(stateKey)
        }

        // Saving after every change keeps the file in step with all persistent flags.
        saveGlobalPersistentState(false)
    }

    fun saveGlobalPersistentState(isSyncMode:Boolean) {
        val bundle = PersistentBundle()
        for (key in globalStateMap.keys) {
            if (globalStateMap[key] == true) {
                bundle.putBoolean(key, true)
            }
        }

        val fileName = getGlobalStateFilename(AppInstance.context, false)
        if (isSyncMode) {
            PersistentMngr.writeToFile(fileName, bundle)
        }else {
            WriteBundleCommand(bundle, fileName).execute()
        }
    }

    /**
     * Reloads from the saved file, so only persistent flags survive.
     */
    fun removeAllTempState() {
        initGlobalState(AppInstance.context)
    }
}
