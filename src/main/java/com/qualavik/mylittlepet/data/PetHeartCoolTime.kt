/*
 * Tracks, for each heart type, when a heart was last given and a multiplier that stretches the
 * base cooldown. All three values are saved to both a Parcel and a DataWriter in the same order.
 * Callers check isAvailable with a base cooldown and the current time, then call updateCoolTime,
 * which moves the timestamp forward and raises or lowers the multiplier depending on how soon the
 * call came.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class PetHeartCoolTime(var heartType : String, var lastHeartTime : Long) : Parcelable, Persistent
{
    var ratio = 1.0f

    // Reads in the order writeToParcel writes: type, then time, then ratio; a null type string
    // throws.
    constructor(parcel : Parcel) : this(parcel.readString()!!, parcel.readLong()) {
        ratio = parcel.readFloat()
    }

    constructor(reader : DataReader) : this(reader.readString()!!, reader.readLong()) {
        ratio = reader.readFloat()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(heartType)
        writer.writeLong(lastHeartTime)
        writer.writeFloat(ratio)
    }

    override fun deserialize(reader: DataReader) {
    }

    fun isAvailable(cooltime : Long, now : Long) : Boolean
    {
        // Example: cooltime 1000 with ratio 1.5 gives 1500, so more than 1500 must have passed
        // since lastHeartTime.
        val totalCooltime = (cooltime * ratio).toLong()
        return (now - lastHeartTime > totalCooltime)
    }

    fun updateCoolTime(now : Long, coolTime : Long)
    {
        val diffTime = (now - lastHeartTime)
        lastHeartTime = now

        // Break-even is diffTime = 6 × coolTime. With coolTime 100 and ratio 1.0, diffTime 100
        // gives 1.5, diffTime 600 leaves 1.0, and diffTime 700 gives 0.9, which the check below
        // raises back to 1.0.
        ratio = ratio + (coolTime / 2.0f - (diffTime - coolTime) / 10.0f) / coolTime.toFloat()
        if (ratio < 1.0f)
            ratio = 1.0f

    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(heartType)
        parcel.writeLong(lastHeartTime)
        parcel.writeFloat(ratio)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetHeartCoolTime> {
        override fun createFromParcel(parcel: Parcel): PetHeartCoolTime {
            return PetHeartCoolTime(parcel)
        }

        override fun newArray(size: Int): Array<PetHeartCoolTime?> {
            return arrayOfNulls(size)
        }
    }
}
