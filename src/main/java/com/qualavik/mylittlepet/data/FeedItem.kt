/*
 * Holds a feed entry's title, date and link and carries them through a Parcel and through
 * DataReader/DataWriter. Both read paths take the three strings in the order they are written,
 * with no version number, and replace a null with an empty string.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class FeedItem(var title:String, var date:String, var link:String) : Parcelable, Persistent {
    override fun toString(): String {
        return String.format("title : %s, date : %s, link : %s", title, date, link)
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(date)
        dest.writeString(link)
    }

    override fun deserialize(reader:DataReader) {
    }

    /**
     * Reads title, date, link, the order writeToParcel uses.
     */
    constructor(parcel:Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

    companion object CREATOR : Parcelable.Creator<FeedItem> {
        override fun createFromParcel(parcel: Parcel): FeedItem {
            return FeedItem(parcel)
        }

        override fun newArray(size: Int): Array<FeedItem?> {
            return arrayOfNulls<FeedItem?>(size)
        }
    }

    /**
     * There is no version prefix, so adding a field means changing serialize and this constructor
     * together, or old data will be misread.
     */
    constructor(reader: DataReader):this(reader.readString() ?: "", reader.readString() ?: "", reader.readString() ?: "")
    override fun serialize(writer: DataWriter) {
        writer.writeString(title)
        writer.writeString(date)
        writer.writeString(link)
    }
}
