/*
 * Represents one timed schedule entry whose absolute start and end come from parsing an
 * "HH:MM~HH:MM" or "HH:MM-HH:MM" range against a given day start. isTime checks the entry against
 * a moment, getPlanString renders it as text, and Persistent stores its three fields in a fixed
 * order.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.MyTime

class Plan : Persistent {
    var plan = ""
    var startTime = 0L
    var endTime = 0L

    constructor()
    @Throws(Exception::class)
    constructor(dayStart:Long, time:String, plan:String) {
        // A "~" takes priority, so "-" splits the range only when no "~" is present; anything
        // other than two parts of two numeric fields throws.
        val timeArr = if (time.contains("~"))
                        time.split("~")
                      else
                        time.split("-")
        if (timeArr.size != 2) {
            throw Exception()
        }
        val starTokens = timeArr[0].split(":")
        if (starTokens.size != 2) {
            throw Exception()
        }
        val endTokens = timeArr[1].split(":")
        if (endTokens.size != 2) {
            throw Exception()
        }
        val startTimeOnDay = ((starTokens[0].toInt() * 60) + starTokens[1].toInt()) * 60 * 1000L
        val endTimeOnDay = ((endTokens[0].toInt() * 60) + endTokens[1].toInt()) * 60 * 1000L
        // An end earlier than the start is clamped to midnight of the same day instead of carrying
        // over, so "22:00~01:00" gives a start 79,200,000 ms after dayStart and an end 86,400,000
        // ms after it.
        var realEndTimeOnDay = if (endTimeOnDay < startTimeOnDay) 24 * 60 * 60 * 1000L else endTimeOnDay
        this.startTime = dayStart + startTimeOnDay
        this.endTime = dayStart + realEndTimeOnDay
        this.plan = plan
    }

    fun isTime(now:Long):Boolean {
        // The interval is half-open, so a plan ending at 13:00 is no longer current at exactly
        // 13:00.
        return startTime <= now && now < endTime
    }

    fun getPlanString():String {
        val startTime = MyTime(this.startTime)
        val endTime = MyTime(this.endTime)
        // An end that lands on 00:00, such as the clamped midnight, is printed as 24 so the text
        // reads 23:00~24:00.
        val endHour = if (endTime.hour == 0 && endTime.minute == 0) 24 else endTime.hour
        return String.format("%02d:%02d~%02d:%02d : %s", startTime.hour, startTime.minute, endHour, endTime.minute, plan)
    }

    override fun deserialize(reader: DataReader) {
        startTime = reader.readLong()
        endTime = reader.readLong()
        plan = reader.readString()!!
    }

    override fun serialize(writer: DataWriter) {
        writer.writeLong(startTime)
        writer.writeLong(endTime)
        writer.writeString(plan)
    }

    override fun toString(): String {
        return "Plan{" +
                "startTime=" + MyTime(startTime).simpleFormat("MM/dd HH:mm") +
                ", endTime=" + MyTime(endTime).simpleFormat("MM/dd HH:mm") +
                ", plan='" + plan + '\'' +
                '}';
    }
}
