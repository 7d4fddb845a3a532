/*
 * Keeps one doctor's day plans, with one entry per calendar day, and stores them through the
 * Persistent read/write pair, writing doctorId first and then the plans. makePlan asks the remote
 * prompt service for the first day without a plan, either today or tomorrow. The request's
 * listener passes the response to handlePlanCommand. That method parses the reply through the
 * private addDayPlan, which tries once more with patched JSON if parsing fails, then fires an
 * event and calls makePlan again. Every lookup and every add first runs checkExpired, so plans for
 * past days are dropped before anyone can see them.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.BuildConfig
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import org.json.JSONArray
import org.json.JSONObject

class Schedules() : Persistent {

    /**
     * Plans stay in the order they were added, so if two plans fall on the same day,
     * findDayPlanAtTime returns the one added first.
     */
    private val dayPlans = ArrayList<DayPlan>()
    var doctorId = ""

    constructor(doctorId : String) : this() {
        this.doctorId = doctorId
    }

    private var isPlanning = false

    /**
     * Prunes after adding, so adding a plan for a past day leaves no trace.
     */
    fun addDayPlan(dayPlan: DayPlan) {
        dayPlans.add(dayPlan)
        checkExpired()
    }

    // 오늘 이전 날짜의 DayPlan 을 제거
    private fun checkExpired() {
        var now = System.currentTimeMillis()

        // Expired plans are collected first and removed afterwards, because removing from an
        // ArrayList while iterating over it would throw ConcurrentModificationException.
        var planToRemove : ArrayList<DayPlan>? = null
        for (dayPlan in dayPlans) {
            // Only plans dated before today match. A plan at 09:00 today, checked at 15:00, is
            // earlier but on the same day, so it is kept. Future plans never match.
            if (dayPlan.planDate<=now && !MyTime.isSameDay(now, dayPlan.planDate)) {
                if (planToRemove == null)
                    planToRemove = ArrayList()

                planToRemove.add(dayPlan)
            }
        }

        planToRemove?.let {
            dayPlans.removeAll(it)
        }
    }

    fun hasPlanAtTime(time : Long) : Boolean {
        return findDayPlanAtTime(time) != null
    }

    override fun deserialize(reader: DataReader) {
        // `!!` throws if no string was read.
        doctorId = reader.readString()!!
        // Items are appended to the current list without an expiry check, so past days stay until
        // the next lookup or add.
        reader.readPersistentArray()?.let {
            for (item in it) {
                dayPlans.add(item as DayPlan)
            }
        }
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(doctorId)

        val planList = dayPlans.toTypedArray()
        // The count is written before the items, and deserialize reads the same layout back as one
        // array.
        writer.writeInt(planList.size)
        for (item in planList)
            writer.writePersistent(item)
    }

    // 당일 및 내일 스케줄 정보를 string 으로 반환.
    override fun toString(): String {
        var now = System.currentTimeMillis()
        val todayPlan = findDayPlanAtTime(now)?.toString() ?: ""
        // 내일도 스케쥴이 있으면..
        return if (findDayPlanAtTime(now + 1000*60*60*24) != null)
            todayPlan + "\n\n (내일 일정 있음)"
        else
            todayPlan
    }

    // 지금 진행되어야 하는 일정만을 문자열로 반환
    fun getNowPlanString() : String {
        val now = System.currentTimeMillis()
        // With no plan for today, it falls back to the localized no_plan string.
        return findDayPlanAtTime(now)?.getNowPlanString() ?: AppInstance.getString(R.string.no_plan)
    }

    private fun findDayPlanAtTime(time : Long) : DayPlan? {
        checkExpired()
        for (dayPlan in dayPlans) {
            if (MyTime.isSameDay(dayPlan.planDate, time)) {
                return dayPlan
            }
        }

        return null
    }

    fun toJSONString() : String {
        // Any failure while building the JSON gives an empty string instead of throwing.
        try {
            val result = JSONObject()
            val planArray = JSONArray()
            for (item in dayPlans)
                planArray.put(item.toJSONObject())

            result.put("plans", planArray)
            return result.toString()
        } catch (ex : Throwable) {
            ex.printStackTrace()
            return ""
        }
    }

    fun makePlan() {
        // Without a matching doctor, no request is made.
        val hellopet = ChatbotRawData.findDoctor(doctorId) ?: return

        var now = System.currentTimeMillis()
        // dayPlan 이 있으면 내일 부터..

        if (hasPlanAtTime(now)) {
            now += 1000*60*60*24
            if (hasPlanAtTime(now)) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "already planned")
                return
            }
        }

        isPlanning = true

        // The date is taken from now, which may have been moved to tomorrow, so it names the day
        // being requested.
        var targetDate = MyTime(now).simpleFormat("yyyy-MM-dd")
        var sysLang = hellopet.selectedLangAnswer
        // The prompt host, or the one the setting names (as Constants.SERVER_PROPERTY for the game server).
        var url = System.getProperty("mylittlepet.chatPrompt") ?: if (BuildConfig.BUILD_TYPE == "release") "https://chat-api.example/api/CallPromptHellopet"            //real
                  else "https://chat-qa.example/api/CallPromptHellopet"//qa

        // now travels with the command as data, so the handler can date the plan it receives.
        var cmd = JSONCommand(url).param("action", "schedule")
            .param("hellopetId", doctorId)
            .param("sysLang", sysLang)
            .param("targetDate", targetDate)
            .data(now)
            .listener { cmd ->
                isPlanning = false
                handlePlanCommand(cmd as JSONCommand)
            }

        cmd.execute()
    }

    private fun handlePlanCommand(cmd: JSONCommand) {
        // A failed request ends the makePlan chain without a retry.
        if (!cmd.isSucceeded)
            return

        try {
            // If data is not a Long, `!!` throws and the catch below absorbs it.
            val now: Long = (cmd.data as? Long)!!
            val body = cmd.getBody()
            val planJson = body.getString("data")
            if (addDayPlan(Constants.extractJSONString(planJson), now, false)) {
                EventDispatcher.dispatchEvent(1025, null)

                // Calls again so that tomorrow is requested after today; the chain stops once both
                // days have plans or a plan cannot be parsed.
                makePlan()      // command 가 완료되었으므로 다시.
            }
        } catch(ex: Throwable) {
            ex.printStackTrace()
        }

    }

    // 파싱에 실패하면 JSON 형식 오류를 고쳐서 한 번 더 시도한다.
    private fun addDayPlan(rawPlanString : String, planDate : Long, isRetry : Boolean) : Boolean {
        // The retry makes two text repairs: it adds a missing comma before a "schedule" key that
        // starts a new line, and it turns backslash-quote-comma into quote-comma.
        var planString =
            if (isRetry) rawPlanString.replace("\"\n  \"schedule", "\",\n  \"schedule")
                        .replace(Regex("""\\","""), "\",")
            else
                rawPlanString

        // isRetry limits this to one extra attempt, so a second failure returns false.
        fun retry() : Boolean {
            return if (!isRetry) addDayPlan(planString, planDate, true) else false
        }

        try {
            // Milliseconds become whole seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
            // DayPlan receives this as the string field "now".
            val now = (planDate / 1000).toInt()

            val planJson = JSONObject(planString)
            planJson.put("now", "" + now)
            val dayPlan = DayPlan(planJson)
            // This goes through the public overload, which prunes expired plans afterwards.
            addDayPlan(dayPlan)

            if (Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "New Plans : " + planString)
            return true
        } catch(ex: Throwable) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_DOCTOR, "Plan Error : " + ex)
            return retry()
        }
    }

}
