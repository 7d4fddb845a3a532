/*
 * Carries a mission's stage number, reward and reward description, filled from JSON, a Parcel or a
 * Bundle and written back to either of the last two. The Bundle pair prefixes each key with a
 * caller-given namespace so several instances can share one Bundle.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class MissionData implements Parcelable {
	protected int stage;
	protected String reward;
	protected String rewardDesc;

	public MissionData(JSONObject json) {
		stage = JsonUtil.getJsonInt(json, "stage", 0);
		reward = JsonUtil.getJsonString(json, "reward");
		rewardDesc = JsonUtil.getJsonString(json, "rewardDesc");
	}

	public int getStage() {
		return stage;
	}

	public String getReward() {
		return reward;
	}

	public String getRewardDesc() {
		return rewardDesc;
	}

	/**
	 * Overwrites all three fields with the constructor's defaults, so a key absent from the new
	 * JSON does not keep the old value.
	 */
	public void updateData(JSONObject json) {
		stage = JsonUtil.getJsonInt(json, "stage", 0);
		reward = JsonUtil.getJsonString(json, "reward");
		rewardDesc = JsonUtil.getJsonString(json, "rewardDesc");
	}

	/**
	 * Reads in the exact order writeToParcel writes: stage, reward, rewardDesc.
	 */
	protected MissionData(Parcel in) {
		stage = in.readInt();
		reward = in.readString();
		rewardDesc = in.readString();
	}

	public static final Creator<MissionData> CREATOR = new Creator<MissionData>() {
		@Override
		public MissionData createFromParcel(Parcel in) {
			return new MissionData(in);
		}

		@Override
		public MissionData[] newArray(int size) {
			return new MissionData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stage);
		dest.writeString(reward);
		dest.writeString(rewardDesc);
	}

	/**
	 * The fields still hold their defaults here, so a missing key yields 0 or null; the namespace
	 * must match the one passed to saveInstanceState.
	 */
	public MissionData(Bundle bundle, String nmspc) {
		stage = bundle.getInt(nmspc + "stage", stage);
		reward = bundle.getString(nmspc + "reward", reward);
		rewardDesc = bundle.getString(nmspc + "rewardDesc", rewardDesc);
	}

	public void saveInstanceState(Bundle bundle, String nmspc) {
		bundle.putInt(nmspc + "stage", stage);
		bundle.putString(nmspc + "reward", reward);
		bundle.putString(nmspc + "rewardDesc", rewardDesc);
	}
}
