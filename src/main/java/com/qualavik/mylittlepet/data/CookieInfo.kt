/*
 * Describes a purchasable cookie pack with an item id, a base count, a bonus and a display price.
 * The price is fetched from GoogleInAppAdapter when the object is built from JSON and is then
 * carried as a plain string. The Parcel and DataWriter forms store the four fields in the same
 * order, with no version number.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.googleinappadapter.GoogleInAppAdapter
import org.json.JSONObject

class CookieInfo : DataTagObject, Parcelable, Persistent {
    var itemId = ""
    var count = 0
    var bonus = 0
    var price = ""

    constructor(info: JSONObject) : super() {
        itemId = JSONUtil.getJsonString(info, "itemId") ?: ""
        count = JSONUtil.getJsonInt(info, "count", 0)
        bonus = JSONUtil.getJsonInt(info, "bonus", 0)
        // The price is looked up only here; objects restored later from a Parcel or DataReader
        // keep this string unchanged.
        price = GoogleInAppAdapter.getInventoryPrice(itemId)
    }

    constructor(parcel: Parcel) : super() {
        itemId = parcel.readString()?:""
        count = parcel.readInt()
        bonus = parcel.readInt()
        price = parcel.readString()?:""
    }

    constructor(reader: DataReader) : super() {
        itemId = reader.readString()?:""
        count = reader.readInt()
        bonus = reader.readInt()
        price = reader.readString()?:""
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(itemId)
        writer.writeInt(count)
        writer.writeInt(bonus)
        writer.writeString(price)
    }

    /**
     * Fields are already set by the DataReader constructor, so nothing remains to read.
     */
    override fun deserialize(reader: DataReader) {
        // nothing to do
    }

    /**
     * The base count plus the bonus; for example, count 10 and bonus 2 give 12.
     */
    val totalCount: Int
        get() = count + bonus

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(itemId)
        dest.writeInt(count)
        dest.writeInt(bonus)
        dest.writeString(price)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CookieInfo> {
        override fun createFromParcel(parcel: Parcel): CookieInfo {
            return CookieInfo(parcel)
        }

        override fun newArray(size: Int): Array<CookieInfo?> {
            return arrayOfNulls(size)
        }
    }
}
