/*
 * Carries a gift sent to a friend: the friend's uid and name, a message and an order id, as a
 * Parcelable and as a Persistent record. The Parcel and DataReader forms are both four strings in
 * the same order with no version header, so the reading constructors and the two writers must stay
 * in step.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class PetGiftInfo : Parcelable, Persistent {
    var friendUid:String = ""
    var friendName:String = ""
    var giftMessage:String = ""
    var orderId:String = ""

    /**
     * giftMessage and orderId start empty and are filled later through their public setters.
     */
    constructor(memberUid:String, name:String) {
        friendUid = memberUid
        friendName = name
        giftMessage  = ""
        orderId = ""
    }

    override fun deserialize(reader: DataReader) {
    }

    /**
     * Reached through CREATOR.createFromParcel; null strings become "", and the read order must
     * match writeToParcel.
     */
    protected constructor(parcel: Parcel) {
        friendUid = parcel.readString() ?: ""
        friendName = parcel.readString() ?: ""
        giftMessage = parcel.readString() ?: ""
        orderId = parcel.readString() ?: ""
    }

    /**
     * No leading version int is read here, unlike the other persistent classes, so records must
     * come from this class's serialize.
     */
    constructor(reader: DataReader) {
        friendUid = reader.readString() ?: ""
        friendName = reader.readString() ?: ""
        giftMessage = reader.readString() ?: ""
        orderId = reader.readString() ?: ""
    }

    /**
     * Writes the four strings in the exact order the DataReader constructor reads them.
     */
    override fun serialize(writer: DataWriter) {
        writer.writeString(friendUid)
        writer.writeString(friendName)
        writer.writeString(giftMessage)
        writer.writeString(orderId)
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(friendUid)
        dest.writeString(friendName)
        dest.writeString(giftMessage)
        dest.writeString(orderId)
    }

    companion object CREATOR : Parcelable.Creator<PetGiftInfo> {
        override fun createFromParcel(parcel: Parcel): PetGiftInfo {
            return PetGiftInfo(parcel)
        }

        override fun newArray(size: Int): Array<PetGiftInfo?> {
            return arrayOfNulls(size)
        }
    }

}
