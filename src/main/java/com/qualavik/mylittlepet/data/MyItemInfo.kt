/*
 * Describes an item the user owns: its id, current and total counts and expiry time, on top of the
 * state kept by IdObject. Every constructor lets IdObject read its fields first. serialize and
 * writeToParcel likewise write the base fields before these four. Both layouts stay in step only
 * while each side keeps the same field order.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONException
import org.json.JSONObject

// 유저 보유 아이템 정보
class MyItemInfo : IdObject {
    var itemId: String
    var cnt = 0
    var totalCnt = 0
    var expiredDate: Long = 0

    /**
     * 아이템 데이터로부터의 생성자
     * @param data JSONObject로부터 생성
     */
    @Throws(JSONException::class)
    constructor(data: JSONObject) : super(data) {
        itemId = JSONUtil.getJsonString(data, "itemId", "")!!
        cnt = JSONUtil.getJsonInt(data, "cnt", 0)
        totalCnt = JSONUtil.getJsonInt(data, "totalCnt", 0)
        // The JSON value is in seconds and is stored in milliseconds, so 3600 becomes 3600000; a
        // missing value stays 0.
        expiredDate = JSONUtil.getJsonLong(data, "expiredDate", 0) * 1000 // convert to msecs
    }

    // Persistent용 생성자
    constructor(reader: DataReader) : super(reader) {
        itemId = reader.readString() ?: ""
        cnt = reader.readInt()
        totalCnt = reader.readInt()
        expiredDate = reader.readLong()
    }

    override fun idName(): String = "itemUid"

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(itemId)
        writer.writeInt(cnt)
        writer.writeInt(totalCnt)
        writer.writeLong(expiredDate)
    }

    // Parcelable Implementation
    constructor(parcel: Parcel) : super(parcel) {
        itemId = parcel.readString() ?: ""
        cnt = parcel.readInt()
        totalCnt = parcel.readInt()
        expiredDate = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(itemId)
        dest.writeInt(cnt)
        dest.writeInt(totalCnt)
        dest.writeLong(expiredDate)
    }
    override fun describeContents(): Int = 0

    // 아이템이 1개 소모되었을 때 호출 (count 1감소)
    fun setUsed() {
        // Lowers only the current count; totalCnt is left as is, so 3 of 5 becomes 2 of 5.
        cnt--
    }

    companion object CREATOR : Parcelable.Creator<MyItemInfo> {
        override fun createFromParcel(parcel: Parcel): MyItemInfo {
            return MyItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<MyItemInfo?> {
            return arrayOfNulls(size)
        }
    }
}
