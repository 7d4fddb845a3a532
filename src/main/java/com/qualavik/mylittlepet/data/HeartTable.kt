/*
 * Holds per-grade tuning values for one heart type: maximum, count, rate, duration and cool time,
 * each kept as an array indexed by grade. The JSON constructor parses slash-separated strings into
 * these arrays. The Parcel, DataReader and Bundle paths copy the arrays as stored, so each writer
 * and its matching constructor must keep the same field order or key names. The getters each read
 * one entry by grade index.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class HeartTable : Parcelable, Persistent {
    lateinit var heartType : String
        private set
    /**
     * The five arrays are parsed independently, so their lengths can differ. Each getter checks
     * only its own array's bound.
     */
    private lateinit var max : IntArray
    private lateinit var cnt : IntArray
    private lateinit var rate : FloatArray
    private lateinit var dur : LongArray
    private lateinit var cool : LongArray

    constructor(heart: JSONObject) {
        heartType = JSONUtil.getJsonString(heart, "type") ?: ""

        var strMax = JSONUtil.getJsonString(heart, "max") ?: ""
        // The string "3/5/8" becomes [3, 5, 8]. Any item that is not numeric throws
        // NumberFormatException.
        var items = strMax.split("/")
        max = IntArray(items.size)
        for (i in max.indices)
            max[i] = items[i].toInt()

        var strCnt = JSONUtil.getJsonString(heart, "cnt") ?: ""
        items = strCnt.split("/")
        cnt = IntArray(items.size)
        for (i in cnt.indices)
            cnt[i] = items[i].toInt()

        var strRate = JSONUtil.getJsonString(heart, "rate") ?: ""
        items = strRate.split("/")
        rate = FloatArray(items.size)
        for (i in rate.indices)
            rate[i] = items[i].toFloat()

        var strDur = JSONUtil.getJsonString(heart, "dur") ?: ""
        items = strDur.split("/")
        dur = LongArray(items.size)
        for (i in dur.indices)
            // Durations are multiplied by 1000 on parse, so "60" stores 60000. The other paths
            // keep the scaled value.
            dur[i] = 1000 * items[i].toLong()

        var strCool = JSONUtil.getJsonString(heart, "cool") ?: ""
        items = strCool.split("/")
        cool = LongArray(items.size)
        for (i in cool.indices)
            // Cool times get the same 1000 scaling as durations.
            cool[i] = 1000 * items[i].toLong()
    }

    /**
     * A gradeIndex outside the array throws ArrayIndexOutOfBoundsException. The other getters
     * behave the same way.
     */
    fun getMaxHeart(gradeIndex: Int): Int {
        return max[gradeIndex]
    }

    fun getHeartCount(gradeIndex: Int): Int {
        return cnt[gradeIndex]
    }

    fun getRate(gradeIndex: Int): Float {
        return rate[gradeIndex]
    }

    fun getDuration(gradeIndex: Int): Long {
        return dur[gradeIndex]
    }

    fun getCoolTime(gradeIndex: Int): Long {
        return cool[gradeIndex]
    }

    constructor(parcel: Parcel) {
        // Reads must follow writeToParcel's order exactly, since Parcel fields carry no names.
        heartType = parcel.readString()!!
        max = parcel.createIntArray()!!
        cnt = parcel.createIntArray()!!
        rate = parcel.createFloatArray()!!
        dur = parcel.createLongArray()!!
        cool = parcel.createLongArray()!!
    }

    constructor(reader: DataReader) {
        // Mirrors serialize: a string, two int arrays, a float array, then two long arrays.
        heartType = reader.readString()!!
        max = reader.readIntArray()!!
        cnt = reader.readIntArray()!!
        rate = reader.readFloatArray()!!
        dur = reader.readLongArray()!!
        cool = reader.readLongArray()!!
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(heartType)
        writer.writeIntArray(max)
        writer.writeIntArray(cnt)
        writer.writeFloatArray(rate)
        writer.writeLongArray(dur)
        writer.writeLongArray(cool)
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(heartType)
        dest.writeIntArray(max)
        dest.writeIntArray(cnt)
        dest.writeFloatArray(rate)
        dest.writeLongArray(dur)
        dest.writeLongArray(cool)
    }

    fun saveInstanceState(bundle: Bundle, prefix: String) {
        // The type is stored under the key "type", which the Bundle constructor reads back.
        bundle.putString(prefix+"type", heartType)
        bundle.putIntArray(prefix+"max", max)
        bundle.putIntArray(prefix+"cnt", cnt)
        bundle.putFloatArray(prefix+"rate", rate)
        bundle.putLongArray(prefix+"dur", dur)
        bundle.putLongArray(prefix+"cool", cool)
    }

    companion object CREATOR : Parcelable.Creator<HeartTable> {
        override fun createFromParcel(parcel: Parcel): HeartTable {
            return HeartTable(parcel)
        }

        override fun newArray(size: Int): Array<HeartTable?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each key must have been stored by saveInstanceState with the same prefix, since a missing
     * key makes the !! throw.
     */
    constructor(bundle: Bundle, prefix: String) {
        heartType = bundle.getString(prefix+"type")!!
        max = bundle.getIntArray(prefix+"max")!!
        cnt = bundle.getIntArray(prefix+"cnt")!!
        rate = bundle.getFloatArray(prefix+"rate")!!
        dur = bundle.getLongArray(prefix+"dur")!!
        cool = bundle.getLongArray(prefix+"cool")!!
    }

}
