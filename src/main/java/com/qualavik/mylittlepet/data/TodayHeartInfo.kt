/*
 * Counts how many hearts of one type a pet has received on the current server day, keyed by pet
 * uid and heart type. Reading todayHeart rolls the counter over: if the stored date is on another
 * day, it zeroes the count and moves date to now. Because of this, increments and saves only ever
 * see today's total. The same five values, a version int first, go to both Parcel and DataWriter.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.mylittlepet.global.AppConfig

class TodayHeartInfo : Parcelable, Persistent {
    var petUid: String
    var heartType: String
    // Resets to 0 when the stored date is not the current server day
    var todayHeart: Int = 0
        get() {
            var now = AppConfig.getCurrentServerTime()
            if (MyTime.isSameDay(now, date)) {
                return field
            }

            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_HEART, "Heart Day Change : ${petUid}_${heartType}")
            }
            // Moving date to now makes the zero stick, so the next read on the same day returns
            // the stored field.
            date = now
            field = 0
            return 0
        }

    var date: Long

    constructor(petUid: String, type: String, todayHeart: Int, date: Long) {
        this.petUid = petUid
        this.heartType = type
        this.todayHeart = todayHeart
        this.date = date
    }

    constructor(parcel: Parcel) {
        // Skips the leading version int written as 1; the field order must match writeToParcel.
        parcel.readInt()
        this.petUid = parcel.readString() ?: ""
        this.heartType = parcel.readString() ?: ""
        this.todayHeart = parcel.readInt()
        this.date = parcel.readLong()
    }

    constructor(reader: DataReader) {
        reader.readInt()
        this.petUid = reader.readString() ?: ""
        this.heartType = reader.readString() ?: ""
        this.todayHeart = reader.readInt()
        this.date = reader.readLong()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeString(this.petUid)
        dest.writeString(this.heartType)
        // Reading todayHeart may reset date, so date is written after it and stays consistent with
        // the count.
        dest.writeInt(todayHeart)
        dest.writeLong(date)
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1)
        writer.writeString(this.petUid)
        writer.writeString(this.heartType)
        writer.writeInt(this.todayHeart)
        writer.writeLong(this.date)
    }

    override fun deserialize(reader: DataReader) {
    }

    fun addTodayCount(count: Int) {
        // The getter runs first: with 5 stored from yesterday, adding 2 yields 2, not 7.
        todayHeart += count
    }

    companion object CREATOR : Parcelable.Creator<TodayHeartInfo> {
        override fun createFromParcel(parcel: Parcel): TodayHeartInfo {
            return TodayHeartInfo(parcel)
        }

        override fun newArray(size: Int): Array<TodayHeartInfo?> {
            return arrayOfNulls(size)
        }
    }
}
