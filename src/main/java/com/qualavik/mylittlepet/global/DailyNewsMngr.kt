/*
 * Keeps the daily news data in memory and on disk, and picks the text shown for a news category.
 * On init, an older news.dat is read once, written again as news2.dat through saveToFile and then
 * deleted; otherwise news2.dat is read directly. updateNewsInfo stores fresh data from the server
 * and schedules the next daily fetch, and reloadStaticNewsInfo can replace the data with the
 * bundled raw copy. getNewsText needs newsInfo to be loaded first, and returns null when a
 * category has no list or no entry matches today.
 */
package com.qualavik.mylittlepet.global

import android.content.Context

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.ui.puzzle.BaseRawInfo

import java.util.Locale
import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

object DailyNewsMngr {
    var newsTime: Long = 0L
        private set
    var nextDailyDataTime: Long = 0L
        private set

    private var newsInfo: JSONObject? = null

    fun init(context: Context) {
        // Old format: the old file is deleted even when its bundle cannot be read, so this
        // migration only ever runs once.
        var file = getNewsDataFile(context, true)
        if( FileUtil.fileExists(file)) {
            val bundle = FileUtil.readBundleFromFile(javaClass.classLoader!!, file)
            if(bundle != null) {
                newsInfo = JSONUtil.parseJSONString(bundle.getString("newsInfo"))
                if (newsInfo != null) {
                    // newsTime is restored only when the stored JSON parses, so it never describes
                    // data that is not there.
                    newsTime = bundle.getLong("newsTime")
                }

                nextDailyDataTime = bundle.getLong("nextDailyDataTime")
                saveToFile(context)
            }
            FileUtil.deleteFileWthBackup(file)
        } else {
            file = getNewsDataFile(context, false)
            val bundle = PersistentMngr.readFromFile(file)
            if( bundle != null ) {
                newsInfo = JSONUtil.parseJSONString(bundle.getString("newsInfo"))
                if (newsInfo != null) {
                    newsTime = bundle.getLong("newsTime")
                }

                nextDailyDataTime = bundle.getLong("nextDailyDataTime")
            }
        }
    }

    fun logout(context: Context) {
        nextDailyDataTime = 0
        saveToFile(context)
    }

    // static하게 들어 있는 뉴스 정보를 강제로 리로드함.
    fun reloadStaticNewsInfo(context: Context) {
        val infoString = BaseRawInfo.readInfoString(context, "raw/news")
        if(infoString != null ) {
            newsInfo = JSONUtil.parseJSONString(infoString)
            if (Logger.canLog) Logger.writeLog("Static News Info Reloaded : $newsInfo")
        }
    }

    fun saveToFile(context: Context) {
        val bundle = PersistentBundle()
        // With no news loaded the key is left out, and only the two timestamps are written.
        newsInfo?.let {
            bundle.putString("newsInfo", it.toString())
        }

        bundle.putLong("newsTime", newsTime)
        bundle.putLong("nextDailyDataTime", nextDailyDataTime)
        val cmd = WriteBundleCommand(bundle, getNewsDataFile(context, false))
        cmd.execute()
    }

    fun getNewsDataFile(context: Context, isOld: Boolean): String = context.filesDir.toString() + if(isOld) "/news.dat" else "/news2.dat"

    fun hasNewsInfo() = (newsInfo != null)

    fun getNewsList(category: String): JSONArray? {
        if(newsInfo == null) return null
        // Category keys are looked up in lower case, so "Fortune" and "fortune" read the same
        // list.
        return JSONUtil.getJsonArray(newsInfo!!, category.lowercase(Locale.getDefault()))
    }

    fun getNewsText(category: String): String? {
        if(category.startsWith("weather")) return AppInstance.getString(R.string.home_ui_current_weather)

        val list = getNewsList(category)
        if( list == null ) {
            ProblemManager.writeProblem(Problem("DATA", "No News List($category)"))
            return null
        }

        val count = list.length()
        // Plain categories start from a random entry each call.
        var idx = AppInstance.getRandomInt(count)
        if( count > 0 && (category == "fortune" || category == "saying" || category.startsWith("pet"))) {
            // 일간 운세, 모닝 콜, 펫 멘트는 시간을 기반으로 해야 갑자기 변하지 않음.
            val mNow = MyTime().setToNow()
            // The seed depends only on the calendar day, plus the member UID when there is one, so
            // the same member sees the same entry all day and different members may see different
            // ones.
            var rnd = (mNow.year * 1237 + mNow.month * 5032 + mNow.monthDay * 1337).toLong() // seed
            val memberUid = MyProfile.memberUid
            if( memberUid.isNotEmpty() ) {
                // 멤버별로 운세가 다르도록 하기 위해 멤버의 UID를 더해줌.
                rnd += memberUid.toLong()
            }
            val random = Random(rnd)
            idx = random.nextInt(count)
        }

        // Built lazily in yyyyMMdd form; month is stored zero-based here, so 1 is added.
        // Fixed-width digit strings compare in date order, so plain string comparison works.
        var nowDate : String? = null
        // Entries are scanned in a wrap-around order from idx: with count 5 and idx 3 the order is
        // 3, 4, 0, 1, 2. The first entry with no beginDate, or whose beginDate..endDate range
        // holds today (an empty endDate is open-ended), is returned.
        for (i in 0 until count) {
            val data = JSONUtil.getJsonObject(list, (idx + i) % count)!!
            val bgnDate = JSONUtil.getJsonString(data, "beginDate") ?: ""
            if(bgnDate.isEmpty()) {
                return JSONUtil.getJsonString(data, "text")
            }
            if( nowDate == null) {
                val mNow = MyTime().setToNow()
                nowDate = String.format("%04d%02d%02d", mNow.year, mNow.month+1, mNow.monthDay)
            }
            if( nowDate >= bgnDate ) {
                val edtDate = JSONUtil.getJsonString(data, "endDate") ?: ""
                if(edtDate.isEmpty() || (nowDate <= edtDate)) {
                    return JSONUtil.getJsonString(data, "text")
                }
            }
        }
        return null
    }

    fun updateNewsInfo(newsInfo: JSONObject) : Long {
        // 다음 자정 이후 5시간 안에서 랜덤하게 다음 업데이트를 위한 시간을 잡음.
        val nowTime = AppConfig.getCurrentServerTime()
        val mNow = MyTime(nowTime)
        // Moves the time to early in the current day; adding 86,400,000 ms then gives just after
        // the next midnight.
        mNow.set(0, 1, 0, mNow.monthDay, mNow.month, mNow.year)
        var nextTime = mNow.toMillis(true) + 86400 * 1000 // 자정 시간
        // A random offset below 18,000,000 ms (five hours) spreads the next fetch across clients.
        nextTime += AppInstance.getRandomInt(18000000)
        this.nextDailyDataTime = nextTime
        newsTime = JSONUtil.getJsonLong(newsInfo, "updateDate", 0)
        val data = JSONUtil.getJsonObject(newsInfo, "data") // 뉴스 종류별 데이터
        // The stored news is replaced only when the response carries a "data" object, while the
        // timestamps are always updated and saved.
        data?.let {
            this.newsInfo = it
        }
        saveToFile(AppInstance.context)
        return nextDailyDataTime
    }
}
