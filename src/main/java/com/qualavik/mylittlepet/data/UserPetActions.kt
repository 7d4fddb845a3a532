/*
 * Holds a pet id and its action-id string, built from JSON, a Parcel or a DataReader. Both outputs
 * write the two strings in petId-then-actionIds order. No leading version int is written, so
 * readers start directly at petId.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class UserPetActions : DataTagObject, Parcelable, Persistent {
	val petId: String
	var actionIds: String

	constructor(data: JSONObject) {
		// Missing keys fall back to the empty-string default; the !! throws if getJsonString still
		// returns null.
		petId = JSONUtil.getJsonString(data, "petId", "")!!;
		actionIds = JSONUtil.getJsonString(data, "actionIds", "")!!;
	}

	constructor(parcel: Parcel) {
		// Null strings from the parcel become empty strings, and the order must match
		// writeToParcel.
		petId = parcel.readString() ?: ""
		actionIds = parcel.readString() ?: ""
	}

	constructor(reader: DataReader) {
		petId = reader.readString() ?: ""
		actionIds = reader.readString() ?: ""
	}

	override fun serialize(writer: DataWriter) {
		writer.writeString(petId)
		writer.writeString(actionIds)
	}

	override fun deserialize(reader: DataReader) {
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(petId)
		dest.writeString(actionIds)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android looks up this companion by the name CREATOR to rebuild instances from a Parcel.
	 */
	companion object CREATOR : Parcelable.Creator<UserPetActions> {
		override fun createFromParcel(parcel: Parcel): UserPetActions {
			return UserPetActions(parcel)
		}

		override fun newArray(size: Int): Array<UserPetActions?> {
			return arrayOfNulls(size)
		}
	}
}
