/*
 * Holds one mission's number, stage, score, time and target. It is built from JSON, a Parcel or a
 * DataReader, and written back out to the last two. Each binary form starts with a version int of
 * 1, which the reading constructors consume and ignore. Every constructor ends by storing a
 * checksum of the fields, which checkCRC later compares against a freshly computed one.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class GameMission : Parcelable, Persistent {
    var missionNo = 0
    var stage = 0
    var score = 0
    var time: Long = 0
    var target = 0

    var crc = 0

    constructor(data: JSONObject) {
        missionNo = JSONUtil.getJsonInt(data, "missionNo", 0)
        stage = JSONUtil.getJsonInt(data, "stage", 0)
        score = JSONUtil.getJsonInt(data, "score", 0)
        // The JSON time is multiplied by 1000, so 30 becomes 30000. The parcel and reader paths
        // take the already scaled value.
        time = 1000 * JSONUtil.getJsonLong(data, "time", 0L)
        target = JSONUtil.getJsonInt(data, "target", 0)

        crc = getCRC()
    }

    constructor(parcel: Parcel) {
        parcel.readInt()    // version
        missionNo = parcel.readInt()
        stage = parcel.readInt()
        score = parcel.readInt()
        time = parcel.readLong()
        target = parcel.readInt()

        crc = getCRC()
    }

    constructor(reader: DataReader) {
        reader.readInt()    // version
        missionNo = reader.readInt()
        stage = reader.readInt()
        score = reader.readInt()
        time = reader.readLong()
        target = reader.readInt()

        crc = getCRC()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1)      // version
        writer.writeInt(missionNo)
        writer.writeInt(stage)
        writer.writeInt(score)
        writer.writeLong(time)
        writer.writeInt(target)
    }

    override fun deserialize(reader: DataReader) {
    }

    /**
     * Only the low 32 bits of time enter the XOR, so two times that differ only above bit 31 give
     * the same value.
     */
    fun getCRC() = missionNo xor 0 xor stage xor score xor time.toInt() xor target

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)    // version
        dest.writeInt(missionNo)
        dest.writeInt(stage)
        dest.writeInt(score)
        dest.writeLong(time)
        dest.writeInt(target)
    }

    /**
     * Returns true only while no field has changed since construction, because crc is assigned
     * only in the constructors.
     */
    fun checkCRC() = crc == getCRC()

    companion object CREATOR : Parcelable.Creator<GameMission> {
        override fun createFromParcel(parcel: Parcel): GameMission {
            return GameMission(parcel)
        }

        override fun newArray(size: Int): Array<GameMission?> {
            return arrayOfNulls(size)
        }
    }
}
