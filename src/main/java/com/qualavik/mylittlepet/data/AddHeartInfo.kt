/*
 * Records one heart grant: the count, a type, the target ids, a timestamp from HeartManager and
 * the uid of a friend. It is persisted through DataWriter and passed in Parcels, and both formats
 * start with a version int of 2. The Parcel constructor reads friendUid only when that version is
 * at least 2 and otherwise uses "". The DataReader constructor skips the version and always reads
 * friendUid. expireTime is written by neither format, so a restored instance has it set to 0.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.mylittlepet.global.HeartManager

class AddHeartInfo : Parcelable, Persistent {
    var heart: Int
    var type: String
    var targetId: String
    var targetUid: String
    var time: Long
    var friendUid: String
    /**
     * expireTime is not part of the serialized or parcel data, so it keeps this default of 0 after
     * any read.
     */
    var expireTime: Long = 0

    constructor(count: Int, type: String, targetId: String, targetUid: String, friendUid: String) {
        heart = count
        this.type = type
        this.targetId = targetId
        this.targetUid = targetUid
        // Every new instance calls HeartManager.increaseCurrentHeartTime once and stores the
        // result as its time.
        time = HeartManager.increaseCurrentHeartTime()
        this.friendUid = friendUid
    }

    /**
     * The text includes only type, time and the target ids; heart, friendUid and expireTime are
     * left out.
     */
    override fun toString(): String {
        return StringBuffer("type:").append(type).append(", time:").append(time).append(", targetId:")
            .append(targetId).append(", targetUid:").append(targetUid)
            .toString()
    }

    constructor(parcel: Parcel) {
        // The version must be read first because it decides whether friendUid follows the time
        // field.
        val v = parcel.readInt()
        heart = parcel.readInt()
        type = parcel.readString() ?: ""
        targetId = parcel.readString() ?: ""
        targetUid = parcel.readString() ?: ""
        time = parcel.readLong()
        if (v >= 2) {
            friendUid = parcel.readString() ?: ""
        } else {
            friendUid = ""
        }
    }

    constructor(reader: DataReader) {
        // The version is discarded, so this reader expects every stream to contain friendUid as
        // version 2 data does.
        reader.readInt()        // version
        heart = reader.readInt()
        type = reader.readString() ?: ""
        targetId = reader.readString() ?: ""
        targetUid = reader.readString() ?: ""
        time = reader.readLong()
        friendUid = reader.readString() ?: ""
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        // This must match the version the Parcel writer uses, because both readers rely on
        // friendUid following time.
        val version = 2
        writer.writeInt(version)
        writer.writeInt(heart)
        writer.writeString(type)
        writer.writeString(targetId)
        writer.writeString(targetUid)
        writer.writeLong(time)
        writer.writeString(friendUid)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(2)
        dest.writeInt(heart)
        dest.writeString(type)
        dest.writeString(targetId)
        dest.writeString(targetUid)
        dest.writeLong(time)
        dest.writeString(friendUid)
    }

    companion object CREATOR : Parcelable.Creator<AddHeartInfo> {
        override fun createFromParcel(parcel: Parcel): AddHeartInfo {
            return AddHeartInfo(parcel)
        }

        override fun newArray(size: Int): Array<AddHeartInfo?> {
            return arrayOfNulls(size)
        }
    }
}
