/*
 * Holds the catalogue and sale data of one purchasable item and moves it between four forms:
 * server JSON, an Android Parcel, a saved-instance Bundle and the DataReader/DataWriter stream.
 * The JSON constructor fills the descriptive fields, while updateSaleInfo fills the sale fields,
 * so a freshly parsed item has neutral sale values until that call. Each writer has a matching
 * reader whose read order must mirror its write order exactly. The Parcel form carries a version
 * tag so parcels written with fewer fields still load. isInSale and isEvent compare the stored
 * millisecond windows with the server clock.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ZipResType

import org.json.JSONObject

abstract class ItemDataBase : IdObject {
    /**
     * Resource URLs for the four ZipResType kinds, handed out by getZipResUrl.
     */
    var zip: String?
    var info: String?
    var scenario: String?
    var icon: String?
    var zipSize: Long
    var infoSize: Long
    var scenarioSize: Long
    var iconSize: Long
    var cost: String?
    var isStarting: Boolean
    var isSpecial: Boolean
    var isHot: Boolean
    var isPaid: Boolean
    var isLimit: Boolean
    var socialPoint = 0
    /**
     * Sale window in milliseconds, converted by updateSaleInfo from the server's seconds. Both
     * bounds 0 means no window, which isInSale treats as always on sale.
     */
    var limitBeginDate: Long
    var limitEndDate: Long
    var limitTotal: Int
    var limitRest: Int
    var totalUserCount: Int
    var isNew = false

    var costForAction: Int
    /**
     * Event window in milliseconds; isEvent has no zero special case, so a 0/0 window never counts
     * as an event.
     */
    var eventBeginDate: Long
    var eventEndDate: Long
    var linkUrl: String
    var isIntro: Boolean
    var cookieCost: Int
    var grade: String
    var heartCnt: Int

    var adCnt: Int

    abstract fun getResType(): String?

    constructor(data: JSONObject) : super(data) {
        // This constructor reads none of the sale keys (hot, paid, limit, cost and the rest), so
        // these fields keep neutral values until updateSaleInfo runs.
        isHot = false
        isPaid = false
        isLimit = false
        costForAction = 0
        limitBeginDate = 0
        limitEndDate = 0
        limitTotal = 0
        limitRest = 0
        totalUserCount = 0
        eventBeginDate = 0
        eventEndDate = 0
        cookieCost = 0
        heartCnt = 0
        cost = ""
        linkUrl = ""
        isStarting = false
        zip = JSONUtil.getJsonString(data, "zip")
        info = JSONUtil.getJsonString(data, "info")
        scenario = JSONUtil.getJsonString(data, "scenario")
        icon = JSONUtil.getJsonString(data, "icon")
        zipSize = JSONUtil.getJsonLong(data, "zipSize", 0)
        infoSize = JSONUtil.getJsonLong(data, "infoSize", 0)
        scenarioSize = JSONUtil.getJsonLong(data, "scenarioSize", 0)
        iconSize = JSONUtil.getJsonLong(data, "iconSize", 0)
        // Flags here are true only for the exact string "Y"; any other value gives false.
        isStarting = "Y" == JSONUtil.getJsonString(data, "isStarting")
        isSpecial = "Y" == JSONUtil.getJsonString(data, "special")

        linkUrl = JSONUtil.getJsonString(data, "linkUrl", "")!!
        // Unlike the flags above, isIntro defaults to true: only the exact string "N" turns it
        // off.
        isIntro = "N" != JSONUtil.getJsonString(data, "isIntro")

        grade = JSONUtil.getJsonString(data, "grade", "")!!

        // adCnt, like grade, is set only by the constructors; updateSaleInfo leaves it unchanged.
        adCnt = JSONUtil.getJsonInt(data, "adCnt", 0)
    }

    constructor(dest: Parcel) : super(dest) {
        // The first string is either a version tag such as "v11" or, in a parcel written without a
        // tag, the zip value itself. A null first string throws because of the !! below.
        var ver: String? = null
        var tmp = dest.readString()
        if (!tmp!!.startsWith("v")) { // 기존 버전
            zip = tmp
        } else {
            ver = tmp
            zip = dest.readString()
        }
        info = dest.readString()
        scenario = dest.readString()
        isHot = dest.readInt() == 1
        isPaid = dest.readInt() == 1
        isLimit = dest.readInt() == 1
        limitBeginDate = dest.readLong()
        limitEndDate = dest.readLong()
        limitTotal = dest.readInt()
        limitRest = dest.readInt()
        totalUserCount = dest.readInt()
        zipSize = dest.readLong()
        cost = dest.readString()
        // Tagged parcels continue after cost with socialPoint and isNew; untagged ones end at
        // cost.
        if (ver != null) {
            socialPoint = dest.readInt()
            isNew = dest.readInt() == 1
            // Strips the leading "v", so "v11" becomes 11. Each later field is read only when vv
            // reaches the version that added it: a "v7" parcel reads up to heartCnt and leaves
            // adCnt at 0, icon null and the three sizes at 0.
            ver = ver.substring(1)
            val vv = ver.toInt()
            costForAction = if (vv >= 2) dest.readInt() else 0
            if (vv >= 3) {
                eventBeginDate = dest.readLong()
                eventEndDate = dest.readLong()
            } else {
                eventBeginDate = 0
                eventEndDate = 0
            }
            // && short-circuits, so below version 4 no int is consumed and isIntro is false.
            isIntro = vv >= 4 && dest.readInt() == 1
            cookieCost = if (vv >= 5) dest.readInt() else 0
            grade = if (vv >= 6) dest.readString() ?: "" else ""

            heartCnt = if (vv >= 7) dest.readInt() else 0

            adCnt = if (vv >= 8) dest.readInt() else 0

            icon = if (vv >= 9) dest.readString() else null
            if (vv >= 10) {
                infoSize = dest.readLong()
                scenarioSize = dest.readLong()
                iconSize = dest.readLong()
            } else {
                infoSize = 0
                scenarioSize = 0
                iconSize = 0
            }

            if (vv >= 11) {
                isStarting = dest.readInt() == 1
                linkUrl = dest.readString()?:""
                isSpecial = dest.readInt() == 1
            } else {
                // Parcels before version 11 carry no isStarting, so it is derived from objId: only
                // the ids "1003" and "1007" count as starting.
                isStarting = objId == "1003" || objId == "1007"
                linkUrl = ""
                isSpecial = false
            }
        } else {
            // Untagged parcels carry nothing after cost, so every later field gets its default.
            socialPoint = 0
            isNew = false
            costForAction = 0
            eventBeginDate = 0
            eventEndDate = 0
            isIntro = false
            cookieCost = 0
            heartCnt = 0
            grade = ""
            adCnt = 0

            icon = null
            infoSize = 0
            scenarioSize = 0
            iconSize = 0

            isStarting = false
            linkUrl = ""
            isSpecial = false
        }
    }

    /**
     * Keys must match saveInstanceState, including the shortened names special, hot, paid and
     * limit. A missing objId key throws, while any other missing key falls back to the Bundle
     * default of null, 0 or false.
     */
    constructor(state: Bundle, prefix: String) : super(state.getString("${prefix}objId")!!) {
        zip = state.getString("${prefix}zip")
        info = state.getString("${prefix}info")
        scenario = state.getString("${prefix}scenario")
        icon = state.getString("${prefix}icon")
        zipSize = state.getLong("${prefix}zipSize")
        infoSize = state.getLong("${prefix}infoSize")
        scenarioSize = state.getLong("${prefix}scenarioSize")
        iconSize = state.getLong("${prefix}iconSize")
        cost = state.getString("${prefix}cost")
        isStarting = state.getBoolean("${prefix}isStarting")
        isSpecial = state.getBoolean("${prefix}special")
        isHot = state.getBoolean("${prefix}hot")
        isPaid = state.getBoolean("${prefix}paid")
        isLimit = state.getBoolean("${prefix}limit")
        socialPoint = state.getInt("${prefix}socialPoint")
        limitBeginDate = state.getLong("${prefix}limitBeginDate")
        limitEndDate = state.getLong("${prefix}limitEndDate")
        limitTotal = state.getInt("${prefix}limitTotal")
        limitRest = state.getInt("${prefix}limitRest")
        totalUserCount = state.getInt("${prefix}totalUserCount")
        isNew = state.getBoolean("${prefix}isNew")
        costForAction = state.getInt("${prefix}costForAction")
        eventBeginDate = state.getLong("${prefix}eventBeginDate")
        eventEndDate = state.getLong("${prefix}eventEndDate")
        linkUrl = state.getString("${prefix}linkUrl")?:""
        isIntro = state.getBoolean("${prefix}isIntro")
        cookieCost = state.getInt("${prefix}cookieCost")
        grade = state.getString("${prefix}grade")?:""
        heartCnt = state.getInt("${prefix}heartCnt")

        adCnt = state.getInt("${prefix}adCnt")
    }

    constructor(reader: DataReader) : super(reader) {
        // Discards the format number that serialize writes. Fields follow in one fixed order with
        // no version branches, so any change to serialize must be mirrored here at the same
        // position or every later field is misread.
        reader.readInt()
        zip = reader.readString()
        info = reader.readString()
        scenario = reader.readString()
        isHot = reader.readBool()
        isPaid = reader.readBool()
        isLimit = reader.readBool()
        limitBeginDate = reader.readLong()
        limitEndDate = reader.readLong()
        limitTotal = reader.readInt()
        limitRest = reader.readInt()
        totalUserCount = reader.readInt()
        zipSize = reader.readLong()
        cost = reader.readString()
        socialPoint = reader.readInt()
        isNew = reader.readBool()

        costForAction = reader.readInt()
        eventBeginDate = reader.readLong()
        eventEndDate = reader.readLong()
        isIntro = reader.readBool()
        cookieCost = reader.readInt()
        grade = reader.readString()?:""
        heartCnt = reader.readInt()

        adCnt = reader.readInt()

        icon = reader.readString()
        infoSize = reader.readLong()
        scenarioSize = reader.readLong()
        iconSize = reader.readLong()

        isStarting = reader.readBool()
        linkUrl = reader.readString()?:""
        isSpecial = reader.readBool()
    }

    override fun serialize(writer: DataWriter) {
        // Parent data comes first, matching the reader constructor, which calls super(reader)
        // before its own reads.
        super.serialize(writer)
        writer.writeInt(11)
        writer.writeString(zip)
        writer.writeString(info)
        writer.writeString(scenario)
        writer.writeBool(isHot)
        writer.writeBool(isPaid)
        writer.writeBool(isLimit)
        writer.writeLong(limitBeginDate)
        writer.writeLong(limitEndDate)
        writer.writeInt(limitTotal)
        writer.writeInt(limitRest)
        writer.writeInt(totalUserCount)
        writer.writeLong(zipSize)
        writer.writeString(cost)
        writer.writeInt(socialPoint)
        writer.writeBool(isNew)

        writer.writeInt(costForAction)
        writer.writeLong(eventBeginDate)
        writer.writeLong(eventEndDate)
        writer.writeBool(isIntro)
        writer.writeInt(cookieCost)

        // grade, icon and linkUrl go through writeString as they are; the reader maps a null grade
        // or linkUrl back to "".
        writer.writeString(grade)
        writer.writeInt(heartCnt)

        writer.writeInt(adCnt)

        writer.writeString(icon)
        writer.writeLong(infoSize)
        writer.writeLong(scenarioSize)
        writer.writeLong(iconSize)

        writer.writeBool(isStarting)
        writer.writeString(linkUrl)
        writer.writeBool(isSpecial)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    open fun saveInstanceState(state: Bundle, prefix: String) {
        // Writes every key the Bundle constructor reads, each prefixed so several items can share
        // one Bundle without clashing.
        state.putString("${prefix}objId", objId)
        state.putString("${prefix}zip", zip)
        state.putString("${prefix}info", info)
        state.putString("${prefix}scenario", scenario)
        state.putString("${prefix}icon", icon)
        state.putLong("${prefix}zipSize", zipSize)
        state.putLong("${prefix}infoSize", infoSize)
        state.putLong("${prefix}scenarioSize", scenarioSize)
        state.putLong("${prefix}iconSize", iconSize)
        state.putString("${prefix}cost", cost)
        state.putBoolean("${prefix}isStarting", isStarting)
        state.putBoolean("${prefix}special", isSpecial)
        state.putBoolean("${prefix}hot", isHot)
        state.putBoolean("${prefix}paid", isPaid)
        state.putBoolean("${prefix}limit", isLimit)
        state.putInt("${prefix}socialPoint", socialPoint)
        state.putLong("${prefix}limitBeginDate", limitBeginDate)
        state.putLong("${prefix}limitEndDate", limitEndDate)
        state.putInt("${prefix}limitTotal", limitTotal)
        state.putInt("${prefix}limitRest", limitRest)
        state.putInt("${prefix}totalUserCount", totalUserCount)
        state.putBoolean("${prefix}isNew", isNew)
        state.putInt("${prefix}costForAction", costForAction)
        state.putLong("${prefix}eventBeginDate", eventBeginDate)
        state.putLong("${prefix}eventEndDate", eventEndDate)
        state.putString("${prefix}linkUrl", linkUrl)
        state.putBoolean("${prefix}isIntro", isIntro)
        state.putInt("${prefix}cookieCost", cookieCost)
        state.putString("${prefix}grade", grade)
        state.putInt("${prefix}heartCnt", heartCnt)

        state.putInt("${prefix}adCnt", adCnt)
    }

    fun getZipResUrl(type: ZipResType): String? {
        // Any ZipResType other than Info, Scenario and Media falls to the else branch and yields
        // icon, which may be null.
        return when (type) {
            ZipResType.Info -> info
            ZipResType.Scenario -> scenario
            ZipResType.Media -> zip
            else -> icon
        }
    }

    /**
     * Uses the same branches as getZipResUrl, so a URL and its size always describe the same
     * resource kind.
     */
    open fun getZipResTypeSize(type: ZipResType): Long {
        return when (type) {
            ZipResType.Info -> infoSize
            ZipResType.Scenario -> scenarioSize
            ZipResType.Media -> zipSize
            else -> iconSize
        } // icon
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parent writes first, so the Parcel constructor's super(dest) consumes that data
        // before reading the tag.
        super.writeToParcel(parcel, flags)
        // This tag selects which fields the Parcel constructor reads. To add a field, append it
        // after isSpecial, raise this number and guard its read with the new version.
        val ver = 11
        parcel.writeString("v$ver")
        parcel.writeString(zip)
        parcel.writeString(info)
        parcel.writeString(scenario)
        parcel.writeInt(if (isHot) 1 else 0)
        parcel.writeInt(if (isPaid) 1 else 0)
        parcel.writeInt(if (isLimit) 1 else 0)
        parcel.writeLong(limitBeginDate)
        parcel.writeLong(limitEndDate)
        parcel.writeInt(limitTotal)
        parcel.writeInt(limitRest)
        parcel.writeInt(totalUserCount)
        parcel.writeLong(zipSize)
        parcel.writeString(cost)
        parcel.writeInt(socialPoint)
        parcel.writeInt(if (isNew) 1 else 0)

        parcel.writeInt(costForAction)
        parcel.writeLong(eventBeginDate)
        parcel.writeLong(eventEndDate)
        parcel.writeInt(if (isIntro) 1 else 0)
        parcel.writeInt(cookieCost)

        parcel.writeString(grade)
        parcel.writeInt(heartCnt)

        parcel.writeInt(adCnt)

        parcel.writeString(icon)
        parcel.writeLong(infoSize)
        parcel.writeLong(scenarioSize)
        parcel.writeLong(iconSize)

        parcel.writeInt(if (isStarting) 1 else 0)
        parcel.writeString(linkUrl)
        parcel.writeInt(if (isSpecial) 1 else 0)
    }

    open fun updateSaleInfo(data: JSONObject) {
        // Refreshes only the sale fields: resource URLs and sizes, grade, adCnt, isStarting and
        // isIntro stay as they are. A missing key resets its field to 0, false or the JSON default
        // instead of keeping the old value.
        isHot = "Y" == JSONUtil.getJsonString(data, "hot")
        isPaid = "Y" == JSONUtil.getJsonString(data, "paid")
        isLimit = "Y" == JSONUtil.getJsonString(data, "limit")
        socialPoint = JSONUtil.getJsonInt(data, "socialPoint", 0)
        // Server times arrive in seconds and are stored in milliseconds, so 60 becomes 60000.
        limitBeginDate = JSONUtil.getJsonLong(data, "limitBeginDate", 0) * 1000
        limitEndDate = JSONUtil.getJsonLong(data, "limitEndDate", 0) * 1000
        limitTotal = JSONUtil.getJsonInt(data, "limitTotal", 0)
        limitRest = JSONUtil.getJsonInt(data, "limitRest", 0)
        totalUserCount = JSONUtil.getJsonInt(data, "total", 0)
        cost = JSONUtil.getJsonString(data, "cost")
        isNew = "Y" == JSONUtil.getJsonString(data, "new")
        // The JSON key cookie fills costForAction, while cookieCost comes from its own key below.
        costForAction = JSONUtil.getJsonInt(data, "cookie", 0)
        eventBeginDate = JSONUtil.getJsonLong(data, "eventBeginDate", 0) * 1000
        eventEndDate = JSONUtil.getJsonLong(data, "eventEndDate", 0) * 1000
        isSpecial = "Y" == JSONUtil.getJsonString(data, "special")
        linkUrl = JSONUtil.getJsonString(data, "linkUrl", "")!!
        cookieCost = JSONUtil.getJsonInt(data, "cookieCost", 0)
        heartCnt = JSONUtil.getJsonInt(data, "heartCnt", 0)
    }

    open fun updateSaleInfo(data: ItemDataBase) {
        // Copies the same fields the JSON overload sets, so refreshing from another item or from
        // JSON touches the same state.
        isHot = data.isHot
        isPaid = data.isPaid
        isLimit = data.isLimit
        socialPoint = data.socialPoint
        limitBeginDate = data.limitBeginDate
        limitEndDate = data.limitEndDate
        limitTotal = data.limitTotal
        limitRest = data.limitRest
        totalUserCount = data.totalUserCount
        cost = data.cost
        isNew = data.isNew
        costForAction = data.costForAction
        eventBeginDate = data.eventBeginDate
        eventEndDate = data.eventEndDate
        isSpecial = data.isSpecial
        linkUrl = data.linkUrl
        cookieCost = data.cookieCost
        heartCnt = data.heartCnt
    }

    fun isInSale(): Boolean {
        // With no window set the item counts as on sale regardless of the clock.
        if (limitBeginDate == 0L && limitEndDate == 0L) return true
        val now = AppConfig.getCurrentServerTime()
        // The begin bound is exclusive and the end bound exclusive too: with begin 1000 and end
        // 5000, now 1000 gives false, 1001 gives true and 5000 gives false.
        return limitBeginDate + 1 <= now && now < limitEndDate
    }

    fun isEvent(): Boolean {
        val now = AppConfig.getCurrentServerTime()
        // Same bounds as isInSale; with both dates 0 the test 1 <= now && now < 0 is false for any
        // non-negative now.
        return eventBeginDate + 1 <= now && now < eventEndDate
    }
}
