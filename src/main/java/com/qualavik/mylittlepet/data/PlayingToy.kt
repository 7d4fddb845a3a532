/*
 * Describes a toy placed in a room: who placed it, which item it is, where it sits and how long it
 * keeps playing. Both the Parcel form and the DataWriter form begin with a version number,
 * currently 2, followed by the fields in a fixed order, with roomNo added in version 2. A caller
 * counts the toy down with decreaseRemainTime, which removes it through ToyManager once its time
 * runs out.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.mylittlepet.global.ToyManager

class PlayingToy : Parcelable, Persistent
{
    var memberUid   = ""
    var itemId      = ""
    var remainTime  : Long = 0L
    var x           = 0f
    var y           = 0f
    var roomNo      = 0

    constructor(memberUid : String, itemId : String, playTime : Long, x : Float, y : Float, roomNo : Int) {
        this.memberUid = memberUid
        this.itemId = itemId
        this.remainTime = playTime
        this.x = x
        this.y = y
        this.roomNo = roomNo

    }

    constructor(parcel: Parcel) {
        // Version 1 parcels stop after y, so roomNo defaults to 1 unless the version is 2 or more.
        val fileVer = parcel.readInt()

        memberUid = parcel.readString() ?: ""
        itemId =  parcel.readString() ?: ""
        remainTime = parcel.readLong()
        x = parcel.readFloat()
        y = parcel.readFloat()
        roomNo = 1
        if (fileVer >= 2)
            roomNo = parcel.readInt()
    }

    constructor(reader : DataReader) {
        // The version is read and then dropped; roomNo is read unconditionally, matching the
        // layout that serialize writes.
        reader.readInt() // file version

        memberUid = reader.readString() ?: ""
        itemId = reader.readString() ?: ""
        remainTime = reader.readLong()
        x = reader.readFloat()
        y = reader.readFloat()
        roomNo = reader.readInt()
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(2) // file version
        writer.writeString(memberUid)
        writer.writeString(itemId)
        writer.writeLong(remainTime)
        writer.writeFloat(x)
        writer.writeFloat(y)

        // ver 2 data
        writer.writeInt(roomNo)
    }

    // Returns true once the toy has expired. For example, remainTime 500 and diffTime 700 clamp to
    // 0, hand this toy to ToyManager.removeToyItem and return true, while diffTime 200 leaves 300
    // and returns false.
    fun decreaseRemainTime(diffTime : Long) : Boolean   {
        remainTime -= diffTime
        if (remainTime <= 0L)   {
            remainTime = 0L
            ToyManager.removeToyItem(this)
            return true
        }
        return false
    }

    fun updatePosition(x:Float, y:Float)    {
        this.x = x
        this.y = y
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(2) // file version

        parcel.writeString(memberUid)
        parcel.writeString(itemId)
        parcel.writeLong(remainTime)
        parcel.writeFloat(x)
        parcel.writeFloat(y)

        // ver 2 data
        parcel.writeInt(roomNo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlayingToy> {
        override fun createFromParcel(parcel: Parcel): PlayingToy {
            return PlayingToy(parcel)
        }

        override fun newArray(size: Int): Array<PlayingToy?> {
            return arrayOfNulls(size)
        }
    }

}
