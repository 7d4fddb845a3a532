/*
 * Describes a visiting street pet, loaded from JSON, with string fields for name, action, two
 * messages, image URL, visit time and stay time. The fields are parceled after the IdObject base
 * fields. The parcel reader and writer share one field order (name, message, petMessage, actionId,
 * imageUrl, visitTime, stayTime), which differs from the JSON reading order, so the reader and
 * writer must be changed together. getJsonKey reports "petId" as the key for this object's id.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class StreetPetInfo extends IdObject {

	protected String petName ;
	protected String actionId ;
	protected String message ;
	protected String petMessage ;
	protected String imageUrl ;
	protected String visitTime ;
	protected String stayTime ;

	public StreetPetInfo(Parcel in) {
		super(in);
	}

	@Override
	protected void readFromParcel(Parcel in) 
	{
		super.readFromParcel(in);

		// The order must mirror writeToParcel field for field; a mismatch silently swaps values
		// rather than failing.
		petName = in.readString();
		message = in.readString();
		petMessage = in.readString();
		actionId = in.readString();
		imageUrl = in.readString();
		visitTime = in.readString();
		stayTime = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Base fields go first so that readFromParcel's super call consumes them before these
		// strings.
		super.writeToParcel(dest, flags);

		dest.writeString(petName);
		dest.writeString(message);
		dest.writeString(petMessage);
		dest.writeString(actionId);
		dest.writeString(imageUrl);
		dest.writeString(visitTime);
		dest.writeString(stayTime);
	}


	public StreetPetInfo(JSONObject json) {
		super(json);

		petName = JsonUtil.getJsonString(json, "petName");
		message = JsonUtil.getJsonString(json, "message");
		petMessage = JsonUtil.getJsonString(json, "petMessage");
		actionId = JsonUtil.getJsonString(json, "actionId");
		imageUrl = JsonUtil.getJsonString(json, "imageUrl");
		visitTime = JsonUtil.getJsonString(json, "visitTime");
		stayTime = JsonUtil.getJsonString(json, "stayTime");
	}

	public String getActionId()
	{
		return actionId;	
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getMessage()
	{
		return message;
	}

	public String getPetMessage()
	{
		return petMessage;
	}

	public String getPetName()
	{
		return petName;
	}

	public String getStayTime()
	{
		return stayTime;
	}
	
	public String getVisitTime()
	{
		return visitTime;
	}

	@Override
	public String toString() 
	{		
		// Used for logging and debugging; it lists every field, including the inherited objId.
		return "id : "+objId +", name :"+petName+ ", actionId :"+actionId+ ", message :"+message+ ", petMessage :"+petMessage + ", imageUrl :"+ imageUrl+ ", visitTime :"+ visitTime+", stayTime :"+stayTime;
	}

	@Override
	protected String getJsonKey()
	{
		return "petId";
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		@Override
		public StreetPetInfo createFromParcel(Parcel source) 
		{
			return new StreetPetInfo(source);
		}

		@Override
		public StreetPetInfo[] newArray(int size) 
		{
			return new StreetPetInfo[size];
		}
	};

}
