/*
 * Extends ItemDataBase with an item count, a theme and a heart cost, filling them after the base
 * fields from JSON, a Parcel, a Bundle or a DataReader. Each save path (serialize, writeToParcel,
 * saveInstanceState) lets the base class write first and then adds count, theme and heartCost, and
 * the matching constructor reads them back in that same order. updateSaleInfo refreshes the three
 * fields from new JSON or from another item.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class RawDataItem : ItemDataBase {
    constructor(data : JSONObject) : super(data) {
        itemCount   = JSONUtil.getJsonInt(data,"count", 0)
        // Missing keys fall back to 0 and an empty theme; the !! throws if getJsonString still
        // returns null.
        theme       = JSONUtil.getJsonString(data,"theme", "")!!
        heartCost   = JSONUtil.getJsonInt(data,"heartCost", 0)
    }

    constructor(parcel: Parcel) : super(parcel) {
        itemCount = parcel.readInt()
        theme = parcel.readString() ?: ""
        heartCost = parcel.readInt()
    }

    constructor(bundle: Bundle, key : String) : super(bundle, key) {
        // Keys are the caller's prefix plus the field name, so the prefix "slot1" stores
        // "slot1count", "slot1theme" and "slot1heartCost".
        itemCount   = bundle.getInt(key + "count")
        theme       = bundle.getString(key + "theme") ?: ""
        heartCost   = bundle.getInt(key + "heartCost")
    }

    constructor(reader : DataReader) : super(reader) {
        itemCount   = reader.readInt()
        theme       = reader.readString() ?: ""
        heartCost   = reader.readInt()
    }

    /**
     * These initializers run after the super call and before each constructor body, so the values
     * set in the body win.
     */
    var itemCount   = 0
    var theme       = ""
    var heartCost   = 0

    override fun deserialize(reader : DataReader) {
        super.deserialize(reader)

    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeInt(itemCount)
        writer.writeString(theme)
        writer.writeInt(heartCost)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(itemCount)
        parcel.writeString(theme)
        parcel.writeInt(heartCost)
    }

    override fun saveInstanceState(bundle: Bundle, key: String) {
        super.saveInstanceState(bundle, key)

        bundle.putInt(key + "count", itemCount)
        bundle.putString(key + "theme", theme)
        bundle.putInt(key + "heartCost", heartCost)
    }

    override fun updateSaleInfo(data : JSONObject) {
        super.updateSaleInfo(data)

        itemCount   = JSONUtil.getJsonInt(data, "count", 0)
        theme       = JSONUtil.getJsonString(data, "theme", "")!!
        heartCost   = JSONUtil.getJsonInt(data, "heartCost", 0)
    }

    override fun updateSaleInfo(data : ItemDataBase) {
        super.updateSaleInfo(data)
        // Throws ClassCastException if data is not a RawDataItem.
        data as RawDataItem
        itemCount   = data.itemCount
        theme       = data.theme
        heartCost   = data.heartCost
    }

    override fun getResType() : String {
        return "item"
    }

    companion object CREATOR : Parcelable.Creator<RawDataItem> {
        override fun createFromParcel(parcel: Parcel): RawDataItem {
            return RawDataItem(parcel)
        }
        override fun newArray(size: Int): Array<RawDataItem?> {
            return arrayOfNulls(size)
        }
    }


}
