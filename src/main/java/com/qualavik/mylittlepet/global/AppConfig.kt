/*
 * Holds app-wide runtime settings: a server clock kept from one server timestamp, the hourly
 * time-of-day range, screen scaling from a 720-pixel-wide reference, a few preference flags and a
 * list of installed launcher apps. init must run first, since it sets the scale, anchors the
 * clock, starts the hourly timer and begins loading the app list in a background command. The
 * clock anchor survives activity recreation through saveInstanceState and restoreInstanceState.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Pair
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import org.json.JSONObject
import java.util.Locale

object AppConfig {
    var startTick = 0L
    var serverTime = 0L
    // Rate to limit frame speed
    var frameSkipRate:Float = 0f

    var currentTimeRange = ""

    var currentHourTime:MyTime? = null
    var timeCommand:Command? = null
    // Installed app list
    var installedAppInfo:ArrayList<Pair<String, String>> = ArrayList()
    // Actvity resume state (true : resumed, false : paused)
    var isImportantActivityResumed = false

    var screenScale:Float = 1f
    var density = 1f

    fun init() {
        density = AppInstance.context.resources.displayMetrics.density
        // A 1080-pixel-wide display gives a scale of 1.5, which vpToPixel and pixelToVP then use.
        screenScale = DisplayUtil.getDisplayWidth(false) /  720f

        // The anchor pairs a monotonic tick with a wall-clock time; setServerDate later replaces
        // the wall-clock part with server time.
        startTick = SystemClock.elapsedRealtime()
        serverTime = System.currentTimeMillis()
        val str = PrefUtil.getConfigString("setting.home.battery.rate", "0")
        // The preference is stored as a string with default "0" and is parsed here and again in
        // updateBatteryUsage.
        frameSkipRate = str?.toFloat() ?: 0f
        updateCurrentHour(MyTime().setToNow())
        reloadAppList()
    }

    fun saveInstanceState(bundle:Bundle) {
        bundle.putLong("startTick", startTick)
        bundle.putLong("serverTime", serverTime)
    }

    fun restoreInstanceState(bundle:Bundle) {
        startTick = bundle.getLong("startTick")
        serverTime = bundle.getLong("serverTime")
    }

    fun updateBatteryUsage() {
        val str = PrefUtil.getConfigString("setting.home.battery.rate", "0")
        frameSkipRate = str?.toFloat() ?: 0.0f
    }

    fun setServerDate(date: Long) {
        // A zero date leaves the current anchor in place.
        if (date == 0L) return

        startTick = SystemClock.elapsedRealtime()
        serverTime = date
    }

    fun getCurrentServerTime(): Long {
        // Elapsed monotonic time is added to the anchored server time, so changing the device
        // clock does not move it: serverTime 1,000,000 with startTick 500 and elapsedRealtime
        // 2,500 gives 1,002,000. Dev mode uses the device clock directly.
        return if (Constants.IS_DEV_MODE) System.currentTimeMillis() else SystemClock.elapsedRealtime() - startTick + serverTime
    }

    fun convertServerToDeviceTime(time: Long) : Long {
        if (Constants.IS_DEV_MODE) return time

        val serverTime = getCurrentServerTime()
        // Adds the device-minus-server offset, so with the device 5,000 ms ahead, server time
        // 90,000 maps to device time 95,000; convertDeviceToServerTime subtracts the same offset.
        return time + (System.currentTimeMillis() - serverTime)
    }

    fun convertDeviceToServerTime(time: Long) : Long {
        if (Constants.IS_DEV_MODE) return time

        val serverTime = getCurrentServerTime()
        return time + (serverTime - System.currentTimeMillis())
    }

    fun updateCurrentHour(t: MyTime) {
        // A change means a different day of month or hour from the last call. The first call is
        // never a change, so it schedules the timer but dispatches no event.
        var isChange = (currentHourTime != null && (currentHourTime!!.monthDay != t.monthDay || currentHourTime!!.hour != t.hour))
        currentHourTime = t

        if (isChange || timeCommand == null) {
            val minuteTime = t.minute * 60 + t.second
            // Hours 6 to 11 are morning, 12 to 22 afternoon, and 23 to 5 night.
            currentTimeRange = when {
                6 <= t.hour && t.hour < 12 -> "morning"
                12 <= t.hour && t.hour < 23 -> "afternoon"
                else -> "night"
            }

            // At 14:45:30, minuteTime is 2,730 s and the wait is 870,000 ms until 15:00:00.
            val nextHourInterval = 60*60*1000 - minuteTime*1000L

            // Cancelling first keeps only one hourly timer alive.
            timeCommand?.cancel()
            // The extra 2,000 ms makes the callback read a time already in the new hour. It clears
            // timeCommand so the call below schedules the next timer.
            timeCommand = DelayCommand(nextHourInterval+2000).listener {
                timeCommand = null
                updateCurrentHour(MyTime(System.currentTimeMillis()))
            }.execute()
        }
        if (isChange) {
            EventDispatcher.dispatchEvent(40, currentHourTime)
        }
    }

    fun isHomePetVisible(): Boolean {
        val str = PrefUtil.getConfigString("setting.home.visible_pet", "1")
        // The value is stored as "1" or "0", and an unset value counts as visible.
        return str == "1"
    }
    fun setHomePetVisible(visible: Boolean) {
        PrefUtil.setConfigString("setting.home.visible_pet", if (visible) "1" else "0")
    }
    fun getFriendName(item: JSONObject): String? {
        val friendName = JSONUtil.getJsonString(item, "friendName")
        // Lookup order is friendName, then nickname, then a name built from petId and petName,
        // with missing values passed as empty strings; the Intent overload keeps the same order.
        if (friendName != null) return friendName

        val nickname = JSONUtil.getJsonString(item, "nickname")
        if (nickname != null) return nickname

        val petId = JSONUtil.getJsonString(item, "petId")?: ""
        val petName = JSONUtil.getJsonString(item, "petName")?: ""

        return Constants.getPetParentName(petId, petName, false)
    }

    fun getFriendName(intent: Intent): String? {
        val friendName = intent.getStringExtra("friendName")
        if (friendName != null) return friendName

        val nickname = intent.getStringExtra("nickname")
        if (nickname != null) return nickname

        val petId = intent.getStringExtra("petId")?: ""
        val petName = intent.getStringExtra("petName")?: ""

        return Constants.getPetParentName(petId, petName, false)
    }

    fun getPackageNameForAppName(appName: String) : String? {
        for (i in 0 until installedAppInfo.size) {
            val appInfo = installedAppInfo[i]
            // Matches when the given name contains a stored label longer than half of it: label
            // "maps" matches "my maps" (8 > 7) but not "open maps" (8 > 9 fails). The first match
            // in list order wins.
            if (appName.contains(appInfo.first) && appInfo.first.length * 2 > appName.length) return appInfo.second
        }
        return null
    }

    fun reloadAppList() {
        ThreadCommand().threadProc { command ->
            val appList = ArrayList<Pair<String, String>>().also {
                // The list is attached to the command before it is filled, so the listener can
                // read it back as command.data.
                command.data(it)
            }
            val context = AppInstance.context
            val pm = context.packageManager
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            // 세팅되어있는 앱을 불러와서 포함 여부
            val pkgAppsList = pm.queryIntentActivities(mainIntent, 0)
            for (i in 0 until pkgAppsList.size) {
                val ri = pkgAppsList[i]
                val appPackageName = ri.activityInfo.packageName
                val appName = ri.loadLabel(pm).toString()
                if (appName != null) {
                    // Labels are stored lowercased in the default locale, and empty results are
                    // skipped.
                    val tempAppName = StringUtil.extractLocalString(appName).lowercase(Locale.getDefault())
                    if (tempAppName.isNotEmpty()) {
                        appList.add(Pair(tempAppName, appPackageName))
                    }
                }
            }
            val appArray = context.resources.getStringArray(R.array.voice_app_list)
            for (item in appArray) {
                // Each resource entry holds a label and a package name separated by "|", and it is
                // added only when that package is installed.
                val appItem = item.split("|")
                addVoiceCommandApp(context, appList, Pair(appItem[0], appItem[1]))
            }
        }.listener { command ->
            @Suppress("unchecked_cast")
            installedAppInfo = command.data as ArrayList<Pair<String, String>>
        }.execute()
    }

    private fun addVoiceCommandApp(context: Context, appList: ArrayList<Pair<String, String>>, appInfo: Pair<String, String>) {
        if (!AppUtil.isAppInstalled(context, appInfo.second)) return
        appList.add(appInfo)
    }

    fun vpToPixel(vp:Float) : Int {
        // The result is truncated toward zero: 100 vp at scale 1.5 gives 150 px, and
        // pixelToVP(150) returns 100.
        return (vp * screenScale).toInt()
    }

    fun pixelToVP(op:Int) : Float {
        return op / screenScale
    }
}
