/*
 * Holds one help entry (uid, sequence, title, link and registration time) built from server JSON,
 * and carries it through a Parcel or a DataReader/DataWriter stream. Both binary forms write the
 * five fields in one fixed order with no version marker, and each reader must read back that same
 * order. The registration time is stored in milliseconds, and getRegDateStr formats it as
 * recent-time text through TimeUtil.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.util.TimeUtil
import org.json.JSONObject

/**
 * 도움말 아이템
 */
class HelpItem: Parcelable, Persistent {
    var helpUid: String = ""
        private set
    var seq: Int = 0
        private set

    /**
     * 타이틀
     */
    var title: String = ""
        private set

    /**
     * 링크
     */
    var link: String = ""
        private set

    /**
     * 등록 일 (msec)
     */
    var regDate: Long = 0L
        private set

    constructor(data: JSONObject) {
        // The getJsonString overload with an empty default is relied on to return a non-null
        // value, so missing keys become empty strings.
        helpUid = JSONUtil.getJsonString(data, "helpUid", "")!!
        seq = JSONUtil.getJsonInt(data, "seq", 0)
        title = JSONUtil.getJsonString(data, "title", "")!!
        link = JSONUtil.getJsonString(data, "link", "")!!
        // The server sends seconds; multiplying by 1000 gives the milliseconds TimeUtil expects,
        // so 90 becomes 90000.
        regDate = JSONUtil.getJsonLong(data, "regDate", 0) * 1000 // sec to msec
    }

    fun getRegDateStr() : String {
        return TimeUtil.getRecentTimeString(regDate)
    }

    constructor(parcel: Parcel) {
        // The fields must be read in the order writeToParcel writes them, because this layout
        // carries no version marker.
        helpUid = parcel.readString() ?: ""
        seq = parcel.readInt()
        title = parcel.readString() ?: ""
        link = parcel.readString() ?: ""
        regDate = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(helpUid)
        dest.writeInt(seq)
        dest.writeString(title)
        dest.writeString(link)
        dest.writeLong(regDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HelpItem> {
        override fun createFromParcel(parcel: Parcel): HelpItem {
            return HelpItem(parcel)
        }

        override fun newArray(size: Int): Array<HelpItem?> {
            return arrayOfNulls(size)
        }
    }

    constructor(reader: DataReader) {
        // The read order mirrors serialize field for field, so any new field must be added to both
        // at the same position.
        helpUid = reader.readString() ?: ""
        seq = reader.readInt()
        title = reader.readString() ?: ""
        link = reader.readString() ?: ""
        regDate = reader.readLong()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(helpUid)
        writer.writeInt(seq)
        writer.writeString(title)
        writer.writeString(link)
        writer.writeLong(regDate)
    }

    override fun deserialize(reader: DataReader) {
    }
}
