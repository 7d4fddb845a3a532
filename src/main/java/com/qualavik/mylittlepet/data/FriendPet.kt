/*
 * Holds a friend's pet id and name and carries them through a Parcel and through
 * DataReader/DataWriter, each stream starting with version 1 followed by id and name.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class FriendPet : DataTagObject, Parcelable, Persistent {

    var petId:String = ""
    var petName:String = ""

    /**
     * Leaves both fields as empty strings.
     */
    constructor() {

    }

    constructor(petId:String, petName:String) {
        this.petId = petId
        this.petName = petName
    }

    constructor(reader: DataReader) {
        val version = reader.readInt()
        // Reads must follow the order serialize writes; a null string makes !! throw
        // NullPointerException, so after construction neither field is null.
        petId = reader.readString()!!
        petName = reader.readString()!!
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1) // version
        writer.writeString(petId)
        writer.writeString(petName)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Same layout as serialize, read back by the Parcel constructor.
        dest.writeInt(1)
        dest.writeString(petId)
        dest.writeString(petName)
    }

    override fun deserialize(reader: DataReader) {
    }

    constructor(parcel: Parcel) {
        val version = parcel.readInt()
        // A null read here also throws through !!.
        petId = parcel.readString()!!
        petName = parcel.readString()!!
    }
    companion object CREATOR : Parcelable.Creator<FriendPet> {
        override fun createFromParcel(parcel: Parcel): FriendPet {
            return FriendPet(parcel)
        }

        override fun newArray(size: Int): Array<FriendPet?> {
            return arrayOfNulls<FriendPet?>(size)
        }
    }
}
