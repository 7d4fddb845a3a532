/*
 * Describes the reward given for an achievement goal: a one-letter type, a reward value and a
 * count. It is built from a server JSON object, a Parcel or a DataReader. serialize and
 * writeToParcel write goal, type code, reward and count in the order the Parcel and DataReader
 * constructors read them. rewardName resolves the display name by type on first use and caches it,
 * and getRewardString puts that name into a localized message.
 */
package com.qualavik.mylittlepet.data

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

class AchievementRewardInfo : DataTagObject, Parcelable, Persistent {
    // 업적항목
    val goal: String
    // 보상타입(C:쿠키 H:하트 P:펫 I,T:아이템)
    val rewardType: Char
    // 보상(C일 경우 쿠키 수, P일 경우 펫, I/T일 경우 아이템)
    val reward: String
    val rewardCount: Int
    private var _rewardName: String
    constructor(parcel: Parcel) : super() {
        goal = parcel.readString() ?: ""
        // The type char is stored as its int code, so toChar() here restores exactly what
        // writeInt(rewardType.code) wrote.
        rewardType = parcel.readInt().toChar()
        reward = parcel.readString() ?: ""
        rewardCount = parcel.readInt()
        _rewardName = ""
    }

    constructor(reader: DataReader) : super() {
        goal = reader.readString() ?: ""
        rewardType = reader.readInt().toChar()
        reward = reader.readString() ?: ""
        rewardCount = reader.readInt()
        _rewardName = ""
    }

    constructor(rewardInfo: JSONObject) : super() {
        goal = JSONUtil.getJsonString(rewardInfo,"goal", "")!!
        // When "type" is missing the type defaults to 'C' (cookie), and only the first character
        // is kept, so "TX" becomes 'T'.
        rewardType = JSONUtil.getJsonString(rewardInfo,"type", "C")!![0]
        reward = JSONUtil.getJsonString(rewardInfo,"reward", "")!!
        // A missing "cnt" gives a count of 0.
        rewardCount = JSONUtil.getJsonInt(rewardInfo, "cnt", 0)
        _rewardName = ""
    }

    val rewardName: String
        // 보상타입에 따라 보상이름을 구해서 캐시해 둔다
        get() {
            // Emptiness doubles as the "not yet resolved" flag, so if a lookup itself returns an
            // empty name it is repeated on every access.
            if (_rewardName.isEmpty()) {
                // 'H' maps to the heart string, 'P' to a pet name and 'I' or 'T' to an item name,
                // looked up by the reward id through ObjResManager. Any other type, including 'C',
                // falls through to the cookie string.
                _rewardName = if (rewardType == 'H') {
                    AppInstance.getString(R.string.achievement_reward_heart)
                } else if (rewardType == 'P') {
                    ObjResManager.getPetName(reward)
                } else if (rewardType == 'I' || rewardType == 'T') {
                    ObjResManager.getItemName(reward)
                } else {
                    AppInstance.getString(R.string.achievement_reward_cookie)
                }
            }
            return _rewardName
        }

    /**
     * For cookies the amount is the reward string passed through getCommaNumber, while pets and
     * every other type show rewardCount. Types other than 'C' and 'P', such as 'H', 'I' and 'T',
     * use the generic template.
     */
    fun getRewardString(reason: String): String {
        val rewardName = rewardName
        return if (rewardType == 'C') {
            String.format(
                AppInstance.getString(R.string.achievement_alert_cookie_received),
                reason, rewardName, StringUtil.getCommaNumber(reward)
            )
        } else if (rewardType == 'P') {
            String.format(
                AppInstance.getString(R.string.achievement_alert_pet_received),
                reason, rewardName, StringUtil.getCommaNumber(rewardCount)
            )
        } else {
            String.format(
                AppInstance.getString(R.string.achievement_alert_etc_received),
                reason, rewardName, StringUtil.getCommaNumber(rewardCount)
            )
        }
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(goal)
        // The type is written as an int code so that the readInt().toChar() readers can restore
        // it.
        writer.writeInt(rewardType.code)
        writer.writeString(reward)
        writer.writeInt(rewardCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(goal)
        dest.writeInt(rewardType.code)
        dest.writeString(reward)
        dest.writeInt(rewardCount)
    }

    companion object CREATOR : Parcelable.Creator<AchievementRewardInfo> {
        override fun createFromParcel(parcel: Parcel): AchievementRewardInfo {
            return AchievementRewardInfo(parcel)
        }

        override fun newArray(size: Int): Array<AchievementRewardInfo?> {
            return arrayOfNulls(size)
        }
    }
}
