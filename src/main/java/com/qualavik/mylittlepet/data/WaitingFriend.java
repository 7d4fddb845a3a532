/*
 * Holds a friend entry: member id, nickname, profile image, pet id and name, a message and a
 * best-friend flag. It is filled from Intent extras or JSON and carried through a Parcel. The
 * display name prefers the nickname and otherwise asks PetUtils to build one from the pet fields.
 * The Intent and JSON sources use different keys for the same fields.
 */
package com.qualavik.mylittlepet.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.PetUtils;

import util.JsonUtil;

import org.json.JSONObject;

public class WaitingFriend extends TaggedData implements Parcelable {
	String memberUid, nickname, imageUrl, petId, petName, message;
	boolean bestFriend;
	
	public String getImageUrl() { return imageUrl; }
	public String getMemberUid() { return memberUid; }
	public String getMessage() { return message; }
	/**
	 * Same result as getName(false): a non-empty nickname wins, otherwise a name is built from the
	 * pet id and pet name.
	 */
	public String getName() {
		if (nickname != null && nickname.length() > 0)
			return nickname;
		return PetUtils.getPetParentName(petId, petName, false);
	}
	public boolean isBestFriend() { return bestFriend; }
	
	/**
	 * Intent extras use friendUid and petMessage where JSON uses memberUid and message; missing
	 * extras leave their fields null.
	 */
	public WaitingFriend(Intent data, boolean bestFriend) {
		memberUid = data.getStringExtra("friendUid");
		nickname = data.getStringExtra("nickname");
		imageUrl = data.getStringExtra("profileImage");
		petId = data.getStringExtra("petId");
		petName = data.getStringExtra("petName");
		message = data.getStringExtra("petMessage");
		this.bestFriend = bestFriend;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(1);	// version
		dest.writeString(memberUid);
		dest.writeString(nickname);
		dest.writeString(imageUrl);
		dest.writeString(petId);
		dest.writeString(petName);
		dest.writeString(message);
		dest.writeInt(bestFriend ? 1 : 0);
	}
	
	protected void readFromParcel(Parcel src) {
		// The version int is read only to keep the following fields aligned.
		int version = src.readInt();
		memberUid = src.readString();
		nickname = src.readString();
		imageUrl = src.readString();
		petId = src.readString();
		petName = src.readString();
		message = src.readString();
		bestFriend = (src.readInt() == 1);
	}
	

	/**
	 * formal reaches PetUtils only when there is no nickname.
	 */
	public String getName(boolean formal) {
		if (nickname != null && nickname.length() > 0)
			return nickname;
		return PetUtils.getPetParentName(petId, petName, formal);
	}
	
	/**
	 * bestFriend comes from the caller, not from the JSON.
	 */
	public WaitingFriend(JSONObject root, boolean bestFriend) {
		memberUid = JsonUtil.getJsonString(root, "memberUid");
		nickname = JsonUtil.getJsonString(root, "nickname");
		imageUrl = JsonUtil.getJsonString(root, "profileImage");
		
		petId = JsonUtil.getJsonString(root, "petId");
		petName = JsonUtil.getJsonString(root, "petName");
		message = JsonUtil.getJsonString(root, "message");
		this.bestFriend = bestFriend;
	}
	
	public WaitingFriend(Parcel src) {
		readFromParcel(src);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WaitingFriend createFromParcel(Parcel source) {
        	return new WaitingFriend(source);
        }

        public WaitingFriend[] newArray(int size) {
        	return new WaitingFriend[size];
        }
    };
}
