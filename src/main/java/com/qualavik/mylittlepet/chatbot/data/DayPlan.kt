/*
 * Holds one day's schedule as Plan entries tied to planDate, the start of that day. A DayPlan is
 * built either from JSON with "now" in epoch seconds and a "schedule" object, or through
 * deserialize. toJSONObject writes the same shape back, rebuilding each key as "HH:MM~HH:MM". The
 * lookup methods scan plans in stored order, which the JSON constructor keeps ascending by start
 * hour. getNeedNewPlan tells callers when the wall-clock day has moved past planDate.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.R
import org.json.JSONObject

class DayPlan() : Persistent {
    var plans = arrayListOf<Plan>()
    var planDate = 0L

    /**
     * Parsing keeps only the leading entries whose start hours never decrease and stay below 24.
     * For example, starts at 9, 13 and 8 keep the first two. If no entry is kept, the constructor
     * throws.
     */
    constructor(jsonObject:JSONObject) : this() {
        val json = jsonObject.getJSONObject("schedule")
        val iter = json.keys()
        // The 1000L makes the product a Long, so the seconds value cannot overflow Int.
        planDate = MyTime(jsonObject.getInt("now") * 1000L).setToDayStart().toMillis(false)
        var prevHour = -1

        while (iter.hasNext()) {
            val key = iter.next()
            val data = json.getString(key)
            val planItem = Plan(planDate, key, data)
            val startTime = MyTime(planItem.startTime)
            if (startTime.hour < prevHour) break
            if (startTime.hour >= 24) break
            prevHour = startTime.hour
            plans.add(planItem)
        }

        if (plans.size == 0) {
            throw Exception("No Data")
        }
    }

    /**
     * Returns the first plan in list order that starts strictly after now.
     */
    fun getNextPlan(now: Long): Plan? {
        for (plan in plans) {
            if (plan.startTime > now) return plan
        }
        return null
    }

    /**
     * Walks backwards and returns the last plan that ended strictly before now.
     */
    fun getPrevPlan(now: Long): Plan? {
        for (plan in plans.asReversed()) {
            if (plan.endTime < now) return plan
        }
        return null
    }

    /**
     * Uses the wall clock. When no plan's isTime matches, it falls back to the no_plan string
     * resource.
     */
    fun getNowPlanString() : String {
        val currentTime = System.currentTimeMillis()
        val now = findPlanAtTime(currentTime)
        val strPlan = now?.let {
            val activePlans = arrayListOf<Plan>()
            activePlans.add(it)
            val sb = StringBuffer()
            for (plan in activePlans) {
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(plan.getPlanString())
            }
            return@let sb.toString()
        } ?:AppInstance.getString(R.string.no_plan)
        return strPlan
    }

    fun getNeedNewPlan() : Boolean {
        val now = System.currentTimeMillis()
        return !MyTime.isSameDay(now, this.planDate)
    }

    fun findPlanAtTime(time: Long): Plan? {
        for (plan in plans) {
            if (plan.isTime(time)) return plan
        }
        return null
    }

    override fun toString(): String {
        val sb = StringBuffer()
        val planTime = MyTime(planDate)
        // The month is printed with one added, so MyTime's month is treated as zero-based.
        sb.append(String.format("Today : %d/%d\n", planTime.month+1, planTime.monthDay))
        for (plan in plans) {
            sb.append(plan.getPlanString())
            sb.append('\n')
        }
        return sb.toString()
    }

    fun toJSONObject() : JSONObject? {
        try {
            val result = JSONObject()
            // Converts the millisecond planDate back to the seconds the "now" field expects.
            val now = (this.planDate / 1000).toInt()
            result.put("now", now)

            val schedule = JSONObject()
            for (plan in this.plans) {
                val start = MyTime(plan.startTime)
                val end = MyTime(plan.endTime)
                val key = String.format("%02d:%02d~%02d:%02d", start.hour, start.minute, end.hour, end.minute)
                schedule.put(key, plan.plan)
            }
            result.put("schedule", schedule)
            return result
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Reads fields in the order serialize writes them. Plans are appended to any already in the
     * list rather than replacing them.
     */
    override fun deserialize(reader: DataReader) {
        this.planDate = reader.readLong()
        val plans = reader.readPersistentArray()?.map { it as Plan }
        plans?.let {
            for (plan in it) {
                this.plans.add(plan)
            }
        }
    }

    override fun serialize(writer: DataWriter) {
        writer.writeLong(this.planDate)
        this.plans.toTypedArray().let {
            if (it == null) {
                writer.writeInt(-1) // null 구분자로 -1 을 넣음
            }
            else {
                // The plan count is written before the plans themselves.
                writer.writeInt(it.size)
                for (plan in it) {
                    writer.writePersistent(plan)
                }
            }
        }
    }
}
