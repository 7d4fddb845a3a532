/*
 * Describes an upgradable game item whose per-level costs and effects are kept as string lists,
 * one entry per level. They come from a JSON object whose cost and effect values are
 * "/"-separated, and they are saved through DataWriter or Parcel as version 1, id and both arrays,
 * in that order. getMaxLevel, getCost and getEffect turn a 1-based level into an index into these
 * lists.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class GameItemInfo  : Parcelable, Persistent {
    var itemId:String = ""
    var cost:Array<String> = arrayOf()
    var effect:Array<String> = arrayOf()

    constructor(data: JSONObject) {
        itemId = JSONUtil.getJsonString(data, "id", "")!!
        var stringCost = JSONUtil.getJsonString(data, "cost", "")!!
        // An empty or missing value gives an empty array rather than split's single empty string,
        // which would count as one level.
        cost = if (stringCost.isNotEmpty()) stringCost.split("/").toTypedArray() else arrayOf<String>()
        val stringEffect = JSONUtil.getJsonString(data, "effect", "")!!
        effect = if (stringEffect.isNotEmpty()) stringEffect.split("/").toTypedArray() else arrayOf<String>()
    }

    constructor(reader: DataReader) {
        val version = reader.readInt()
        itemId = reader.readString() ?: ""
        // A null array reads back as empty, so the level getters still work.
        cost = reader.readStringArray() ?: arrayOf()
        effect = reader.readStringArray() ?: arrayOf()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1) // version
        writer.writeString(itemId)
        writer.writeStringArray(cost)
        writer.writeStringArray(effect)
    }

    fun getMaxLevel():Int {
        // The level count comes from cost alone; effect may have a different length.
        return cost.size
    }

    fun getCost(level:Int):Int {
        // Level 1 maps to index 0 and lower levels clamp to it; e.g. cost 100/200/300 gives
        // getCost(0)=100, getCost(3)=300, getCost(4)=0. A non-numeric entry throws
        // NumberFormatException.
        val index = if (level-1 < 0) 0 else level-1
        return if (index < this.cost.size) cost[index].toInt() else 0
    }

    fun getEffect(level:Int):Float {
        val index = level-1
        val effectArray = effect
        if( index < 0 || effectArray.isEmpty() ) {
            return 0.0f
        }
        // Levels past the end reuse the last entry: with effect 1.0/1.5/2.0, level 5 gives index
        // 4, clamped to 2, so 2.0.
        return effectArray[if (index < effectArray.size) index else effectArray.size-1].toFloat()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeString(itemId)
        dest.writeStringArray(cost)
        dest.writeStringArray(effect)
    }

    override fun deserialize(reader: DataReader) {
    }

    constructor(parcel: Parcel) {
        val version = parcel.readInt()
        itemId = parcel.readString() ?: ""
        // Pairs with writeStringArray in writeToParcel; a null array becomes empty.
        cost = parcel.createStringArray() ?: arrayOf()
        effect = parcel.createStringArray() ?: arrayOf()
    }

    companion object CREATOR : Parcelable.Creator<GameItemInfo> {
        override fun createFromParcel(parcel: Parcel): GameItemInfo {
            return GameItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<GameItemInfo?> {
            return arrayOfNulls<GameItemInfo?>(size)
        }
    }
}
