/*
 * Holds a mission's stage number and reward texts, and copies these three fields between JSON,
 * DataReader/DataWriter persistence, a Parcel and a Bundle. Each writer and its matching reader
 * use the same field order: stage, then reward, then rewardDesc. A change to one side must be
 * mirrored on the other.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class MissionData : Parcelable, Persistent {
    var stage: Int // 스테이지 번호
    var reward: String // 보상 항목
    var rewardDesc: String // 보상 설명

    /**
     * 미션 데이터로부터의 생성자
     * @param data JSONObject로부터 생성
     */
    constructor(data: JSONObject) {
        // Missing keys give stage 0 and empty reward strings.
        stage = JSONUtil.getJsonInt(data, "stage", 0)
        reward = JSONUtil.getJsonString(data, "reward") ?: ""
        rewardDesc = JSONUtil.getJsonString(data, "rewardDesc") ?: ""
    }

    // 미션 정보에 기반한 기본 정보를 업데이트
    fun updateData(data: JSONObject) {
        // Overwrites all three fields the same way the JSON constructor does, so absent keys reset
        // fields to 0 or empty rather than keeping the old values.
        stage = JSONUtil.getJsonInt(data, "stage", 0)
        reward = JSONUtil.getJsonString(data, "reward") ?: ""
        rewardDesc = JSONUtil.getJsonString(data, "rewardDesc") ?: ""
    }

    // Persistent용 생성자
    constructor(reader: DataReader) {
        stage = reader.readInt()
        reward = reader.readString() ?: ""
        rewardDesc = reader.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(stage)
        writer.writeString(reward)
        writer.writeString(rewardDesc)
    }

    override fun deserialize(reader: DataReader) {
    }

    // Parcelable Implementation
    constructor(parcel: Parcel) {
        stage = parcel.readInt()
        reward = parcel.readString() ?: ""
        rewardDesc = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(stage)
        dest.writeString(reward)
        dest.writeString(rewardDesc)
    }
    override fun describeContents(): Int = 0

    fun saveInstanceState(bundle: Bundle, prefix: String) {
        // Keys are prefixed so several missions can share one Bundle; with prefix "m1_" the stage
        // is stored under "m1_stage".
        bundle.putInt(prefix + "stage", stage)
        bundle.putString(prefix + "reward", reward)
        bundle.putString(prefix + "rewardDesc", rewardDesc)
    }

    constructor(bundle: Bundle, prefix: String) {
        // Must be given the same prefix that saveInstanceState used; missing keys fall back to 0
        // and empty strings.
        stage = bundle.getInt(prefix + "stage", 0)
        reward = bundle.getString(prefix + "reward", "")
        rewardDesc = bundle.getString(prefix + "rewardDesc", "")
    }

    companion object CREATOR : Parcelable.Creator<MissionData> {
        override fun createFromParcel(parcel: Parcel): MissionData {
            return MissionData(parcel)
        }

        override fun newArray(size: Int): Array<MissionData?> {
            return arrayOfNulls(size)
        }
    }
}
