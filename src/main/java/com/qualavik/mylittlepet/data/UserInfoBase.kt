/*
 * Abstract base that adds a display name to IdObject's fields and writes it after the superclass
 * data in Parcel and DataWriter output. A missing or null name becomes an empty string.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

abstract class UserInfoBase : IdObject {
	var name: String = ""

	constructor(objId: String, name: String) : super(objId) {
		this.name = name
	}

	constructor(data: JSONObject) : super(data) {
		this.name = JSONUtil.getJsonString(data, "name") ?: ""
	}

	constructor(parcel: Parcel) : super(parcel) {
		// Read after super so the order mirrors writeToParcel, where name follows the parent's
		// fields.
		name = parcel.readString() ?:""
	}

    constructor(reader: DataReader) : super(reader) {
		// Must stay after super to match serialize, which writes name last.
		name = reader.readString() ?:""
    }

	override fun serialize(writer: DataWriter) {
		super.serialize(writer)

		writer.writeString(name)
	}

    override fun deserialize(reader: DataReader) {
    	super.deserialize(reader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
		super.writeToParcel(dest, flags)

		dest.writeString(name)
	}

	override fun describeContents(): Int {
		return 0
	}
}
