/*
 * Records a user who stays blocked until a set time. It extends IdObject and appends its own two
 * fields after the parent's in both the Parcel and DataWriter forms.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter

class BlockedUser : IdObject {
    var memberUid = ""
    var endBlockDate: Long = 0

    constructor(memberUid: String) : super("") {
        this.memberUid = memberUid
        // The end time is the device clock plus BLOCK_DURATION, so a block created now ends
        // 604,800,000 ms, or seven days, later.
        endBlockDate = System.currentTimeMillis() + BLOCK_DURATION
    }

    constructor(parcel: Parcel) : super(parcel) {
        memberUid = parcel.readString()?:""
        endBlockDate = parcel.readLong()
    }

    /**
     * The parent fields are consumed by super first, then these two, matching the order in
     * serialize.
     */
    constructor(reader: DataReader) : super(reader) {
        memberUid = reader.readString()?:""
        endBlockDate = reader.readLong()
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(memberUid)
        writer.writeLong(endBlockDate)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(memberUid)
        dest.writeLong(endBlockDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BlockedUser> {
        /**
         * 86400 * 1000 * 7 = 604,800,000 stays within Int range before the conversion to Long.
         */
        const val BLOCK_DURATION = (86400 * 1000 * 7).toLong()

        override fun createFromParcel(parcel: Parcel): BlockedUser {
            return BlockedUser(parcel)
        }

        override fun newArray(size: Int): Array<BlockedUser?> {
            return arrayOfNulls(size)
        }
    }
    override fun idName(): String {
        return "blockUid"
    }
}
