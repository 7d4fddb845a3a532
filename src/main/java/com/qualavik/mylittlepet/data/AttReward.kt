/*
 * Holds one reward entry with a day, type, reward and count, built from JSON or restored from a
 * Parcel or a DataReader stream. Both binary forms begin with a version int of 1, then the four
 * fields in a fixed order that each reading constructor must mirror exactly.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class AttReward : Parcelable, Persistent {
    /**
     * Setters are private, so the values stay fixed once a constructor has run.
     */
    var day = 0
        private set
    var type = ""
        private set
    var reward = ""
        private set
    var cnt = 0
        private set

    /**
     * Missing JSON keys fall back to 0 or an empty string.
     */
    constructor(info: JSONObject) {
        day = JSONUtil.getJsonInt(info, "day", 0)
        type = JSONUtil.getJsonString(info, "type", "")!!
        reward = JSONUtil.getJsonString(info, "reward", "")!!
        cnt = JSONUtil.getJsonInt(info, "cnt", 0)
    }

    constructor(parcel: Parcel) {
        // The version is read only to move past it; its value is not checked.
        parcel.readInt() // version
        day = parcel.readInt()
        type = parcel.readString()?:""
        reward = parcel.readString()?:""
        cnt = parcel.readInt()
    }

    constructor(reader: DataReader) {
        reader.readInt() // version
        day = reader.readInt()
        type = reader.readString()?:""
        reward = reader.readString()?:""
        cnt = reader.readInt()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1) // version
        writer.writeInt(day)
        writer.writeString(type)
        writer.writeString(reward)
        writer.writeInt(cnt)
    }

    /**
     * State is already filled by the DataReader constructor, so nothing is left to read here.
     */
    override fun deserialize(reader: DataReader) {
        // nothing to do
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1) // version
        parcel.writeInt(day)
        parcel.writeString(type)
        parcel.writeString(reward)
        parcel.writeInt(cnt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AttReward> {
        override fun createFromParcel(parcel: Parcel): AttReward {
            return AttReward(parcel)
        }

        override fun newArray(size: Int): Array<AttReward?> {
            return arrayOfNulls(size)
        }
    }
}
