/*
 * Tracks progress on one achievement as a target count and a current count. It can be saved
 * through the framework's DataWriter and passed in Android Parcels. Both formats write maxPoint
 * and then currentPoint as ints, and the Parcel and DataReader constructors read them back in that
 * same order. Reading from storage goes through the DataReader constructor.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class Achievement : Parcelable, Persistent {
    // 업적 달성 횟수
    var maxPoint: Int
        private set
    // 현재 달성한 업적
    var currentPoint: Int
        private set

    constructor(maxPoint: Int, currentPoint: Int) {
        this.maxPoint = maxPoint
        this.currentPoint = currentPoint
    }

    constructor(parcel: Parcel) {
        maxPoint = parcel.readInt()
        currentPoint = parcel.readInt()
    }

    constructor(reader: DataReader) {
        maxPoint = reader.readInt()
        currentPoint = reader.readInt()
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(maxPoint)
        writer.writeInt(currentPoint)
    }

    /**
     * Both counts are replaced together without clamping, so current may be larger than max.
     */
    fun updatePoint(max: Int, current: Int) {
        maxPoint = max
        currentPoint = current
    }

    /**
     * Uses >= so that overshooting the target still counts as complete; a maxPoint of 0 is
     * complete from the start, since 0 >= 0.
     */
    val isCompleted: Boolean
        // 업적 완료했는지 체크
        get() = (currentPoint >= maxPoint)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(maxPoint)
        dest.writeInt(currentPoint)
    }

    /**
     * Android looks up the Parcelable factory through the CREATOR name, so this companion must
     * keep that name.
     */
    companion object CREATOR : Parcelable.Creator<Achievement> {
        override fun createFromParcel(parcel: Parcel): Achievement {
            return Achievement(parcel)
        }

        override fun newArray(size: Int): Array<Achievement?> {
            return arrayOfNulls(size)
        }
    }
}
