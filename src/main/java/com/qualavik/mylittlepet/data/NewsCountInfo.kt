/*
 * Pairs a news condition text with the number of notices that match it, and carries the pair
 * through DataReader/DataWriter persistence and through a Parcel. Both layouts write text before
 * count, and each reading constructor reads them in that order.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class NewsCountInfo: Parcelable, Persistent {
    var text = ""   // condition
    var count = 0   // 해당 조건의 공지 개수

    constructor(text: String, count: Int) {
        this.text = text
        this.count = count
    }

    constructor(reader: DataReader) {
        // A null string read back becomes an empty string, so text is never null.
        text = reader.readString() ?: ""
        count = reader.readInt()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(text)
        writer.writeInt(count)
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeInt(count)
    }

    constructor(parcel: Parcel) {
        // Mirrors writeToParcel: text first, then count.
        text = parcel.readString() ?: ""
        count = parcel.readInt()
    }

    companion object CREATOR : Parcelable.Creator<NewsCountInfo> {
        override fun createFromParcel(parcel: Parcel): NewsCountInfo {
            return NewsCountInfo(parcel)
        }

        override fun newArray(size: Int): Array<NewsCountInfo?> {
            return arrayOfNulls(size)
        }
    }
}
