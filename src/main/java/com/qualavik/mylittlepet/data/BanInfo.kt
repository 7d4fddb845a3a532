/*
 * Describes an account ban as a period plus begin and end times, and reports whether it is
 * permanent or currently in force. It also builds a localized message for the ban. Values come
 * from JSON, where the times are multiplied by 1000. The three raw fields then round-trip through
 * a DataReader/DataWriter or a Parcel in the same order, with no version marker.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.util.TimeUtil
import org.json.JSONObject

class BanInfo : Parcelable, Persistent {
    var banPeriod = 0
    var banBeginDate: Long = 0
    var banEndDate: Long = 0

    constructor(data: JSONObject) {
        banPeriod = JSONUtil.getJsonInt(data, "banPeriod", 0)
        // Only the JSON path multiplies by 1000; the binary paths restore the already scaled
        // values, so nothing is scaled twice.
        banBeginDate = JSONUtil.getJsonLong(data, "banBeginDate", 0L) * 1000
        banEndDate = JSONUtil.getJsonLong(data, "banEndDate", 0L) * 1000
    }

    constructor(reader: DataReader) {
        banPeriod = reader.readInt()
        banBeginDate = reader.readLong()
        banEndDate = reader.readLong()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(banPeriod)
        writer.writeLong(banBeginDate)
        writer.writeLong(banEndDate)
    }

    override fun deserialize(reader: DataReader) {
        // nothing to do
    }

    /**
     * A period of -1, or any value above 1000 such as 1001, counts as permanent.
     */
    val isBanForever: Boolean
        get() = banPeriod == -1 || banPeriod > 1000

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        val info = other as BanInfo

        return info.banPeriod == banPeriod && info.banBeginDate == banBeginDate && info.banEndDate == banEndDate
    }

    /**
     * Combines the same three fields that equals compares, so equal objects produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = banPeriod
        result = 31 * result + banBeginDate.hashCode()
        result = 31 * result + banEndDate.hashCode()
        return result
    }

    val isBanPeriod: Boolean
        get() {
            val currentDate = AppConfig.getCurrentServerTime()
            // The range includes both ends; if banBeginDate is greater than banEndDate the range
            // is empty and the result is false.
            return currentDate in banBeginDate..banEndDate
        }

    fun getBannedMessage(): String {
        val ctx = AppInstance.context
        val period: String
        // Only negative periods take the permanent text here. For example, a period of 3 yields
        // the day string formatted with 3, followed by the end time in brackets.
        if (banPeriod < 0) {
            period = ctx.getString(R.string.petcafe_ui_ban_forever)
        } else {
            var endTime = TimeUtil.getEngTimeFormat(banEndDate, true)
            endTime = String.format(" [~ %1\$s]", endTime)
            period = String.format(ctx.getString(R.string.petcafe_ui_ban_day), banPeriod) + endTime
        }
        return String.format(ctx.getString(R.string.petcafe_alert_banned), period)
    }


    constructor(parcel: Parcel) {
        banPeriod = parcel.readInt()
        banBeginDate = parcel.readLong()
        banEndDate = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(banPeriod)
        dest.writeLong(banBeginDate)
        dest.writeLong(banEndDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BanInfo> {
        override fun createFromParcel(parcel: Parcel): BanInfo {
            return BanInfo(parcel)
        }

        override fun newArray(size: Int): Array<BanInfo?> {
            return arrayOfNulls(size)
        }
    }
}
