/*
 * Describes a reward of cookies, a pet, an item or an action that unlocks at a goal value and
 * carries a count. It can be built from JSON, a Parcel, a Bundle under a key prefix, or a
 * DataReader. It is written to the last three in the same field order: type ordinal, goal, reward,
 * count. getRewardDesc turns the reward into display text, using the pet and item name lookups or
 * string resources.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ObjResManager
import org.json.JSONObject

class HeartReward : Parcelable, Persistent {
    var rewardType = HeartRewardType.Cookie
        private set
    var goal: Long = 0
        private set
    var reward: String = ""
        private set
    private var cnt = 0

    constructor(info: JSONObject) {
        // The type is read from "rewardType", falling back to "type". When both keys are absent,
        // the type stays Cookie.
        var strVal = JSONUtil.getJsonString(info, "rewardType")
        if (strVal == null)
            strVal = JSONUtil.getJsonString(info, "type")

        if (strVal != null) {
            val firstChar = strVal[0]
            rewardType = when {
                firstChar == 'P' -> HeartRewardType.Pet
                firstChar == 'I' || firstChar == 'T' -> HeartRewardType.Item
                firstChar == 'A' || firstChar == '1' -> HeartRewardType.Action
                else -> HeartRewardType.Cookie
            }
        }

        reward = JSONUtil.getJsonString(info, "reward") ?: ""
        goal = JSONUtil.getJsonLong(info, "goal", 0L)
        // A value of -1 marks a missing "cnt", so the count falls back to "rewardCnt" and then to
        // 0.
        cnt = JSONUtil.getJsonInt(info, "cnt", -1)
        if (cnt == -1)
            cnt = JSONUtil.getJsonInt(info, "rewardCnt", 0)
    }

    constructor(parecel: Parcel) {
        // The ordinal must match what writeToParcel wrote, so reordering HeartRewardType changes
        // how saved rewards load.
        rewardType = HeartRewardType.values()[parecel.readInt()]
        goal = parecel.readLong()
        reward = parecel.readString() ?: ""
        cnt = parecel.readInt()
    }

    /**
     * The prefix lets several rewards share one Bundle. It must match the prefix given to
     * saveInstanceState.
     */
    constructor(bundle: Bundle, prefix: String) {
        rewardType = HeartRewardType.values()[bundle.getInt(prefix + "rewardType")]
        goal = bundle.getLong(prefix + "goal")
        reward = bundle.getString(prefix + "reward") ?: ""
        cnt = bundle.getInt(prefix + "cnt")
    }

    constructor(reader: DataReader) {
        rewardType = HeartRewardType.values()[reader.readInt()]
        goal = reader.readLong()
        reward = reader.readString() ?: ""
        cnt = reader.readInt()
    }

    fun getRewardDesc() : String {
        if (rewardType == HeartRewardType.Pet) {
            return ObjResManager.getPetName(reward)
        } else if (rewardType == HeartRewardType.Item) {
            return ObjResManager.getItemName(reward)
        } else if (rewardType == HeartRewardType.Action) {
            return AppInstance.getString(R.string.achievement_reward_action)
        } else {
            // For cookies, reward holds the amount as text. An empty value is shown as 0 after
            // comma grouping.
            return String.format(AppInstance.getString(R.string.start_ui_250_cookie),
                    StringUtil.getCommaNumber(if (reward.isEmpty()) "0" else reward)
            )
        }
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(rewardType.ordinal)
        writer.writeLong(goal)
        writer.writeString(reward)
        writer.writeInt(cnt)
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(rewardType.ordinal)
        dest.writeLong(goal)
        dest.writeString(reward)
        dest.writeInt(cnt)
    }

    fun saveInstanceState(bundle: Bundle, prefix: String) {
        bundle.putInt(prefix + "rewardType", rewardType.ordinal)
        bundle.putLong(prefix + "goal", goal)
        bundle.putString(prefix+"reward", reward)
        bundle.putInt(prefix+"cnt", cnt)
    }

    companion object CREATOR : Parcelable.Creator<HeartReward> {
        override fun createFromParcel(parcel: Parcel): HeartReward {
            return HeartReward(parcel)
        }

        override fun newArray(size: Int): Array<HeartReward?> {
            return arrayOfNulls(size)
        }
    }
}
